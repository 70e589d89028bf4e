/*
 * Lets a rider replace the payment card stored on their profile. onCreate builds the toolbar, the
 * dialogs and a card form that requires number, expiry, CVV and postal code, then calls
 * AccessRiderCard to show the last four digits of the current card. On submit, the form is
 * validated, the rider is fetched again by email, its card fields are overwritten from the form,
 * and the whole object is sent back with UpdateRider. The field rider is written by both the
 * initial load and the submit path, db supplies most visible text, and the progress and alert
 * helpers share pDialog and alertDialog.
 */
package com.dalletix.rider.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.braintreepayments.cardform.view.CardForm;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class UpdateCardActivity extends AppCompatActivity {

	DBAdapter db;

	/**
	 * Comes from the "IsRefresh" intent extra and stays false when the extra is absent; when true
	 * a successful save returns the rider to the caller instead of opening MenuPageActivity.
	 */
	boolean IsRefresh;
	/**
	 * Holds the rider most recently parsed from a server response; the submit path overwrites it,
	 * sends it to UpdateRider and puts it in the result intent.
	 */
	private Rider rider;
	private ProgressDialog pDialog;
	private String errorMessage;
	private AlertDialog.Builder alertBuilder;
	private AlertDialog alertDialog;




	EditText txtLastCard;
	private Button btnUpdadeRider;
	private CardForm cardForm;

	Toolbar toolbar;




	RelativeLayout text_LastCard;
	TextInputLayout text_RiderEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_card);


        // Set before the toolbar and submit handlers, which read the email and record the last
        // activity through this shared object.
        Vars.Static_OBJ = (AppController) getApplicationContext();
        Support.GetStaticValues(UpdateCardActivity.this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
		ImageView imgNotification = (ImageView) toolbar.findViewById(R.id.img_Notification);


			// The label database is opened here and used for every GetLabel call below; a failure
			// is only reported to the server.
			try {
				db = new DBAdapter(UpdateCardActivity.this, getFilesDir().getAbsolutePath());
				db.prepareDatabase();
				txtTitle.setText(db.GetLabel("Update_Card"));
			} catch (Exception e) {
				Support.SendErrorLogToServer(UpdateCardActivity.this,"android/rider/UpdateCardActivity",e,Thread.currentThread().getStackTrace()[2].getLineNumber());

			}


		TextView txtUnreadCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
		// A count of 0 hides the badge; otherwise the number is shown as text, so a count of 3
		// displays "3".
		if (Vars.NotificationUnreadCount == 0) {
			txtUnreadCount.setVisibility(View.GONE);
		} else {
			txtUnreadCount.setVisibility(View.VISIBLE);
			txtUnreadCount.setText("" + Vars.NotificationUnreadCount);
		}
		imgNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vars.Static_OBJ.setLastActivity("Notification");
				Support.RedirectIntoNotification(UpdateCardActivity.this);
			}
		});

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});


		// building progress bar and alert bar
		pDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while a request is still running.
		pDialog.setMessage(db.GetLabel("Loading") + "...");
		pDialog.setCancelable(false);
		// An empty dialog is created first so that ShowAlert's isShowing check has an object to
		// test before any alert has been built.
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(db.GetLabel("Alert"));
		alertBuilder = new AlertDialog.Builder(this);

		text_LastCard = (RelativeLayout) findViewById(R.id.text_LastCard);
		text_RiderEmail = (TextInputLayout) findViewById(R.id.text_RiderEmail);
		txtLastCard = (EditText) findViewById(R.id.txtLastCard);

		cardForm = (CardForm) findViewById(R.id.cardForm);
		// With all four fields required, isValid is true only when card number, expiry, CVV and
		// postal code each pass the form's own checks.
		cardForm.cardRequired(true)
				.expirationRequired(true)
				.cvvRequired(true)
				.postalCodeRequired(true)
				.actionLabel("Purchase")
				.setup(UpdateCardActivity.this);

		cardForm.getCardEditText().requestFocus();
		cardForm.getPostalCodeEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Support.hideKeyboard(UpdateCardActivity.this);
			}
		});

		// Done, Next or Search on the postal code field hides the keyboard and triggers the submit
		// button. The button is looked up later in onCreate, but this listener can only fire after
		// onCreate returns, so it is set by then.
		cardForm.getPostalCodeEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		cardForm.getPostalCodeEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {

					Support.hideKeyboard(UpdateCardActivity.this);
					btnUpdadeRider.performClick();
					return true;
				}
				return false;
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("IsRefresh")) {
				IsRefresh = extras.getBoolean("IsRefresh");
			}
		}

		btnUpdadeRider = (Button) findViewById(R.id.btnUpdadeRider);
		btnUpdadeRider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is shown before validation; ShowAlert hides it on an invalid
				// card, and the network branch hides it before returning.
				showProgressDialog();
				if (!cardForm.isValid()) {
					ShowAlert(db.GetLabel("Card_number_invalid"));
				} else {


					if (Support.IsNetworkNotConnected(UpdateCardActivity.this)) {
						hideProgressDialog();
						return;
					}

					// The full rider is fetched first so the update carries the existing profile
					// fields together with the new card details.
					WebServices.FetchRider(UpdateCardActivity.this, Vars.Static_OBJ.getEmail(), new AppController.JSONObjectCallback() {
						@Override
						public void onSuccess(JSONObject response) {
							try {

								Gson gson = new Gson();
								Type type = new TypeToken<Rider>() {
								}.getType();

								rider = gson.fromJson(response.toString(), type);

								rider.CardNumber = cardForm.getCardNumber();
								// The month string is parsed into a short, so "07" becomes 7; the
								// year goes through Support.StringToInteger instead.
								rider.ExpirationMonth = Short.parseShort(cardForm.getExpirationMonth());
								rider.ExpirationYear = Support.StringToInteger(cardForm.getExpirationYear());
								rider.CVV = cardForm.getCvv();
								rider.ZipCode = cardForm.getPostalCode();


								WebServices.UpdateRider(UpdateCardActivity.this, rider, new AppController.JSONObjectCallback() {
									@Override
									public void onSuccess(JSONObject response) {
										hideProgressDialog();
										Toast.makeText(UpdateCardActivity.this, db.GetLabel("Mean_of_card_saved"), Toast.LENGTH_LONG).show();
										// A caller that asked for a refresh gets RESULT_OK with
										// the updated rider in the "rider" extra; otherwise the
										// menu page is started. In both cases this screen then
										// finishes.
										if (IsRefresh) {
											Intent intent = new Intent();

											intent.putExtra("rider", rider);
											setResult(RESULT_OK, intent);
										} else {
											Intent intent = new Intent(UpdateCardActivity.this, MenuPageActivity.class);
											startActivity(intent);
										}
										finish();
									}

									@Override
									public void onError(VolleyError error) {
										Log.e("errorSaveDriver", error.toString());
										// ShowAlert also hides the progress dialog, so a failed
										// update leaves the screen usable for another try.
										errorMessage = Support.CatchVolleyError(error);
										ShowAlert(errorMessage);
									}
								});

							} catch (JsonParseException e) {
								Support.SendErrorLogToServer(UpdateCardActivity.this,"android/rider/UpdateCardActivity/SaveRider",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
								Log.e("errorGetRider", e.toString());
							}
						}

						@Override
						public void onError(VolleyError error) {
							Log.e("errorGetRider", error.toString());
							errorMessage = Support.CatchVolleyError(error);
							ShowAlert(errorMessage);
						}
					});


				}
			}
		});

		AccessRiderCard();
	}

	/**
	 * Both helpers check isShowing first, so repeated calls neither stack the dialog nor dismiss
	 * one that is not shown.
	 */
	private void showProgressDialog() {
		if (!pDialog.isShowing())
			pDialog.show();
	}

	private void hideProgressDialog() {
		if (pDialog.isShowing())
			pDialog.dismiss();
	}

	/**
	 * While an alert is visible, further calls are ignored and only the first message is seen.
	 * Otherwise the dialog is rebuilt from the shared builder with the new message and an OK
	 * button.
	 */
	public void ShowAlert(String message) {
		if (!alertDialog.isShowing()) {
			hideProgressDialog();
			alertBuilder.setTitle(db.GetLabel("Alert"));
			alertBuilder.setMessage(message);
			alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog = alertBuilder.create();
			alertDialog.show();
		}
	}


	/**
	 * Loads the current rider when the screen opens and shows only the last four card digits; it
	 * runs at the end of onCreate, after db and txtLastCard are ready.
	 */
	public void AccessRiderCard() {
		WebServices.AccessRider(UpdateCardActivity.this, new AppController.JSONObjectCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<Rider>() {
					}.getType();

					rider = gson.fromJson(response.toString(), type);
					if (rider.CardNumber != null) {
						// Takes the last four characters, so "4111111111111111" shows "1111".
						String lastFour = rider.CardNumber.substring(rider.CardNumber.length() - 4);
						txtLastCard.setText(db.GetLabel("Current_Card") + " #: " + lastFour + " (" + db.GetLabel("Last_four_numbers") + ")");
					}


					hideProgressDialog();
				} catch (JsonParseException e) {
					Log.e("errorGetCardType", e.toString());
					Support.SendErrorLogToServer(UpdateCardActivity.this,"android/rider/UpdateCardActivity/AccessRider",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
				}
			}

			@Override
			public void onError(VolleyError error) {
				String ErrorMessage = Support.CatchVolleyError(error);
				ShowAlert(ErrorMessage);
			}
		});
	}
}
