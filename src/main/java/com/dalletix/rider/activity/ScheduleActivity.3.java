package com.dalletix.rider.activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.adapter.Adapter_Vehicle_Class;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.model.ScheduleStatus;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for creating or editing a rider schedule: pickup and drop fields, vehicle class choice,
 * recurrence, and an optional device calendar entry. Network calls are chained callbacks, and each
 * branch ends by hiding the progress dialog.
 */
public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener
		, BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {
	private AutoCompleteTextView mAutocompleteView;
	private AutoCompleteTextView mAutocompleteView2;
	private EditText txtDate, txtRecurrenceDate, txtDescription, txtReferencePickup, txtReferencePickup2, edtVehicleClass;
	String RideId, RPickup = "", RDrop = "", RVehicle = "", Type = "0";
	ImageView imgGreen;
	Spinner spinner_Recurrence;
	private LatLng location;
	ScheduleRecurrence scheduleRecurrence;
	Dialog vehicle_class_dialog;
	DBAdapter db;
	int SelectedVehicleClassId = 0;
	String SelectedVehicleClassName = "";
	String CalenderEventId = null, Schedule_ID = "0";
	ArrayList<VehicleClass> VehiclePojo = new ArrayList<>();
	ArrayList<ScheduleStatus> scheduleStatus;
	int Cons_Calculate = 0;
	private String errorMessage = "Internet is not working";


	/**
	 * Reloads vehicle classes and their city fares, then reopens the picker. It appends to
	 * VehiclePojo without clearing it.
	 */
	public void getListClass() {
		if (Support.IsNetworkNotConnected(this))
			return;
		WebServices.AccessVehicleClassList(this, new AppController.JSONArrayCallback() {
			@Override
			public void onSuccess(JSONArray VehicleResult) {

				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<VehicleClass>>() {
				}.getType();
				// The same response is parsed twice so each class has two independent objects.
				// Setting the loading flag on one copy then leaves the other copy unchanged.
				ArrayList<VehicleClass> normalClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.addAll(normalClass);

				ArrayList<VehicleClass> loadingClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.addAll(loadingClass);
				for (int i = 0; i < VehiclePojo.size(); i++) {
					if (i < 2)
						VehiclePojo.get(i).setUserLoading(false);
					else
						VehiclePojo.get(i).setUserLoading(true);
				}

				Collections.sort(VehiclePojo,
						new Comparator<VehicleClass>() {
							@Override
							public int compare(VehicleClass I1, VehicleClass I2) {
								// ascending order
								return ("" + I1.getVehicleClassId()).compareTo("" + I2.getVehicleClassId());
							}
						});

				// Fares depend on the city. Use the chosen pickup location when the pickup text is
				// filled, otherwise the location stored in preferences.
				LatLng location = (!mAutocompleteView.getText().toString().isEmpty()) ? ScheduleActivity.this.location : Support.GetPrefLatLong(ScheduleActivity.this);
				WebServices.GetCityNameFromLatLong(ScheduleActivity.this, location, new AppController.StringRequestCallback() {
					@Override
					public void onSuccess(String cityName) {
						WebServices.AccessLoadingVehicleClassList(ScheduleActivity.this, cityName, new AppController.JSONArrayCallback() {
							@Override
							public void onSuccess(JSONArray vehicleResult) {
								try {
									for (int j = 0; j < vehicleResult.length(); j++) {
										for (int i = 0; i < VehiclePojo.size(); i++) {
											JSONObject jsonObject = vehicleResult.getJSONObject(j);
											VehicleClass vehicleClass = VehiclePojo.get(i);
											// A fare row applies only to the entry with the same
											// class id and the same UserLoading flag, so each copy
											// of a class gets its own fare.
											if (jsonObject.getInt("VehicleClassId") == vehicleClass.getVehicleClassId() && jsonObject.getBoolean("UserLoading") == vehicleClass.isUserLoading()) {
												vehicleClass.setVehicleFare(jsonObject.getDouble("VehicleFare"));
												// The minimum fare adds the service fee, e.g. a
												// VehicleFare of 40.0 with a fee of 5.0 gives 45.0.
												vehicleClass.setMinimumFare(jsonObject.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
												VehiclePojo.set(i, vehicleClass);
											}
										}
									}
									hideProgressDialog();
									// Reopening the picker here completes the fetch started from
									// showVehicleListDialog.
									showVehicleListDialog();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(VolleyError error) {
								Support.ResetSSLException(getApplicationContext(), error);
								if (error instanceof TimeoutError) {
									Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
									hideProgressDialog();
								} else {
									errorMessage = Support.CatchVolleyError(error);
									ShowAlert();
								}
							}
						});
					}

					@Override
					public void onError(VolleyError error) {
						Support.ResetSSLException(getApplicationContext(), error);
						if (error instanceof TimeoutError) {
							Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
							hideProgressDialog();
						} else {
							Toast.makeText(ScheduleActivity.this, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
							hideProgressDialog();
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(getApplicationContext(), error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
					hideProgressDialog();
				} else {
					hideProgressDialog();
				}
			}
		});
	}

	/**
	 * The dialog is always rebuilt from the current VehiclePojo. An existing dialog is dismissed
	 * and dropped first, so the adapter never shows a stale list.
	 */
	public void showVehicleListDialog() {
		if (vehicle_class_dialog == null) {

			// With fewer than 4 entries, fares are fetched first. getListClass calls back into
			// this method once they arrive.
			if (VehiclePojo.isEmpty() || VehiclePojo.size() < 4) {
				showProgressDialog();
				getListClass();

			} else {
				vehicle_class_dialog = new Dialog(this);
				vehicle_class_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				vehicle_class_dialog.setCancelable(true);
				vehicle_class_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				vehicle_class_dialog.setContentView(R.layout.pop_select_vehicle_update);

				RecyclerView recyclerView = (RecyclerView) vehicle_class_dialog.findViewById(R.id.recycler_VehicleClass);
				recyclerView.setLayoutManager(new LinearLayoutManager(this));
				recyclerView.setAdapter(new Adapter_Vehicle_Class(ScheduleActivity.this, VehiclePojo));

				vehicle_class_dialog.show();

			}
		} else {
			if (vehicle_class_dialog.isShowing()) {
				vehicle_class_dialog.dismiss();
				// The recursive call finds the dialog no longer showing and falls into the branch
				// that clears it.
				showVehicleListDialog();
			} else {
				vehicle_class_dialog = null;
				showVehicleListDialog();
			}
		}
	}


	boolean isUserLoading = true;

	/**
	 * Called by the adapter with a position in VehiclePojo. Changing the class recalculates the
	 * distance and fare.
	 */
	public void onClickVehicleItem(int position) {
		SelectedVehicleClassId = VehiclePojo.get(position).getVehicleClassId();
		SelectedVehicleClassName = VehiclePojo.get(position).getVehicleClassDescription();
		isUserLoading = VehiclePojo.get(position).isUserLoading();
		String isLoading = (isUserLoading) ? " (You need to Load/Unload)" : " (Driver will HELP to Load/Unload)";
		edtVehicleClass.setText(SelectedVehicleClassName + isLoading);
		if (this.vehicle_class_dialog != null && this.vehicle_class_dialog.isShowing())
			this.vehicle_class_dialog.dismiss();
		CalculateDistance(Cons_Calculate);
	}

	/**
	 * Fetches the saved schedule, sets or removes its calendar entry, then sends the schedule back
	 * with the event id. The green marker reflects the final state only after the update succeeds.
	 */
	private void updateScheduleCalenderStatus(final boolean isSetInCalendar) {
		if (Support.IsNetworkNotConnected(this)) return;
		showProgressDialog();
		WebServices.AccessSchedule(this, new AppController.JSONObjectCallback() {
			@Override
			public void onSuccess(JSONObject Result) {
				Gson gson = new Gson();
				Type type = new TypeToken<SaveSchedule>() {
				}.getType();
				SaveSchedule saveSchedule = gson.fromJson(Result.toString(), type);

				if (isSetInCalendar) {
					// Converts the 12-hour text in the date field to the 24-hour server form, e.g.
					// "02:30 PM" becomes "14:30:00". If parsing fails, ScheduleDateTime keeps the
					// value the server returned.
					SimpleDateFormat sdfInput = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
					String dateInString = txtDate.getText().toString();
					SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					try {
						saveSchedule.ScheduleDateTime = sdfOutput.format(sdfInput.parse(dateInString));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The id can arrive as the literal text "null". Any earlier entry is deleted
					// before adding, so the schedule keeps a single calendar event.
					if (CalenderEventId != null
							&& !CalenderEventId.equals("null")) {
						Support.DeleteCalendarEntry(ScheduleActivity.this, CalenderEventId);
					}
					CalenderEventId = Support.AddScheduleToCalender(ScheduleActivity.this, txtDescription.getText().toString(),
							mAutocompleteView.getText().toString(),
							saveSchedule.ScheduleDateTime);
				} else {
					if (CalenderEventId != null) {
						Support.DeleteCalendarEntry(ScheduleActivity.this, CalenderEventId);
						CalenderEventId = null;
					}
				}


				// A null value here clears the stored event id on the server when the calendar
				// entry is removed.
				saveSchedule.RiderCalanderEventId = CalenderEventId;
				WebServices.UpdateSchedule(ScheduleActivity.this, saveSchedule, new AppController.JSONObjectCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						hideProgressDialog();
						if (isSetInCalendar)
							imgGreen.setVisibility(View.VISIBLE);
						else
							imgGreen.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onError(VolleyError error) {
						hideProgressDialog();
						if (error instanceof TimeoutError) {
							Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				hideProgressDialog();
				if (error instanceof TimeoutError) {
					Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
				}
			}
		}, Schedule_ID);
	}


	private void prepareRecurrenceSpinner() {
		List<String> categories = new ArrayList<>();
		// Insert order sets the spinner positions (0 none, 1 by_day, 2 by_week, 3 by_month), which
		// the listener below relies on.
		categories.add(db.GetLabel("no_recurrence"));
		categories.add(db.GetLabel("by_day"));
		categories.add(db.GetLabel("by_week"));
		categories.add(db.GetLabel("by_month"));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getApplicationContext(),
				R.layout.spinner_item, categories);
		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner_Recurrence.setAdapter(dataAdapter);
		spinner_Recurrence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Only position 1 (by_day) shows the recurrence date field.
				if (position == 1)
					txtRecurrenceDate.setVisibility(View.VISIBLE);
				else
					txtRecurrenceDate.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Initial load for the screen: vehicle classes, city fares, then schedule statuses. The form
	 * is then filled from the first source that applies.
	 */
	public void AccessPredefinds() {
		if (Support.IsNetworkNotConnected(this)) return;
		showProgressDialog();

		WebServices.AccessVehicleClassList(this, new AppController.JSONArrayCallback() {
			@Override
			public void onSuccess(JSONArray VehicleResult) {

				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<VehicleClass>>() {
				}.getType();
				ArrayList<VehicleClass> normalClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.addAll(normalClass);

				ArrayList<VehicleClass> loadingClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.addAll(loadingClass);
				for (int i = 0; i < VehiclePojo.size(); i++) {
					if (i < 2)
						VehiclePojo.get(i).setUserLoading(false);
					else
						VehiclePojo.get(i).setUserLoading(true);
				}

				Collections.sort(VehiclePojo,
						new Comparator<VehicleClass>() {
							@Override
							public int compare(VehicleClass I1, VehicleClass I2) {
								// ascending order
								return ("" + I1.getVehicleClassId()).compareTo("" + I2.getVehicleClassId());
							}
						});

				LatLng location = (!mAutocompleteView.getText().toString().isEmpty()) ? ScheduleActivity.this.location : Support.GetPrefLatLong(ScheduleActivity.this);
				WebServices.GetCityNameFromLatLong(ScheduleActivity.this, location, new AppController.StringRequestCallback() {
					@Override
					public void onSuccess(String cityName) {
						WebServices.AccessLoadingVehicleClassList(ScheduleActivity.this, cityName, new AppController.JSONArrayCallback() {
							@Override
							public void onSuccess(JSONArray vehicleResult) {
								try {
									for (int j = 0; j < vehicleResult.length(); j++) {
										for (int i = 0; i < VehiclePojo.size(); i++) {
											JSONObject jsonObject = vehicleResult.getJSONObject(j);
											VehicleClass vehicleClass = VehiclePojo.get(i);
											if (jsonObject.getInt("VehicleClassId") == vehicleClass.getVehicleClassId() && jsonObject.getBoolean("UserLoading") == vehicleClass.isUserLoading()) {
												vehicleClass.setVehicleFare(jsonObject.getDouble("VehicleFare"));
												vehicleClass.setMinimumFare(jsonObject.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
												VehiclePojo.set(i, vehicleClass);
											}
										}
									}
									// Preselects the class saved in the recurrence.
									// vehicle_class_id must be numeric, or parseInt throws into
									// the catch below.
									if (scheduleRecurrence != null) {
										for (int i = 0; i < VehiclePojo.size(); i++) {
											if (VehiclePojo.get(i).getVehicleClassId() == Integer.parseInt(scheduleRecurrence.vehicle_class_id)) {
												onClickVehicleItem(i);
											}
										}
									}

									// Checks again because the earlier requests may have taken
									// long enough for the connection to drop.
									if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;

									WebServices.AccessScheduleStatusList(ScheduleActivity.this, new AppController.JSONArrayCallback() {
										@Override
										public void onSuccess(JSONArray StatusResult) {

											Gson gson = new Gson();
											Type listType = new TypeToken<ArrayList<ScheduleStatus>>() {
											}.getType();
											scheduleStatus = gson.fromJson(StatusResult.toString(), listType);
											// Priority: an existing ride with a schedule id loads
											// its details, then pickup, drop and vehicle passed
											// in, then recurrence data. Hiding the progress dialog
											// in the first branch is left to GetRideDetail.
											if (RideId != null && !RideId.equals("null")
													&& Schedule_ID != null && !Schedule_ID.equals("null"))
												GetRideDetail();
											else if (!RPickup.equals("") && !RDrop.equals("") && !RVehicle.equals("")) {
												mAutocompleteView.setText(RPickup);
												mAutocompleteView2.setText(RDrop);
												for (int i = 0; i < VehiclePojo.size(); i++) {
													// Every entry with a matching id is selected in
													// turn, so the last match in sorted order wins.
													if (VehiclePojo.get(i).getVehicleClassId() == Integer.parseInt(RVehicle)) {
														onClickVehicleItem(i);
													}
												}
												hideProgressDialog();
											} else if (scheduleRecurrence != null) {
												mAutocompleteView.setText(scheduleRecurrence.pickup_location);
												mAutocompleteView2.setText(scheduleRecurrence.drop_location);
												txtReferencePickup.setText(scheduleRecurrence.pickup_notes);
												txtReferencePickup2.setText(scheduleRecurrence.drop_notes);
												txtDescription.setText(scheduleRecurrence.description);
												// Runs after the address fields are filled so it
												// sees the recurrence addresses.
												checkAddress();
												hideProgressDialog();
											} else
												hideProgressDialog();

										}

										@Override
										public void onError(VolleyError error) {
											hideProgressDialog();
											if (error instanceof TimeoutError) {
												Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(VolleyError error) {
								Support.ResetSSLException(getApplicationContext(), error);
								if (error instanceof TimeoutError) {
									Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
									hideProgressDialog();
								} else {
									errorMessage = Support.CatchVolleyError(error);
									ShowAlert();
								}
							}
						});
					}

					@Override
					public void onError(VolleyError error) {
						Support.ResetSSLException(getApplicationContext(), error);
						if (error instanceof TimeoutError) {
							Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
							hideProgressDialog();
						} else {
							Toast.makeText(ScheduleActivity.this, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
							hideProgressDialog();
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(getApplicationContext(), error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
					hideProgressDialog();
				} else {
					hideProgressDialog();
				}
			}
		});


	}


}
