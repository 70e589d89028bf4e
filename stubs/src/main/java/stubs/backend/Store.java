// The backend replacement: all its state, in memory. Seeded at start with the enterprise's own data
// (configuration, labels, cities and addresses, vehicle classes and prices, tolls, coupons,
// documents) and one rider and two drivers; everything else is created by the requests.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class Store {

    final String baseUrl;
    final Random random = new Random();
    private long lastId = 100;

    /* Enterprise data */
    final JsonObject bootstrap;
    final JsonObject enterprise;
    final List<JsonObject> labels = new ArrayList<>();
    final List<JsonObject> languages = new ArrayList<>();
    final String labelsUpdated;
    final List<JsonObject> cities = new ArrayList<>();
    final List<JsonObject> places = new ArrayList<>();
    final List<JsonObject> vehicleClasses = new ArrayList<>();
    final List<JsonObject> cityPrices = new ArrayList<>();
    final List<JsonObject> tolls = new ArrayList<>();
    final List<JsonObject> priceAdjustments = new ArrayList<>();
    final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    final List<JsonObject> disputeTypes = new ArrayList<>();
    final List<JsonObject> disputeStatuses = new ArrayList<>();
    final List<JsonObject> scheduleStatuses = new ArrayList<>();
    final Map<Integer, String> rideStatuses = new LinkedHashMap<>();
    final List<JsonObject> documents = new ArrayList<>();
    final List<JsonObject> demos = new ArrayList<>();
    final Map<Long, JsonObject> emailMessages = new LinkedHashMap<>();
    final JsonObject referral;

    /* People */
    final Map<String, JsonObject> users = new LinkedHashMap<>();      // by Id
    final Map<String, String> tokens = new LinkedHashMap<>();         // access token -> user Id
    final Map<Long, JsonObject> riders = new LinkedHashMap<>();
    final Map<Long, JsonObject> drivers = new LinkedHashMap<>();
    final Map<Long, JsonObject> vehicles = new LinkedHashMap<>();
    final Map<String, JsonObject> invitationCodes = new LinkedHashMap<>();
    final Map<Long, String> pushTokens = new LinkedHashMap<>();       // rider id -> device token
    final Map<String, Integer> smsCodes = new LinkedHashMap<>();      // cell phone -> last code
    final List<JsonObject> accountMovements = new ArrayList<>();

    /* Rides and what hangs on them */
    final Map<Long, JsonObject> rides = new LinkedHashMap<>();
    final Map<Long, JsonObject> steps = new LinkedHashMap<>();
    final Map<Long, JsonObject> rideImages = new LinkedHashMap<>();
    final Map<Long, JsonObject> schedules = new LinkedHashMap<>();
    final Map<Long, JsonObject> favorites = new LinkedHashMap<>();
    final Map<Long, JsonObject> notices = new LinkedHashMap<>();
    final Map<Long, JsonObject> disputes = new LinkedHashMap<>();
    final List<JsonObject> disputeItems = new ArrayList<>();
    final List<JsonObject> couponUses = new ArrayList<>();
    final Map<String, JsonObject> charges = new LinkedHashMap<>();

    /* What went out or came in without an answer of its own */
    final List<JsonObject> outbox = new ArrayList<>();          // e-mails and SMS
    final List<JsonObject> pushes = new ArrayList<>();          // push notifications to drivers
    final List<JsonObject> suggestions = new ArrayList<>();

    /** Keys of the app's Rider model: every rider answer carries all of them (null when unset). */
    static final String[] RIDER_KEYS = {"RiderId", "CurrentLanguageId", "CurrentPaymentOption", "CurrentBalance",
            "FirstName", "LastName", "FullName", "InvitationCode", "RegisteredDate", "CanceledDate", "AppRatingNextShow",
            "IsAppRated", "StopShowingTutorial", "Title", "Email", "CellPhone", "CellPhoneChecked", "ZipCode",
            "Observation", "CardNumber", "ExpirationMonth", "ExpirationYear", "CVV", "HostCreditApplied", "HostCredit",
            "HostRiderId", "HostDriverId", "UserId", "CityId"};

    /** Keys of the app's Ride model (without the nested StatusRide, which ScheduleDetail reads as text). */
    static final String[] RIDE_KEYS = {"RideId", "RiderId", "DriverId", "VehicleClassId", "VehicleId", "RequestedDate",
            "ApprovedDate", "TransferDate", "VehicleFare", "AssistantHourFare", "AssistantSelected", "DriverServiceFee",
            "InitialRiderLatitude", "InitialRiderLongitude", "FinalRiderLatitude", "FinalRiderLongitude", "TollCost",
            "TipValue", "InitialMiles", "InitialRideFare", "MileFare", "ServiceFee", "FinalMiles", "FinalRideFare",
            "StatusRideId", "InitialDriverLatitude", "InitialDriverLongitude", "FinalDriverLatitude",
            "FinalDriverLongitude", "DriverCommissionPercent", "InitialDate", "FinalDate", "AddressReferenceRider",
            "AddressReferenceRider2", "PickupAddress", "DestinationAddress", "CityId", "CardTypeId", "CardNumber",
            "ExpirationMonth", "ExpirationYear", "CVV", "Stars", "EvaluationDescription", "InitialChargeCode",
            "FinalChargeCode", "TipChargeCode", "Observation", "DeliveryDescription", "PaymentOption",
            "BalanceAmountUsed", "DiscountByPromoCode", "PriceForAdjustment", "PriceAdjusted", "PaypalLogin"};

    /** The label keys the app looks up (DBAdapter.GetLabel). */
    static final String[] LABEL_KEYS = {
            "Add_Image", "Add_Images", "Add_Ride_Image", "Add_Schedule_into_Calender",
            "Address_unavailable", "Addresses", "Adjustment", "After", "Alert", "Amount", "Apply",
            "Are_you_sure_want_to_Cancel_the_Schedule", "Are_you_sure_you_want_to_cancel_the_ride",
            "Are_you_sure_you_want_to_delete_this_image", "Arrival_Date_Time", "Arrival_Time",
            "Authentication_failure", "Calling_function_not_available", "Camera", "Cancel",
            "Cancel_ride_with_service_payment", "Card_number_invalid", "Change", "Change_Password",
            "Change_Payment_Option", "Choose_Payment_Option", "Choose_Vehicle", "City_Name_Not_Found",
            "Close", "Confirm", "Confirmation_Password", "Connection_Timeout_Try_Again", "Create_Schedule",
            "Credit_Balance", "Credit_For_Guest", "Credit_For_You", "Current_Card", "Current_Password",
            "Current_Position", "Currently_Riding", "Cvc_invalid", "Date", "DateTime",
            "Debit_or_credit_card", "Delete", "Description", "Destination", "Destination_not_found",
            "Dismiss", "Distance", "Dont_show_again", "Driver_is_in", "Driver_is_not_registered",
            "Dropoff_location", "Email", "Email_does_not_exist",
            "Email_does_not_exist_not_registered_as_User", "End_Position", "Enter_Description",
            "Enter_Destination", "Enter_Destination_Notes", "Enter_Notification", "Enter_Pickup_Location",
            "Enter_Pickup_Notes", "Enter_Subject", "Enter_current_password", "Enter_new_password",
            "Enter_promo_code", "Enter_verification", "Estimated_time", "Exceed_limit", "Facebook", "Fare",
            "Favorite_Ride_Name", "Favorites", "Favourites", "Forgot_password", "GPS_disabled", "Gallery",
            "Google", "HELP", "Help_and_rules", "Inform_need_to_skip", "Internet_is_not_working",
            "Invalid_Card", "Invalid_Password", "Invalid_Schedule", "Invalid_card", "Invalid_code",
            "Invalid_code_try_another", "Invalid_image", "Invalid_phone", "Last_four_numbers", "Loading",
            "Location_not_found", "Map", "Mark_as_favorite_ride", "Maximum_distance_must_be_less",
            "Maximum_time_must_be_less", "Me", "Mean_of_card_saved", "Mean_of_payment_success",
            "Minimal_Fare", "Minimum_distance_must_be_greater", "Minimum_time_must_be_greater",
            "New_Favourite", "New_Password", "No", "No_Tip", "Notes", "Notification", "Ok", "Or", "Other",
            "Other_Vehicle_Class", "Password", "Password_changed", "Passwords_match",
            "Passwords_not_match", "Pay", "Payment", "Payment_error", "Payment_invalid",
            "Payment_not_success", "Pick_Image_From", "Pickup_location", "Pickup_not_found", "Plate",
            "Please_Enter_Arrival_DateTime", "Please_Enter_pickup_destination",
            "Please_Select_Destination_Address", "Please_Select_Pickup_Address",
            "Please_Select_Vehicle_Class", "Please_Try_Again", "Please_Try_again",
            "Please_Upload_Images_of_Moving_Items", "Please_click_back_again_to_exit",
            "Please_configure_payment_method", "Please_enter_the_favorite_ride_name",
            "Please_enter_tip_amount_or_choose_No_Tip", "Please_evaluate_our_service",
            "Please_inform_what_moving", "Please_select_recurrence_date", "Please_try_again",
            "Please_wait", "Please_wait_for_driver_approval", "Processing", "Promo_Code",
            "Promo_code_already_used", "Promo_code_applied_successfully", "Promo_code_expired", "RULES",
            "Recurrence", "Refer_Rent_Trucks", "Refer_n_earn", "Refunded_Successfully", "Remember_me",
            "Remove_Schedule_from_Calendar", "Request_registered_successfully",
            "Resend_request_to_drivers_nearby", "Reset", "Ride_Confirmation", "Ride_Dispute", "Ride_Later",
            "Ride_now", "Rider_is_not_registered", "Rides", "Save", "Saving", "Schedule", "Schedule_List",
            "Schedule_Time_must_greater", "Schedule_request_sent_to_nearby_drivers", "Select_Issue_Type",
            "Select_Option", "Send_New_Code", "Server_Error", "Server_is_not_available_right_now",
            "Set_Destination_Location", "Set_Pickup_Location", "Settings", "Share_to_driver",
            "Share_to_rider", "Share_using", "Show_Ride_Demo", "Sign_out", "Signin", "Signup", "Sms_sent",
            "Sms_sent_again", "Start_Position", "State_Name_Not_Found", "Status", "Status:",
            "Status_e_Dispute", "Subject", "Submit", "Submit_Code", "Suggest_Report_Notification",
            "Suggestion_Sent_Successfully", "Tell_us_what_moving", "Thank_you",
            "Thank_you_hope_you_will_back_other_time", "Thank_you_so_much",
            "The_email_or_password_is_incorrect", "There_is_a", "Tip", "Toll_Fare", "Type_here",
            "Type_here_your_considerations", "Update", "Update_Card", "User_Cancelled",
            "User_is_not_registered_as_Driver", "User_must_rider", "Vehicle", "Vehicle_Class",
            "Vehicle_Make", "Vehicle_Name", "Vehicle_Number", "Verification", "Warning", "Yes",
            "You_are_not_approved_yet", "You_did_not_complete_signup",
            "You_did_not_signup_by_social_media", "You_dont_have_vehicle_registered",
            "You_have_a_request_in_progress", "You_have_not_finished_signup_process", "Your_Referral_Id",
            "Your_payment_has_successful", "Your_payment_refund_successful", "Your_ride_accepted",
            "Your_ride_finished", "Your_ride_started", "by_day", "by_month", "by_week",
            "cant_choose_past_today_date", "driver_got_some_problem", "enter_verification_code",
            "favourite_ride_added_successfully", "hours", "login_stuck", "meters",
            "mi_Reach_destination_in", "mi_Reach_you_in", "mile_fee", "miles", "minute",
            "minutes_there_is_a", "model", "new_rider_already_driver", "no_driver_available_for_move_now",
            "no_driver_available_with_selected_class", "no_recurrence", "of_cancellation_fee",
            "payment_note", "service_fee", "set_recurrence_date", "step", "vehicle_fee",
            "we_dont_find_drivers_available", "word_is_not_allowed",
            "you_have_recurrence_schedule_on_this_day"
    };

    static final String[][] SPANISH = {
            {"Map", "Mapa"}, {"Payment", "Pago"}, {"Schedule", "Agenda"}, {"Schedule_List", "Lista de agenda"},
            {"Favourites", "Favoritos"}, {"Favorites", "Favoritos"}, {"Notification", "Notificaciones"},
            {"Rides", "Viajes"}, {"Help_and_rules", "Ayuda y reglas"}, {"Settings", "Ajustes"},
            {"Refer_n_earn", "Recomienda y gana"}, {"Sign_out", "Cerrar sesión"},
            {"Change_Password", "Cambiar contraseña"}, {"Current_Password", "Contraseña actual"},
            {"New_Password", "Nueva contraseña"}, {"Confirmation_Password", "Confirmar contraseña"},
            {"HELP", "Ayuda"}, {"RULES", "Reglas"}, {"Show_Ride_Demo", "Ver la demostración"},
            {"Close", "Cerrar"}, {"Dont_show_again", "No mostrar otra vez"}, {"Alert", "Alerta"},
            {"Ok", "Aceptar"}, {"Yes", "Sí"}, {"Cancel", "Cancelar"}, {"Update", "Actualizar"},
            {"Please_click_back_again_to_exit", "Pulse atrás otra vez para salir"}
    };

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        String today = LocalDate.now().toString();

        bootstrap = Json.obj("EnterpriseId", 1, "Name", "DalleTix",
                "ProductionFlag", "p", "ProductionUrl", baseUrl, "HomologationUrl", baseUrl, "DevelopmentUrl", baseUrl,
                "ImageRiderAPPURL", baseUrl + "/images/cover.png");
        enterprise = Json.obj("EnterpriseId", 1,
                "AccurancyAndroidInMeters", 50, "AndroidRequestTimeout", 30,
                "CancelFee", 5.0, "CancelTimeSeconds", 120, "MapRequestAmount", "3",
                "MaximumRideDistanceInMiles", 150, "MaximumRideTimeInMinutes", 240,
                "MinimumMileInformArrival", 1, "MinimumRideDistanceInMeters", 300, "MinimumRideTimeInMinutes", 1,
                "MinimumTimeSetSchedule", 8, "PaypalEstimateExtraPercent", "3",
                "PaypalIsLive", "false", "PaypalId", null, "PaypalIdSandBox", "sandbox-rider-app", "PaypalSecretKey", null,
                "PaypalSecretKeySandBox", "sandbox-secret", "StripeIsLive", "false",
                "PublishKeyStripe", null, "PublishKeyStripeSandBox", "pk_test_rider_app",
                "SecretKeyStripe", null, "SecretKeyStripeSandBox", "sk_test_rider_app",
                "RideTimeLimit", 60, "SearchDistanceLimit", "10", "ServiceFee", 2.5,
                "ShowChangeLanguageInAndroid", "true", "ShowTutorialAndroidRider", "true",
                "TimeRiderWaitForRequest", 30, "TollApiKey", "toll-key-rider-app", "UpdateTimeDriverOnMap", 10);

        // Labels: one English text for every key, read off the key itself.
        for (String key : LABEL_KEYS) {
            labels.add(Json.obj("LanguageLabelId", labels.size() + 1, "LanguageId", 1, "LabelName", key,
                    "LabelTranslation", phrase(key)));
        }
        // A second language: Spanish for the words of the menu, settings and help; the rest keep
        // the English text.
        languages.add(Json.obj("LanguageId", 1, "Name", "English"));
        languages.add(Json.obj("LanguageId", 2, "Name", "Español"));
        Map<String, String> spanish = new LinkedHashMap<>();
        for (String[] pair : SPANISH) {
            spanish.put(pair[0], pair[1]);
        }
        for (String key : LABEL_KEYS) {
            labels.add(Json.obj("LanguageLabelId", labels.size() + 1, "LanguageId", 2, "LabelName", key,
                    "LabelTranslation", spanish.containsKey(key) ? spanish.get(key) : phrase(key)));
        }
        labelsUpdated = Json.now();

        // Cities and a few known addresses in each.
        city(1, "Miami", 10, "Florida", "FL", 25.7617, -80.1918);
        city(2, "Orlando", 10, "Florida", "FL", 28.5383, -81.3792);
        city(3, "Austin", 44, "Texas", "TX", 30.2672, -97.7431);
        place("100 Biscayne Blvd", 1, "33132", 25.7752, -80.1877);
        place("1200 Brickell Ave", 1, "33131", 25.7632, -80.1918);
        place("3401 NW 18th Ave", 1, "33142", 25.8067, -80.2276);
        place("2000 NW 42nd Ave", 1, "33126", 25.7959, -80.2870);
        place("8888 SW 136th St", 1, "33176", 25.6437, -80.3372);
        place("400 W Church St", 2, "32801", 28.5402, -81.3831);
        place("9800 International Dr", 2, "32819", 28.4275, -81.4686);
        place("1 Jeff Fuqua Blvd", 2, "32827", 28.4312, -81.3081);
        place("1100 Congress Ave", 3, "78701", 30.2747, -97.7404);
        place("3600 Presidential Blvd", 3, "78719", 30.2022, -97.6664);
        place("2400 E Cesar Chavez St", 3, "78702", 30.2556, -97.7160);
        place("11410 Century Oaks Ter", 3, "78758", 30.4021, -97.7253);

        // Two vehicle classes (the app pairs each with a "driver helps loading" copy).
        vehicleClasses.add(Json.obj("VehicleClassId", 1, "VehicleClassCode", "PU", "VehicleClassDescription", "Pickup Truck",
                "InitialCapacity", 0, "FinalCapacity", 1000, "VehicleFare", 25.0, "ImageUrl", "/images/vehicle-1.png",
                "UserLoading", false, "MinimumFare", 25.0));
        vehicleClasses.add(Json.obj("VehicleClassId", 2, "VehicleClassCode", "VAN", "VehicleClassDescription", "Cargo Van",
                "InitialCapacity", 1000, "FinalCapacity", 3000, "VehicleFare", 40.0, "ImageUrl", "/images/vehicle-2.png",
                "UserLoading", false, "MinimumFare", 40.0));
        double[] cityFactor = {1.0, 0.9, 1.1};
        double[] mileRate = {1.75, 2.25};
        for (JsonObject c : cities) {
            double factor = cityFactor[(int) Json.lng(c, "CityId") - 1];
            for (int k = 0; k < vehicleClasses.size(); k++) {
                JsonObject vc = vehicleClasses.get(k);
                for (boolean loading : new boolean[]{false, true}) {
                    cityPrices.add(Json.obj("VehicleClassId", Json.lng(vc, "VehicleClassId"), "UserLoading", loading,
                            "VehicleFare", Json.round2(Json.num(vc, "VehicleFare") * factor + (loading ? 15 : 0)),
                            "MileFare", Json.round2(mileRate[k] * factor),
                            "ImageUrl", Json.str(vc, "ImageUrl"), "CityId", Json.lng(c, "CityId"), "StateId", Json.lng(c, "StateId")));
                }
            }
        }

        // Toll plazas; a leg pays those lying near its straight line.
        tolls.add(Json.obj("TollId", 1, "name", "Dolphin Expressway plaza", "lat", 25.7770, "lng", -80.2600, "cash_value_USA", 1.50));
        tolls.add(Json.obj("TollId", 2, "name", "Turnpike Orlando South plaza", "lat", 28.4830, "lng", -81.4510, "cash_value_USA", 2.07));
        tolls.add(Json.obj("TollId", 3, "name", "Beachline Expressway plaza", "lat", 28.4500, "lng", -81.3400, "cash_value_USA", 1.75));
        tolls.add(Json.obj("TollId", 4, "name", "SH 71 toll gantry", "lat", 30.2150, "lng", -97.6950, "cash_value_USA", 1.80));

        // Rush-hour price adjustments, Price per hour.
        String from = LocalDate.now().minusDays(30) + "T00:00:00";
        String to = LocalDate.now().plusDays(365) + "T00:00:00";
        priceAdjustments.add(Json.obj("PriceAdjustmentId", 1, "StateId", 10, "CityId", 1, "InitialDate", from, "FinalDate", to,
                "InitialHour", "17:00:00", "FinalHour", "19:00:00", "Price", 12.0));
        priceAdjustments.add(Json.obj("PriceAdjustmentId", 2, "StateId", 44, "CityId", 3, "InitialDate", from, "FinalDate", to,
                "InitialHour", "07:00:00", "FinalHour", "09:00:00", "Price", 10.0));

        coupons.put("WELCOME10", Json.obj("CouponCodeId", 1, "Code", "WELCOME10", "Discount", 10.0,
                "InitialDate", LocalDate.now().minusDays(1) + "T00:00:00", "FinalDate", to, "RideId", 0));
        coupons.put("SPRING20", Json.obj("CouponCodeId", 2, "Code", "SPRING20", "Discount", 20.0,
                "InitialDate", LocalDate.now().minusDays(90) + "T00:00:00", "FinalDate", LocalDate.now().minusDays(30) + "T00:00:00",
                "RideId", 0));

        String[] disputeTypeNames = {"Fare charged incorrectly", "Driver behaviour", "Damaged or lost items", "Route taken",
                "Administration"};
        for (int i = 0; i < disputeTypeNames.length; i++) {
            disputeTypes.add(Json.obj("DisputeTypeId", i + 1, "DisputeTypeDescription", disputeTypeNames[i]));
        }
        String[] disputeStatusNames = {"Open", "In review", "Closed"};
        for (int i = 0; i < disputeStatusNames.length; i++) {
            disputeStatuses.add(Json.obj("DisputeStatusId", i + 1, "DisputeStatusDescription", disputeStatusNames[i]));
        }
        // Ids as the app uses them: 1 registered, 4 cancelled, 7 paid, 8 sent to drivers, 9 no driver found.
        String[] scheduleStatusNames = {"Registered", "Accepted by driver", "In progress", "Cancelled", "Declined",
                "Expired", "Paid", "Waiting for a driver", "No driver found", "Finished"};
        for (int i = 0; i < scheduleStatusNames.length; i++) {
            scheduleStatuses.add(Json.obj("ScheduleStatusId", String.valueOf(i + 1),
                    "ScheduleStatusDescription", scheduleStatusNames[i], "Schedule", new JsonArray()));
        }
        String[] rideStatusNames = {"Created", "Paid", "Cancelled", "Riding", "Arrived", "Scheduled", "Finished",
                "Driver had a problem", "Waiting for a driver", "Accepted"};
        for (int i = 0; i < rideStatusNames.length; i++) {
            rideStatuses.put(i + 1, rideStatusNames[i]);
        }

        documents.add(Json.obj("DocumentId", 1, "DocumentTypeId", 1, "DocumentTitle", "Rules",
                "DocumentText", "<h3>Rules</h3><p>Load only what the chosen vehicle class carries. Cancelling after the free"
                        + " period costs the cancellation fee.</p>"));
        documents.add(Json.obj("DocumentId", 2, "DocumentTypeId", 2, "DocumentTitle", "How to book",
                "DocumentText", "<h3>How to book</h3><p>Set the pickup and destination, choose a vehicle, pay, and wait for"
                        + " a driver to accept.</p>"));
        documents.add(Json.obj("DocumentId", 3, "DocumentTypeId", 2, "DocumentTitle", "Payments",
                "DocumentText", "<h3>Payments</h3><p>Pay by card or PayPal; credit from referrals is used first.</p>"));

        demos.add(Json.obj("DemoId", 1, "Sequence", 1, "Image", "/images/demo-1.png", "Information", "Set where to pick up and where to go"));
        demos.add(Json.obj("DemoId", 2, "Sequence", 2, "Image", "/images/demo-2.png", "Information", "Choose the vehicle and see the fare"));
        demos.add(Json.obj("DemoId", 3, "Sequence", 3, "Image", "/images/demo-3.png", "Information", "Follow your driver and chat"));

        referral = Json.obj("CreditForGuest", 10.0, "CreditForHost", 5.0,
                "PromotionalText", "<b>Invite friends:</b> they get $ 10.00 of credit, you get $ 5.00 when they ride.");
        emailMessages.put(7L, Json.obj("EmailSubject", "A ride for your things",
                "Message", "Book your first delivery ride and use my invitation code: "));
        emailMessages.put(8L, Json.obj("EmailSubject", "Drive with us",
                "Message", "Sign up as a driver and use my invitation code: "));

        // One rider to sign in with, and two drivers on duty in Miami.
        JsonObject user = addUser("rider@example.com", "Rider123!", null, 5);
        JsonObject rider = addRider(Json.obj("Email", "rider@example.com", "FullName", "Rita Rider", "FirstName", "Rita",
                "LastName", "Rider", "CellPhone", "3055550100", "CellPhoneChecked", true, "CurrentPaymentOption", "0",
                "CardNumber", "4242424242424242", "ExpirationMonth", 12, "ExpirationYear", LocalDate.now().getYear() + 3,
                "CVV", "123", "ZipCode", "33132"), Json.str(user, "Id"));
        rider.addProperty("CityId", 1);
        driver("driver1@example.com", "Carlos Mendes", 1, "Ford F-150", "FLX-1001", 25.7790, -80.1950);
        driver("driver2@example.com", "Dana Brooks", 2, "Ford Transit", "FLX-2002", 25.7700, -80.1990);
    }

    long nextId() {
        return ++lastId;
    }

    /** "Connection_Timeout_Try_Again" gives "Connection timeout try again"; "RULES" gives "Rules". */
    static String phrase(String key) {
        String spaced = key.replace('_', ' ').replaceAll("([a-z])([A-Z])", "$1 $2").trim();
        if (spaced.equals(spaced.toUpperCase(Locale.US))) {
            spaced = spaced.toLowerCase(Locale.US);
        }
        String lower = spaced.substring(0, 1).toUpperCase(Locale.US) + spaced.substring(1);
        return lower.replace("Signin", "Sign in").replace("Signup", "Sign up");
    }

    private void city(int id, String name, int stateId, String state, String code, double lat, double lng) {
        cities.add(Json.obj("CityId", id, "CityName", name, "StateId", stateId, "StateName", state, "StateCode", code,
                "Latitude", lat, "Longitude", lng));
    }

    private void place(String street, int cityId, String zip, double lat, double lng) {
        JsonObject c = cityById(cityId);
        places.add(Json.obj("place_id", "place-" + (places.size() + 1), "street", street, "CityId", cityId,
                "city", Json.str(c, "CityName"), "state", Json.str(c, "StateName"), "state_code", Json.str(c, "StateCode"),
                "zip", zip, "lat", lat, "lng", lng,
                "formatted_address", street + ", " + Json.str(c, "CityName") + ", " + Json.str(c, "StateCode") + " " + zip + ", USA"));
    }

    private void driver(String email, String name, int vehicleClassId, String vehicleName, String plate, double lat, double lng) {
        JsonObject user = addUser(email, "Driver123!", null, 3);
        long driverId = drivers.size() + 1;
        long vehicleId = vehicles.size() + 1;
        drivers.put(driverId, Json.obj("DriverId", driverId, "UserId", Json.str(user, "Id"), "FullName", name, "Email", email,
                "VehicleId", vehicleId, "VehicleClassId", vehicleClassId, "Latitude", lat, "Longitude", lng, "Rating", 4.8));
        JsonObject vc = vehicleClass(vehicleClassId);
        vehicles.put(vehicleId, Json.obj("VehicleId", vehicleId, "DriverId", driverId, "VehicleClassId", vehicleClassId,
                "VehicleClass", vc.deepCopy(), "VehicleName", vehicleName, "PlateNumber", plate, "VericleYear", 2019,
                "VehicleBrandId", 1, "VehicleBrand", Json.obj("VehicleBrandId", 1, "VehicleBrandDescription", vehicleName.split(" ")[0]),
                "StatusDriverVehicleId", 1, "StatusDriverVehicle", Json.obj("StatusDriverVehicleId", 1, "StatusDriverVehicleDescription", "Active"),
                "SidePhotoVehicleURL", "/images/vehicle-photo-" + vehicleId + ".png"));
    }

    /* ------------------------------------------------------------------ */

    JsonObject addUser(String email, String password, String provider, int roleId) {
        String id = String.format(Locale.US, "%08x-%04x-4%03x-a%03x-%012x", random.nextInt(), random.nextInt(0x10000),
                random.nextInt(0x1000), random.nextInt(0x1000), random.nextLong() & 0xffffffffffffL);
        JsonObject user = Json.obj("Id", id, "UserName", email, "Email", email, "Password", password, "Provider", provider,
                "RoleId", roleId, "RegisteredDate", Json.now());
        users.put(id, user);
        return user;
    }

    JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (email != null && email.equalsIgnoreCase(Json.str(user, "Email"))) {
                return user;
            }
        }
        return null;
    }

    JsonObject userByToken(String token) {
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    String issueToken(JsonObject user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        tokens.put(token, Json.str(user, "Id"));
        return token;
    }

    /** A new rider from the posted fields; gets a welcome notice and the first city. */
    JsonObject addRider(JsonObject posted, String userId) {
        long id = nextId();
        JsonObject rider = Json.withKeys(RIDER_KEYS, posted);
        Json.put(rider, "RiderId", id);
        Json.put(rider, "UserId", userId);
        if (!Json.has(rider, "CityId") || Json.lng(rider, "CityId") == 0) {
            Json.put(rider, "CityId", Json.lng(cities.get(0), "CityId"));
        }
        if (!Json.has(rider, "RegisteredDate")) {
            Json.put(rider, "RegisteredDate", Json.now());
        }
        Json.put(rider, "CurrentBalance", Json.num(rider, "CurrentBalance"));
        if (!Json.has(rider, "CurrentLanguageId") || Json.lng(rider, "CurrentLanguageId") == 0) {
            Json.put(rider, "CurrentLanguageId", 1);
        }
        riders.put(id, rider);
        String name = Json.has(rider, "FullName") ? Json.str(rider, "FullName") : "rider";
        addNotice(id, "Welcome", "Welcome, " + name + ". Your first ride can use the code WELCOME10 for 10% off.");
        return rider;
    }

    JsonObject riderByEmail(String email) {
        for (JsonObject rider : riders.values()) {
            if (email != null && email.equalsIgnoreCase(Json.str(rider, "Email"))) {
                return rider;
            }
        }
        return null;
    }

    /** A rider answer: all the model's keys. */
    JsonObject riderOut(JsonObject rider) {
        return Json.withKeys(RIDER_KEYS, rider);
    }

    JsonObject addNotice(long riderId, String subject, String text) {
        long id = nextId();
        JsonObject rider = riders.get(riderId);
        JsonObject notice = Json.obj("NoticeId", id, "RiderId", riderId, "CityId", rider == null ? 0 : Json.lng(rider, "CityId"),
                "Subject", subject, "Notification", text, "RegisteredDate", Json.now(), "ReadDate", null, "CancelationDate", null);
        notices.put(id, notice);
        return notice;
    }

    /** Books a movement on the rider's account and keeps CurrentBalance as its running total. */
    JsonObject bookMovement(long riderId, double amount, int positionTypeId, String dateTime) {
        JsonObject rider = riders.get(riderId);
        double before = rider == null ? 0 : Json.num(rider, "CurrentBalance");
        double after = Json.round2(before + amount);
        JsonObject movement = Json.obj("CurrentAccountId", nextId(), "RiderId", riderId, "Amount", amount,
                "PastBalance", before, "Balance", after, "PositionTypeId", positionTypeId,
                "DateTime", dateTime == null ? Json.now() : dateTime);
        accountMovements.add(movement);
        if (rider != null) {
            Json.put(rider, "CurrentBalance", after);
        }
        return movement;
    }

    JsonObject cityById(long id) {
        for (JsonObject c : cities) {
            if (Json.lng(c, "CityId") == id) {
                return c;
            }
        }
        return null;
    }

    JsonObject cityByName(String name) {
        for (JsonObject c : cities) {
            if (name != null && name.trim().equalsIgnoreCase(Json.str(c, "CityName"))) {
                return c;
            }
        }
        return null;
    }

    JsonObject nearestCity(double lat, double lng) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject c : cities) {
            double d = Geo.meters(lat, lng, Json.num(c, "Latitude"), Json.num(c, "Longitude"));
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best;
    }

    JsonObject vehicleClass(long id) {
        for (JsonObject vc : vehicleClasses) {
            if (Json.lng(vc, "VehicleClassId") == id) {
                return vc;
            }
        }
        return null;
    }

    JsonObject cityPrice(long cityId, long vehicleClassId, boolean loading) {
        for (JsonObject p : cityPrices) {
            if (Json.lng(p, "CityId") == cityId && Json.lng(p, "VehicleClassId") == vehicleClassId
                    && Json.bool(p, "UserLoading") == loading) {
                return p;
            }
        }
        return null;
    }

    String rideStatusDescription(long statusId) {
        String name = rideStatuses.get((int) statusId);
        return name == null ? "" : name;
    }
}
