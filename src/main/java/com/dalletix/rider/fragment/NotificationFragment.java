package com.dalletix.rider.fragment;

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
import android.support.v7.widget.helper.ItemTouchHelper;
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
import com.dalletix.rider.activity.NotificationReportActivity;
import com.dalletix.rider.adapter.Adapter_Notification;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Notice;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment implements View.OnClickListener {

    public static int REFRESH = 782;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    SharedPreferences sharedpreferences;
    RecyclerView recycler_Notification;
    ArrayList<Notice> listNotification = new ArrayList<>();
    Adapter_Notification notification_Adapter;
    DBAdapter db;
    TextView TxtUnReadNotificationCount;
    private ProgressDialog pDialog;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    private String errorMessage;
    private boolean resultRequest = true;
    ImageView img_Notification;
    boolean IsSelectionEnabled;
    ArrayList<Notice> SelectedList;
    TextView TxtDelete;
    TextView ReportNotice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_notification, container, false);

        Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();
        Support.GetStaticValues(getActivity());
        try {
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getActivity(), "android/rider/Favourites", e,Thread.currentThread().getStackTrace()[2].getLineNumber());

        }
        SelectedList=new ArrayList<>();
        TxtDelete=(TextView) rootView.findViewById(R.id.TxtDelete);
        TxtDelete.setText(db.GetLabel("Delete"));
        ReportNotice=(TextView)rootView.findViewById(R.id.ReportNotice);
        ReportNotice.setText(db.GetLabel("Suggest_Report_Notification"));
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        TextView txt_Title = (TextView) mToolbar.findViewById(R.id.txt_Title);
        img_Notification = (ImageView) mToolbar.findViewById(R.id.img_Notification);
        txt_Title.setText(db.GetLabel("Notification"));

        TxtUnReadNotificationCount = (TextView) mToolbar.findViewById(R.id.TxtUnReadNotificationCount);

        if(Vars.NotificationUnreadCount==0){
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        }else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText(""+Vars.NotificationUnreadCount);
        }

        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        sharedpreferences = getActivity().getSharedPreferences("EasyRider", Context.MODE_PRIVATE);

        recycler_Notification = (RecyclerView) rootView.findViewById(R.id.recycler_Notification);
        notification_Adapter = new Adapter_Notification(listNotification, NotificationFragment.this,IsSelectionEnabled);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recycler_Notification.setLayoutManager(mLayoutManager);
        recycler_Notification.setAdapter(notification_Adapter);

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(db.GetLabel("Alert"));

        alertBuilder = new AlertDialog.Builder(getActivity());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(db.GetLabel("Loading") + "...");
        pDialog.setCancelable(false);



        fetchNotification();

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    String Message = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Message");
                    String Type = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(getActivity(), Message, Type);
                }
            }
        };
        TxtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedList=new ArrayList<>();
                for (int i = 0; i < listNotification.size(); i++) {
                    Notice no=listNotification.get(i);
                    if(no.IsSelected){
                        SelectedList.add(no);
                    }
                }
                for(int i=0;i<SelectedList.size();i++) {
                    RemoveNotification(SelectedList.get(i));
                }

                TxtDelete.setVisibility(View.GONE);
            }
        });

        /*Swipe to Delete */
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                SelectedList=new ArrayList<>();
                SelectedList.add(listNotification.get(position));
                RemoveNotification(listNotification.get(position));
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);



        itemTouchHelper.attachToRecyclerView(recycler_Notification);

        ReportNotice.setOnClickListener(this);


        return rootView;
    }

    private void fetchNotification(){
        if (!Support.IsNetworkNotConnected(getActivity())) {
            showProgressDialog();
            ListNotification(new AppController.JSONArrayCallback() {
                @Override
                public void onSuccess(JSONArray result) {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Notice>>() {
                        }.getType();
                        listNotification = new ArrayList<Notice>();
                        listNotification = gson.fromJson(result.toString(), type);
                        notification_Adapter = new Adapter_Notification(listNotification, NotificationFragment.this,IsSelectionEnabled);
                        recycler_Notification.setAdapter(notification_Adapter);
                        if(!listNotification.isEmpty()){
                            recycler_Notification.setBackgroundColor(getResources().getColor(R.color.redLight));
                        }
                        hideProgressDialog();
                    } catch (JsonParseException e) {
                        Support.SendErrorLogToServer(getActivity(), "android/rider/ListNotification", e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                        Log.e("errorListNotification", e.toString());
                        ShowAlert();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (error instanceof TimeoutError) {

                        Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                        hideProgressDialog();
                    } else {

                        Log.e("errorListNotification", error.toString());

                        ShowAlert();
                    }
                }
            });
        }
    }

    public void OnLongClick(int pos) {
        IsSelectionEnabled = true;

        if (!listNotification.get(pos).IsSelected) {
            listNotification.get(pos).IsSelected = true;
        }

        if (IsSelectionEnabled) {
            TxtDelete.setVisibility(View.VISIBLE);
        } else {
            TxtDelete.setVisibility(View.GONE);
        }
        notification_Adapter.notifyItemChanged(pos);
    }
    public void RemoveNotification(final Notice notice){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar c = new GregorianCalendar();

        final String CurrentTimeStamp = sdf.format(c.getTime());

        notice.CancelationDate =CurrentTimeStamp;
        for (int i = 0; i <listNotification.size() ; i++) {
            for (int j = 0; j <SelectedList.size() ; j++) {
                if(listNotification.get(i).NoticeId == SelectedList.get(j).NoticeId){
                    listNotification.remove(i);
                    notification_Adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        TxtDelete.setVisibility(View.GONE);
        UpdateNotificationStatus(notice, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {

                {
                    WebServices.NoReadNotificationCount(getActivity(), new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject result) {

                                    try {
                                        if (result.has("count")) {
                                            Vars.NotificationUnreadCount = Support.StringToInteger(result.getString("count"));
                                            ShortcutBadger.applyCount(getActivity(), Vars.NotificationUnreadCount);
                                            if(Vars.NotificationUnreadCount==0){
                                                TxtUnReadNotificationCount.setVisibility(View.GONE);
                                            }else{
                                                TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
                                                TxtUnReadNotificationCount.setText(""+Vars.NotificationUnreadCount);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Support.SendErrorLogToServer(getActivity(), "android/rider/Notifications/NoReadNotificationCount/", e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        Log.e("errorFetchRider", e.toString());
                                    }

                                }

                                @Override
                                public void onError(VolleyError error) {
                                    errorMessage = Support.CatchVolleyError(error);
                                    ShowAlert();
                                    hideProgressDialog();
                                    Log.e("errorSendRequest", error.toString());


                                }
                            }
                    );
                }
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                Log.e("errorGetVehicle", error.toString());
                errorMessage = Support.CatchVolleyError(error);
                ShowAlert();
            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();
        Support.GetStaticValues(getActivity());
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    public void ListNotification(final AppController.JSONArrayCallback callback) {
        JsonArrayRequest jsonObjReq = new JsonArrayRequest(Support.GetPref(getActivity(), "AccessURL") + "/api/noticebyrider?cityid=" + Vars.Static_OBJ.getCityId() + "&riderid=" + Vars.Static_OBJ.getRiderId(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getActivity(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(getActivity(), "android/rider/ListNotification", "URL: /api/noticebyrider?cityid=" + Vars.Static_OBJ.getCityId() + "&riderid=" + Vars.Static_OBJ.getRiderId()+ " || Error: "+Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueueHigh(jsonObjReq);
    }

    public void UpdateNotificationStatus(Notice notice, final AppController.JSONObjectCallback callback) {

        String str = new Gson().toJson(notice);
        final HashMap<String, String> params = new HashMap<String, String>();
        try {
            JSONObject zJsonObj = new JSONObject(str);
            for (Iterator<String> iter = zJsonObj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = zJsonObj.getString(key);
                if (key.equals("CityId") && value.equals("0")) {
                } else {
                    params.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(getActivity(), "android/rider/Notifications", e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, Support.GetPref(getActivity(), "AccessURL") + "/api/notice?id=" + notice.NoticeId, new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getActivity(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(getActivity(), "android/rider/NotificationsFragment/UpdateNotificationStatus", " URL : /api/notice?id=" + notice.NoticeId + "parms: " + Support.convertIntoJson(params)+ " || Error: "+Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(
                            (jsonString != null && jsonString.length() > 0 ? new JSONObject(jsonString) : null),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    public void UpdateReadList(int pos) {

        Notice notice = listNotification.get(pos);
        String lastdate = notice.ReadDate == null || notice.ReadDate.equals("null") ? "" : notice.ReadDate;

        if (!lastdate.isEmpty()||IsSelectionEnabled || notice.IsSelected) {
            notice.IsSelected = !notice.IsSelected;
            listNotification.set(pos, notice);
            IsSelectionEnabled = false;
            for (int i = 0; i < listNotification.size(); i++) {
                if (listNotification.get(i).IsSelected) {
                    IsSelectionEnabled = true;
                    break;
                }
            }

            if (IsSelectionEnabled) {
                TxtDelete.setVisibility(View.VISIBLE);
            } else {
                TxtDelete.setVisibility(View.GONE);
            }
            notification_Adapter.notifyItemChanged(pos);
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar c = new GregorianCalendar();

        if (notice.ReadDate == null || notice.ReadDate.equals("null")) {
            notice.ReadDate = sdf.format(c.getTime());
            listNotification.get(pos).ReadDate = sdf.format(c.getTime());
            notification_Adapter.notifyItemChanged(pos);
            UpdateNotificationStatus(notice, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject result) {

                    {
                        WebServices.NoReadNotificationCount(getActivity(), new AppController.JSONObjectCallback() {
                                    @Override
                                    public void onSuccess(JSONObject result) {

                                        try {
                                            if (result.has("count")) {
                                                Vars.NotificationUnreadCount = Support.StringToInteger(result.getString("count"));
                                                ShortcutBadger.applyCount(getActivity(), Vars.NotificationUnreadCount);
                                                if(Vars.NotificationUnreadCount==0){
                                                    TxtUnReadNotificationCount.setVisibility(View.GONE);
                                                }else{
                                                    TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
                                                    TxtUnReadNotificationCount.setText(""+Vars.NotificationUnreadCount);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Log.e("errorFetchRider", e.toString());
                                            Support.SendErrorLogToServer(getActivity(), "android/rider/Notifications", e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        hideProgressDialog();
                                        if (error instanceof TimeoutError) {

                                            Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                                        }
                                    }
                                }
                        );
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    hideProgressDialog();
                    if (error instanceof TimeoutError) {

                        Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                    } else {

                        Log.e("errorGetVehicle", error.toString());
                        errorMessage = db.GetLabel("Server_Error");
                        ShowAlert();
                    }
                }
            });
        }

    }

    public void ShowAlert() {
        hideProgressDialog();
        if (resultRequest && (errorMessage == null || errorMessage.isEmpty())) {
            errorMessage = db.GetLabel("Internet_is_not_working");
        }

        alertBuilder.setTitle(db.GetLabel("Alert"));
        // Setting Dialog Message
        alertBuilder.setMessage(errorMessage);
        // Setting OK Button
        alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        // Showing Alert Message
        alertDialog = alertBuilder.create();
        alertDialog.show();
        errorMessage = "";
        resultRequest = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.ReportNotice){
            startActivityForResult(new Intent(getActivity(),NotificationReportActivity.class),REFRESH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REFRESH)
        fetchNotification();
    }
}
