/*
 * Shows a rider's refer-and-earn screen, where headings come from a local label database, credit
 * amounts and promotional text come from one web call, and the referral code comes from a second
 * call started inside the first one's success. The share buttons start disabled and are enabled
 * only once the code arrives. Each tap then fetches an email subject and message and opens a share
 * chooser with the message followed by the code. A non-cancelable loader covers the two chained
 * calls.
 */
package com.dalletix.rider.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferNEarnFragment extends Fragment {

    TextView TxtShareToDriver, TxtShareToRider, TxtGuest, TxtHost,TxtPromotional,TxtReferralId;
    /**
     * referralId stays empty until GenerateInvitationCode succeeds and is appended to every shared
     * message; enterpriseMessage and subject are overwritten on each share tap.
     */
    String referralId = "",enterpriseMessage,subject;
    DBAdapter db;
    /**
     * Built by CreateLoader; showProgressDialog and hideProgressDialog dereference it, so
     * CreateLoader must run before GetReferralId.
     */
    Dialog pDialog;
    LinearLayout ReferralCodeLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.refer_n_earn_fragment, container, false);

        // The toolbar belongs to the host activity rather than this fragment's view, so the
        // activity layout must contain R.id.toolbar with the title and notification views.
        Toolbar toolbar=(Toolbar)getActivity().findViewById(R.id.toolbar);
        TextView Title=(TextView)toolbar.findViewById(R.id.txt_Title);
        ImageView Notification=(ImageView)toolbar.findViewById(R.id.img_Notification);

        try{
            // The database is opened under the app's files directory and prepareDatabase runs
            // before any GetName or GetLabel lookup, which depend on it.
            db=new DBAdapter(getActivity(),getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();

            Title.setText(GetName("Refer_n_earn"));
            final TextView Head= (TextView) rootView.findViewById(R.id.Head);
            final TextView Head2= (TextView) rootView.findViewById(R.id.Head2);
            final TextView Head3= (TextView) rootView.findViewById(R.id.Head3);
            final TextView TxtReferralIDHead= (TextView) rootView.findViewById(R.id.TxtReferralIDHead);
            TxtShareToDriver = (TextView) rootView.findViewById(R.id.TxtShareToDriver);
            TxtShareToRider = (TextView) rootView.findViewById(R.id.TxtShareToRider);

            Head.setText(GetName("Refer_Rent_Trucks"));
            Head2.setText(GetName("Credit_For_Guest"));
            Head3.setText(GetName("Credit_For_You"));
            TxtReferralIDHead.setText(GetName("Your_Referral_Id"));
            // An empty label leaves the text set in the layout instead of blanking the button.
            if(!GetName("Share_to_driver").isEmpty()) { TxtShareToDriver.setText(GetName("Share_to_driver") );}
            if(!GetName("Share_to_rider").isEmpty()) { TxtShareToRider.setText(GetName("Share_to_rider")); }
        }catch (Exception e){
            Support.SendErrorLogToServer(getActivity(),"android/rider/ReferNEarnFrag",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // The unread badge reads a shared static count; zero hides it, and any other value is
        // shown as plain text, for example 3 becomes "3".
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText(Vars.NotificationUnreadCount + "");
        }

        Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last activity is recorded as "Notification" before redirecting.
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(getActivity());
            }
        });

        // The loader must exist before GetReferralId calls showProgressDialog a few lines below.
        CreateLoader();

        TxtGuest = (TextView) rootView.findViewById(R.id.TxtGuest);
          TxtHost = (TextView) rootView.findViewById(R.id.TxtHost);
          TxtPromotional = (TextView) rootView.findViewById(R.id.TxtPromotional);
          TxtReferralId = (TextView) rootView.findViewById(R.id.TxtReferralId);
          ReferralCodeLayout = (LinearLayout) rootView.findViewById(R.id.ReferralCodeLayout);

        // Both share buttons stay disabled until the invitation code arrives, so a share cannot go
        // out with an empty referralId.
        TxtShareToDriver.setEnabled(false);
        TxtShareToRider.setEnabled(false);
        GetReferralId();

        TxtShareToRider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is fetched again on every tap rather than cached; this button passes
                // 7 where the driver button passes 8.
                WebServices.GetEmailMessage(getActivity(), new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            enterpriseMessage = result.getString("Message");
                            subject = result.getString("EmailSubject");

                            Intent i=new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                            // The message and code are joined before HTML parsing, so message "Use
                            // my code " and code "AB12" give the styled text "Use my code AB12".
                            i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(enterpriseMessage + referralId));
                            startActivity(Intent.createChooser(i,db.GetLabel("Share_using")));
                        } catch (JSONException e) {
                            Support.SendErrorLogToServer(getContext(),"android/rider/webservice/GetEmailMessage",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                            // The share flow never shows the loader, and hideProgressDialog checks
                            // isShowing, so this call does nothing unless the loader is already
                            // up.
                            hideProgressDialog();
                        } else {
                            Support.ShowAlert(getActivity(), Support.CatchVolleyError(error));
                        }
                    }
                }, 7);
            }
        });

        // Same flow as the rider button, differing only in the trailing argument 8.
        TxtShareToDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebServices.GetEmailMessage(getActivity(), new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            enterpriseMessage = result.getString("Message");
                            subject = result.getString("EmailSubject");

                            Intent i=new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(enterpriseMessage + referralId));
                            startActivity(Intent.createChooser(i,db.GetLabel("Share_using")));
                        } catch (JSONException e) {
                            Support.SendErrorLogToServer(getContext(),"android/rider/webservice/GetEmailMessage",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                            hideProgressDialog();
                        } else {
                            Support.ShowAlert(getActivity(), Support.CatchVolleyError(error));
                        }
                    }
                }, 8);
            }
        });
        return rootView;
    }

    /**
     * The dialog uses a transparent style with no title and cannot be cancelled, so the back key
     * does not close it and only hideProgressDialog does.
     */
    public void CreateLoader()
    {
        pDialog = new Dialog(getActivity(), R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    /**
     * The isShowing guards make show and hide safe to repeat from the nested callbacks below.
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
     * When offline it returns at once, so the loader is never shown and the share buttons stay
     * disabled.
     */
    private void GetReferralId() {
        if(Support.IsNetworkNotConnected(getActivity())) return;
        showProgressDialog();
        WebServices.GetReferralDetails(getActivity(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Amounts get a fixed dollar prefix, so a CreditForGuest of 50 shows ":  $
                    // 50"; a missing key throws and lands in the outer catch.
                    TxtGuest.setText(":  $ "+result.getString("CreditForGuest"));
                    TxtHost.setText   (":  $ "+result.getString("CreditForHost"));
                    TxtPromotional.setText(Html.fromHtml(result.getString("PromotionalText")));
                    // The code request starts only after the details succeed, so the loader stays
                    // up across both calls and is hidden by whichever of them ends the chain.
                    WebServices.GenerateInvitationCode(getActivity(), new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                // The code is read from the "result" key; only after it is stored
                                // are the layout shown and the buttons enabled.
                                referralId = result.getString("result");
                                hideProgressDialog();
                                ReferralCodeLayout.setVisibility(View.VISIBLE);
                                TxtReferralId.setText(referralId);
                                TxtShareToDriver.setEnabled(true);
                                TxtShareToRider.setEnabled(true);
                            } catch (Exception e) {
                                // A bad invitation response hides the code layout and disables
                                // sharing again, so the screen never offers to share without a
                                // code.
                                e.printStackTrace();
                                hideProgressDialog();
                                TxtShareToDriver.setEnabled(false);
                                TxtShareToRider.setEnabled(false);
                                ReferralCodeLayout.setVisibility(View.GONE);
                                Support.SendErrorLogToServer(getActivity(),"android/rider/Refer/GenerateInvitationCode",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // The loader is dismissed and sharing disabled before any alert, so
                            // the screen is never left blocked behind the non-cancelable dialog.
                            hideProgressDialog();
                            TxtShareToDriver.setEnabled(false);
                            TxtShareToRider.setEnabled(false);
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                Support.ShowAlert(getActivity(), Support.CatchVolleyError(error));
                            }
                            ReferralCodeLayout.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {
                    // A failure reading the details skips the invitation call entirely, leaving
                    // the buttons disabled after the loader is dismissed.
                    e.printStackTrace();
                    hideProgressDialog();
                    Support.SendErrorLogToServer(getActivity(),"android/rider/Refer/GenerateInvitationCode",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
            @Override
            public void onError(VolleyError error) {
                // The loader is always dismissed here, but only a timeout shows an alert; other
                // errors leave the screen without a message.
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }

    /**
     * Thin wrapper over the label database; db must have been set up in onCreateView first.
     */
    private String GetName(String key) {
        return db.GetLabel(key);
    }

}
