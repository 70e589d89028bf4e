package com.dalletix.rider.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.PayPalRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.chat_module.Pojo_Typing;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Information;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Step;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.service.ResponseListener;
import com.dalletix.rider.service.UploadRideImageService;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback, View.OnClickListener,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks {

    String StrRideType = "now";
    DBAdapter db;
    private ProgressDialog pDialog;

    String AddressNotes = "";
    EditText edt_Delivery_Description;
    ArrayList<RideImage> imageURLList;
    ArrayList<RideImage> rideImages;
    Activity activity;

    String PaypalChargePrice = "";
    String PaypalChargeType = "Charge";

    public static boolean IsBraintreeCalled = false;
    BraintreeFragment mBraintreeFragment;
    ArrayList<LocationPojo> locationPojos;

    private double Estimated_Fare = 0;
    private String Schedule_ID = "";
    String recurrence_date = "";

    private String cardNumber;
    private String cvv;
    private int month;
    private int year;

    /**
     * Images are handled one at a time. Each request's callback calls this again with Position +
     * 1, so the list is walked in order and only one request is outstanding. Failures still
     * advance to the next image.
     */
    public void SendImages(final int Position) {
        if (imageURLList.size() > Position) {
            // An image id of "0" sends the file through the upload service under the current ride
            // id. Any other id already exists on the server and at most needs its ride id changed
            // to the current ride.
            if (imageURLList.get(Position).getRideImageId().equals("0")) {
                UploadRideImageService service = new UploadRideImageService();
                service.setAppActivity(activity.getApplicationContext());
                service.setParms(Vars.Static_OBJ.getRideId() + "", "0");
                service.SendImage("image", imageURLList.get(Position).getRideImageUrl());
                service.setListener(new ResponseListener() {
                    @Override
                    public void onServerResponse(String ServerResponse) {
                        SendImages(Position + 1);

                    }
                });
                service.execute();
            } else {
                // Images already tied to the current ride need no request, so the chain moves on
                // at once.
                if (!imageURLList.get(Position).getRideId().equals(Vars.Static_OBJ.getRideId() + "")) {
                    RideImage rideImage = imageURLList.get(Position);
                    rideImage.setRideId(Vars.Static_OBJ.getRideId() + "");
                    WebServices.UpdateRideImageId(activity, rideImage.getRideImageId(), rideImage, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject JSONResponse) {
                            SendImages(Position + 1);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            Support.ResetSSLException(activity,error);
                            SendImages(Position + 1);
                        }
                    });

                } else {
                    SendImages(Position + 1);
                }

            }
        } else {
            // Past the last image the chain splits by ride type: an immediate ride either goes
            // straight to payment (no images) or re-reads the images from the server, which then
            // inserts the stops; any other ride type inserts the stops here and then builds its
            // chat rooms.
            if (StrRideType.equals("now")) {
                if (imageURLList.size() == 0) {
                    hideDialog();
                    ForwardToPayment();
                } else {
                    AccessImageUrlsForFirebase(true, false);
                }
            } else {
                insertStops();
                if(!recurrence_date.isEmpty()){
                    ScheduleRecurrence rideSchedule = new ScheduleRecurrence();
                    rideSchedule.pickup_location = Vars.Static_OBJ.getAddress();
                    rideSchedule.pickup_notes = Vars.Static_OBJ.getAddressReference();
                    rideSchedule.drop_location = Vars.Static_OBJ.getAddress2();
                    rideSchedule.drop_notes = Vars.Static_OBJ.getAddressReference2();
                    rideSchedule.description = edt_Delivery_Description.getText().toString();
                    rideSchedule.vehicle_class_id = Vars.Static_OBJ.getVehicleId() + "";
                    rideSchedule.vehicle_class_name = Vars.Static_OBJ.getVehicleClassName();
                    db.InsertRecurrenceSchedule(recurrence_date, new Gson().toJson(rideSchedule));
                }
                Pojo_Ride_Information rideInformation = new Pojo_Ride_Information();
                rideInformation.setSchedule_id(Schedule_ID);
                rideInformation.setRide_id(Vars.Static_OBJ.getRideId() + "");
                rideInformation.setRider_id(Vars.Static_OBJ.getRiderId() + "");
                rideInformation.setDriver_id("0");
                rideInformation.setDriver_device_id("0");
                rideInformation.setDriver_email("");
                rideInformation.setDriver_platform("");
                rideInformation.setRider_platform("android");
                rideInformation.setRider_device_id(Support.GetDeviceId(activity));
                rideInformation.setStatus("6");
                rideInformation.setRider_cellnumber(Vars.Static_OBJ.getCellPhone() + "");
                rideInformation.setDriver_cellnumber("");
                rideInformation.setPickup_latitude(Vars.Static_OBJ.getLatitudeRider() + "");
                rideInformation.setPickup_longitude(Vars.Static_OBJ.getLongitudeRider() + "");
                rideInformation.setDestination_latitude(Vars.Static_OBJ.getLatitudeRider2() + "");
                rideInformation.setDestination_longitude(Vars.Static_OBJ.getLongitudeRider2() + "");
                rideInformation.setVehicle_class_id(Vars.Static_OBJ.getVehicleId() + "");
                rideInformation.setRider_name(Vars.Static_OBJ.getRiderName() + "");
                rideInformation.setRider_email(Vars.Static_OBJ.getEmail() + "");
                rideInformation.setDriver_name("");
                rideInformation.setVehicle_number("");
                rideInformation.setDriver_image("");
                rideInformation.setVehicle_name("");
                rideInformation.setVehicle_photo("");
                rideInformation.setVehicle_make("");
                rideInformation.setDriver_rating("0");
                rideInformation.setRide_images("");
                rideInformation.setUser_loading(Vars.Static_OBJ.isUserLoading() + "");
                rideInformation.setCurrent_step("");
                ArrayList<Pojo_Ride_Step> ride_steps = new ArrayList<>();
                for (int i = 0; i < locationPojos.size(); i++) {
                    Pojo_Ride_Step rideStep = new Pojo_Ride_Step();
                    rideStep.setLatitude(locationPojos.get(i).Latitude + "");
                    rideStep.setLongitude(locationPojos.get(i).Longitude + "");
                    rideStep.setAddress(locationPojos.get(i).Address + "");
                    rideStep.setAddress_notes(locationPojos.get(i).AddressNotes + "");
                    rideStep.setContact_name(locationPojos.get(i).ContactName + "");
                    rideStep.setContact_phone(locationPojos.get(i).ContactPhone + "");
                    rideStep.setInstructions(locationPojos.get(i).Instructions + "");
                    ride_steps.add(rideStep);
                }
                rideInformation.setRide_steps(ride_steps);
                WebServices.CreateUpdateRideRoom(activity, Vars.Static_OBJ.getRideId() + "", rideInformation);
                Pojo_Typing typing = new Pojo_Typing();
                typing.setChat_request("null");
                WebServices.CreateUpdateTypeRoom(activity, Vars.Static_OBJ.getRideId() + "", typing);
            }

        }
    }

    public void AccessImageUrlsForFirebase(final boolean isRide, final boolean HasLocationMoved) {
        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }

        String rideId = isRide ? Vars.Static_OBJ.getRideId() + "" : Support.GetPref(activity, "Pref_Ride_Id");
        WebServices.AccessRideImageByID(activity, rideId, new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray JSONResponse) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<RideImage>>() {
                }.getType();

                rideImages = gson.fromJson(JSONResponse.toString(), listType);
                String image_url = "";
                // When the local and server counts differ, the local list keeps only images that
                // already have a server id and belong to the current ride. The server's images are
                // then appended after them. The joined string covers the whole merged list.
                if (rideImages.size() != imageURLList.size()) {
                    for (int i = 0; i < imageURLList.size(); i++) {
                        if (imageURLList.get(i).getRideImageId().equals("0")) {
                            imageURLList.remove(i);
                            // Step back so the element that shifted into the removed slot is
                            // checked too. For example, removing index 1 of [a, b, c] puts c at
                            // index 1.
                            i--;
                        } else {
                            if (!imageURLList.get(i).getRideId().equals(Vars.Static_OBJ.getRideId() + "")) {
                                imageURLList.remove(i);
                                i--;
                            }
                        }

                    }
                    for (int i = 0; i < rideImages.size(); i++) {
                        String image_url_temp = rideImages.get(i).getRideImageUrl();
                        // Server paths without "http" are relative and get the AccessURL
                        // preference as a prefix. Full URLs are kept as they are.
                        if (!image_url_temp.contains("http")) {
                            image_url_temp = Support.GetPref(activity, "AccessURL") + image_url_temp;
                        }
                        RideImage rideImage = new RideImage();
                        rideImage.setRideId(rideImages.get(i).getRideId());
                        rideImage.setRideImageId(rideImages.get(i).getRideImageId());
                        rideImage.setRideImageUrl(image_url_temp);
                        imageURLList.add(rideImage);
                    }
                    for (int i = 0; i < imageURLList.size(); i++) {
                        String image_url_temp = imageURLList.get(i).getRideImageUrl();
                        if (!image_url_temp.contains("http")) {
                            image_url_temp = Support.GetPref(activity, "AccessURL") + image_url_temp;
                        }
                        // Every URL is followed by a comma, so two images give "x.jpg,y.jpg," with
                        // a trailing comma. No images give "".
                        image_url += image_url_temp + ",";

                    }
                } else {
                    // With equal counts the server copy replaces the local list entirely.
                    imageURLList.clear();
                    for (int i = 0; i < rideImages.size(); i++) {
                        String image_url_temp = rideImages.get(i).getRideImageUrl();
                        if (!image_url_temp.contains("http")) {
                            image_url_temp = Support.GetPref(activity, "AccessURL") + image_url_temp;
                        }
                        image_url += image_url_temp + ",";
                        RideImage rideImage = new RideImage();
                        rideImage.setRideId(rideImages.get(i).getRideId());
                        rideImage.setRideImageId(rideImages.get(i).getRideImageId());
                        rideImage.setRideImageUrl(image_url_temp);
                        imageURLList.add(rideImage);
                    }
                }
                Vars.Static_OBJ.setRideImages(image_url);
                if (isRide) {
                    // The ride's image field is only updated when at least one URL was built. Stop
                    // insertion follows either way.
                    if (!image_url.equals("")) {
                        WebServices.UpdateRideImages(activity, Vars.Static_OBJ.getRideId() + "", image_url);
                    }
                    insertStops();
                } else {
                    hideDialog();
                    // Outside the ride flow, the map is recentred with flags chosen by whether the
                    // location moved.
                    if (HasLocationMoved) {
                        CenterCurrentLocation(true, false);
                    } else {
                        CenterCurrentLocation(false, true);
                    }
                }

            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                hideDialog();
                // Only timeouts raise an alert. Other errors just close the progress dialog.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }

    /**
     * With no stops, the flow goes straight to payment.
     */
    public void insertStops() {
        if (!locationPojos.isEmpty()) {
            createRideStop(locationPojos.get(0), 0);
        } else {
            ForwardToPayment();
        }

    }

    /**
     * Stops are created in list order. The next one is sent only after the previous one succeeds,
     * and payment starts after the last.
     */
    private void createRideStop(LocationPojo locationPojo, final int i) {
        locationPojo.RideId = Vars.Static_OBJ.getRideId();
        WebServices.CreateRideStep(activity, locationPojo, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject JSONResponse) {
                if (locationPojos.size() > i + 1) {
                    createRideStop(locationPojos.get(i + 1), i + 1);
                } else {
                    ForwardToPayment();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * A positive credit amount skips card and PayPal entirely. The payment status is updated with
     * no charge id and status "2".
     */
    private void ForwardToPayment() {
        if (Vars.Static_OBJ.getCreditAmount() > 0) {
            UpdateRidePaymentStatus(null, "2");
        } else {
            confirmPayment();
        }
    }

    /**
     * Charges the rider with the Stripe card fields or through Braintree PayPal, chosen by the
     * CurrentPaymentOption preference.
     */
    public void confirmPayment() {

        if (Support.GetPref(activity, "CurrentPaymentOption").isEmpty() || Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {  //Stripe payment
            Card card = new Card(cardNumber, month, year, cvv);

            // The checks run in the order number, CVC, whole card. The first failure shows its own
            // message and returns before any dialog or network call.
            if (!card.validateNumber()) {
                ShowAlert(db.GetLabel("Card_number_invalid"));
                return;
            } else {
                if (!card.validateCVC()) {
                    ShowAlert(db.GetLabel("Cvc_invalid"));
                    return;
                } else {
                    if (!card.validateCard()) {
                        ShowAlert(db.GetLabel("Payment_invalid"));
                        return;
                    }

                }
            }
            try {
                pDialog.setMessage(db.GetLabel("Loading"));
                showDialog();
                Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());

                stripe.createToken(card, new TokenCallback() {
                    @Override
                    public void onSuccess(final Token token) {

                        // "#.00" always gives two decimals: 12.5 becomes "12.50" and 0.5 becomes
                        // ".50". A promo code charges the discount amount instead of the payment
                        // amount.
                        final DecimalFormat decimalFormat = new DecimalFormat("#.00");
                        String PaymentAmount = Vars.Static_OBJ.isPromoCodeApplied() ?
                                decimalFormat.format(Support.StringToDouble("" + Vars.Static_OBJ.getDiscountAmount()))
                                :
                                decimalFormat.format(Support.StringToDouble("" + Vars.Static_OBJ.getPaymentAmount()));
                        // Locales with a comma decimal separator format as "12,50". The server is
                        // always sent "12.50".
                        PaymentAmount = PaymentAmount.replace(",", ".");
                        pDialog.setMessage(db.GetLabel("Saving") + " (" + db.GetLabel("step") + " 1/2)");
                        final String finalPaymentAmount = PaymentAmount;
                        final Map<String, String> params = new HashMap();
                        params.put("Token", token.getId());
                        params.put("Amount", finalPaymentAmount);
                        params.put("CardHolderName", Vars.Static_OBJ.getRiderName());
                        params.put("Capture", "F");
                        JsonObjectRequest stripeRequest = new JsonObjectRequest(Request.Method.POST,
                                Support.GetPref(activity, "AccessURL") + "/api/stripecharge", new JSONObject(params), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The checkout flag is set as soon as any parsed response arrives,
                                // before the charge id is checked.
                                Vars.Static_OBJ.setCheckout(true);
                                try {
                                    // org.json returns the text "null" for a JSON null, so both
                                    // forms count as no charge. A missing key throws and is
                                    // handled by the catch below.
                                    if (response.getString("ChargeId") != null && !response.getString("ChargeId").equals("null")) {
                                        final String ChargeId = response.getString("ChargeId");

                                        if (Support.IsNetworkNotConnected(activity)) {
                                            return;
                                        } else {
                                            UpdateRidePaymentStatus(ChargeId, "0");
                                        }
                                    } else {
                                        // Only errors of type "User" show the server's own
                                        // message. All others show a generic retry text and are
                                        // logged along with the request parameters.
                                        if (response.getString("ErrorType").equalsIgnoreCase("User")) {
                                            ShowAlert(response.getString("ErrorMessage"));
                                        } else {
                                            ShowAlert(db.GetLabel("Please_Try_Again"));
                                            Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest", "ErrorType = " + response.getString("ErrorType") + " ErrorMessage = " + response.getString("ErrorMessage"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest Parms", new Gson().toJson(params), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        }

                                    }
                                } catch (JSONException e) {
                                    Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    e.printStackTrace();
                                    hideDialog();
                                    Toast.makeText(activity, db.GetLabel("Please_Try_Again"), Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest", " URL : /api/stripecharge Parms: " + new Gson().toJson(params) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                String error_message = Support.CatchVolleyError(error);
                                if (Support.IsTimeoutError(error)) {
                                    ShowAlert(db.GetLabel("Connection_Timeout_Try_Again"));
                                } else {
                                    ShowAlert(error_message);
                                }

                            }
                        }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                                return headers;
                            }

                            @Override
                            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                try {
                                    String jsonString = new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers));
                                    return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                            HttpHeaderParser.parseCacheHeaders(response));
                                } catch (UnsupportedEncodingException e) {
                                    return Response.error(new ParseError(e));
                                } catch (JSONException je) {
                                    return Response.error(new ParseError(je));
                                }
                            }

                        };
                        // A retry count of 0 means a timed-out charge POST is never sent a second
                        // time by Volley.
                        stripeRequest.setRetryPolicy(new DefaultRetryPolicy(
                                Vars.NetworkTimeout,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Charge responses are never cached, so each call reaches the server.
                        stripeRequest.setShouldCache(false);
                        AppController.getInstance().addToRequestQueue(stripeRequest);
                    }

                    @Override
                    public void onError(Exception error) {
                        String errorvalue = db.GetLabel("Invalid_card");
                        try {
                            // The exception is serialized with Gson to read Throwable's
                            // detailMessage field. If it is absent, the invalid-card label stays.
                            JSONObject jsonObject = new JSONObject(new Gson().toJson(error));

                            errorvalue = (jsonObject.has("detailMessage")) ? jsonObject.getString("detailMessage") : errorvalue;
                            // An invalid publishable key becomes a prompt to sign in again.
                            errorvalue = (errorvalue.contains("Invalid Publishable Key")) ? "Please logout and signin again!" : errorvalue;
                            ShowAlert(errorvalue);
                        } catch (Exception e) {
                            Support.SendErrorLogToServer(activity, "android/rider/map", "Parms: " + Vars.Static_OBJ.getPublishKeyStripe() + " || Error: " + e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            ShowAlert(errorvalue);
                        }

                    }
                });
            } catch (AuthenticationException authenticationException) {
                Support.SendErrorLogToServer(activity, "android/rider/map", authenticationException, Thread.currentThread().getStackTrace()[2].getLineNumber());

                ShowAlert(authenticationException.getMessage());
            }
        } else {    // Braintree payment

            if (Vars.Static_OBJ.isPromoCodeApplied()) {
                Estimated_Fare = Vars.Static_OBJ.getDiscountAmount();
            } else {
                Estimated_Fare = Vars.Static_OBJ.getPaymentAmount();
            }
            double PaymentAmount = Estimated_Fare;

            // PayPal is charged the fare plus an extra percentage. For example, 20.00 with 10
            // percent gives 22, which is formatted as "22.00" and parsed back to 22.0. The amount
            // string sent to PayPal is therefore "22.0".
            double estimated_fare_with_percent = PaymentAmount + (PaymentAmount * Vars.Static_OBJ.getPaypalEstimateExtraPercent()) / 100;
            String estimate_fare_decimal = new DecimalFormat("#.00").format(estimated_fare_with_percent);
            final double finalAmount = Support.StringToDouble(estimate_fare_decimal);
            PaypalChargeType = "Charge";
            PaypalChargePrice = "" + finalAmount;
            //GetClientToken
            WebServices.GetClientToken(activity, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject JSONResponse) {
                    try {
                        // This static flag is set before the Braintree fragment is created, so it
                        // is already true if creation throws.
                        IsBraintreeCalled = true;
                        mBraintreeFragment = BraintreeFragment.newInstance(activity, JSONResponse.getString("Token"));
                        PayPalRequest request = new PayPalRequest(finalAmount+"")
                                .billingAgreementDescription("sample description")
                                .currencyCode("USD");
                        PayPal.requestOneTimePayment(mBraintreeFragment, request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Support.ResetSSLException(activity,error);
                    hideDialog();
                    String error_message = Support.CatchVolleyError(error);
                    ShowAlert(error_message);
                }
            });


        }
    }
}
