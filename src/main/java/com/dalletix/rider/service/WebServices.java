/*
 * Each public method turns one server or Google operation into a URL built from the AccessURL
 * preference and encoded query values, then hands it to a helper chosen by the answer's shape:
 * objectRequest for a JSON object, arrayRequest for a GET returning a JSON array, stringRequest
 * for raw text. Those helpers attach the JSON content type and bearer token from headers() and
 * queue through send(). Geocoding and distance calls skip the token. Firebase methods write with
 * setValue and report nothing back. Shared state is read at call time from AppController (rider
 * id, token, promo code, ride id), and ExistLoggedDeviceID writes Vars.ExistRiderDevice.
 */
package com.dalletix.rider.service;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.dalletix.rider.AppController;
import com.dalletix.rider.activity.ScheduleActivity;
import com.dalletix.rider.chat_module.Pojo_Typing;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Information;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Request;
import com.dalletix.rider.model.CouponCode;
import com.dalletix.rider.model.CurrentAccount;
import com.dalletix.rider.model.FavRide;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Pojo_PushNotification;
import com.dalletix.rider.model.RegisterBindingModel;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.model.SuggestNotification;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.dalletix.rider.util.onFirebaseActionCompletedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static client of the company's REST API (AccessURL + "/api/..."), of Google's web services
 * (Vars.GoogleApiUrl) and of the Firebase rooms the rider writes. Every REST call goes through
 * the shared Volley queue with the bearer token of the signed-in user and a single attempt of
 * Vars.NetworkTimeout milliseconds; the answer reaches the caller's callback on the main thread.
 */
public class WebServices {

    /* ------------------------------------------------------------------ */
    /* Request helpers                                                      */
    /* ------------------------------------------------------------------ */

    private static String api(Context context, String path) {
        // The stored base URL is prefixed as is, so every path starts with "/": a base "{base}"
        // and "/api/demo" give "{base}/api/demo".
        return Support.GetPref(context, "AccessURL") + path;
    }

    /**
     * Percent-encodes one query value; null becomes "" so the parameter is sent empty rather than
     * as the text null. For example "a b&c" becomes "a%20b%26c", which keeps the ampersand from
     * starting a new parameter.
     */
    private static String enc(String value) {
        return Uri.encode(value == null ? "" : value);
    }

    /**
     * Read on every call, so each URL carries the rider id current at the time the request is
     * built.
     */
    private static long riderId() {
        return AppController.getInstance().getRiderId();
    }

