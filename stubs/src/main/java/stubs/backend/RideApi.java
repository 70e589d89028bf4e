// The backend replacement: vehicle classes and prices, tolls, rides with their stops and images,
// schedules, the driver zone request, disputes and payments (card charges, refunds, PayPal
// nonces), with the fare of a finished ride worked out from its route and the class prices.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.Reply;

final class RideApi {

    /* Ride statuses (StatusRideId) as the app uses them. */
    static final long CREATED = 1;
    static final long CANCELLED = 3;
    static final long RIDING = 4;
    static final long FINISHED = 7;
    static final long ACCEPTED = 10;
    private static final long[] OPEN = {1, 2, 4, 5, 9, 10};
    /* The schedule status the app sets when the rider cancels (ScheduleStatusId "4"). */
    static final long SCHEDULE_CANCELLED = 4;

    /** Keys of the app's SaveSchedule model. */
    private static final String[] SCHEDULE_KEYS = {"ScheduleId", "RideId", "RiderId", "DriverId", "DriverCalanderEventId",
            "RiderCalanderEventId", "VehicleClassId", "DeliveryDescription", "ScheduleDateTime", "ScheduleStatusId",
            "RegisteredDate"};

    private RideApi() {
    }

    static void register(final Store store) {
        Backend.route("GET", "/api/vehicleclass", call -> Reply.json(Json.array(store.vehicleClasses)));
        Backend.route("GET", "/api/loadingvehicleclass", call -> loadingVehicleClass(store, call));
        Backend.route("GET", "/api/vehicle", call -> vehicle(store, call));
        Backend.route("GET", "/api/priceadjustment", call -> priceAdjustment(store, call));
        Backend.route("GET", "/api/tollprice", call -> tollPrice(store, call));

        Backend.route("POST", "/api/ride", call -> createRide(store, call));
        Backend.route("GET", "/api/ride", call -> ride(store, call.qLong("id")));
        Backend.route("GET", "/api/ridebyid", call -> ride(store, call.qLong("id")));
        Backend.route("PUT", "/api/ride", call -> updateRide(store, call));
        Backend.route("PUT", "/api/rideupdatefinal", call -> rideUpdateFinal(store, call));
        Backend.route("PUT", "/api/ridestatus", call -> rideStatus(store, call));
        Backend.route("GET", "/api/lastride", call -> lastRide(store, call));
        Backend.route("GET", "/api/ridebyrider", call -> ridesByRider(store, call));

        Backend.route("POST", "/api/ridestep", call -> addStep(store, call));
        Backend.route("GET", "/api/ridestep", call -> Reply.json(Json.array(stepsOf(store, call.qLong("rideid")))));
        Backend.route("PUT", "/api/ridestep", call -> updateStep(store, call));
        Backend.route("GET", "/api/rideimage", call -> Reply.json(Json.array(imagesOf(store, call.qLong("rideid")))));
        Backend.route("POST", "/api/rideimage", call -> saveImage(store, call, 0));
        Backend.route("PUT", "/api/rideimage", call -> saveImage(store, call, call.qLong("id")));
        Backend.route("DELETE", "/api/rideimage", call -> deleteImage(store, call));

        Backend.route("POST", "/api/schedule", call -> saveSchedule(store, call, 0));
        Backend.route("PUT", "/api/schedule", call -> saveSchedule(store, call, call.qLong("id")));
        Backend.route("GET", "/api/schedule", call -> schedule(store, call));
        Backend.route("GET", "/api/schedulebyrider", call -> schedulesByRider(store, call));
        Backend.route("GET", "/api/schedulestatus", call -> Reply.json(Json.array(store.scheduleStatuses)));
        Backend.route("PUT", "/api/schedulestatus", call -> scheduleStatus(store, call));
        Backend.route("POST", "/api/DriverZoneByCoordinates", call -> driverZone(store, call));
        Backend.route("POST", "/api/pushnotification", call -> push(store, call));

        Backend.route("GET", "/api/disputetype", call -> disputeType(store, call));
        Backend.route("GET", "/api/disputestatus", call -> byId(store.disputeStatuses, "DisputeStatusId", call.qLong("id")));
        Backend.route("POST", "/api/dispute", call -> addDispute(store, call));
        Backend.route("GET", "/api/getdisputebyride", call -> disputeByRide(store, call));
        Backend.route("GET", "/api/listdisputeitem", call -> disputeItems(store, call));

        Backend.route("POST", "/api/stripecharge", call -> stripeCharge(store, call));
        Backend.route("POST", "/api/striperefund", call -> stripeRefund(store, call));
        Backend.route("POST", "/api/braintreecheckout", call -> braintree(store, call));
    }

