/*
 * Loads the rider's rides into a list and, for a chosen list position, fetches that ride and any
 * dispute filed on it before opening a dispute screen. onCreateView prepares the label database,
 * toolbar, dialogs and list, then FetchRide calls ListRides and turns the returned JSON array into
 * RidesList with Gson. OnItemClick chains GetRide and then GetDispute: the ride response fills the
 * rideFare and requestedDate fields, and the dispute response decides whether DisputeListActivity
 * or DisputeActivity opens. Error paths share the errorMessage field, which ShowAlert displays and
 * then clears, and the one activity started for a REFRESH result reloads the list when it returns
 * RESULT_OK.
 */
package com.dalletix.rider.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.DisputeActivity;
import com.dalletix.rider.activity.DisputeListActivity;
import com.dalletix.rider.adapter.RidesListAdapter;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Ride2;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RidesFragment extends Fragment {

    RecyclerView recyclerRides;
    /**
     * Assigned on every parsed list response, even an empty one, while the adapter is only rebuilt
     * for a non-empty list; OnItemClick reads this list by position.
     */
    ArrayList<Ride2> RidesList;
    RidesListAdapter ridesListAdapter;
    DBAdapter db;
    private ProgressDialog pDialog;
    SharedPreferences sharedpreferences;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Holds the fare of the ride last fetched in OnItemClick until the nested dispute callback
     * copies it into an intent; 0.00 when the response has no FinalRideFare.
     */
    double rideFare=0.00;
    String requestedDate="";
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    /**
     * Request code passed to startActivityForResult; onActivityResult reloads the list only when
     * this code comes back with RESULT_OK.
     */
    static int REFRESH = 65;
    /**
     * Text shown by ShowAlert; set on error paths and reset to an empty string by ShowAlert and by
     * both parseNetworkResponse overrides.
     */
    private String errorMessage;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rides, container, false);

        // Every request below reads the rider id, token or selected ride id through
        // Vars.Static_OBJ, so it is set here before FetchRide runs.
        Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();
        Support.GetStaticValues(getActivity());

        try
        {
            // The toolbar title, the dialog texts and the alert messages all come from
            // db.GetLabel, so the database is prepared before any of those lines.
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        }catch (Exception e){
            Support.SendErrorLogToServer(getActivity(),"android/rider/Favourites",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView txt_Title = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        txt_Title.setText(db.GetLabel("Rides"));
        TextView unReadCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // A count of zero hides the badge; a count of 3 shows the text "3".
        if (Vars.NotificationUnreadCount == 0) {
            unReadCount.setVisibility(View.GONE);
        } else {
            unReadCount.setVisibility(View.VISIBLE);
            unReadCount.setText(Vars.NotificationUnreadCount + "");
        }
        img_Notification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(getActivity());

            }
        });
        // The listener built below is registered with this preference file in onResume and
        // unregistered in onPause.
        sharedpreferences = getActivity().getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
        recyclerRides = (RecyclerView) rootView.findViewById(R.id.recyclerRides);
        recyclerRides.setLayoutManager(new LinearLayoutManager(getActivity()));

       
        // This first dialog only gets a title; ShowAlert later replaces it with one built from
        // alertBuilder.
        alertDialog = (new AlertDialog.Builder(getActivity()).create());
        alertDialog.setTitle(db.GetLabel("Alert"));

        alertBuilder = new AlertDialog.Builder(getActivity());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(db.GetLabel("Loading") + "...");
        // Not cancelable, so the dialog stays until hideProgressDialog runs, and each request path
        // below ends in that call or in ShowAlert, which makes it.
        pDialog.setCancelable(false);
        FetchRide();

        // Reacts only to changes of the schedule-time key; the message and type are read from
        // their own keys at that moment and passed to Support.AlertNotification.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    String message = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Message");
                    String type = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(getActivity(), message, type);
                }
            }
        };

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.GetStaticValues(getActivity());

        // Paired with the unregister call in onPause, so schedule alerts only appear while this
        // fragment is resumed.
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);


    }

    @Override
    public void onPause() {
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();

    }

    void FetchRide() {
        // With no network it returns before showing the progress dialog, so the list keeps
        // whatever adapter it already had.
        if(Support.IsNetworkNotConnected(getActivity()))
            return;
        showProgressDialog();
        ListRides(new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                try {

                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type List<Ride2>, which
                    // Gson needs to build Ride2 elements rather than untyped maps.
                    Type listType = new TypeToken<List<Ride2>>() {
                    }.getType();
                    RidesList = gson.fromJson(result.toString(), listType);
                    // An empty array leaves the previous adapter, or none, on the RecyclerView.
                    if (RidesList.size() > 0) {
                        ridesListAdapter = new RidesListAdapter(getActivity(), RidesFragment.this, RidesList);
                        recyclerRides.setAdapter(ridesListAdapter);
                    }
                    hideProgressDialog();
                }catch (JsonParseException e){
                    Support.SendErrorLogToServer(getActivity(),"android/rider/RidesFragment/ListRides",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                    Log.e("errorListRides", e.toString());
                    // ShowAlert hides the progress dialog, which the success path does at the line
                    // above instead.
                    ShowAlert();
                }

            }

            @Override
            public void onError(VolleyError error) {
                // A timeout shows a Support alert with a fixed label and leaves errorMessage
                // untouched.
                if(error instanceof TimeoutError){
                    Support.ShowAlert(getActivity(),db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();

                } else {
                    // Other errors go to ShowAlert with the text derived from the Volley error.
                    Log.e("errorListRides", error.toString());
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }

            }
        });
    }

    private void showProgressDialog() {
        // The checks let callers show or hide without tracking state, since several callbacks may
        // run one after another.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    public void ListRides(final AppController.JSONArrayCallback callback) {
        // GET request built from the stored AccessURL preference, the fixed path and the rider id
        // as the id query value.
        JsonArrayRequest jsonArrReq = new JsonArrayRequest(Support.GetPref(getActivity(),"AccessURL") + "/api/ridebyrider" + "?id=" + Vars.Static_OBJ.getRiderId(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The SSL reset runs before the caller's onError, and the error is logged
                // afterwards with the path and rider id.
                Support.ResetSSLException(getActivity(),error);
                callback.onError(error);
                Support.SendErrorLogToServer(getActivity(), "android/rider/RidesFragment/ListRides", "URL : " + "/api/ridebyrider" + "?id=" + Vars.Static_OBJ.getRiderId() + " Parms: " + Vars.Static_OBJ.getRiderId() + " || Error: "+ Support.GetError(error),Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built each time Volley asks for them, so the token is read from
                // Vars.Static_OBJ when the request is sent, not when it is queued.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }
        };
        // Zero retries means one attempt that ends after Vars.NetworkTimeout milliseconds, so a
        // slow server reaches onError as a TimeoutError with no second try.
        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(
                Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonArrReq.setShouldCache(false);
        // The list request goes to the high-priority queue, while GetRide and GetDispute use the
        // normal one.
        AppController.getInstance().addToRequestQueueHigh(jsonArrReq);
    }

    /**
     * The caller passes the full URL; OnItemClick builds it from AccessURL and the selected ride
     * id.
     */
    public void GetRide(final AppController.JSONObjectCallback callback, String Url) {

        JsonObjectRequest objReq = new JsonObjectRequest(Request.Method.GET, Url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the response is already constructed as a JSONObject!
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
                Support.SendErrorLogToServer(getActivity(), "android/rider/RidesFragment/GetRide", "URL : "+Url+" || Error: "+ Support.GetError(error),Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    JSONObject jsonObject = null;
                    // The body is decoded with the charset named in the response headers before
                    // the substring test below.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // Any body without the text RideId, for example "[]" or "null", becomes
                    // {"result":"0"}, so callers see success with an object lacking that key
                    // instead of an error.
                    if (!jsonString.contains("RideId")) {
                        jsonString = "{\"result\":\"0\"}";
                    }
                    errorMessage = new String();

                    // After the replacement the string is never empty, so either an object is
                    // built or a JSONException becomes a ParseError; a body like [{"RideId":1}]
                    // passes the substring test but fails here because it is an array.
                    if (jsonString != null && jsonString.length() > 0)
                        jsonObject = new JSONObject(jsonString);
                    return Response.success(jsonObject,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }
        };
        objReq.setRetryPolicy(new DefaultRetryPolicy(
                Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // disable cache for this request, so that always fresh data is
        // displayed
        objReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(objReq);

    }

    /**
     * Same flow as GetRide, keyed on the text DisputeId; a ride with no dispute reaches onSuccess
     * as {"result":"0"}.
     */
    public void GetDispute(final AppController.JSONObjectCallback callback, String Url) {
        JsonObjectRequest objReq = new JsonObjectRequest(Request.Method.GET, Url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the response is already constructed as a JSONObject!
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike GetRide's handler, this one resets the SSL state before passing the error
                // on.
                Support.ResetSSLException(getActivity(),error);
                callback.onError(error);
                Support.SendErrorLogToServer(getActivity(), "android/rider/RidesFragment/GetDispute", "URL : "+Url+" || Error: "+ Support.GetError(error),Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    JSONObject jsonObject = null;
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // An empty or dispute-less body is mapped to an object without DisputeId,
                    // which OnItemClick treats as the ride having no dispute.
                    if (!jsonString.contains("DisputeId")) {
                        jsonString = "{\"result\":\"0\"}";
                    }
                    errorMessage = new String();

                    if (jsonString != null && jsonString.length() > 0)
                        jsonObject = new JSONObject(jsonString);
                    return Response.success(jsonObject,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }
        };
        objReq.setRetryPolicy(new DefaultRetryPolicy(
                Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // disable cache for this request, so that always fresh data is
        // displayed
        objReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(objReq);
    }

    /**
     * The shared builder's title, message and button are overwritten on each call, and a new
     * dialog is created from it so older dialogs are not reused.
     */
    public void ShowAlert() {
        hideProgressDialog();
        alertBuilder.setTitle(db.GetLabel("Alert"));
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        // Clearing the text keeps a later alert from showing this message again if its caller sets
        // none.
        errorMessage = new String();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);     
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the host activity, so it is looked up there and made visible once
        // that activity exists.
        toolbar.setVisibility(View.VISIBLE);        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the DisputeActivity started in the JSONException branch below uses this request
        // code; the other launches use startActivity and never report here.
        if (requestCode == REFRESH && resultCode == Activity.RESULT_OK) {
            FetchRide();
        }
    }

    public void OnItemClick(final int position) {
        // As in FetchRide, no network means a silent return with no dialog shown.
        if(Support.IsNetworkNotConnected(getActivity()))
            return;
        showProgressDialog();
        // The id is stored globally before either request, and both URLs read it back, so the ride
        // and dispute lookups use the same id.
        Vars.Static_OBJ.setSelectedRideId(RidesList.get(position).RideId);
        GetRide(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(final JSONObject result) {
                // A body that lacked "RideId" was replaced in parseNetworkResponse, so only the
                // progress dialog is hidden for it here.
                if (result.has("RideId")) {
                    try {
                        // rideFare and requestedDate are fields, not locals, so they are reset
                        // before this ride's values are read.
                        rideFare=0.00;
                        requestedDate="";
                        // A missing FinalRideFare keeps the fare at 0.00, but a missing
                        // RequestedDate throws, is logged, and leaves requestedDate as an empty
                        // string while the flow still continues to GetDispute.
                        if(result.has("FinalRideFare"))
                        {
                            rideFare=result.getDouble("FinalRideFare");
                        }

                        requestedDate=result.getString("RequestedDate");
                    }
                    catch (final Exception e) {
                        e.printStackTrace();
                        Support.SendErrorLogToServer(getActivity(), "android/rider/getRide",  e ,Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                    // Network is checked again before the second request, because the first
                    // response may arrive after connectivity drops. Returning here hides the
                    // progress dialog first.
                    if(Support.IsNetworkNotConnected(getActivity())) {
                        hideProgressDialog();
                        return;
                    }
                    GetDispute(new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            hideProgressDialog();
                            double tip=0.00;
                            try
                            {
                                // A JSON null or missing TipValue comes back from optString as the
                                // text "null". Calling getDouble on it would throw, so it maps to
                                // 0.00 here.
                                if(result.optString("TipValue", "null").equals("null"))
                                    tip=0.00;
                                else
                                    tip=result.getDouble("TipValue");
                                // A dispute object opens DisputeListActivity with its three ids;
                                // if any of them is missing or not an int, getInt throws and the
                                // catch opens DisputeActivity instead.
                                if(response.has("DisputeId"))
                                {

                                    try {
                                        Intent intent = new Intent(getActivity(), DisputeListActivity.class);
                                        intent.putExtra("DisputeId",response.getInt("DisputeId"));
                                        intent.putExtra("DisputeTypeId",response.getInt("DisputeTypeId"));
                                        intent.putExtra("DisputeStatusId",response.getInt("DisputeStatusId"));
                                        intent.putExtra("RideFare",rideFare);
                                        intent.putExtra("Tip", tip);
                                        intent.putExtra("RequestedDate", requestedDate);
                                        intent.putExtra("detail", RidesList.get(position));
                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        Support.SendErrorLogToServer(getActivity(), "android/rider/RidesFragment/GetDispute", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        Intent intent = new Intent(getActivity(), DisputeActivity.class);
                                       intent.putExtra("RideFare",rideFare);
                                        intent.putExtra("Tip", tip);
                                        intent.putExtra("RequestedDate", requestedDate);
                                        intent.putExtra("detail", RidesList.get(position));
                                        startActivityForResult(intent,REFRESH);
                                    }

                                }
                                else {
                                    // No dispute for this ride opens DisputeActivity to create
                                    // one, without waiting for a result.
                                    Intent intent = new Intent(getActivity(), DisputeActivity.class);
                                    intent.putExtra("RideFare", rideFare);
                                    intent.putExtra("RequestedDate", requestedDate);
                                    intent.putExtra("Tip", tip);
                                    intent.putExtra("detail", RidesList.get(position));
                                    startActivity(intent);
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                                Support.SendErrorLogToServer(getActivity(), "android/rider/RidesFragment/GetDispute", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                errorMessage = db.GetLabel("Please_Try_Again");
                                ShowAlert();
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // Same timeout handling as FetchRide; other dispute errors show the
                            // text produced by Support.CatchVolleyError.
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(getActivity(),db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                errorMessage = Support.CatchVolleyError(error);
                                ShowAlert();
                            }
                        }
                    }, Support.GetPref(getActivity(),"AccessURL") + "/api/getdisputebyride" + "?id=" + Vars.Static_OBJ.getSelectedRideId());

                } else {
                    hideProgressDialog();
                }

            }

            @Override
            public void onError(VolleyError error) {
                // Parse errors from GetRide also arrive here; every non-timeout error shows the
                // fixed Internet_is_not_working label, not text taken from the error.
                if(error instanceof TimeoutError){
                    Support.ShowAlert(getActivity(),db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();

                }
                else
                {
                    errorMessage=db.GetLabel("Internet_is_not_working");
                    ShowAlert();
                }

            }
        }, Support.GetPref(getActivity(),"AccessURL") + "/api/ridebyid" + "?id=" + Vars.Static_OBJ.getSelectedRideId());
    }

}
