// The backend replacement: riders, their balance and account movements, referral codes, coupons,
// favourite trips, notices and suggestions.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.Reply;

final class RiderApi {

    /** Account movement types: credit to the host of a referral, credit spent on a ride. */
    static final int MOVEMENT_HOST_CREDIT = 11;
    static final int MOVEMENT_RIDE = 2;

    private RiderApi() {
    }

    static void register(final Store store) {
        Backend.route("GET", "/api/rider", call -> rider(store, call));
        Backend.route("GET", "/api/riderbyemail", call -> riderByEmail(store, call));
        Backend.route("POST", "/api/rider", call -> addRider(store, call));
        Backend.route("PUT", "/api/rider", call -> updateRider(store, call));
        Backend.route("GET", "/api/balance", call -> balance(store, call));
        Backend.route("POST", "/api/currentaccount", call -> currentAccount(store, call));
        Backend.route("GET", "/api/ratingstatus", call -> ratingStatus(store, call));
        Backend.route("GET", "/api/invitationcode", call -> invitationCode(store, call));
        Backend.route("GET", "/api/generateinvitationcode", call -> generateInvitationCode(store, call));
        Backend.route("GET", "/api/couponcode", call -> checkCoupon(store, call));
        Backend.route("PUT", "/api/couponcode", call -> useCoupon(store, call));
        Backend.route("GET", "/api/favoritedestinybyrider", call -> favorites(store, call));
        Backend.route("POST", "/api/favoritedestiny", call -> addFavorite(store, call));
        Backend.route("DELETE", "/api/favoritedestiny", call -> removeFavorite(store, call));
        Backend.route("GET", "/api/noticebyrider", call -> notices(store, call));
        Backend.route("PUT", "/api/notice", call -> updateNotice(store, call));
        Backend.route("GET", "/api/noticecount", call -> noticeCount(store, call));
        Backend.route("POST", "/api/suggestnotification", call -> suggestion(store, call));
        Backend.route("GET", "/api/suggestnotification", call -> Reply.json(Json.array(store.suggestions)));
        Backend.route("POST", "/api/notice", call -> addNotice(store, call));
    }

    private static Reply rider(Store store, Call call) {
        JsonObject rider = store.riders.get(call.qLong("id"));
        return rider == null ? Reply.error(404, "Rider not found") : Reply.json(store.riderOut(rider));
    }

    /** The rider with that e-mail, or {} when there is none. */
    private static Reply riderByEmail(Store store, Call call) {
        JsonObject rider = store.riderByEmail(call.q("email"));
        return Reply.json(rider == null ? new JsonObject() : store.riderOut(rider));
    }

    /** Needs a signed-up user with the same e-mail; one rider per e-mail. */
    private static Reply addRider(Store store, Call call) {
        JsonObject posted = call.json();
        JsonObject user = store.userByEmail(Json.str(posted, "Email"));
        if (user == null) {
            return Reply.error(400, "No user with the e-mail " + Json.str(posted, "Email"));
        }
        if (store.riderByEmail(Json.str(posted, "Email")) != null) {
            return Reply.error(409, "A rider with this e-mail exists");
        }
        posted.remove("RiderId");
        return Reply.json(store.riderOut(store.addRider(posted, Json.str(user, "Id"))));
    }

    /** The balance is the server's (account movements), so a posted CurrentBalance is not taken. */
    private static Reply updateRider(Store store, Call call) {
        JsonObject rider = store.riders.get(call.qLong("id"));
        if (rider == null) {
            return Reply.error(404, "Rider not found");
        }
        Json.merge(rider, call.json(), "RiderId", "UserId", "Email", "RegisteredDate", "CurrentBalance");
        return Reply.json(store.riderOut(rider));
    }

    private static Reply balance(Store store, Call call) {
        JsonObject rider = store.riders.get(call.qLong("riderid"));
        if (rider == null) {
            return Reply.error(404, "Rider not found");
        }
        return Reply.json(Json.obj("balance", Json.num(rider, "CurrentBalance")));
    }