    /* ------------------------------------------------------------------ */
    /* Vehicles, prices, tolls                                              */
    /* ------------------------------------------------------------------ */

    private static Reply loadingVehicleClass(Store store, Call call) {
        JsonObject city = store.cityByName(call.q("cityname"));
        if (city == null) {
            return Reply.error(404, "No prices for the city " + call.q("cityname"));
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject price : store.cityPrices) {
            if (Json.lng(price, "CityId") == Json.lng(city, "CityId")) {
                out.add(price);
            }
        }
        return Reply.json(Json.array(out));
    }

    private static Reply vehicle(Store store, Call call) {
        JsonObject vehicle = store.vehicles.get(call.qLong("id"));
        return vehicle == null ? Reply.error(404, "Vehicle not found") : Reply.json(vehicle);
    }

    /** Adjustments of the city (or its state) whose dates and hours hold the given date and hour. */
    private static Reply priceAdjustment(Store store, Call call) {
        JsonArray out = new JsonArray();
        LocalDate date;
        LocalTime hour;
        try {
            date = LocalDate.parse(call.q("date"));
            hour = LocalTime.parse(call.q("hour"));
        } catch (RuntimeException e) {
            return Reply.json(out);
        }
        for (JsonObject adjustment : store.priceAdjustments) {
            if (adjusts(adjustment, call.qLong("cityid"), call.qLong("stateid"), date, hour)) {
                out.add(adjustment.deepCopy());
            }
        }
        return Reply.json(out);
    }

    private static boolean adjusts(JsonObject adjustment, long cityId, long stateId, LocalDate date, LocalTime hour) {
        boolean place = Json.lng(adjustment, "CityId") == cityId || (cityId == 0 && Json.lng(adjustment, "StateId") == stateId);
        LocalDate from = LocalDateTime.parse(Json.str(adjustment, "InitialDate")).toLocalDate();
        LocalDate to = LocalDateTime.parse(Json.str(adjustment, "FinalDate")).toLocalDate();
        LocalTime start = LocalTime.parse(Json.str(adjustment, "InitialHour"));
        LocalTime end = LocalTime.parse(Json.str(adjustment, "FinalHour"));
        return place && !date.isBefore(from) && !date.isAfter(to) && !hour.isBefore(start) && !hour.isAfter(end);
    }

    /** The toll plazas within 1 km of the straight leg from origin to destination. */
    private static Reply tollPrice(Store store, Call call) {
        if (!call.q("key").equals(Json.str(store.enterprise, "TollApiKey"))) {
            return Reply.error(403, "Invalid toll service key");
        }
        double[] a = Geo.parse(call.q("origin"));
        double[] b = Geo.parse(call.q("destination"));
        if (a == null || b == null) {
            return Reply.error(400, "origin and destination must be latitude,longitude");
        }
        JsonArray out = new JsonArray();
        for (JsonObject toll : store.tolls) {
            if (Geo.toSegment(new double[]{Json.num(toll, "lat"), Json.num(toll, "lng")}, a, b) <= 1000) {
                out.add(toll.deepCopy());
            }
        }
        return Reply.json(out);
    }

    /* ------------------------------------------------------------------ */
    /* Rides                                                                */
    /* ------------------------------------------------------------------ */

    /** Ids the app may send as text ("3", "", "null") are kept as numbers or null. */
    private static void normalize(JsonObject ride) {
        Json.dates(ride, "RequestedDate", "ApprovedDate", "TransferDate", "InitialDate", "FinalDate",
                "ScheduleDateTime", "RegisteredDate");
        for (String key : new String[]{"DriverId", "VehicleId", "VehicleClassId"}) {
            if (ride.has(key)) {
                long id = Json.lng(ride, key);
                Json.put(ride, key, id == 0 ? null : id);
            }
        }
    }

    /** A ride answer: every Ride key, plus the status text, fare, dispute and schedule ids. */
    private static JsonObject rideOut(Store store, JsonObject ride) {
        JsonObject out = Json.withKeys(Store.RIDE_KEYS, ride);
        long id = Json.lng(ride, "RideId");
        Json.put(out, "StatusRideDescription", store.rideStatusDescription(Json.lng(ride, "StatusRideId")));
        double fare = Json.num(ride, "FinalRideFare") > 0 ? Json.num(ride, "FinalRideFare") : Json.num(ride, "InitialRideFare");
        Json.put(out, "RideFare", fare);
        JsonObject dispute = disputeOf(store, id);
        Json.put(out, "DisputeId", dispute == null ? 0 : Json.lng(dispute, "DisputeId"));
        JsonObject schedule = scheduleOfRide(store, id);
        Json.put(out, "ScheduleId", schedule == null ? 0 : Json.lng(schedule, "ScheduleId"));
        return out;
    }

