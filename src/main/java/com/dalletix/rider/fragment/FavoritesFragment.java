/*
 * Shows the rider's saved favorite trips, each a pickup and destination pair, fetched from a
 * server. The user can open a trip on the map, multi-select or swipe rows to delete them, or add a
 * new one. onCreateView wires the views, reads localized labels from the local database and calls
 * FetchFav. ListFavorite sends an authenticated Volley request, and the JSON is parsed with Gson
 * into favoriteDestiny and bound to Adapter_Favourites, which calls back into OnItemClick and
 * OnLongClick. favoriteDestiny, SelectedList and IsSelectionEnabled are shared by the click, swipe
 * and delete paths, and deletions leave the local list before the server replies.
 */
package com.dalletix.rider.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.NewFavouriteActivity;
import com.dalletix.rider.adapter.Adapter_Favourites;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.FavRide;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment implements View.OnClickListener {
  /**
   * Request code for NewFavouriteActivity; onActivityResult refetches the list only when this code
   * comes back with RESULT_OK.
   */
  private static int REFRESH = 984;
  private RecyclerView RecyclerFavorites;
  /**
   * Rows bound to the adapter; each fetch replaces this list with a new instance and builds a new
   * adapter around it.
   */
  ArrayList<FavRide> favoriteDestiny;
  /**
   * Rows queued for deletion: rebuilt from the IsSelected flags when Delete is tapped, or holding
   * just the swiped row.
   */
  ArrayList<FavRide> SelectedList;
  /**
   * True while selection mode is on; it decides whether the Delete label or the add button is
   * shown, and its value is handed to each new adapter.
   */
  boolean IsSelectionEnabled;
  Adapter_Favourites adapter_favourites;
  private ProgressDialog pDialog;
  SharedPreferences sharedpreferences;
  SharedPreferences.OnSharedPreferenceChangeListener listener;
  DBAdapter db;
  FloatingActionButton btn_Add_Fav;
  Geocoder geocoder;
  String address, city, district, postalCode;
  private AlertDialog alertDialog;
  private AlertDialog.Builder alertBuilder;
  /**
   * While this is true, ShowAlert replaces errorMessage with the localized no-internet label
   * before showing it.
   */
  private boolean resultRequest = true;
  private String errorMessage = "Internet is not working";
  TextView TxtDelete;
  /**
   * Host activity captured in onAttach; used for navigation, the network check and the delete
   * request.
   */
  AppCompatActivity activity;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_favorites, container, false);
    sharedpreferences = getActivity().getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
    // The application object is stored globally; the rider id and bearer token for requests are
    // read from it later.
    Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();
    Support.GetStaticValues(getActivity());
    // The label database must be prepared before any GetLabel call below; a failure here is only
    // reported to the server, not rethrown.
    try {
      db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
      db.prepareDatabase();
    } catch (Exception e) {
      Support.SendErrorLogToServer(getActivity(),
          "android/rider/Favourites",
          e,
          Thread.currentThread().getStackTrace()[2].getLineNumber());
    }
    btn_Add_Fav = (FloatingActionButton) view.findViewById(R.id.btn_Add_Fav);
    TxtDelete = (TextView) view.findViewById(R.id.TxtDelete);
    TxtDelete.setText(db.GetLabel("Delete"));
    ((TextView) view.findViewById(R.id.lblAddresses)).setText(db.GetLabel("Addresses"));
    // The toolbar belongs to the host activity's layout, not this fragment's view, so it is looked
    // up through getActivity().
    final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    TextView txt_Title = ((TextView) toolbar.findViewById(R.id.txt_Title));
    ImageView img_Notification = ((ImageView) toolbar.findViewById(R.id.img_Notification));
    txt_Title.setText(db.GetLabel("Favorites"));
    TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
    // The unread badge is hidden at zero and otherwise shows the global count as text.
    if (Vars.NotificationUnreadCount == 0) {
      TxtUnReadNotificationCount.setVisibility(View.GONE);
    } else {
      TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
      TxtUnReadNotificationCount.setText(Vars.NotificationUnreadCount + "");
    }
    img_Notification.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Vars.Static_OBJ.setLastActivity("Notification");
        Support.RedirectIntoNotification(getActivity());
      }
    });

    favoriteDestiny = new ArrayList<>();
    SelectedList = new ArrayList<>();

    RecyclerFavorites = (RecyclerView) view.findViewById(R.id.RecyclerFavorites);
    LinearLayoutManager linearLayoutManager =
        new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    RecyclerFavorites.setLayoutManager(linearLayoutManager);
    alertDialog = new AlertDialog.Builder(getActivity()).create();
    alertDialog.setTitle("Alert");

    alertBuilder = new AlertDialog.Builder(getActivity());
    pDialog = new ProgressDialog(getActivity());
    // Showing progress dialog before making http request
    pDialog.setMessage("Loading...");
    pDialog.setCancelable(false);
    // Reacts only to the key Pref_Trigger_Schedule_Time, showing the stored schedule message and
    // type; it is registered only between onResume and onPause.
    listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if (key.equals("Pref_Trigger_Schedule_Time")) {
          String message = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Message");
          String type = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Type");
          Support.AlertNotification(getActivity(), message, type);
        }
      }
    };
    TxtDelete.setOnClickListener(this);
    btn_Add_Fav.setOnClickListener(this);
    // Drag directions are 0 and onMove returns false, so rows can be swiped left or right but
    // never reordered.
    ItemTouchHelper.SimpleCallback simpleCallback =
        new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
          @Override public boolean onMove(RecyclerView recyclerView,
              RecyclerView.ViewHolder viewHolder,
              RecyclerView.ViewHolder target) {
            return false;
          }

          @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            // The adapter position indexes favoriteDestiny because the adapter was built from that
            // list; any earlier multi-selection is dropped from SelectedList, though those rows
            // keep their IsSelected flags.
            int pos = viewHolder.getAdapterPosition();
            SelectedList = new ArrayList<>();
            SelectedList.add(favoriteDestiny.get(pos));
            // SelectedList holds only the swiped item
            RemoveFavorites(0);
          }
        };

    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
    itemTouchHelper.attachToRecyclerView(RecyclerFavorites);
    // The list stays empty until the server answers; nothing is cached locally.
    FetchFav();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    Support.GetStaticValues(getActivity());
    // Paired with the unregister call in onPause so schedule alerts are only shown while this
    // screen is in front.
    sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
  }

  @Override public void onPause() {
    sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
    super.onPause();
  }

  private void FetchFav() {
    // Runs only when a connection exists; offline, no request is made, no alert is shown and the
    // list stays as it was.
    if (!Support.IsNetworkNotConnected(getActivity())) {

      showProgressDialog();
      ListFavorite(new AppController.JSONArrayCallback() {
        @Override
        public void onSuccess(JSONArray result) {

          try {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type List<FavRide> so Gson can
            // build FavRide elements.
            Type listType = new TypeToken<List<FavRide>>() {
            }.getType();
            // A new list and adapter replace the old ones, so any selection made before a refresh
            // is lost.
            favoriteDestiny = new ArrayList<>();
            favoriteDestiny = gson.fromJson(result.toString(), listType);
            adapter_favourites = new Adapter_Favourites(getActivity(), FavoritesFragment.this,
                favoriteDestiny, IsSelectionEnabled);
            RecyclerFavorites.setAdapter(adapter_favourites);
            // The highlight background is set only when at least one favorite exists; an empty
            // result keeps the default.
            if (!favoriteDestiny.isEmpty()) {
              RecyclerFavorites.setBackgroundColor(getResources().getColor(R.color.redLight));
            }
            hideProgressDialog();
          } catch (JsonParseException e) {
            Log.e("errorListFavorite", e.toString());

            Support.SendErrorLogToServer(getActivity(),
                "android/rider/Favorites/ListFavorite",
                e,
                Thread.currentThread().getStackTrace()[2].getLineNumber());
            ShowAlert();
          }
        }

        @Override
        public void onError(VolleyError error) {
          // A timeout gets its own localized message; every other error goes through ShowAlert,
          // and both paths hide the progress dialog.
          if (error instanceof TimeoutError) {
            Support.ShowAlert(getActivity(),
                db.GetLabel("Connection_Timeout_Try_Again"));
            hideProgressDialog();
          } else {

            Log.e("errorListFavorite", error.toString());
            ShowAlert();
          }
        }
      });
    }
  }

  /**
   * Reverse-geocodes one point into a single line: address line, then district, city and postal
   * code where present. For example, line "12 Main St", no district, city "Springfield" and postal
   * "12345" give "12 Main St Springfield 12345". It returns "" when nothing is found or an
   * exception occurs, and the district, city and postalCode fields keep older values when there is
   * no result.
   */
  public String GetAddress(double latitude, double longitude) {
    address = "";
    try {
      geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());

      List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
      if (addresses.size() > 0) {
        address = addresses.get(0).getAddressLine(0);

        district = addresses.get(0).getSubAdminArea();
        city = addresses.get(0).getLocality();
        postalCode = addresses.get(0).getPostalCode();
        if (district != null) {
          address += " " + district;
        }
        if (city != null) {
          address += " " + city;
        }
        if (postalCode != null) {
          address += " " + postalCode;
        }
      }
    } catch (Exception e) {
      // An IOException is only printed; any other exception is also sent to the server error log.
      if (!(e instanceof IOException)) {
        Support.SendErrorLogToServer(getActivity(),
            "android/rider/Favourites/GetAddress",
            e,
            Thread.currentThread().getStackTrace()[2].getLineNumber());
      }
      e.printStackTrace();
    }
    return address;
  }

  private void showProgressDialog() {
    // The isShowing checks make repeated show and hide calls harmless.
    if (!pDialog.isShowing()) pDialog.show();
  }

  private void hideProgressDialog() {
    if (pDialog.isShowing()) pDialog.dismiss();
  }

  /**
   * Fetches the rider's favorites as a JSON array and hands the result to the callback. The URL
   * comes from the AccessURL preference plus the rider id, and the bearer token comes from the
   * application object. On error the SSL state is reset first, then the callback runs, and only
   * after that is the error logged.
   */
  public void ListFavorite(final AppController.JSONArrayCallback callback) {
    String URL = Support.GetPref(getActivity(), "AccessURL");
    String endPoint = URL + "/api/favoritedestinybyrider?id=" + Vars.Static_OBJ.getRiderId();
    JsonArrayRequest req = new JsonArrayRequest(endPoint,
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
        Support.SendErrorLogToServer(getActivity(),
            "android/rider/Favourites/ListFavorite",
            " URL : /api/favoritedestinybyrider?id="
                + Vars.Static_OBJ.getRiderId()
                + "|| Error: "
                + Support.GetError(error),
            Thread.currentThread().getStackTrace()[2].getLineNumber());
      }
    }) {

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
        return headers;
      }
    };
    // With zero retries, a slow server surfaces as a TimeoutError after a single
    // Vars.NetworkTimeout wait.
    req.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
        0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // Caching is off, so a refetch after adding or deleting always reflects the server's current
    // state.
    req.setShouldCache(false);
    AppController.getInstance().addToRequestQueueHigh(req);
  }

  /**
   * Builds a new dialog from the shared builder on every call; afterwards errorMessage is cleared
   * and resultRequest reset to true for the next alert.
   */
  public void ShowAlert() {
    hideProgressDialog();
    if (resultRequest) {
      errorMessage = db.GetLabel("Internet_is_not_working");
    }
    alertBuilder.setTitle(db.GetLabel("Alert"));
    alertBuilder.setMessage(errorMessage);

    alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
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
    // Makes the host toolbar visible once the activity exists, since this screen uses it for its
    // title and notification badge.
    Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    toolbar.setVisibility(View.VISIBLE);
  }

  /**
   * Called by the adapter on a tap. In selection mode, or on an already selected row, it toggles
   * that row and sets selection mode on if any row is still selected. For example, with two rows
   * selected, tapping one leaves the mode on; tapping the last one turns it off and brings back
   * the add button. Otherwise the tapped trip is loaded as the current pickup and destination and
   * the map opens.
   */
  public void OnItemClick(int Position) {

    if (IsSelectionEnabled || favoriteDestiny.get(Position).IsSelected) {
      favoriteDestiny.get(Position).IsSelected = !favoriteDestiny.get(Position).IsSelected;
      IsSelectionEnabled = false;
      for (int i = 0; i < favoriteDestiny.size(); i++) {
        FavRide model = favoriteDestiny.get(i);
        if (model.IsSelected) {
          IsSelectionEnabled = true;
          break;
        }
      }
      if (IsSelectionEnabled) {
        TxtDelete.setVisibility(View.VISIBLE);
        btn_Add_Fav.setVisibility(View.GONE);
      } else {
        btn_Add_Fav.setVisibility(View.VISIBLE);
        TxtDelete.setVisibility(View.GONE);
      }
      adapter_favourites.notifyItemChanged(Position);
      return;
    }

    // The pickup goes into the first rider location and the destination into the second; the map
    // screen reads these from the application object.
    Vars.Static_OBJ.setLatitudeRider(favoriteDestiny.get(Position).PickupLatitude);
    Vars.Static_OBJ.setLongitudeRider(favoriteDestiny.get(Position).PickupLongitude);
    // The address is resolved before the redirect, so an empty string is stored when geocoding
    // finds nothing.
    Vars.Static_OBJ.setAddress(GetAddress(favoriteDestiny.get(Position).PickupLatitude,
        favoriteDestiny.get(Position).PickupLongitude));
    Vars.Static_OBJ.setDefinedAddress(true);

    Vars.Static_OBJ.setLatitudeRider2(favoriteDestiny.get(Position).DestinationLatitude);
    Vars.Static_OBJ.setLongitudeRider2(favoriteDestiny.get(Position).DestinationLongitude);
    Vars.Static_OBJ.setAddress2(GetAddress(favoriteDestiny.get(Position).DestinationLatitude,
        favoriteDestiny.get(Position).DestinationLongitude));
    Vars.Static_OBJ.setLastActivity("Favorites");
    Vars.Static_OBJ.setDefinedDestinyAddress(true);
    Support.RedirectToMap(activity);


  }

  /**
   * Called by the adapter on a long press: it always turns selection mode on and marks the row
   * selected, never deselecting it, so the Delete label is shown and the add button hidden.
   */
  public void OnLongClick(int Position) {
    IsSelectionEnabled = true;
    if (!favoriteDestiny.get(Position).IsSelected) {
      favoriteDestiny.get(Position).IsSelected = true;
    }
    if (IsSelectionEnabled) {
      TxtDelete.setVisibility(View.VISIBLE);
      btn_Add_Fav.setVisibility(View.GONE);
    } else {
      btn_Add_Fav.setVisibility(View.VISIBLE);
      TxtDelete.setVisibility(View.GONE);
    }
    adapter_favourites.notifyItemChanged(Position);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {

      // Collects every row flagged IsSelected, then calls RemoveFavorites once per index; each
      // call sends a server delete for its own row's id.
      case R.id.TxtDelete:
        SelectedList = new ArrayList<>();
        for (int i = 0; i < favoriteDestiny.size(); i++) {
          FavRide model = favoriteDestiny.get(i);
          if (model.IsSelected) {
            SelectedList.add(model);
          }
        }
        for (int i = 0; i < SelectedList.size(); i++) {
          RemoveFavorites(i);
        }
        break;
      case R.id.btn_Add_Fav:
        // The result comes back through onActivityResult under REFRESH.
        startActivityForResult(new Intent(activity, NewFavouriteActivity.class), REFRESH);
        break;
    }
  }

  /**
   * Deletes SelectedList row i. When online, it removes from favoriteDestiny every row whose id
   * matches any SelectedList entry, ends selection mode and sends one delete request for that
   * row's id. Offline, nothing changes.
   */
  void RemoveFavorites(int i) {
    // The id is read before the local list is changed and is sent as a string.
    String FavoriteDestinyId = "" + SelectedList.get(i).FavoriteDestinyId;
    if (!Support.IsNetworkNotConnected(activity)) {

      for (int i1 = 0; i1 < favoriteDestiny.size(); i1++) {
        FavRide model = favoriteDestiny.get(i1);
        for (int i2 = 0; i2 < SelectedList.size(); i2++) {
          FavRide model1 = SelectedList.get(i2);
          if (model.FavoriteDestinyId == model1.FavoriteDestinyId) {
            favoriteDestiny.remove(i1);
            // The whole list is redrawn after each removal.
            adapter_favourites.notifyDataSetChanged();
            break;
          }
        }
      }
      // The rows leave the list, selection mode ends and the buttons reset before the server
      // answers. onError only shows an alert.
      IsSelectionEnabled = false;
      TxtDelete.setVisibility(View.GONE);
      btn_Add_Fav.setVisibility(View.VISIBLE);
      WebServices.RemoveFavorite(activity, FavoriteDestinyId,
          new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
              try {
                System.out.println("RemoveFavorites"+result.toString());
              } catch (Exception e) {

                Log.e("errorListFavorite", e.toString());
                Support.SendErrorLogToServer(activity,
                    "android/rider/Favorites/RemoveFavorites",
                    e,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
                ShowAlert();
              }
            }

            @Override
            public void onError(VolleyError error) {
              if (error instanceof TimeoutError) {
                Support.ShowAlert(activity,
                    db.GetLabel("Connection_Timeout_Try_Again"));
                hideProgressDialog();
              } else {

                // Errors other than timeouts are logged to the server and shown through the
                // generic alert.
                Support.SendErrorLogToServer(activity,
                    "android/rider/Favourites/RemoveFavorites",
                    error,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
                Log.e("errorListFavorite", error.toString());
                ShowAlert();
              }
            }
          });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REFRESH) {
      if (resultCode == Activity.RESULT_OK) {
        // A cancelled or failed add leaves the current list as it is.
        FetchFav();
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must be an AppCompatActivity; any other host makes this cast throw a
    // ClassCastException.
    activity = (AppCompatActivity) context;
  }
}
