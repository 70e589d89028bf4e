/*
 * Hosts the rider's navigation drawer and swaps one content frame between screens. onCreate opens
 * the label database, checks the stored session, connects to Firebase and builds the toolbar and
 * drawer. It then calls RedirectIntoFragment, which picks the first screen from the last-activity
 * marker on the shared AppController, and IsAppRated, which asks the server whether to prompt for
 * a rating. Drawer taps either replace the frame's fragment or sign out by clearing Firebase
 * nodes, in-memory ride state and stored prefs. onResume relabels the menu and starts watching
 * location prefs, onDestroy stops watching and marks the rider offline, and the Braintree
 * callbacks write or clear the shared payment nonce.
 */
package com.dalletix.rider.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.fragment.FavoritesFragment;
import com.dalletix.rider.fragment.NotificationFragment;
import com.dalletix.rider.fragment.PaymentFragment;
import com.dalletix.rider.fragment.ReferNEarnFragment;
import com.dalletix.rider.fragment.RidesFragment;
import com.dalletix.rider.fragment.ScheduleListFragment;
import com.dalletix.rider.fragment.SettingsFragment;
import com.dalletix.rider.help.HelpRulesFragment;
import com.dalletix.rider.service.LogoutService;
import com.dalletix.rider.service.TimeChangedReceiver;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import org.json.JSONObject;

/**
 * Acts as the Braintree listener for cancel, error and nonce-created events; each of the three
 * callbacks only logs and then writes Vars.BraintreeNonce.
 */