    private static Reply createRide(Store store, Call call) {
        JsonObject ride = call.json();
        long riderId = Json.lng(ride, "RiderId");
        if (!store.riders.containsKey(riderId)) {
            return Reply.error(404, "Rider not found");
        }
        normalize(ride);
        long id = store.nextId();
        Json.put(ride, "RideId", id);
        if (!Json.has(ride, "RequestedDate")) {
            Json.put(ride, "RequestedDate", Json.now());
        }
        if (Json.lng(ride, "StatusRideId") == 0) {
            Json.put(ride, "StatusRideId", CREATED);
        }
        if (Json.lng(ride, "CityId") == 0) {
            JsonObject city = store.nearestCity(Json.num(ride, "InitialRiderLatitude"), Json.num(ride, "InitialRiderLongitude"));
            Json.put(ride, "CityId", Json.lng(city, "CityId"));
        }
        if (Json.num(ride, "InitialMiles") == 0) {
            Json.put(ride, "InitialMiles", Json.round2(routeMeters(store, ride) / Geo.METERS_PER_MILE));
        }
        store.rides.put(id, ride);
        return Reply.json(rideOut(store, ride));
    }

    private static Reply ride(Store store, long id) {
        JsonObject ride = store.rides.get(id);
        return ride == null ? Reply.error(404, "Ride not found") : Reply.json(rideOut(store, ride));
    }

    /** The posted ride replaces the stored fields; a new status has its effects (see setStatus). */
    private static Reply updateRide(Store store, Call call) {
        JsonObject ride = store.rides.get(call.qLong("id"));
        if (ride == null) {
            return Reply.error(404, "Ride not found");
        }
        long before = Json.lng(ride, "StatusRideId");
        JsonObject posted = call.json();
        normalize(posted);
        Json.merge(ride, posted, "RideId", "RiderId", "RequestedDate");
        debitBalance(store, ride);
        long after = Json.lng(ride, "StatusRideId");
        if (after != before) {
            Json.put(ride, "StatusRideId", before);
            setStatus(store, ride, after, 0);
        }
        return Reply.json(rideOut(store, ride));
    }

    /** Credit used on the ride (BalanceAmountUsed) is taken from the rider's balance once. */
    private static void debitBalance(Store store, JsonObject ride) {
        double used = Json.num(ride, "BalanceAmountUsed");
        if (used <= 0) {
            return;
        }
        for (JsonObject movement : store.accountMovements) {
            if (Json.lng(movement, "RideId") == Json.lng(ride, "RideId")) {
                return;
            }
        }
        JsonObject movement = store.bookMovement(Json.lng(ride, "RiderId"), -used, RiderApi.MOVEMENT_RIDE, null);
        Json.put(movement, "RideId", Json.lng(ride, "RideId"));
    }

    /**
     * type "cancel": cancelled, the initial charge refunded in full. "cancelfine": cancelled with
     * the enterprise's cancellation fee, taken from chargeid (the initial charge, whose rest is
     * refunded, or a new card charge / card token). "chargetip": the tip and its charge are kept.
     */
    private static Reply rideUpdateFinal(Store store, Call call) {
        JsonObject ride = store.rides.get(call.qLong("id"));
        if (ride == null) {
            return Reply.error(404, "Ride not found");
        }
        JsonObject posted = call.json();
        normalize(posted);
        String type = call.q("type");
        String chargeId = call.q("chargeid");
        if (type.equals("chargetip")) {
            Json.put(ride, "TipValue", Json.num(posted, "TipValue"));
            Json.put(ride, "TipChargeCode", chargeId);
            return Reply.json(rideOut(store, ride));
        }
        Json.merge(ride, posted, "RideId", "RiderId", "RequestedDate", "StatusRideId", "FinalRideFare");
        if (type.equals("cancel")) {
            JsonObject initial = store.charges.get(Json.str(ride, "InitialChargeCode"));
            if (initial != null) {
                refund(initial, Json.num(initial, "Amount") - Json.num(initial, "Refunded"));
                Json.put(ride, "FinalChargeCode", Json.str(initial, "ChargeId"));
            }
            Json.put(ride, "FinalRideFare", 0.0);
            setStatus(store, ride, CANCELLED, 0);
        } else if (type.equals("cancelfine")) {
            double fee = Json.num(store.enterprise, "CancelFee");
            JsonObject initial = store.charges.get(Json.str(ride, "InitialChargeCode"));
            JsonObject charge = store.charges.get(chargeId);
            if (charge == null) {
                charge = newCharge(store, chargeId, fee, Json.str(store.riders.get(Json.lng(ride, "RiderId")), "FullName"), true);
            } else {
                Json.put(charge, "Captured", Math.min(fee, Json.num(charge, "Amount")));
            }
            if (initial != null) {
                double keep = initial == charge ? Json.num(charge, "Captured") : 0;
                refund(initial, Json.num(initial, "Amount") - keep - Json.num(initial, "Refunded"));
            }
            Json.put(ride, "FinalChargeCode", Json.str(charge, "ChargeId"));
            Json.put(ride, "FinalRideFare", fee);
            setStatus(store, ride, CANCELLED, 0);
        }
        return Reply.json(rideOut(store, ride));
    }