    /**
     * A new map per request, with the token read at that moment, so a token replaced after sign in
     * is used by the next request.
     */
    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + AppController.getInstance().getToken());
        return headers;
    }

    private static <T> void send(Request<T> request) {
        // Zero retries with Vars.NetworkTimeout as the socket timeout gives one attempt; a timeout
        // reaches the callback's onError as a Volley error.
        request.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off, so repeated GETs such as the balance or notice count go to the server
        // each time.
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request);
    }

    /** Gson field names are the API's keys, so a model goes out as its Gson form. */
    private static JSONObject toJson(Object model) throws JSONException {
        // Round trip through Gson's text: Gson leaves out null fields by default, so an unset
        // boxed field such as a null Double is absent from the body rather than sent as null.
        return new JSONObject(new Gson().toJson(model));
    }

    /**
     * A null body, passed as (JSONObject) null by the GET and DELETE methods, sends no request
     * body.
     */
    private static void objectRequest(int method, String url, JSONObject body, final AppController.JSONObjectCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }
        };
        send(request);
    }

    private static void objectRequest(int method, String url, Object model, AppController.JSONObjectCallback callback) {
        try {
            // If Gson's text cannot be parsed, the failure goes to onError as a ParseError and
            // nothing is queued.
            objectRequest(method, url, toJson(model), callback);
        } catch (JSONException e) {
            callback.onError(new ParseError(e));
        }
    }

    private static void arrayRequest(String url, final AppController.JSONArrayCallback callback) {
        // Volley's three-argument JsonArrayRequest constructor issues a GET, so every array call
        // here is a GET without a body.
        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }
        };
        send(request);
    }

    private static void stringRequest(int method, String url, final String body, final AppController.StringRequestCallback callback) {
        StringRequest request = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null body, as GetRideSteps passes, sends no body; UTF-8 is a required
                    // charset in Java, so the catch only satisfies the checked exception.
                    return body == null ? null : body.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        };
        send(request);
    }

    /** For the fire-and-forget updates: the answer is not used. */
    private static final AppController.JSONObjectCallback IGNORE = new AppController.JSONObjectCallback() {
        @Override
        public void onSuccess(JSONObject data) {
        }

        @Override
        public void onError(VolleyError error) {
        }
    };

    /** Google geocoding of coordinates; the callback gets the whole answer. */
    private static void geocode(String query, final AppController.JSONObjectCallback callback) {
        // No getHeaders override here, so the bearer token and content type of the company API are
        // not sent to Google; the query is appended verbatim and must already be encoded by the
        // caller.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                Vars.GoogleApiUrl + "/maps/api/geocode/json?" + query, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });
        send(request);
    }

    /** The first result of a geocoding answer, or a ParseError when there is none. */
    private static JSONObject firstResult(JSONObject answer) throws JSONException {
        // getJSONArray throws when an answer has no results key, as does the explicit throw for an
        // empty list; the callers below map both to a ParseError.
        JSONArray results = answer.getJSONArray("results");
        if (results.length() == 0) {
            throw new JSONException("ZERO_RESULTS");
        }
        return results.getJSONObject(0);
    }

    private static String rideRoom(String rideId) {
        // Rides live under the configured database root: rideId "42" gives
        // "{Firebase_DB}/rides/42", the parent of the information and typing nodes written below.
        return Vars.Firebase_DB + "/rides/" + rideId;
    }

    /* ------------------------------------------------------------------ */
    /* Sign in, sign up and the user account                                */
    /* ------------------------------------------------------------------ */

    public static void NewLogin(Activity activity, String email, String password, AppController.StringRequestCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("Email", email);
            body.put("Password", password);
        } catch (JSONException e) {
            callback.onError(new ParseError(e));
            return;
        }
        // Sent through stringRequest, so the caller gets the raw login answer as text and parses
        // it itself.
        stringRequest(Request.Method.POST, api(activity, "/api/account/newlogin"), body.toString(), callback);
    }

    public static void CheckUserType(Activity activity, AppController.JSONObjectCallback callback, String email) {
        // The email is encoded, so a plus sign or ampersand in an address reaches the server
        // intact.
        objectRequest(Request.Method.GET, api(activity, "/api/checkusertype?email=" + enc(email)), (JSONObject) null, callback);
    }

    public static void IncludeUser(Activity activity, RegisterBindingModel registerBindingModel, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/account/register"), registerBindingModel, callback);
    }

    public static void FetchUserName(Activity activity, AppController.JSONObjectCallback callback, String email) {
        objectRequest(Request.Method.GET, api(activity, "/api/user?email=" + enc(email)), (JSONObject) null, callback);
    }

    public static void IncludeToken(Activity activity, AppController.JSONObjectCallback callback) {
        // FirebaseInstanceId can give null before a token exists; enc then sends an empty token
        // parameter.
        IncludeToken(activity, com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), callback);
    }

    /** The server answers in plain text, which is handed on as {"result": text}. */
    public static void IncludeToken(Context context, String token, final AppController.JSONObjectCallback callback) {
        // driverId is fixed at 0 and riderId taken from AppController, so the token is registered
        // for the rider side only.
        String url = api(context, "/api/UsersTokenSignin?driverId=0&riderId=" + riderId() + "&token=" + enc(token));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    JSONObject result = new JSONObject();
                    result.put("result", text);
                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }
        };
        send(request);
    }

    public static void checkFirebaseTokenValid(Activity activity, String token, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/checkfirebasetoken?riderid=" + riderId() + "&token=" + enc(token)), (JSONObject) null, callback);
    }

    /* ------------------------------------------------------------------ */
    /* Enterprise data                                                      */
    /* ------------------------------------------------------------------ */

    public static void FetchLanguageLabels(String languageId, Activity activity, AppController.JSONArrayCallback callback) {
        arrayRequest(api(activity, "/api/languagelabel?languageid=" + enc(languageId)), callback);
    }

    public static void FetchDemo(Activity activity, AppController.JSONArrayCallback callback) {
        arrayRequest(api(activity, "/api/demo"), callback);
    }

    public static void GetEmailMessage(Activity activity, AppController.JSONObjectCallback callback, int messageId) {
        // messageId is an int, so it goes into the URL as digits without encoding.
        objectRequest(Request.Method.GET, api(activity, "/api/emailmessage?id=" + messageId), (JSONObject) null, callback);
    }

    public static void GetReferralDetails(Activity activity, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/referral"), (JSONObject) null, callback);
    }

    public static void GetClientToken(Activity activity, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/braintreetoken"), (JSONObject) null, callback);
    }

    /* ------------------------------------------------------------------ */
    /* Rider                                                                */
    /* ------------------------------------------------------------------ */

    public static void AccessRider(Activity activity, AppController.JSONObjectCallback callback) {
        // Uses the signed-in rider's id; FetchRider below looks a rider up by email instead.
        objectRequest(Request.Method.GET, api(activity, "/api/rider?id=" + riderId()), (JSONObject) null, callback);
    }

    public static void FetchRider(Activity activity, String email, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/riderbyemail?email=" + enc(email)), (JSONObject) null, callback);
    }

    public static void IncludeRider(Activity activity, Rider rider, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/rider"), rider, callback);
    }

    public static void UpdateRider(Activity activity, Rider rider, AppController.JSONObjectCallback callback) {
        // The id in the URL comes from the model, so the RiderId in the body and the record
        // updated match.
        objectRequest(Request.Method.PUT, api(activity, "/api/rider?id=" + rider.RiderId), rider, callback);
    }

    public static void AccessBalance(Activity activity, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/balance?riderid=" + riderId()), (JSONObject) null, callback);
    }

    public static void UpdateCurrentBalance(Activity activity, CurrentAccount currentAccount, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/currentaccount"), currentAccount, callback);
    }

    public static void GetRatingStatus(Activity activity, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/ratingstatus?riderid=" + riderId()), (JSONObject) null, callback);
    }

    public static void CheckInvitationCodeValid(Activity activity, String code, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/invitationcode?code=" + enc(code)), (JSONObject) null, callback);
    }

    public static void GenerateInvitationCode(Activity activity, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/generateinvitationcode?riderid=" + riderId()), (JSONObject) null, callback);
    }

    public static void IsCouponCodeValid(Activity activity, AppController.JSONObjectCallback callback, String code) {
        // The check is per rider, since the rider id is part of the query next to the encoded
        // code.
        objectRequest(Request.Method.GET, api(activity, "/api/couponcode?code=" + enc(code) + "&riderid=" + riderId()), (JSONObject) null, callback);
    }

    /** The code in use is the one the rider applied (AppController's promo code). */
    public static void UpdateCouponCode(Activity activity, CouponCode couponCode, AppController.JSONObjectCallback callback) {
        // The code comes from AppController, not from the CouponCode argument, which only supplies
        // the body with its RideId; the promo code is whatever getPromoCode returns when this
        // runs.
        objectRequest(Request.Method.PUT, api(activity, "/api/couponcode?code=" + enc(AppController.getInstance().getPromoCode()) + "&riderid=" + riderId()), couponCode, callback);
    }

    /* ------------------------------------------------------------------ */
    /* Favourites and notifications                                         */
    /* ------------------------------------------------------------------ */

    public static void AddFavorite(Activity activity, FavRide favRide, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/favoritedestiny"), favRide, callback);
    }

    public static void RemoveFavorite(Activity activity, String favoriteDestinyId, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.DELETE, api(activity, "/api/favoritedestiny?id=" + enc(favoriteDestinyId)), (JSONObject) null, callback);
    }

    public static void NoReadNotificationCount(Context context, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(context, "/api/noticecount?cityid=" + Support.GetPref(context, "RiderCityId")
                + "&riderid=" + riderId()), (JSONObject) null, callback);
    }

    public static void SuggestNotification(Activity activity, SuggestNotification suggestNotification, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/suggestnotification?riderid=" + riderId()), suggestNotification, callback);
    }

    public static void SendPushNotificationToDriver(Activity activity, Pojo_PushNotification pushNotification, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/pushnotification"), pushNotification, callback);
    }

    /* ------------------------------------------------------------------ */
    /* Vehicles, prices and tolls                                           */
    /* ------------------------------------------------------------------ */

    public static void AccessVehicleClassList(Activity activity, AppController.JSONArrayCallback callback) {
        arrayRequest(api(activity, "/api/vehicleclass"), callback);
    }

    public static void AccessLoadingVehicleClassList(Activity activity, String cityName, AppController.JSONArrayCallback callback) {
        // The city name is encoded, so a name with spaces goes out with %20 in place of each
        // space.
        arrayRequest(api(activity, "/api/loadingvehicleclass?cityname=" + enc(cityName)), callback);
    }

    public static void FetchVehicle(Activity activity, String vehicleId, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/vehicle?id=" + enc(vehicleId)), (JSONObject) null, callback);
    }

    public static void GetPriceAdjustment(Activity activity, String stateId, String cityId, String date, String hour, AppController.JSONArrayCallback callback) {
        // All four filters are encoded text, so date and hour reach the server in whatever format
        // the caller gives.
        arrayRequest(api(activity, "/api/priceadjustment?stateid=" + enc(stateId) + "&cityid=" + enc(cityId)
                + "&date=" + enc(date) + "&hour=" + enc(hour)), callback);
    }

    /** The tolls met on the leg from one point to the next, each with its cash_value_USA. */
    public static void GetTollPrice(Activity activity, LatLng origin, LatLng destination, AppController.JSONArrayCallback callback) {
        // Coordinates use Java's default double text: an origin of 40.7128, -74.006 gives
        // origin=40.7128,-74.006. The key comes from the TollSmartKey preference, read at each
        // call.
        arrayRequest(api(activity, "/api/tollprice?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude
                + "&key=" + enc(Support.GetPref(activity, "TollSmartKey"))), callback);
    }

    /* ------------------------------------------------------------------ */
    /* Rides, stops and images                                              */
    /* ------------------------------------------------------------------ */

    public static void CreateRide(Activity activity, Ride ride, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/ride"), ride, callback);
    }

    public static void AccessRide(Activity activity, String rideId, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/ride?id=" + enc(rideId)), (JSONObject) null, callback);
    }

    public static void UpdateRide(Activity activity, Ride ride, AppController.JSONObjectCallback callback) {
        // As with UpdateRider, the URL id comes from the model itself.
        objectRequest(Request.Method.PUT, api(activity, "/api/ride?id=" + ride.RideId), ride, callback);
    }

    /** type: "cancel" (full refund), "cancelfine" (cancellation fee) or "chargetip". */
    public static void RideUpdateFinal(Activity activity, Ride ride, String rideId, String chargeId, String type, AppController.JSONObjectCallback callback) {
        // The Ride body goes with the query's ride id, charge id and type; the URL id comes from
        // rideId, not from the model.
        objectRequest(Request.Method.PUT, api(activity, "/api/rideupdatefinal?id=" + enc(rideId) + "&chargeid=" + enc(chargeId)
                + "&type=" + enc(type)), ride, callback);
    }

    public static void UpdateStatusRideApi(Activity activity, String rideId, short status) {
        // The status is a short sent as its decimal text; the answer and any error are dropped
        // through IGNORE, so the caller never learns whether the update took.
        objectRequest(Request.Method.PUT, api(activity, "/api/ridestatus?id=" + enc(rideId) + "&status=" + status), (JSONObject) null, IGNORE);
    }

    public static void FetchLastRide(Activity activity, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.GET, api(activity, "/api/lastride?riderid=" + riderId()), (JSONObject) null, callback);
    }

    public static void CreateRideStep(Activity activity, LocationPojo locationPojo, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/ridestep"), locationPojo, callback);
    }

    /** The answer is the JSON array of the ride's stops, as text. */
    public static void GetRideSteps(Activity activity, String rideId, AppController.StringRequestCallback callback) {
        // GET with a null body through stringRequest, so the stop array arrives as unparsed text.
        stringRequest(Request.Method.GET, api(activity, "/api/ridestep?rideid=" + enc(rideId)), null, callback);
    }

    public static void AccessRideImageByID(Activity activity, String rideId, AppController.JSONArrayCallback callback) {
        arrayRequest(api(activity, "/api/rideimage?rideid=" + enc(rideId)), callback);
    }

    public static void UpdateRideImageId(Activity activity, String rideImageId, RideImage rideImage, AppController.JSONObjectCallback callback) {
        // The image id in the URL is the one passed in, separate from any id inside the RideImage
        // body.
        objectRequest(Request.Method.PUT, api(activity, "/api/rideimage?id=" + enc(rideImageId)), rideImage, callback);
    }

    public static void DeleteRideImage(Activity activity, String rideImageId, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.DELETE, api(activity, "/api/rideimage?id=" + enc(rideImageId)), (JSONObject) null, callback);
    }

    /* ------------------------------------------------------------------ */
    /* Schedules                                                            */
    /* ------------------------------------------------------------------ */

    public static void CreateSchedule(Activity activity, SaveSchedule saveSchedule, AppController.JSONObjectCallback callback) {
        objectRequest(Request.Method.POST, api(activity, "/api/schedule"), saveSchedule, callback);
    }

    public static void AccessSchedule(Activity activity, AppController.JSONObjectCallback callback, String scheduleId) {
        objectRequest(Request.Method.GET, api(activity, "/api/schedule?id=" + enc(scheduleId)), (JSONObject) null, callback);
    }

    public static void UpdateSchedule(Activity activity, SaveSchedule saveSchedule, AppController.JSONObjectCallback callback) {
        // The schedule id is taken from the model and encoded, so ScheduleId must be set before
        // the update.
        objectRequest(Request.Method.PUT, api(activity, "/api/schedule?id=" + enc(saveSchedule.ScheduleId)), saveSchedule, callback);
    }

    public static void AccessScheduleList(Activity activity, AppController.JSONArrayCallback callback) {
        // Lists the signed-in rider's schedules; the id parameter carries the rider id.
        arrayRequest(api(activity, "/api/schedulebyrider?id=" + riderId()), callback);
    }

    public static void AccessScheduleStatusList(Activity activity, AppController.JSONArrayCallback callback) {
        arrayRequest(api(activity, "/api/schedulestatus"), callback);
    }

    /**
     * Sets the schedule's status. Redirection "1" comes from ScheduleActivity once the schedule is
     * paid: the request to the drivers follows the update.
     */
    public static void UpdateStatusSchedule(Activity activity, String rideId, String scheduleId, String status, final Activity caller, final String redirection) {
        // activity supplies the base URL and caller receives the follow-up; they may be different
        // screens.
        objectRequest(Request.Method.PUT, api(activity, "/api/schedulestatus?scheduleid=" + enc(scheduleId) + "&rideid=" + enc(rideId)
                + "&status=" + enc(status)), (JSONObject) null, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Only a live ScheduleActivity with redirection "1" goes on to the driver request;
                // a finishing screen or another caller stops here. With redirection "0", both
                // success and failure are dropped.
                if ("1".equals(redirection) && caller instanceof ScheduleActivity && !caller.isFinishing()) {
                    ((ScheduleActivity) caller).SendDriverRequest();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Errors are shown only on the paid path, where the rider waits for the driver
                // request; other status updates fail without a message.
                if ("1".equals(redirection)) {
                    Support.ShowAlert(caller, Support.CatchVolleyError(error));
                }
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /* Payments                                                             */
    /* ------------------------------------------------------------------ */

    public static void SendNonceToServer(Activity activity, String nonce, String amount, AppController.JSONObjectCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("Nonce", nonce);
            body.put("Amount", amount);
        } catch (JSONException e) {
            callback.onError(new ParseError(e));
            return;
        }
        // Nonce and amount are posted as JSON strings in a hand-built object rather than a Gson
        // model.
        objectRequest(Request.Method.POST, api(activity, "/api/braintreecheckout"), body, callback);
    }

    /* ------------------------------------------------------------------ */
    /* Google web services                                                  */
    /* ------------------------------------------------------------------ */

    /** The caller builds the whole distance-matrix URL. */
    public static void CalculateDistanceAndTime(Activity activity, final AppController.JSONObjectCallback callback, String url) {
        // No headers override, so no bearer token goes with the distance-matrix call; the URL is
        // used exactly as given.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });
        send(request);
    }

    /** The formatted address nearest to the point. */
    public static void GetAddressFromLatLong(Activity activity, LatLng latLng, final AppController.StringRequestCallback callback) {
        // Coordinates are joined by a comma, as in latlng=51.5,-0.12.
        geocode("latlng=" + latLng.latitude + "," + latLng.longitude, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // A missing formatted_address, like an empty result list, ends in onError with
                    // a ParseError.
                    callback.onSuccess(firstResult(data).getString("formatted_address"));
                } catch (JSONException e) {
                    callback.onError(new ParseError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /** The locality (city) of the point. */
    public static void GetCityNameFromLatLong(Activity activity, LatLng latLng, final AppController.StringRequestCallback callback) {
        geocode("latlng=" + latLng.latitude + "," + latLng.longitude, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Walks the first result's components in order; the first whose types include
                    // locality wins. With components [route, locality, country], the second one's
                    // long_name is returned, and the return stops the loop before the error below.
                    JSONArray components = firstResult(data).getJSONArray("address_components");
                    for (int i = 0; i < components.length(); i++) {
                        JSONObject component = components.getJSONObject(i);
                        JSONArray types = component.getJSONArray("types");
                        for (int t = 0; t < types.length(); t++) {
                            if (types.getString(t).equals("locality")) {
                                callback.onSuccess(component.getString("long_name"));
                                return;
                            }
                        }
                    }
                    // No locality anywhere in the first result is treated as a parse failure, not
                    // as an empty name.
                    callback.onError(new ParseError(new JSONException("no locality")));
                } catch (JSONException e) {
                    callback.onError(new ParseError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /** The callback gets "latitude,longitude" of the address. */
    public static void GetLatLongFromAddress(Activity activity, String address, final AppController.StringRequestCallback callback) {
        geocode("address=" + enc(address), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    JSONObject location = firstResult(data).getJSONObject("geometry").getJSONObject("location");
                    // lat 51.5 and lng -0.12 give the text "51.5,-0.12", the same shape the latlng
                    // geocoding query uses.
                    callback.onSuccess(location.getDouble("lat") + "," + location.getDouble("lng"));
                } catch (JSONException e) {
                    callback.onError(new ParseError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /* Firebase rooms                                                       */
    /* ------------------------------------------------------------------ */

    /** Marks this device as the one the rider is signed in on: {current_device_id, datetime}. */
    public static void CreateUpdateActiveRider(Activity activity, String roomPath, Activity device) {
        // setValue replaces the whole room, so only these two keys remain; LogoutService on
        // another device compares current_device_id with its own id and signs that device out when
        // they differ.
        Map<String, Object> room = new HashMap<>();
        // The id comes from the device argument, while roomPath is the full path the caller
        // builds.
        room.put("current_device_id", Support.GetDeviceId(device));
        room.put("datetime", Support.GetCurrentUTCTimeFormat());
        AppController.getFirebaseRef().child(roomPath).setValue(room);
    }

    public static void ExistLoggedDeviceID(Activity activity, String riderId) {
        // Without a listener only Vars.ExistRiderDevice is filled, and only once the single read
        // completes, not when this returns.
        ExistLoggedDeviceID(activity, riderId, null);
    }

    /**
     * Reads the device the rider is signed in on into Vars.ExistRiderDevice ("" when none), then
     * tells the listener with that device id.
     */
    public static void ExistLoggedDeviceID(Activity activity, String riderId, final onFirebaseActionCompletedListener listener) {
        AppController.getFirebaseRef().child(Vars.FireBaseCurrentActiveRiderRoom + riderId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object deviceId = dataSnapshot.child("current_device_id").getValue();
                        // A missing value and, below, a cancelled read both give "", so a failed
                        // read looks the same as no signed-in device.
                        Vars.ExistRiderDevice = deviceId == null ? "" : deviceId.toString();
                        if (listener != null) {
                            listener.onFirebaseResult(Vars.ExistRiderDevice);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Vars.ExistRiderDevice = "";
                        if (listener != null) {
                            listener.onFirebaseResult(Vars.ExistRiderDevice);
                        }
                    }
                });
    }

    public static void CreateUpdateRideRoom(Activity activity, String rideId, Pojo_Ride_Information information) {
        // setValue replaces the whole information node, including the status and ride_images
        // children written by the methods below; writing it after them overwrites those values
        // with the ones in the Pojo.
        AppController.getFirebaseRef().child(rideRoom(rideId) + "/information").setValue(information);
    }

    public static void CreateUpdateTypeRoom(Activity activity, String rideId, Pojo_Typing typing) {
        // Replaces typing/info whole; UpdateChatRequest changes a single child of it.
        AppController.getFirebaseRef().child(rideRoom(rideId) + "/typing/info").setValue(typing);
    }

    /** typingInfoPath is the ride's ".../typing/info" node. */
    public static void UpdateChatRequest(Activity activity, String typingInfoPath, String chatRequest) {
        // Setting the child changes chat_request only, leaving the other typing fields in place.
        AppController.getFirebaseRef().child(typingInfoPath).child("chat_request").setValue(chatRequest);
    }

    public static void UpdateFirebaseRideStatus(Activity activity, String rideId, String status) {
        // The status is stored as text under information, next to the fields CreateUpdateRideRoom
        // writes.
        AppController.getFirebaseRef().child(rideRoom(rideId) + "/information/status").setValue(status);
    }

    public static void UpdateRideImages(Activity activity, String rideId, String imageUrls) {
        // All image URLs go in one text value, replacing any earlier one.
        AppController.getFirebaseRef().child(rideRoom(rideId) + "/information/ride_images").setValue(imageUrls);
    }

    /** The request goes into the driver's room under requests/<ride id>. */
    public static void RequestRideRoom(Activity activity, String driverRoom, String driverId, Pojo_Ride_Request request) {
        // The key is AppController's current ride id, not a parameter, so it must be set first; a
        // second request for the same ride overwrites the first in that driver's room.
        AppController.getFirebaseRef().child(driverRoom).child("requests")
                .child(String.valueOf(AppController.getInstance().getRideId())).setValue(request);
    }
}
