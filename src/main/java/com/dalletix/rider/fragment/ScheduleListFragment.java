/*
 * Shows the rider's scheduled rides in a RecyclerView, with the screen's labels read from the
 * local database through DBAdapter.GetLabel. FetchDetails makes two chained web calls: first the
 * schedule status list, then the schedule list, and only then builds a ScheduleListAdapter from
 * both lists. A shared-preference listener is registered in onResume and removed in onPause. While
 * registered, a change to the trigger key reloads the list and pops a notification. The add button
 * opens ScheduleActivity for a result, and a result code of 1 stacks a PaymentFragment on the host
 * activity's frame.
 */
package com.dalletix.rider.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.ScheduleActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.ScheduleList;
import com.dalletix.rider.model.ScheduleListAdapter;
import com.dalletix.rider.model.ScheduleStatus;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class ScheduleListFragment extends Fragment {

    SharedPreferences sharedpreferences;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /*Local Variables*/
    private ProgressDialog pDialog;
    AlertDialog.Builder alertBuilder;
    AlertDialog alertDialog;
    TextView TxtStatus, TxtDesc, TxtDate;
    String ScheduleStatusDesc;
    ScheduleListAdapter scheduleListAdapter;
    AppController obj;
    FloatingActionButton btn_Add_Schedule;

    DBAdapter db;
    /**
     * Request code for the add-schedule launch; onActivityResult matches it to decide whether to
     * open the payment screen.
     */
    public static int CHECK_PAYMENT_RESULT = 80;
    private static int REFRESH_CODE = 69;
    private Dialog Progress_Dialog;
    RecyclerView recyclerView;

    /**
     * Replaced wholesale by each successful fetch and handed to the adapter, so adapter positions
     * index this same list in OnItemClick.
     */
    ArrayList<ScheduleList> scheduleListPojos;
    /**
     * Status list from the first request of FetchDetails; the schedule list is only requested when
     * this has at least one entry.
     */
    ArrayList<ScheduleStatus> scheduleStatus;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);

        TxtStatus = (TextView) view.findViewById(R.id.TxtStatus);
        TxtDesc = (TextView) view.findViewById(R.id.TxtDesc);
        TxtDate = (TextView) view.findViewById(R.id.TxtDate);

        sharedpreferences = getActivity().getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
        Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();
        Support.GetStaticValues(getActivity());

        // The database must be opened before any GetLabel call below; a failure here is only
        // reported through SendErrorLogToServer, and execution continues.
        try {
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getActivity(), "android/rider/ScheduleList", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        TxtStatus.setText(db.GetLabel("Status"));
        TxtDesc.setText(db.GetLabel("Description"));
        TxtDate.setText(db.GetLabel("Date"));
        // The toolbar belongs to the host activity, not this fragment's view, so the activity
        // layout must contain R.id.toolbar with the title, bell and badge views.
        Toolbar TxtToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView txt_Title = (TextView) TxtToolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) TxtToolbar.findViewById(R.id.img_Notification);
        txt_Title.setText(db.GetLabel("Schedule_List"));

        TextView TxtUnReadNotificationCount = (TextView) TxtToolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // The badge is hidden at zero; otherwise it shows the count as text, e.g. 3 becomes "3".
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText("" + Vars.NotificationUnreadCount);
        }
        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(getActivity());
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerScheduleList);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Records this screen as the last one; the bell's click handler overwrites it with
        // "Notification" before redirecting.
        Vars.Static_OBJ.setLastActivity("Schedule");
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(db.GetLabel("Alert"));
        alertBuilder = new AlertDialog.Builder(getActivity());

        scheduleListPojos = new ArrayList<>();

        // Not cancelable by the user, so it stays up until a FetchDetails branch or ShowAlert
        // dismisses it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(db.GetLabel("Loading") + "...");
        pDialog.setCancelable(false);

        btn_Add_Schedule = (FloatingActionButton) view.findViewById(R.id.btn_Add_Schedule);
        btn_Add_Schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                // Started for a result so onActivityResult can react when ScheduleActivity returns
                // result code 1.
                startActivityForResult(intent, CHECK_PAYMENT_RESULT);
            }
        });

        // Reacts only to Pref_Trigger_Schedule_Time. It reloads the list, then alerts with the
        // message and type stored under the two companion keys. It only fires between onResume and
        // onPause.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                // listen for specific key
                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    FetchDetails();
                    String msg = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Message");
                    String msg_type = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(getActivity(), msg, msg_type);
                }

            }
        };
        Support.RemoveImageFolders(getActivity());

        return view;
    }

    @Override
    public void onPause() {
        // Unregistered before super so no preference change is delivered while the fragment is
        // paused.
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    /**
     * Every exit path closes the loader: offline, zero statuses, success, or an error from either
     * request. Example: an empty status array hides the loader without calling AccessScheduleList,
     * so the RecyclerView keeps whatever adapter it already had.
     */
    void FetchDetails() {
        if (Support.IsNetworkNotConnected(getActivity())) {
            hideProgressDialog();
            return;
        }
        WebServices.AccessScheduleStatusList(getActivity(), new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<ScheduleStatus>>() {
                }.getType();
                scheduleStatus = gson.fromJson(result.toString(), listType);
                if (scheduleStatus.size() >= 1) {
                    // Connectivity is checked again because the second request starts only after
                    // the first one returns.
                    if (Support.IsNetworkNotConnected(getActivity())) {
                        hideProgressDialog();
                        return;
                    }

                    WebServices.AccessScheduleList(getActivity(), new AppController.JSONArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray result) {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<ArrayList<ScheduleList>>() {
                            }.getType();
                            scheduleListPojos = gson.fromJson(result.toString(), listType);
                            // A new adapter is built on every successful load rather than updating
                            // the old one. It receives this fragment along with both lists.
                            scheduleListAdapter = new ScheduleListAdapter(ScheduleListFragment.this, scheduleListPojos, scheduleStatus);
                            recyclerView.setAdapter(scheduleListAdapter);

                            hideProgressDialog();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            hideProgressDialog();
                            // Only a timeout produces an alert; any other Volley error just closes
                            // the loader silently.
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                            }
                        }
                    });
                } else {
                    hideProgressDialog();
                }
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }

    /*Progress Loader*/
    private void showProgressDialog() {
        // The guard keeps repeated calls from onActivityCreated and FetchDetails from calling show
        // on a dialog that is already up.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /*Show the Alert*/
    public void ShowAlert(String Message) {
        // The shared builder is reused, so each call overwrites its title, message and button,
        // then creates and shows a fresh dialog.
        hideProgressDialog();
        alertBuilder.setTitle(db.GetLabel("Alert"));
        alertBuilder.setMessage(Message);
        alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }


    /**
     * mPosition must be a valid index into scheduleListPojos. A ride id of "0" is rejected with
     * the Invalid_Schedule alert; any other value opens ScheduleActivity with the ride and
     * schedule ids, "from" set to "List" and "type" set to "0".
     */
    public void OnItemClick(int mPosition) {
        if (!"0".equals(scheduleListPojos.get(mPosition).getRideId())) {
            Intent intent = new Intent(getActivity(), ScheduleActivity.class);
            intent.putExtra("rideid", scheduleListPojos.get(mPosition).getRideId());
            // The calendar event id is added only when present, so ScheduleActivity sees the extra
            // as absent rather than null.
            if (scheduleListPojos.get(mPosition).getRiderCalanderEventId() != null)
                intent.putExtra("CalenderEventId", scheduleListPojos.get(mPosition).getRiderCalanderEventId());
            intent.putExtra("scheduleid", scheduleListPojos.get(mPosition).getScheduleId());
            intent.putExtra("from", "List");
            intent.putExtra("type", "0");
            startActivity(intent);
        } else {
            ShowAlert(db.GetLabel("Invalid_Schedule"));
        }
    }

    /**
     * Refreshes the static values and reloads the list each time the fragment comes back to the
     * foreground, and starts listening for the trigger key.
     */
    @Override
    public void onResume() {
        super.onResume();
        Support.GetStaticValues(getActivity());
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
        FetchDetails();
    }

    /**
     * The loader is shown before any fetch. When the arguments carry "type", ScheduleActivity is
     * opened straight away for the passed schedule and ride ids. On first display onResume follows
     * and calls FetchDetails again.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar TxtToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TxtToolbar.setVisibility(View.VISIBLE);
        showProgressDialog();

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                String type = bundle.getString("type");
                String scheduleid = bundle.getString("scheduleid");
                String rideid = bundle.getString("rideid");
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                intent.putExtra("rideid", rideid);
                intent.putExtra("scheduleid", scheduleid);
                intent.putExtra("from", "List");
                intent.putExtra("type", type);
                startActivity(intent);
            }
        }
        FetchDetails();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PaymentFragment is added on top of R.id.frame rather than replacing this fragment.
        if (requestCode == CHECK_PAYMENT_RESULT && resultCode == 1) {
            PaymentFragment objPayment = new PaymentFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame, objPayment);
            transaction.commit();
        }
    }


}