    /** Driver side: status changes (accept with driverId, start, finish). */
    private static Reply rideStatus(Store store, Call call) {
        JsonObject ride = store.rides.get(call.qLong("id"));
        if (ride == null) {
            return Reply.error(404, "Ride not found");
        }
        setStatus(store, ride, call.qLong("status"), call.qLong("driverId"));
        return Reply.json(rideOut(store, ride));
    }

    /**
     * Accepted: a driver (the one given, else the nearest of the ride's class) with his vehicle.
     * Riding: start time. Finished: end time, the fare, the capture of the initial charge and the
     * referral credit of the rider's host. Cancelled: end time.
     */
    static void setStatus(Store store, JsonObject ride, long status, long driverId) {
        if (Json.lng(ride, "StatusRideId") == status) {
            return;
        }
        Json.put(ride, "StatusRideId", status);
        if (status == ACCEPTED) {
            JsonObject driver = store.drivers.get(driverId);
            if (driver == null) {
                driver = nearestDriver(store, Json.num(ride, "InitialRiderLatitude"), Json.num(ride, "InitialRiderLongitude"),
                        Json.lng(ride, "VehicleClassId"), Double.MAX_VALUE);
            }
            if (driver != null) {
                Json.put(ride, "DriverId", Json.lng(driver, "DriverId"));
                Json.put(ride, "VehicleId", Json.lng(driver, "VehicleId"));
                Json.put(ride, "InitialDriverLatitude", Json.num(driver, "Latitude"));
                Json.put(ride, "InitialDriverLongitude", Json.num(driver, "Longitude"));
            }
            Json.put(ride, "ApprovedDate", Json.now());
        } else if (status == RIDING) {
            Json.put(ride, "InitialDate", Json.now());
        } else if (status == FINISHED) {
            Json.put(ride, "FinalDate", Json.now());
            finishFare(store, ride);
        } else if (status == CANCELLED) {
            Json.put(ride, "FinalDate", Json.now());
        }
    }