public class MenuPageActivity extends AppCompatActivity implements BraintreeCancelListener
        ,BraintreeErrorListener, PaymentMethodNonceCreatedListener
{
    /**
     * Set by the first back press and reset 2000 ms later by a posted Runnable; onBackPressed lets
     * the activity close only while this is true.
     */
    boolean doubleBackToExitPressedOnce=false;
    /**
     * Read by ShowAlert, but only when resultRequest is false; otherwise ShowAlert overwrites it
     * with a fixed no-internet text.
     */
    private String errorMessage;
    /**
     * Starts true and is set back to true after every ShowAlert, so a custom errorMessage is shown
     * at most once per false setting.
     */
    private boolean resultRequest = true;
    /**
     * Built once in Create_Pop_Loading during onCreate; showProgressDialog and hideProgressDialog
     * assume that call has already run.
     */
    private Dialog Progress_Dialog;
    private DrawerLayout drawerLayout;
    NavigationView navigationView;
    ActionBar actionBar;
    /**
     * Source of the localized strings used for the alert title, the exit toast, the timeout alert
     * and the drawer item titles.
     */
    DBAdapter db;
    /**
     * Created in onCreate with a localized title, then replaced in ShowAlert by a dialog built
     * from alertBuilder.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    SharedPreferences sharedpreferences;
    /**
     * Registered in onResume and unregistered only in onDestroy.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;


    /**
     * Registered at the end of onCreate and unregistered at the end of onDestroy; the two calls
     * must stay paired.
     */
    TimeChangedReceiver timeChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_page);
        // Every later step reads the application object through this static, so it is assigned
        // before any of them run.
        Vars.Static_OBJ            = (AppController) getApplicationContext();
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Database Process
        try {
            // The database lives under the app's private files directory; if opening it throws,
            // the error is sent to the server log and onCreate carries on.
            db = new DBAdapter(getApplicationContext(),getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e){
            Support.SendErrorLogToServer(getApplicationContext(),"android/rider/ScheduleActivity",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        timeChangedReceiver = new TimeChangedReceiver();
        sharedpreferences = getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
        // Built this early so that IsAppRated's error path, which dismisses it, always has a
        // dialog to work on.
        Create_Pop_Loading();
        Support.GetStaticValues(MenuPageActivity.this);
        // With no stored user id, InitActivity is started; there is no return, so the rest of this
        // setup still runs.
        if (Vars.Static_OBJ.getUserId_2() == null) {
            Intent intent = new Intent(MenuPageActivity.this, InitActivity.class);
            startActivity(intent);
        }

        // A null last-activity marker means no earlier screen asked for routing, so the
        // defined-pickup flag is reset.
        if (Vars.Static_OBJ.getLastActivity() == null) {
            Vars.Static_OBJ.setDefinedAddress(false);
        }
        Support.UpdateFirebasePath(MenuPageActivity.this);
        Support.connectFirebase(getApplicationContext(),true);

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(db.GetLabel("Alert"));
        alertBuilder = new AlertDialog.Builder(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar     = getSupportActionBar();
        // Header view 0 of the drawer holds the rider name and the testing-mode label.
        View header = navigationView.getHeaderView(0);
        TextView textName = (TextView) header.findViewById(R.id.userNameLogged);
        final TextView txtTestMode = (TextView) header.findViewById(R.id.txtTestMode);
        textName.setText(Vars.Static_OBJ.getRiderName());
        // A non-empty "Testing" pref is shown in the header; an empty one hides the label
        // entirely.
        if (!Support.GetPref(getApplicationContext(),"Testing").isEmpty()){
            txtTestMode.setText("Testing mode: "+Support.GetPref(getApplicationContext(),"Testing"));
            txtTestMode.setVisibility(View.VISIBLE);
        } else {
            txtTestMode.setVisibility(View.GONE);
        }
        // When the device clock is not set automatically, ShowAlertActivity is opened on top with
        // the device_time message.
        if(!Support.isTimeAutomatic(getApplicationContext())){
            Intent in = new Intent(MenuPageActivity.this,ShowAlertActivity.class);
            in.putExtra("message", getResources().getString(R.string.device_time));
            startActivity(in);
        }
        // RedirectIntoFragment calls actionBar.show() for some markers, so it must stay after
        // actionBar is assigned above.
        RedirectIntoFragment();
        IsAppRated();
        // drawerLayout is assigned further down; the handler still works because it only runs on
        // taps after onCreate has finished. The item is checked and the drawer closed before
        // dispatch.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                actionBar.show();

                switch (menuItem.getItemId())
                {
                    // The map is not a fragment: the action bar is hidden and
                    // Support.RedirectToMap takes over.
                    case R.id.nav_newmap:
                        actionBar.hide();
                        Support.RedirectToMap(MenuPageActivity.this);
                        return true;

                    // Each fragment branch uses replace and commits without addToBackStack, so the
                    // frame holds one fragment and Back goes straight to onBackPressed.
                    case  R.id.nav_payment:
                        Fragment paymentFragment = new PaymentFragment();
                        FragmentManager fragmentManager1 = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction1 = fragmentManager1.beginTransaction();
                        fragmentTransaction1.replace(R.id.frame, paymentFragment);
                        fragmentTransaction1.commit();
                        return  true;

                    case R.id.nav_schedule:
                        Fragment scheduleFragment = new ScheduleListFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame, scheduleFragment);
                        fragmentTransaction.commit();
                     return true;

                    case R.id.nav_favorite :
                        Fragment popularFragment = new FavoritesFragment();
                        FragmentManager fragmentManager2 = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                        fragmentTransaction2.replace(R.id.frame, popularFragment);
                        fragmentTransaction2.commit();
                        return  true;

                    case R.id.nav_notification :
                        Fragment notificationFragment = new NotificationFragment();
                        FragmentManager fragmentManager3 = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction3 = fragmentManager3.beginTransaction();
                        fragmentTransaction3.replace(R.id.frame, notificationFragment);
                        fragmentTransaction3.commit();
                        return  true;

                    case R.id.nav_rides :
                        Fragment ridesFragment = new RidesFragment();
                        FragmentManager fragmentManager4 = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
                        fragmentTransaction4.replace(R.id.frame, ridesFragment);
                        fragmentTransaction4.commit();
                        return  true;

                    case R.id.nav_helprules :
                        Fragment helpRulesFragment = new HelpRulesFragment();
                        FragmentManager fragmentManager5 = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction5 = fragmentManager5.beginTransaction();
                        fragmentTransaction5.replace(R.id.frame, helpRulesFragment);
                        fragmentTransaction5.commit();
                        return  true;

                    case R.id.settings :
                        Fragment settingsFragment = new SettingsFragment();
                        FragmentManager fragmentSettings = getSupportFragmentManager();
                        FragmentTransaction fragmentSettingsT = fragmentSettings.beginTransaction();
                        fragmentSettingsT.replace(R.id.frame, settingsFragment);
                        fragmentSettingsT.commit();
                        return  true;

                    case R.id.invite :
                        Fragment referNEarnFragment = new ReferNEarnFragment();
                        FragmentManager fragmentManager_ = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction_ = fragmentManager_.beginTransaction();
                        fragmentTransaction_.replace(R.id.frame, referNEarnFragment);
                        fragmentTransaction_.commit();
                        return  true;

                    // Both Firebase paths are built from Pref_Static_RiderId, which this branch
                    // reads before clearing it.
                    case R.id.nav_exit :   // destroy user session
                        // Removes the rider's entry from the current active rider room before the
                        // id pref is blanked below.
                        String CURRENTRoomPathFIRE = Vars.FireBaseCurrentActiveRiderRoom + Support.GetPref(getApplicationContext(),"Pref_Static_RiderId");
                        AppController.getFirebaseRef().child(CURRENTRoomPathFIRE).removeValue();

                        String UserProfilePathFIRE = Vars.Firebase_DB + "riders/" + Support.GetPref(getApplicationContext(),"Pref_Static_RiderId");
                        AppController.getFirebaseRef().child(UserProfilePathFIRE).removeValue();

                        // Location, ride, driver, vehicle and fare values on the shared object go
                        // back to zero or false, so nothing from this session stays in memory.
                        Vars.Static_OBJ.setDefinedDestinyAddress(false);
                        Vars.Static_OBJ.setDefinedAddress(false);
                        Vars.Static_OBJ.setLatitudeRider(0);
                        Vars.Static_OBJ.setLongitudeRider(0);
                        Vars.Static_OBJ.setLatitudeRider2(0);
                        Vars.Static_OBJ.setLongitudeRider2(0);
                        Vars.Static_OBJ.setOpenRideId(0);
                        Vars.Static_OBJ.setRideId(0);
                        Vars.Static_OBJ.setDriverId(0);
                        Vars.Static_OBJ.setVehicleId(0);
                        Vars.Static_OBJ.setVehicleFare(0);

                        // Stored credentials, the rider and user ids and the rating flag are
                        // blanked, so the next rating check treats the app as not yet rated.
                        Support.SetPref(MenuPageActivity.this, "Pref_Email_Login", "");
                        Support.SetPref(MenuPageActivity.this, "Current_Email_Login", "");
                        Support.SetPref(MenuPageActivity.this, "Current_Password_Login", "");
                        Support.SetPref(MenuPageActivity.this, "hasRide", "");
                        Support.SetPref(MenuPageActivity.this, "IsAppRated", "");
                        Support.SetPref(MenuPageActivity.this, "Pref_Password" , "");
                        Support.SetPref(MenuPageActivity.this, "Pref_Static_RiderId", "");
                        Support.SetPref(MenuPageActivity.this, "Pref_Static_UserId", "");
                        Vars.Static_OBJ.setUserId(null);
                        // FIRST_INSTALLATION is set to "false" rather than blanked, unlike the
                        // prefs above.
                        Support.SetPref(getApplicationContext(), "FIRST_INSTALLATION" , "false");

                        stopService(new Intent(MenuPageActivity.this, LogoutService.class));

                        Intent in = new Intent(MenuPageActivity.this, InitActivity.class);
                        // CLEAR_TASK with NEW_TASK removes this activity and anything under it, so
                        // Back cannot return to the drawer after sign-out.
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                        return true;

                }
                // Ids that match no case are still reported as handled, which leaves that item
                // checked.
                return true;
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        Menu nav_Menu = navigationView.getMenu();
        // Invite visibility is read once here from a stored boolean and is not rechecked in
        // onResume.
        Boolean IsInviteEnabled = Support.GetPrefBoolean(getApplicationContext(),"IsInviteEnabled");
        if(IsInviteEnabled){
            nav_Menu.findItem(R.id.invite).setVisible(true);
        } else {
            nav_Menu.findItem(R.id.invite).setVisible(false);
        }
        // Both drawer open and drawer close hide the soft keyboard when a view has focus;
        // syncState then matches the toolbar icon to the drawer's state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this , drawerLayout , toolbar ,R.string.openDrawer,R.string.closeDrawer)  {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing drawer
                super.onDrawerClosed(drawerView);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only the two current-location keys push the online status to Firebase; changes
                // to any other pref are ignored.
                if(key.equals("CurrentLatitude") ||
                        key.equals("CurrentLongitude")){
                    Support.UpdateOnlineStatusToFireBase(getApplicationContext());
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        registerReceiver(timeChangedReceiver, intentFilter);
    }

    /**
     * Routes on the last-activity marker. A null marker opens nothing. PaymentSchedule, NewCard
     * and Signup reset the marker to "" so a later call falls into the default branch, while
     * Payment, Notification and Settings leave it set. Any other value opens the schedule list
     * when the launch intent has a "type" extra and the map otherwise. Every call then bumps the
     * usage counter.
     */
    public void RedirectIntoFragment(){

        if(Vars.Static_OBJ.getLastActivity() != null){
            switch (Vars.Static_OBJ.getLastActivity()){
                case "Payment":
                    Support.RedirectToMap(MenuPageActivity.this);
                break;
                case "PaymentSchedule":
                    Fragment scheduleFragment = new ScheduleListFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Vars.Static_OBJ.setLastActivity("");
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // add rather than replace is used because at this point in onCreate the frame
                    // has no fragment yet.
                    fragmentTransaction.add(R.id.frame, scheduleFragment);
                    fragmentTransaction.commit();
                    break;
                case "NewCard" :
                    FragmentManager fragmentManagerNewCard = getSupportFragmentManager();
                    Vars.Static_OBJ.setLastActivity("");
                    actionBar.show();
                    // add in frame
                    Fragment paymentFragmentNewCard = new PaymentFragment();
                    FragmentTransaction fragmentTransactionNewCard = fragmentManagerNewCard.beginTransaction();
                    fragmentTransactionNewCard.add(R.id.frame, paymentFragmentNewCard);
                    fragmentTransactionNewCard.commit();
                    break;
                case "Signup" :
                    FragmentManager fragmentManagerSignup = getSupportFragmentManager();
                    Vars.Static_OBJ.setLastActivity("");
                    actionBar.show();
                    // add in frame
                    Fragment paymentFragment = new PaymentFragment();
                    FragmentTransaction fragmentTransaction_ = fragmentManagerSignup.beginTransaction();
                    Bundle b = new Bundle();
                    // Only the Signup route passes an argument, type "signup", to PaymentFragment;
                    // NewCard opens it without arguments.
                    b.putString("type", "signup");
                    paymentFragment.setArguments(b);
                    fragmentTransaction_.add(R.id.frame, paymentFragment);
                    fragmentTransaction_.commit();
                    break;
                case "Notification" :
                    Fragment notificationFragment = new NotificationFragment();
                    FragmentManager fragmentNotificationManager = getSupportFragmentManager();
                    FragmentTransaction fragmentNotificationTransaction = fragmentNotificationManager.beginTransaction();
                    fragmentNotificationTransaction.add(R.id.frame, notificationFragment);
                    fragmentNotificationTransaction.commit();
                    break;
                case "Settings" :
                    Fragment settingsFragment = new SettingsFragment();
                    FragmentManager fragmentSettings = getSupportFragmentManager();
                    FragmentTransaction fragmentSettingsT = fragmentSettings.beginTransaction();
                    // Settings uses replace, unlike the other routes, so it also works if a
                    // fragment is already in the frame.
                    fragmentSettingsT.replace(R.id.frame, settingsFragment);
                    fragmentSettingsT.commit();
                    break;
                default :
                    Bundle extras = getIntent().getExtras();
                    if(extras != null && extras.containsKey("type")){
                        Fragment scheduleFragment_ = new ScheduleListFragment();
                        // The whole launch extras bundle, including "type", becomes the schedule
                        // fragment's arguments.
                        scheduleFragment_.setArguments(extras);
                        FragmentManager fragmentManager_ = getSupportFragmentManager();
                        FragmentTransaction fragmentTransactionSchedule = fragmentManager_.beginTransaction();
                        fragmentTransactionSchedule.add(R.id.frame, scheduleFragment_);
                        fragmentTransactionSchedule.commit();
                    } else {
                        Support.RedirectToMap(MenuPageActivity.this);
                    }
                    break;
            }
        }
        // An empty pref counts as 0; for example a stored "4" becomes "5" and an empty one becomes
        // "1". A non-numeric value would make parseInt throw.
        int AppUsageCount = !Support.GetPref(getApplicationContext(),"AppUsageCount").isEmpty() ?
                Integer.parseInt(Support.GetPref(getApplicationContext(),"AppUsageCount")) : 0;
        Support.SetPref(getApplicationContext(),"AppUsageCount",String.valueOf(AppUsageCount+1));
    }

    /**
     * Asks the server for the rating status. A result of 1 or more combined with an empty local
     * IsAppRated pref opens RatingActivity at once if no AppRatingNextShow date is stored;
     * otherwise it opens only when Support.ISDiffSevenDays returns true for that stored value.
     * Parse errors go to the server log. On a network error the loader is dismissed and only a
     * timeout produces an alert.
     */
    public void IsAppRated(){
        WebServices.GetRatingStatus(MenuPageActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int IsAppRated = response.getInt("result");
                    if (IsAppRated >= 1 && Support.GetPref(getApplicationContext(),"IsAppRated").isEmpty()) {
                        if(Support.GetPref(getApplicationContext(),"AppRatingNextShow").isEmpty()){
                            Intent intent = new Intent(MenuPageActivity.this , RatingActivity.class);
                            startActivity(intent);
                        } else {
                            // check for more days to show review again;
                            boolean show_again = Support.ISDiffSevenDays(Support.GetPref(getApplicationContext(),"AppRatingNextShow"));
                            if (show_again){
                                Intent intent = new Intent(MenuPageActivity.this , RatingActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(MenuPageActivity.this,"android/rider/MenuPageActivity",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(MenuPageActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }
    /**
     * Transparent, title-less and not cancelable, so Back cannot dismiss it; only
     * hideProgressDialog closes it.
     */
    public void Create_Pop_Loading(){
        Progress_Dialog = new Dialog(this , R.style.Transparentprogress);
        Progress_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Progress_Dialog.setCancelable(false);
        Progress_Dialog.setContentView(R.layout.pop_progress_menu);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast, a press at 1.5 s closes the activity, but a
        // press at 2.5 s only shows the toast again because the flag was reset at 2 s.
        if(doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, db.GetLabel("Please_click_back_again_to_exit"), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Any touch not consumed by a child view hides the keyboard, and returning true marks the
     * event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return true;
    }

    public void HideKeyboardClicker(View view) {
        Support.hideKeyboard(this);
    }
    public void showProgressDialog(){
        Progress_Dialog.show();
    }

    public void hideProgressDialog(){
        Progress_Dialog.dismiss();
    }

    /**
     * Dismisses the loader first. While resultRequest is true, the default, the message is always
     * "Internet is not working"; to show other text a caller sets errorMessage and resultRequest =
     * false first. Failures are sent to the server log instead of crashing.
     */
    public void ShowAlert() {
        try{
            hideProgressDialog();

            if (resultRequest == true) {
                errorMessage = "Internet is not working";
            }
            alertBuilder.setTitle("Alert");
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            // A new dialog is built on each call, replacing the reference created in onCreate.
            alertDialog = alertBuilder.create();
            alertDialog.show();
            errorMessage = "";
            resultRequest = true;
        } catch (Exception e){
            Support.SendErrorLogToServer(MenuPageActivity.this,"android/rider/MenuPageActivity",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        // Option items are handled by the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The listener is registered on every resume, and all ten drawer titles are reloaded from the
     * label table, so each return to the front uses the current labels.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_newmap).setTitle(db.GetLabel("Map"));
        nav_Menu.findItem(R.id.nav_payment).setTitle(db.GetLabel("Payment"));
        nav_Menu.findItem(R.id.nav_schedule).setTitle(db.GetLabel("Schedule"));
        nav_Menu.findItem(R.id.nav_favorite).setTitle(db.GetLabel("Favourites"));
        nav_Menu.findItem(R.id.nav_notification).setTitle(db.GetLabel("Notification"));
        nav_Menu.findItem(R.id.nav_rides).setTitle(db.GetLabel("Rides"));
        nav_Menu.findItem(R.id.nav_helprules).setTitle(db.GetLabel("Help_and_rules"));
        nav_Menu.findItem(R.id.settings).setTitle(db.GetLabel("Settings"));
        nav_Menu.findItem(R.id.invite).setTitle(db.GetLabel("Refer_n_earn"));
        nav_Menu.findItem(R.id.nav_exit).setTitle(db.GetLabel("Sign_out"));
    }

    /**
     * The marker listener is removed if it exists. Unless the launch intent carries a "restart"
     * extra, the rider is marked offline in Firebase, but only while a rider id is still stored,
     * which is never true after sign-out has blanked it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        }

        Bundle extras = getIntent().getExtras();
        if (!(extras != null && extras.containsKey("restart"))) {
            if(!Support.GetPref(getApplicationContext(),"Pref_Static_RiderId").isEmpty()){
                Support.UpdateOfflineStatusToFireBase(MenuPageActivity.this);
            }
        }

        // Matches the registerReceiver call at the end of onCreate.
        unregisterReceiver(timeChangedReceiver);
    }

    /**
     * A cancelled payment flow leaves the shared nonce empty.
     */
    @Override
    public void onCancel(int requestCode) {
        Log.e("onCancel: ", "calling");
        Vars.BraintreeNonce = "";
    }

    /**
     * Any Braintree error also resets the shared nonce to empty.
     */
    @Override
    public void onError(Exception error) {
        Log.e("onError: ", "calling");
        Vars.BraintreeNonce = "";
    }

    /**
     * The new nonce is logged and stored in the shared static, replacing any earlier one.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Log.e("paymentMethodNonce: ", paymentMethodNonce.getNonce());
        Vars.BraintreeNonce = paymentMethodNonce.getNonce();
    }
}