    /** CurrentAccount: RiderId, Amount, PositionTypeId, DateTime; Amount is added to the balance. */
    private static Reply currentAccount(Store store, Call call) {
        JsonObject posted = call.json();
        long riderId = Json.lng(posted, "RiderId");
        if (!store.riders.containsKey(riderId)) {
            return Reply.error(404, "Rider not found");
        }
        return Reply.json(store.bookMovement(riderId, Json.num(posted, "Amount"), (int) Json.lng(posted, "PositionTypeId"),
                Json.str(posted, "DateTime")));
    }

    /** result: the number of finished rides (the app asks for a rating from the first on). */
    private static Reply ratingStatus(Store store, Call call) {
        int finished = 0;
        for (JsonObject ride : store.rides.values()) {
            if (Json.lng(ride, "RiderId") == call.qLong("riderid") && Json.lng(ride, "StatusRideId") == RideApi.FINISHED) {
                finished++;
            }
        }
        return Reply.json(Json.obj("result", finished));
    }

    /** {"result":-1} for an unknown code; else the credits and who owns the code. */
    private static Reply invitationCode(Store store, Call call) {
        JsonObject code = store.invitationCodes.get(call.q("code").trim());
        if (code == null) {
            return Reply.json(Json.obj("result", -1));
        }
        JsonArray codes = new JsonArray();
        codes.add(code.deepCopy());
        JsonObject answer = Json.obj("CreditForHost", Json.num(store.referral, "CreditForHost"),
                "CreditForGuest", Json.num(store.referral, "CreditForGuest"),
                "PromotionalText", Json.str(store.referral, "PromotionalText"));
        answer.add("InvitationCode", codes);
        return Reply.json(answer);
    }

    /** The rider's own 6-digit code, made on first use. */
    private static Reply generateInvitationCode(Store store, Call call) {
        long riderId = call.qLong("riderid");
        if (!store.riders.containsKey(riderId)) {
            return Reply.error(404, "Rider not found");
        }
        for (JsonObject code : store.invitationCodes.values()) {
            if (Json.lng(code, "RiderId") == riderId) {
                return Reply.json(Json.obj("result", Json.str(code, "InvitationCode")));
            }
        }
        String text;
        do {
            text = String.valueOf(100000 + store.random.nextInt(900000));
        } while (store.invitationCodes.containsKey(text));
        store.invitationCodes.put(text, Json.obj("InvitationCode", text, "RiderId", riderId, "DriverId", null,
                "RegisteredDate", Json.now()));
        return Reply.json(Json.obj("result", text));
    }

    /** A use of the code by the rider, or null. */
    private static JsonObject couponUse(Store store, String code, long riderId) {
        for (JsonObject use : store.couponUses) {
            if (Json.str(use, "Code").equalsIgnoreCase(code) && Json.lng(use, "RiderId") == riderId) {
                return use;
            }
        }
        return null;
    }

    /** result -1 unknown, -2 already used by the rider, 0 out of its dates; else the coupon. */
    private static Reply checkCoupon(Store store, Call call) {
        JsonObject coupon = store.coupons.get(call.q("code").trim().toUpperCase(java.util.Locale.US));
        if (coupon == null) {
            return Reply.json(Json.obj("result", -1));
        }
        if (couponUse(store, Json.str(coupon, "Code"), call.qLong("riderid")) != null) {
            return Reply.json(Json.obj("result", -2));
        }
        LocalDateTime now = LocalDateTime.now();
        if (now.isBefore(LocalDateTime.parse(Json.str(coupon, "InitialDate")))
                || now.isAfter(LocalDateTime.parse(Json.str(coupon, "FinalDate")))) {
            return Reply.json(Json.obj("result", 0));
        }
        JsonObject answer = coupon.deepCopy();
        Json.put(answer, "RiderId", call.qLong("riderid"));
        return Reply.json(answer);
    }