    /** Pickup, the stops in order, destination. */
    private static List<double[]> route(Store store, JsonObject ride) {
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{Json.num(ride, "InitialRiderLatitude"), Json.num(ride, "InitialRiderLongitude")});
        for (JsonObject step : stepsOf(store, Json.lng(ride, "RideId"))) {
            points.add(new double[]{Json.num(step, "Latitude"), Json.num(step, "Longitude")});
        }
        if (Json.has(ride, "FinalRiderLatitude")) {
            points.add(new double[]{Json.num(ride, "FinalRiderLatitude"), Json.num(ride, "FinalRiderLongitude")});
        }
        return points;
    }

    private static double routeMeters(Store store, JsonObject ride) {
        List<double[]> points = route(store, ride);
        double meters = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            meters += Geo.meters(points.get(i)[0], points.get(i)[1], points.get(i + 1)[0], points.get(i + 1)[1]);
        }
        return meters;
    }

    /**
     * As the app estimates it: service fee + miles x mile fare + time fare (the half-hour fare up to
     * 30 minutes, then pro rata) + helpers + tolls + rush-hour adjustment, less the coupon's percent.
     */
    private static void finishFare(Store store, JsonObject ride) {
        double meters = routeMeters(store, ride);
        double miles = meters / Geo.METERS_PER_MILE;
        double minutes = Geo.seconds(meters) / 60.0;
        JsonObject price = store.cityPrice(Json.lng(ride, "CityId"), Json.lng(ride, "VehicleClassId"), false);
        double vehicleFare = Json.num(ride, "VehicleFare") > 0 ? Json.num(ride, "VehicleFare") : price == null ? 0 : Json.num(price, "VehicleFare");
        double mileFare = Json.num(ride, "MileFare") > 0 ? Json.num(ride, "MileFare") : price == null ? 0 : Json.num(price, "MileFare");
        double timeFare = minutes < 31 ? vehicleFare : vehicleFare / 30.0 * minutes;
        double helpers = Json.num(ride, "AssistantSelected") * Json.num(ride, "AssistantHourFare") / 30.0 * minutes;
        double adjusted = 0;
        LocalDateTime start = LocalDateTime.now();
        try {
            start = LocalDateTime.parse(Json.str(ride, "InitialDate"));
        } catch (RuntimeException e) {
            // no start time in the API's form: the fare is priced at the finishing time
        }
        JsonObject city = store.cityById(Json.lng(ride, "CityId"));
        for (JsonObject adjustment : store.priceAdjustments) {
            if (city != null && adjusts(adjustment, Json.lng(city, "CityId"), Json.lng(city, "StateId"),
                    start.toLocalDate(), start.toLocalTime().withNano(0))) {
                adjusted = Json.num(adjustment, "Price") / 60.0 * minutes;
            }
        }
        double gross = Json.num(store.enterprise, "ServiceFee") + mileFare * miles + timeFare + helpers
                + Json.num(ride, "TollCost") + adjusted;
        double discount = 0;
        for (JsonObject use : store.couponUses) {
            if (Json.lng(use, "RideId") == Json.lng(ride, "RideId")) {
                discount = Json.num(use, "Discount");
            }
        }
        double fare = Json.round2(gross * (1 - discount / 100.0));
        Json.put(ride, "FinalMiles", Json.round2(miles));
        Json.put(ride, "PriceAdjusted", Json.round2(adjusted));
        Json.put(ride, "FinalRideFare", fare);
        JsonObject initial = store.charges.get(Json.str(ride, "InitialChargeCode"));
        if (initial != null) {
            Json.put(initial, "Captured", Math.min(fare, Json.num(initial, "Amount")));
        }

        JsonObject rider = store.riders.get(Json.lng(ride, "RiderId"));
        if (rider != null && Json.lng(rider, "HostRiderId") != 0 && !Json.bool(rider, "HostCreditApplied")
                && store.riders.containsKey(Json.lng(rider, "HostRiderId"))) {
            store.bookMovement(Json.lng(rider, "HostRiderId"), Json.num(rider, "HostCredit"), RiderApi.MOVEMENT_HOST_CREDIT, null);
            Json.put(rider, "HostCreditApplied", true);
        }
        if (rider != null) {
            store.addNotice(Json.lng(rider, "RiderId"), "Ride finished",
                    String.format(java.util.Locale.US, "Your ride of %.1f miles cost $ %.2f.", miles, fare));
        }
    }

    /** The rider's newest ride that is not over, or {}. */
    private static Reply lastRide(Store store, Call call) {
        JsonObject last = null;
        for (JsonObject ride : store.rides.values()) {
            if (Json.lng(ride, "RiderId") != call.qLong("riderid")) {
                continue;
            }
            for (long open : OPEN) {
                if (Json.lng(ride, "StatusRideId") == open) {
                    last = ride;
                }
            }
        }
        return Reply.json(last == null ? new JsonObject() : rideOut(store, last));
    }

    private static Reply ridesByRider(Store store, Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject ride : store.rides.values()) {
            if (Json.lng(ride, "RiderId") == call.qLong("id")) {
                out.add(rideOut(store, ride));
            }
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = out.size() - 1; i >= 0; i--) {
            newestFirst.add(out.get(i));
        }
        return Reply.json(newestFirst);
    }

    /* ------------------------------------------------------------------ */
    /* Stops and images                                                     */
    /* ------------------------------------------------------------------ */

    static List<JsonObject> stepsOf(Store store, long rideId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject step : store.steps.values()) {
            if (Json.lng(step, "RideId") == rideId) {
                out.add(step);
            }
        }
        return out;
    }

    /** LocationPojo: RideId, Latitude, Longitude, Address, notes, contact, instructions. */
    private static Reply addStep(Store store, Call call) {
        JsonObject posted = call.json();
        if (!store.rides.containsKey(Json.lng(posted, "RideId"))) {
            return Reply.error(404, "Ride not found");
        }
        long id = store.nextId();
        JsonObject step = Json.obj("RideStepId", id, "RideId", Json.lng(posted, "RideId"),
                "Latitude", Json.num(posted, "Latitude"), "Longitude", Json.num(posted, "Longitude"),
                "Address", Json.str(posted, "Address"), "AddressNotes", Json.str(posted, "AddressNotes"),
                "ContactName", Json.str(posted, "ContactName"), "ContactPhone", Json.str(posted, "ContactPhone"),
                "Instructions", Json.str(posted, "Instructions"), "Action", "");
        store.steps.put(id, step);
        return Reply.json(step);
    }

    /** Driver side: action "I" (at the stop) or "F" (stop done). */
    private static Reply updateStep(Store store, Call call) {
        JsonObject step = store.steps.get(call.qLong("id"));
        if (step == null) {
            return Reply.error(404, "Stop not found");
        }
        Json.put(step, "Action", call.q("action"));
        return Reply.json(step);
    }

    private static List<JsonObject> imagesOf(Store store, long rideId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject image : store.rideImages.values()) {
            if (Json.lng(image, "RideId") == rideId) {
                out.add(image);
            }
        }
        return out;
    }

    /** RideImage: RideId, RideImageUrl; an existing id (query or body) is updated. */
    private static Reply saveImage(Store store, Call call, long id) {
        JsonObject posted = call.json();
        if (id == 0) {
            id = Json.lng(posted, "RideImageId");
        }
        JsonObject image = store.rideImages.get(id);
        if (image == null) {
            id = store.nextId();
            image = Json.obj("RideImageId", id, "RideId", 0, "RideImageUrl", "");
            store.rideImages.put(id, image);
        }
        if (Json.has(posted, "RideId")) {
            Json.put(image, "RideId", Json.lng(posted, "RideId"));
        }
        if (Json.has(posted, "RideImageUrl")) {
            Json.put(image, "RideImageUrl", Json.str(posted, "RideImageUrl"));
        }
        return Reply.json(image);
    }

    private static Reply deleteImage(Store store, Call call) {
        JsonObject removed = store.rideImages.remove(call.qLong("id"));
        return removed == null ? Reply.error(404, "Image not found") : Reply.json(removed);
    }

    /* ------------------------------------------------------------------ */
    /* Schedules                                                            */
    /* ------------------------------------------------------------------ */

    private static JsonObject scheduleOfRide(Store store, long rideId) {
        for (JsonObject schedule : store.schedules.values()) {
            if (Json.lng(schedule, "RideId") == rideId) {
                return schedule;
            }
        }
        return null;
    }

    private static JsonObject scheduleOut(JsonObject schedule) {
        return Json.withKeys(SCHEDULE_KEYS, schedule);
    }

    /** SaveSchedule; id 0 creates (status 1 when none is given). */
    private static Reply saveSchedule(Store store, Call call, long id) {
        JsonObject posted = call.json();
        normalize(posted);
        JsonObject schedule = store.schedules.get(id);
        if (id != 0 && schedule == null) {
            return Reply.error(404, "Schedule not found");
        }
        if (schedule == null) {
            if (!store.rides.containsKey(Json.lng(posted, "RideId"))) {
                return Reply.error(404, "Ride not found");
            }
            id = store.nextId();
            schedule = new JsonObject();
            store.schedules.put(id, schedule);
            Json.put(schedule, "RegisteredDate", Json.now());
            Json.put(schedule, "ScheduleStatusId", "1");
        }
        Json.merge(schedule, posted, "ScheduleId");
        Json.put(schedule, "ScheduleId", id);
        return Reply.json(scheduleOut(schedule));
    }

    private static Reply schedule(Store store, Call call) {
        JsonObject schedule = store.schedules.get(call.qLong("id"));
        return schedule == null ? Reply.error(404, "Schedule not found") : Reply.json(scheduleOut(schedule));
    }

    /** The rider's schedules not cancelled, as ScheduleList rows (names instead of objects). */
    private static Reply schedulesByRider(Store store, Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject schedule : store.schedules.values()) {
            if (Json.lng(schedule, "RiderId") != call.qLong("id") || Json.lng(schedule, "ScheduleStatusId") == SCHEDULE_CANCELLED) {
                continue;
            }
            JsonObject row = scheduleOut(schedule);
            JsonObject status = null;
            for (JsonObject s : store.scheduleStatuses) {
                if (Json.lng(s, "ScheduleStatusId") == Json.lng(schedule, "ScheduleStatusId")) {
                    status = s;
                }
            }
            JsonObject vehicleClass = store.vehicleClass(Json.lng(schedule, "VehicleClassId"));
            JsonObject driver = store.drivers.get(Json.lng(schedule, "DriverId"));
            JsonObject rider = store.riders.get(Json.lng(schedule, "RiderId"));
            Json.put(row, "ScheduleStatus", status == null ? null : Json.str(status, "ScheduleStatusDescription"));
            Json.put(row, "VehicleClass", vehicleClass == null ? null : Json.str(vehicleClass, "VehicleClassDescription"));
            Json.put(row, "Driver", driver == null ? null : Json.str(driver, "FullName"));
            Json.put(row, "Rider", rider == null ? null : Json.str(rider, "FullName"));
            JsonArray images = new JsonArray();
            for (JsonObject image : imagesOf(store, Json.lng(schedule, "RideId"))) {
                images.add(Json.str(image, "RideImageUrl"));
            }
            row.add("ScheduleImage", images);
            out.add(row);
        }
        return Reply.json(out);
    }

    private static Reply scheduleStatus(Store store, Call call) {
        JsonObject schedule = store.schedules.get(call.qLong("scheduleid"));
        if (schedule == null) {
            return Reply.error(404, "Schedule not found");
        }
        Json.put(schedule, "ScheduleStatusId", String.valueOf(call.qLong("status")));
        return Reply.json(scheduleOut(schedule));
    }

    static JsonObject nearestDriver(Store store, double lat, double lng, long vehicleClassId, double withinMeters) {
        JsonObject best = null;
        double bestDistance = withinMeters;
        for (JsonObject driver : store.drivers.values()) {
            double d = Geo.meters(lat, lng, Json.num(driver, "Latitude"), Json.num(driver, "Longitude"));
            if ((vehicleClassId == 0 || Json.lng(driver, "VehicleClassId") == vehicleClassId) && d <= bestDistance) {
                bestDistance = d;
                best = driver;
            }
        }
        return best;
    }

    /**
     * A scheduled ride offered to the drivers of its class within the search distance: "0" when
     * there is none, else who was notified.
     */
    private static Reply driverZone(Store store, Call call) {
        double limit = Json.num(store.enterprise, "SearchDistanceLimit") * Geo.METERS_PER_MILE;
        JsonArray notified = new JsonArray();
        for (JsonObject driver : store.drivers.values()) {
            double d = Geo.meters(call.qDouble("latitude"), call.qDouble("longitude"), Json.num(driver, "Latitude"),
                    Json.num(driver, "Longitude"));
            if (Json.lng(driver, "VehicleClassId") == call.qLong("vehicleClassId") && d <= limit) {
                store.pushes.add(Json.obj("driverId", Json.lng(driver, "DriverId"), "typeNotify", "schedule",
                        "rideId", call.qLong("rideId"), "riderId", call.qLong("riderId"), "scheduleId", call.qLong("scheduleId"),
                        "Date", Json.now()));
                notified.add(Json.lng(driver, "DriverId"));
            }
        }
        if (notified.size() == 0) {
            return Reply.text("0");
        }
        JsonObject answer = Json.obj("DriversNotified", notified.size());
        answer.add("Drivers", notified);
        return Reply.json(answer);
    }

    /** Pojo_PushNotification to a driver; kept as sent when the driver exists. */
    private static Reply push(Store store, Call call) {
        JsonObject posted = call.json();
        boolean known = store.drivers.containsKey(Json.lng(posted, "driverId"));
        if (known) {
            Json.put(posted, "Date", Json.now());
            store.pushes.add(posted);
        }
        return Reply.json(Json.obj("success", known ? 1 : 0, "failure", known ? 0 : 1));
    }

    /* ------------------------------------------------------------------ */
    /* Disputes                                                             */
    /* ------------------------------------------------------------------ */

    private static Reply byId(List<JsonObject> list, String key, long id) {
        for (JsonObject item : list) {
            if (Json.lng(item, key) == id) {
                return Reply.json(item);
            }
        }
        return Reply.error(404, key + " " + id + " not found");
    }

    /** The list, or one type with ?id=. */
    private static Reply disputeType(Store store, Call call) {
        if (call.q("id").isEmpty()) {
            return Reply.json(Json.array(store.disputeTypes));
        }
        return byId(store.disputeTypes, "DisputeTypeId", call.qLong("id"));
    }

    private static JsonObject disputeOf(Store store, long rideId) {
        for (JsonObject dispute : store.disputes.values()) {
            if (Json.lng(dispute, "RideId") == rideId) {
                return dispute;
            }
        }
        return null;
    }

    /** Dispute2 (all values as text): one dispute per ride, its description the first item. */
    private static Reply addDispute(Store store, Call call) {
        JsonObject posted = call.json();
        JsonObject ride = store.rides.get(Json.lng(posted, "RideId"));
        if (ride == null || Json.lng(ride, "RiderId") != Json.lng(posted, "RiderId")) {
            return Reply.error(404, "Ride not found for this rider");
        }
        if (disputeOf(store, Json.lng(ride, "RideId")) != null) {
            return Reply.error(409, "The ride already has a dispute");
        }
        long id = store.nextId();
        Json.dates(posted, "RegisteredDate");
        String date = Json.has(posted, "RegisteredDate") ? Json.str(posted, "RegisteredDate") : Json.now();
        JsonObject dispute = Json.obj("DisputeId", id, "RideId", Json.lng(ride, "RideId"), "RiderId", Json.lng(ride, "RiderId"),
                "DisputeTypeId", Json.lng(posted, "DisputeTypeId"),
                "DisputeStatusId", Json.lng(posted, "DisputeStatusId") == 0 ? 1 : Json.lng(posted, "DisputeStatusId"),
                "Description", Json.str(posted, "Description"), "RegisteredDate", date);
        store.disputes.put(id, dispute);
        JsonObject rider = store.riders.get(Json.lng(ride, "RiderId"));
        store.disputeItems.add(Json.obj("DisputeItemId", store.nextId(), "DisputeId", id, "Description", Json.str(posted, "Description"),
                "RegisteredDate", date, "RiderName", rider == null ? null : Json.str(rider, "FullName"), "DriverName", null, "UserName", null));
        return Reply.json(dispute);
    }

    private static Reply disputeByRide(Store store, Call call) {
        JsonObject dispute = disputeOf(store, call.qLong("id"));
        return Reply.json(dispute == null ? new JsonObject() : dispute);
    }

    private static Reply disputeItems(Store store, Call call) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : store.disputeItems) {
            if (Json.lng(item, "DisputeId") == call.qLong("id")) {
                out.add(item);
            }
        }
        return Reply.json(Json.array(out));
    }

    /* ------------------------------------------------------------------ */
    /* Payments                                                             */
    /* ------------------------------------------------------------------ */

    private static JsonObject newCharge(Store store, String token, double amount, String holder, boolean capture) {
        String id = "ch_" + Long.toHexString(store.nextId() * 7919 + store.random.nextInt(1000));
        JsonObject charge = Json.obj("ChargeId", id, "Token", token, "Amount", Json.round2(amount),
                "Captured", capture ? Json.round2(amount) : 0.0, "Refunded", 0.0, "CardHolderName", holder, "Date", Json.now());
        store.charges.put(id, charge);
        return charge;
    }

    private static void refund(JsonObject charge, double amount) {
        if (amount > 0) {
            Json.put(charge, "Refunded", Json.round2(Json.num(charge, "Refunded") + amount));
        }
    }

    private static Reply paymentError(String message) {
        return Reply.json(Json.obj("ChargeId", null, "ErrorType", "User", "ErrorMessage", message));
    }

    /** Token (single use), Amount, CardHolderName, Capture ("F" = authorise only). */
    private static Reply stripeCharge(Store store, Call call) {
        JsonObject posted = call.json();
        String token = Json.str(posted, "Token");
        double amount = Json.num(posted, "Amount");
        if (token == null || token.isEmpty()) {
            return paymentError("The card token is missing");
        }
        for (JsonObject charge : store.charges.values()) {
            if (token.equals(Json.str(charge, "Token"))) {
                return paymentError("The card token was already used");
            }
        }
        if (amount <= 0) {
            return paymentError("The amount must be greater than zero");
        }
        JsonObject charge = newCharge(store, token, amount, Json.str(posted, "CardHolderName"),
                !"F".equalsIgnoreCase(Json.str(posted, "Capture")));
        JsonObject answer = charge.deepCopy();
        Json.put(answer, "ErrorType", null);
        Json.put(answer, "ErrorMessage", null);
        return Reply.json(answer);
    }

    /** Id: the charge; what was not yet refunded is refunded. */
    private static Reply stripeRefund(Store store, Call call) {
        JsonObject charge = store.charges.get(Json.str(call.json(), "Id"));
        if (charge == null) {
            return paymentError("No such charge");
        }
        double rest = Json.num(charge, "Amount") - Json.num(charge, "Refunded");
        if (rest <= 0) {
            return paymentError("The charge was already refunded");
        }
        refund(charge, rest);
        return Reply.json(Json.obj("ChargeId", Json.str(charge, "ChargeId"), "Refunded", Json.num(charge, "Refunded"),
                "ErrorType", null, "ErrorMessage", null));
    }

    /** Nonce (single use) and Amount of a PayPal payment. */
    private static Reply braintree(Store store, Call call) {
        JsonObject posted = call.json();
        String nonce = Json.str(posted, "Nonce");
        double amount = Json.num(posted, "Amount");
        if (nonce == null || nonce.isEmpty() || amount <= 0 || store.charges.containsKey("nonce:" + nonce)) {
            return Reply.json(Json.obj("Transaction_id", "", "Message", "The payment was not accepted"));
        }
        JsonObject charge = newCharge(store, nonce, amount, null, true);
        store.charges.put("nonce:" + nonce, charge);
        return Reply.json(Json.obj("Transaction_id", Json.str(charge, "ChargeId"), "Amount", Json.round2(amount)));
    }
}
