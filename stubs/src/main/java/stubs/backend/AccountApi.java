// The backend replacement: enterprise configuration, labels, sign in (/Token and the login tables),
// sign up, passwords, SMS codes, push tokens and the enterprise's texts.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.Reply;

/**
 * Registers the account routes on Backend. Each handler reads and changes the shared Store while
 * Backend.dispatch holds that Store's lock for the request. Sign-in comes in two forms: /Token
 * answers the OAuth password grant with a bearer token, and newlogin answers either an error code
 * (100, 107 or 202) in ErrorReturn or the user, enterprise and rider data with a fresh token.
 * Registration needs an e-mail containing '@' that is not already taken, and a password of at
 * least six characters that matches its confirmation; it creates a user with the rider role.
 * Six-digit reset codes and four-digit SMS codes come from the Store's random generator and are
 * recorded in the outbox, which Backend.messagesTo reads. Push tokens are kept per rider id; a
 * rider id of 0 or an empty or "null" token is refused.
 */
final class AccountApi {

    /** Role of a rider account; drivers have another. */
    static final int RIDER_ROLE = 5;

    private AccountApi() {
    }

    static void register(final Store store) {
        Backend.route("GET", "/api/enterprise", call -> Reply.json(store.bootstrap));
        Backend.route("GET", "/api/languagelabel", call -> labels(store, call));
        Backend.route("GET", "/api/language", call -> Reply.json(Json.array(store.languages)));
        Backend.route("POST", "/Token", call -> token(store, call));
        Backend.route("POST", "/api/account/newlogin", call -> newLogin(store, call));
        Backend.route("GET", "/api/checkusertype", call -> checkUserType(store, call));
        Backend.route("POST", "/api/account/register", call -> registerUser(store, call));
        Backend.route("GET", "/api/user", call -> user(store, call));
        Backend.route("POST", "/api/account/changepassword", call -> changePassword(store, call));
        Backend.route("POST", "/api/account/sendemailrider", call -> sendEmail(store, call));
        Backend.route("POST", "/api/smscode", call -> smsCode(store, call));
        Backend.route("POST", "/api/UsersTokenSignin", call -> pushToken(store, call));
        Backend.route("GET", "/api/checkfirebasetoken", call -> checkPushToken(store, call));
        Backend.route("GET", "/api/demo", call -> Reply.json(Json.array(store.demos)));
        Backend.route("GET", "/api/documentbyapp", call -> Reply.json(Json.array(store.documents)));
        Backend.route("GET", "/api/emailmessage", call -> emailMessage(store, call));
        Backend.route("GET", "/api/referral", call -> Reply.json(store.referral));
        Backend.route("GET", "/api/braintreetoken", call -> Reply.json(Json.obj("Token",
                "sandbox_" + Long.toHexString(store.random.nextLong()))));
    }