    /** Binds a valid code to the rider's ride (body: the coupon with RideId). */
    private static Reply useCoupon(Store store, Call call) {
        JsonObject coupon = store.coupons.get(call.q("code").trim().toUpperCase(java.util.Locale.US));
        long riderId = call.qLong("riderid");
        if (coupon == null) {
            return Reply.error(404, "Unknown code");
        }
        if (couponUse(store, Json.str(coupon, "Code"), riderId) != null) {
            return Reply.error(409, "Code already used");
        }
        long rideId = Json.lng(call.json(), "RideId");
        JsonObject use = Json.obj("CouponUseId", store.nextId(), "Code", Json.str(coupon, "Code"), "RiderId", riderId,
                "RideId", rideId, "Discount", Json.num(coupon, "Discount"), "Date", Json.now());
        store.couponUses.add(use);
        JsonObject ride = store.rides.get(rideId);
        if (ride != null) {
            Json.put(ride, "DiscountByPromoCode", String.valueOf(Json.num(coupon, "Discount")));
        }
        return Reply.json(use);
    }

    private static Reply favorites(Store store, Call call) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject favorite : store.favorites.values()) {
            if (Json.lng(favorite, "RiderId") == call.qLong("id")) {
                out.add(favorite);
            }
        }
        return Reply.json(Json.array(out));
    }

    /** FavRide: RiderId, FavoriteDestinyName, pickup and destination coordinates. */
    private static Reply addFavorite(Store store, Call call) {
        JsonObject posted = call.json();
        if (!store.riders.containsKey(Json.lng(posted, "RiderId"))) {
            return Reply.error(404, "Rider not found");
        }
        long id = store.nextId();
        JsonObject favorite = Json.obj("FavoriteDestinyId", id, "RiderId", Json.lng(posted, "RiderId"),
                "FavoriteDestinyName", Json.str(posted, "FavoriteDestinyName"),
                "PickupLatitude", Json.num(posted, "PickupLatitude"), "PickupLongitude", Json.num(posted, "PickupLongitude"),
                "DestinationLatitude", Json.num(posted, "DestinationLatitude"),
                "DestinationLongitude", Json.num(posted, "DestinationLongitude"), "RegisteredDate", Json.now());
        store.favorites.put(id, favorite);
        return Reply.json(favorite);
    }

    private static Reply removeFavorite(Store store, Call call) {
        JsonObject removed = store.favorites.remove(call.qLong("id"));
        return removed == null ? Reply.error(404, "Favourite not found") : Reply.json(removed);
    }

    private static boolean noticeFor(JsonObject notice, long riderId) {
        return Json.lng(notice, "RiderId") == riderId && !Json.has(notice, "CancelationDate");
    }

    private static Reply notices(Store store, Call call) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject notice : store.notices.values()) {
            if (noticeFor(notice, call.qLong("riderid"))) {
                out.add(0, notice);
            }
        }
        return Reply.json(Json.array(out));
    }

    /** Marks a notice read (ReadDate) or removed (CancelationDate). */
    private static Reply updateNotice(Store store, Call call) {
        JsonObject notice = store.notices.get(call.qLong("id"));
        if (notice == null) {
            return Reply.error(404, "Notice not found");
        }
        JsonObject posted = call.json();
        for (String key : new String[]{"ReadDate", "CancelationDate"}) {
            String value = Json.str(posted, key);
            if (value != null && !value.isEmpty() && !value.equals("null")) {
                Json.put(notice, key, value);
            }
        }
        return Reply.json(notice);
    }

    private static Reply noticeCount(Store store, Call call) {
        int unread = 0;
        for (JsonObject notice : store.notices.values()) {
            if (noticeFor(notice, call.qLong("riderid")) && !Json.has(notice, "ReadDate")) {
                unread++;
            }
        }
        return Reply.json(Json.obj("count", unread));
    }

    /** The administration's side: a notice for one rider (RiderId, Subject, Notification). */
    private static Reply addNotice(Store store, Call call) {
        JsonObject posted = call.json();
        long riderId = Json.lng(posted, "RiderId");
        if (!store.riders.containsKey(riderId)) {
            return Reply.error(404, "Rider not found");
        }
        return Reply.json(store.addNotice(riderId, Json.str(posted, "Subject"), Json.str(posted, "Notification")));
    }

    private static Reply suggestion(Store store, Call call) {
        JsonObject posted = call.json();
        Json.put(posted, "SuggestionId", store.nextId());
        Json.put(posted, "RiderId", call.qLong("riderid"));
        store.suggestions.add(posted);
        return Reply.json(posted);
    }
}
