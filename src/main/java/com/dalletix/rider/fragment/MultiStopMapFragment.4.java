package com.dalletix.rider.fragment;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.PayPalRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.FavRide;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.lang.reflect.Type;
import java.util.ArrayList;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {
	ChildEventListener RideStatusListener;
	String RoomPath="";

	String TipRideId,StrTipPayment;
	BraintreeFragment mBraintreeFragment;
	public static boolean IsBraintreeCalled;

	boolean RequestingDriver =false;

	String Current_Ride_Id="";
	float RattingValue=0.0F;

	TextView txt_10_Doller,txt_5_Doller,txt_2_Doller,txt_No_Tip,txt_Tip_Other;
	EditText edt_Fav_Name,edt_Tip_Other;
	LinearLayout linear_Other_Tip;
	int TipType=0;//0-none,1-NoTip,2-2Dollar,3-5Doller,4-10Doller,5-Other

	CheckBox checkbox_Show_Wating_Details;
	LinearLayout linear_Waiting_Location;


	/**
	 * Runs only while the fragment is attached. The reference is cleared so a later call does
	 * nothing.
	 */
	private void dismissRating() {
		if(isAdded()){
			if(rating_Dialog!=null && rating_Dialog .isShowing()){
				rating_Dialog .dismiss();
					rating_Dialog =null;
			}
		}
	}

	/********************* ReviewRide *************/
	private ProgressDialog pDialog;
	private int year,month;
	private String cardNumber,cvv;
	String PaypalChargePrice="",PaypalChargeType="Charge" ;

	/**
	 * Tapping the selected option again resets TipType to 0 without refilling it. Only a fresh
	 * selection gets the filled background after clearTip runs.
	 */
	public void CalculateTip(View view, RelativeLayout relative_Tip_Other) {
		clearTip();
		switch (view.getId()) {
			case R.id.txt_No_Tip:
				// No Tip hides the custom amount panel; every amount option shows it.
				relative_Tip_Other.setVisibility(View.GONE);
				if(TipType==1){
					TipType=0;
				}else{
					TipType=1;
					txt_No_Tip.setBackground(getResources().getDrawable(R.drawable.tip_start_fill));
				}
				break;
			case R.id.txt_2_Doller:
				if(TipType==2){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=2;
					txt_2_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_fill));
				}
				break;
			case R.id.txt_5_Doller:
				if(TipType==3){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=3;
					txt_5_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_fill));
				}
				break;
			case R.id.txt_10_Doller:
				if(TipType==4){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=4;
					txt_10_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_fill));
				}
				break;
			case R.id.txt_Tip_Other:
				if(TipType==5){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=5;
					// Other swaps its label for the input field and focuses it so the amount can
					// be typed at once.
					txt_Tip_Other.setVisibility(View.GONE);
					linear_Other_Tip.setVisibility(View.VISIBLE);
					edt_Tip_Other.requestFocus();
				}
				break;
		}
	}

	/**
	 * Preset options map to fixed amounts 2, 5 and 10; Other parses the typed text; TipType 0 and
	 * 1 leave the tip at 0.
	 */
	public void ForwardToTipPayment() {
		double TipValue=0;
		if (TipType==2) TipValue =2;
		else if (TipType==3) TipValue =5;
		else if (TipType==4) TipValue =10;
		else if (TipType==5) TipValue = Support.StringToDouble(edt_Tip_Other.getText().toString());

		// The stored ride id is cleared before payment starts, so a tip flow leaves no pending
		// ride behind even if the payment fails.
		Support.SetPref(activity,"Pref_Ride_Id","");

		TipRideId = Current_Ride_Id ;
		// The tip goes out as a double's string form, so TipType 3 sends "5.0". The payment amount
		// below is set after this call starts, not after it completes.
		confirmTipPayment(TipRideId, TipValue+"");
		Vars.Static_OBJ.setPaymentAmount(TipValue);
	}

	Dialog rating_Dialog;

	public void TerminateRoom() {
		// An empty path means no listener is attached. Clearing the path makes a second call do
		// nothing.
		if(!RoomPath.equals("")){
			AppController.getFirebaseRef().child(RoomPath).removeEventListener(RideStatusListener);

			RoomPath = "";
		}
	}

	public void SubmitRatting(final CheckBox check_Fav_Ride, final String feedback) {
		// When offline the rating is dropped silently, with no alert.
		if(Support.IsNetworkNotConnected(activity))return ;
		Vars.Static_OBJ.setRideId(Support.StringToLong(Current_Ride_Id));

		WebServices.AccessRide(activity, "" + Vars.Static_OBJ.getRideId(), new AppController.JSONObjectCallback() {
			@Override
			public void onSuccess(JSONObject RideOBJ) {
				Gson gson = new Gson();
				Type type = new TypeToken<Ride>() {
				}.getType();
				ride = gson.fromJson(RideOBJ.toString(), type);
				// Stars is a short, so the float rating is truncated rather than rounded: 4.5
				// stars is saved as 4.
				ride.Stars = (short) (int) RattingValue;
				ride.EvaluationDescription = feedback;

				WebServices.UpdateRide(activity, ride, new AppController.JSONObjectCallback() {
					@Override
					public void onSuccess(JSONObject RideOBJ2) {

						// A response without "RideId" counts as a failed update, even though the
						// request itself succeeded.
						if (RideOBJ2.has("RideId")) {

							// A favourite save takes over the rest of the flow. MarkFavRide makes
							// the same no-tip-or-tip decision only after the favourite is stored.
							if (check_Fav_Ride.isChecked()) {
								MarkFavRide(ride, ride.InitialRiderLatitude, ride.InitialRiderLongitude,ride.FinalRiderLatitude, ride.FinalRiderLongitude);
							} else if (TipType==0 || TipType==1) {
								Support.SetPref(activity,"Pref_Ride_Id","");
								RequestingDriver = false;
								Vars.Static_OBJ.setRideId(0L);
								TerminateRoom();
							} else {
								ForwardToTipPayment();
							}

						} else {
							ShowAlert("54-Internet is not working, try again");
						}
					}

					@Override
					public void onError(VolleyError error) {
						Support.ResetSSLException(activity,error);
						// Only a timeout hides the progress dialog here; other errors just show a
						// numbered alert.
						if (error instanceof TimeoutError) {
							Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
							hideDialog();
						} else {
							ShowAlert("31-" + Support.CatchVolleyError(error));
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(activity,error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
					hideDialog();

				} else {
					ShowAlert("45-" + Support.CatchVolleyError(error));
				}
			}
		});
	}

	public void MarkFavRide(final Ride ride, Double Pickup_Latitude, Double Pickup_Longitude, Double Destiny_Latitude, Double Destiny_Longitude) {

		FavRide ride_fav = new FavRide();
		ride_fav.FavoriteDestinyName = edt_Fav_Name.getText().toString();
		ride_fav.PickupLatitude = Pickup_Latitude;
		ride_fav.PickupLongitude = Pickup_Longitude;
		ride_fav.DestinationLatitude = Destiny_Latitude;
		ride_fav.DestinationLongitude = Destiny_Longitude;
		ride_fav.RiderId = Vars.Static_OBJ.getRiderId();

		WebServices.AddFavorite(activity ,ride_fav, new AppController.JSONObjectCallback() {
			@Override
			public void onSuccess(JSONObject result) {

				// The room ends as soon as the favourite is stored, before any tip payment.
				TerminateRoom();
				Toast.makeText(activity , db.GetLabel("Thank_you_so_much"), Toast.LENGTH_LONG).show();
				if (TipType==0 || TipType==1) {
					Support.SetPref(activity,"Pref_Ride_Id","");
					RequestingDriver = false;
					Vars.Static_OBJ.setRideId(0L);
				}else {
					ForwardToTipPayment();
				}

			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(activity,error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
					hideDialog();
				} else {
					hideDialog();

					Log.e("errorIncludeRider", error.toString());
				}
			}
		});
	}

	public void confirmTipPayment(final String RideId,final String TipPayment) {
		StrTipPayment =TipPayment;
		// Preference "0" selects the card path through Stripe; any other value, including an unset
		// one, goes to PayPal through Braintree.
		if (Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {

			Card card = new Card(cardNumber, Integer.valueOf(month), Integer.valueOf(year), cvv);

			// Checks run in order number, CVC, whole card, and only the first failure is reported.
			boolean validation = card.validateNumber();
			if (!validation) {
				ShowAlert(db.GetLabel("Card_number_invalid"));
			} else {
				validation = card.validateCVC();
				if (!validation) {
					ShowAlert(db.GetLabel("Cvc_invalid"));
				} else {
					validation = card.validateCard();
					if (!validation) {
						ShowAlert(db.GetLabel("Payment_invalid"));
					} else {

						try {
							pDialog.setMessage(db.GetLabel("Loading"));
							showDialog();

							Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());
							stripe.createToken(card, new TokenCallback() {
								@Override
								public void onSuccess(Token token) {
									final String chargecode = token.getId();

									WebServices.AccessRide(activity, RideId, new AppController.JSONObjectCallback() {
										@Override
										public void onSuccess(JSONObject RideOBJ) {

											pDialog.setMessage(db.GetLabel("Saving"));

											Gson gson = new Gson();
											Type type = new TypeToken<Ride>() {}.getType();
											ride = gson.fromJson(RideOBJ.toString(), type);

											// The tip string is parsed back to a double, so "5.0"
											// becomes 5.0 on the ride.
											ride.TipValue = Support.StringToDouble(TipPayment);
											ride.TipChargeCode = chargecode;
											ride.ExpirationMonth = (short) (month);
											ride.ExpirationYear = year;
											if(Support.IsNetworkNotConnected(activity))return ;
											WebServices.RideUpdateFinal(activity, ride, "" + ride.RideId, chargecode, "chargetip", new AppController.JSONObjectCallback() {
												@Override
												public void onSuccess(JSONObject result) {
													hideDialog();

													Toast.makeText(activity, db.GetLabel("Your_payment_has_successful"), Toast.LENGTH_LONG).show();
													Toast.makeText(activity, db.GetLabel("Thank_you_so_much"), Toast.LENGTH_LONG).show();
													UpdateLastState(false, false);

												}

												@Override
												public void onError(VolleyError error) {
													Support.ResetSSLException(activity,error);
													hideDialog();
													ShowAlert(Support.CatchVolleyError(error));
													Log.e("onError: ", Support.CatchVolleyError(error));
												}
											});
										}

										@Override
										public void onError(VolleyError error) {
											Support.ResetSSLException(activity,error);
											if (error instanceof TimeoutError) {
												Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
												hideDialog();
											} else {
												Log.e("errorGetRide", error.toString());
												String errorMsg = Support.CatchVolleyError(error);
												ShowAlert(errorMsg);
											}
										}
									});
								}

								@Override
								public void onError(Exception error) {
									String ErrorMessage = db.GetLabel("Invalid_Card");
									try {
										// The exception is serialised with Gson to read
										// Throwable's "detailMessage" field. The Invalid_Card
										// label is shown when the field is absent or parsing
										// fails.
										JSONObject jsonObject = new JSONObject(new Gson().toJson(error));
										if (jsonObject.has("detailMessage")) {
											ErrorMessage = jsonObject.getString("detailMessage");
										}
										ShowAlert(ErrorMessage);
									} catch (Exception e) {
										// Element 2 of the current stack trace is used for the
										// logged line number.
										Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
										ShowAlert(ErrorMessage);
									}
								}
							});
						} catch (AuthenticationException e) {
							ShowAlert(e.getMessage());

							Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
						}
					}
				}
			}
		}else{

			// Type and price are recorded before the client token request, so they describe this
			// tip when the PayPal result arrives.
			PaypalChargeType = "Tip";
			PaypalChargePrice = StrTipPayment ;

			WebServices.GetClientToken(activity, new AppController.JSONObjectCallback() {
				@Override
				public void onSuccess(JSONObject result) {
					try {
						// The flag is static, so it is shared by every instance of this fragment.
						IsBraintreeCalled = true;
						mBraintreeFragment = BraintreeFragment.newInstance(activity, result.getString("Token"));
						// The amount string is passed unchanged, for example "5.0", and is charged
						// in USD.
						PayPalRequest request = new PayPalRequest(StrTipPayment).billingAgreementDescription("sample description").currencyCode("USD");
						PayPal.requestOneTimePayment(mBraintreeFragment, request);

					} catch (Exception e) {
						e.printStackTrace();

						Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
					}
				}

				@Override
				public void onError(VolleyError error) {
					Support.ResetSSLException(activity,error);
				}
			});
		}
	}
	/********************* end Review Ride *************/


	private boolean isNoDriverAccepted;

	RelativeLayout relative_Create,relative_Waiting,relative_Accepted;
	TextView txt_Driver_Name,txt_Driver_Distance;
	RatingBar ratting_Driver_Rate;
	ImageView img_Driver_Image,img_Vehicle_Image;

	/**
	 * Status 2 and 9 show the waiting panel, 10 and 4 show the accepted panel, and any other value
	 * resets to the create panel and clears the stored ride. Any exception, for example a missing
	 * "DriverId" at status 10 or 4, is swallowed and also skips the map and scroll steps below.
	 */
	private void fetchRideDetails(final int RideStatus, final JSONObject RideReceived, final boolean IsActiveRide) {
		try {
			if (RideStatus == 2) {
				Support.SetPref(activity,"hasRide","true");
				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.VISIBLE);
				relative_Accepted.setVisibility(View.GONE);
				if (!RequestingDriver) {
					SendRequestToDriver();
				}
			} else if (RideStatus == 9) {
				Support.SetPref(activity,"hasRide","true");
				// The waiting location details follow the checkbox each time status 9 is handled.
				if(checkbox_Show_Wating_Details.isChecked()){
					linear_Waiting_Location.setVisibility(View.VISIBLE);
				}else{
					linear_Waiting_Location.setVisibility(View.GONE);
				}

				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.VISIBLE);
				relative_Accepted.setVisibility(View.GONE);

				// With no images the list is hidden; otherwise it is refreshed.
				if(imageURLList.isEmpty()){
					recycler_Waiting_Images.setVisibility(View.GONE);
				}else{
					RefreshServerImages();
				}



				if (!RequestingDriver) {
					SendRequestToDriver();
				}else if (isNoDriverAccepted) {
					relative_Waiting.setVisibility(View.GONE);
					relative_Create.setVisibility(View.VISIBLE);
					ShowNoDriverAccept();
				}

			} else if (RideStatus == 10) {
				Support.SetPref(activity,"hasRide","true");
				Vars.Static_OBJ.setDriverId(RideReceived.getInt("DriverId"));

				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.GONE);
				relative_Accepted.setVisibility(View.VISIBLE);
				btn_Cancel.setVisibility(View.VISIBLE);

				txt_Driver_Name.setText(Support.GetPref(activity,"Pref_Ride_Driver_Name"));
				ratting_Driver_Rate.setRating(Support.StringToFloat(Support.GetPrefDefault(activity,"Pref_Ride_Ratting","0")));

				download_Image(img_Driver_Image, Support.GetPref(activity,"Pref_Ride_Driver_Image"));
				download_Image(img_Vehicle_Image, Support.GetPref(activity,"Pref_Ride_Vehicle_Photo"));

			} else if (RideStatus == 4) {
				Support.SetPref(activity,"hasRide","true");
				Vars.Static_OBJ.setDriverId(RideReceived.getInt("DriverId"));

				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.GONE);
				relative_Accepted.setVisibility(View.VISIBLE);
				btn_Cancel.setVisibility(View.GONE);

				ratting_Driver_Rate.setRating(Support.StringToFloat(Support.GetPrefDefault(activity,"Pref_Ride_Ratting","0")));

				txt_Driver_Name.setText(Support.GetPref(activity,"Pref_Ride_Driver_Name"));
				txt_Driver_Distance.setText(db.GetLabel("Currently_Riding"));


				download_Image(img_Driver_Image, Support.GetPref(activity,"Pref_Ride_Driver_Image"));
				download_Image(img_Vehicle_Image, Support.GetPref(activity,"Pref_Ride_Vehicle_Photo"));

			} else {
				Support.SetPref(activity,"hasRide","false");

				relative_Create.setVisibility(View.VISIBLE);
				relative_Waiting.setVisibility(View.GONE);
				relative_Accepted.setVisibility(View.GONE);

				Support.SetPref(activity,"Pref_Ride_Id","");
				ClearLastRideHistory();
			}

			CenterCurrentLocation(false,false);
			prepareRidePolyline(RideStatus);
			SetNestedScrollbarHeight(true);

			// The recurrence check waits 5 seconds and is skipped if the fragment has been
			// detached by then.
			if (IsActiveRide) {
				try {
					Handler handlerx = new Handler();
					handlerx.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isAdded()){
								checkScheduleRecurrence();
							}

						}
					}, 5 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private GoogleMap mGoogleMap;
	Activity activity;
	DBAdapter db ;

	RecyclerView recycler_Waiting_Images;
	ArrayList<RideImage> imageURLList ;


	private Ride ride;
	private Marker markerPickup,markerCurrent;
	private LatLng latLng;

	void UpdatePickupMarker() {

		// Once a pickup address is defined, the pickup marker replaces both markers and Reset is
		// shown. With no address and no destination, only the current position marker is redrawn;
		// otherwise nothing changes.
		if (Vars.Static_OBJ.getDefinedAddress()) {
			if (markerCurrent != null) {
				markerCurrent.remove();
			}

			if (markerPickup != null) {
				markerPickup.remove();
			}

			markerPickup = mGoogleMap.addMarker(new MarkerOptions().position(getPickupLatLong()).snippet("").title(db.GetLabel("Start_Position")));
			markerPickup.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_start_ride));
			markerPickup.setVisible(true);
			btnReset.setVisibility(View.VISIBLE);
		} else if (!Vars.Static_OBJ.getDefinedDestinyAddress()) {

			if (markerCurrent != null) {
				markerCurrent.remove();
			}

			markerCurrent = mGoogleMap.addMarker(new MarkerOptions().position(latLng).snippet(db.GetLabel("Me")).title(db.GetLabel("Current_Position")));
			markerCurrent.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_rider));
		}
	}

	Button btn_Cancel ,btnReset;
}