    private static Reply labels(Store store, Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject label : store.labels) {
            if (Json.str(label, "LanguageId").equals(String.valueOf(call.qLong("languageid")))) {
                out.add(label.deepCopy());
            }
        }
        return Reply.json(out);
    }

    /** OAuth password grant: form grant_type=password, username, password. */
    private static Reply token(Store store, Call call) {
        Map<String, String> form = call.form();
        JsonObject user = store.userByEmail(form.get("username"));
        if (!"password".equals(form.get("grant_type"))) {
            return Reply.json(400, Json.obj("error", "unsupported_grant_type"));
        }
        if (user == null || !Json.str(user, "Password").equals(form.get("password"))) {
            return Reply.json(400, Json.obj("error", "invalid_grant",
                    "error_description", "The user name or password is incorrect."));
        }
        return Reply.json(Json.obj("access_token", store.issueToken(user), "token_type", "bearer", "expires_in", 1209599,
                "userName", Json.str(user, "UserName")));
    }

    private static Reply loginError(String code, String message) {
        return Reply.json(Json.obj("ErrorMessage", message, "ErrorReturn", code));
    }

    /** The login tables: user, token, enterprise settings, rider, language state. */
    private static Reply newLogin(Store store, Call call) {
        JsonObject posted = call.json();
        JsonObject user = store.userByEmail(Json.str(posted, "Email"));
        if (user == null) {
            return loginError("100", "Email does not exist");
        }
        if (!Json.str(user, "Password").equals(Json.str(posted, "Password"))) {
            return loginError("107", "The email or password is incorrect");
        }
        JsonObject rider = store.riderByEmail(Json.str(user, "Email"));
        if (rider == null && Json.lng(user, "RoleId") == RIDER_ROLE) {
            return loginError("202", "Rider is not registered");
        }
        JsonObject answer = Json.obj("ErrorMessage", null, "ErrorReturn", null,
                "UserId", Json.str(user, "Id"), "UserName", Json.str(user, "UserName"), "Provider", Json.str(user, "Provider"),
                "AccessToken", store.issueToken(user), "RoleId", Json.lng(user, "RoleId"),
                "ForbiddenWordsInChat", "idiot,stupid,scam",
                "Enterprise", store.enterprise.deepCopy(),
                "Rider", rider == null ? new JsonObject() : store.riderOut(rider),
                "CurrentLanguageId", rider == null ? null : Json.str(rider, "CurrentLanguageId"),
                "LastDateTimeUpdatedLanguage", store.labelsUpdated,
                "CityId", rider == null ? null : Json.str(rider, "CityId"),
                "Invitation", Json.obj("CreditForHost", Json.num(store.referral, "CreditForHost"),
                        "CreditForGuest", Json.num(store.referral, "CreditForGuest")));
        return Reply.json(answer);
    }

    /** {"result":0} for a new e-mail; the user for a rider; an error for a driver's e-mail. */
    private static Reply checkUserType(Store store, Call call) {
        JsonObject user = store.userByEmail(call.q("email"));
        if (user == null) {
            return Reply.json(Json.obj("result", 0));
        }
        if (Json.lng(user, "RoleId") != RIDER_ROLE) {
            return Reply.error(409, "The e-mail belongs to a driver");
        }
        return Reply.json(Json.obj("UserId", Json.str(user, "Id"), "RoleId", RIDER_ROLE));
    }

    /** RegisterBindingModel: Email, Password, ConfirmPassword, UserName, UserName2, Provider, CellPhone. */
    private static Reply registerUser(Store store, Call call) {
        JsonObject posted = call.json();
        String email = Json.str(posted, "Email");
        String password = Json.str(posted, "Password");
        if (email == null || !email.contains("@")) {
            return Reply.error(400, "The Email field is not a valid e-mail address.");
        }
        if (store.userByEmail(email) != null) {
            return Reply.error(400, "Email '" + email + "' is already taken.");
        }
        if (password == null || password.length() < 6) {
            return Reply.error(400, "The Password must be at least 6 characters long.");
        }
        if (!password.equals(Json.str(posted, "ConfirmPassword"))) {
            return Reply.error(400, "The password and confirmation password do not match.");
        }
        JsonObject user = store.addUser(email, password, Json.str(posted, "Provider"), RIDER_ROLE);
        return Reply.json(Json.obj("UserId", Json.str(user, "Id"), "Email", email));
    }

    private static Reply user(Store store, Call call) {
        JsonObject user = store.userByEmail(call.q("email"));
        if (user == null) {
            return Reply.error(404, "User not found");
        }
        return Reply.json(Json.obj("Id", Json.str(user, "Id"), "UserName", Json.str(user, "UserName"),
                "Email", Json.str(user, "Email"), "Provider", Json.str(user, "Provider"), "RoleId", Json.lng(user, "RoleId")));
    }

    /** The signed-in user (bearer token) changes the password; answers "1" or "0". */
    private static Reply changePassword(Store store, Call call) {
        JsonObject user = store.userByToken(call.bearerToken());
        JsonObject posted = call.json();
        String next = Json.str(posted, "NewPassword");
        if (user == null || !Json.str(user, "Password").equals(Json.str(posted, "OldPassword"))
                || next == null || next.length() < 6 || !next.equals(Json.str(posted, "ConfirmPassword"))) {
            return Reply.text("0");
        }
        Json.put(user, "Password", next);
        return Reply.text("1");
    }

    /** option 1: password-reset mail with a one-time code, kept in the outbox. */
    private static Reply sendEmail(Store store, Call call) {
        JsonObject user = store.userByEmail(call.q("email"));
        if (user == null) {
            return Reply.json(Json.obj("Key", "email", "Message", "User not registered"));
        }
        String code = String.valueOf(100000 + store.random.nextInt(900000));
        Json.put(user, "ResetCode", code);
        store.outbox.add(Json.obj("To", Json.str(user, "Email"), "Subject", "Reset your password",
                "Body", "Use the code " + code + " to choose a new password.", "Option", call.q("option"),
                "RideId", call.q("rideid"), "Date", Json.now()));
        return Reply.json(Json.obj("Message", "E-mail sent to " + Json.str(user, "Email")));
    }

    /** A new 4-digit code for the phone, kept and returned as Value (what the app compares). */
    private static Reply smsCode(Store store, Call call) {
        String phone = call.q("cellphone").replaceAll("[^0-9]", "");
        if (phone.length() < 10) {
            return Reply.json(Json.obj("Message", "Invalid phone number"));
        }
        int code = 1000 + store.random.nextInt(9000);
        store.smsCodes.put(phone, code);
        store.outbox.add(Json.obj("To", phone, "Subject", "SMS", "Body", "Your code is " + code, "Date", Json.now()));
        return Reply.json(Json.obj("Value", code, "CellPhone", phone));
    }

    /** Keeps the rider's push token; plain-text answer. */
    private static Reply pushToken(Store store, Call call) {
        long riderId = call.qLong("riderId");
        if (riderId == 0 || call.q("token").isEmpty() || call.q("token").equals("null")) {
            return Reply.text("false");
        }
        store.pushTokens.put(riderId, call.q("token"));
        return Reply.text("true");
    }

    /** In the push service's form: failure 0 when the token is the one kept for the rider. */
    private static Reply checkPushToken(Store store, Call call) {
        boolean known = call.q("token").equals(store.pushTokens.get(call.qLong("riderid")));
        return Reply.json(Json.obj("success", known ? 1 : 0, "failure", known ? 0 : 1));
    }

    private static Reply emailMessage(Store store, Call call) {
        JsonObject message = store.emailMessages.get(call.qLong("id"));
        return message == null ? Reply.error(404, "No message " + call.q("id")) : Reply.json(message);
    }
}
