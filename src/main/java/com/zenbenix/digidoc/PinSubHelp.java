/*
 * Runs the two-step subscription sign-up and hands off to the status check. PaymentPopUp
 * normalises the number with toSubscriberTel and, by isMobitel, sends it through MobitelPinRequest
 * or PinRequest. Both replies go to pinSent, which keeps the reference, number and email in
 * NewHome's static fields and opens PinPopUp. PinPopUp reads those fields back, so it must only
 * follow a successful pinSent. pinVerified then saves the subscriber row, starts Payment and calls
 * CheckSubStatus.
 */
package com.zenbenix.digidoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbenix.digidoc.activities.NewHome;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The subscription popups. The phone number and email ask the billing server for a PIN, the PIN
 * sent to the phone verifies the subscription, which is then stored, recorded and checked. A
 * failed step shows a message and leaves its popup open.
 */
public class PinSubHelp {

    /**
     * Each tap on submit starts a fresh request, and the number is checked before any network call
     * is made.
     */
    public static void PaymentPopUp(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.lyt_subscribe_popup, null);
        builder.setView(dialogLayout);
        final EditText edtTel = dialogLayout.findViewById(R.id.edtTel);
        final EditText edtEmail = dialogLayout.findViewById(R.id.edtEmail);
        TextView tvSubmit = dialogLayout.findViewById(R.id.tvSubmit);
        final AlertDialog alertDialog = builder.create();
        // Not cancelable: the popup closes only once a PIN has been sent.
        alertDialog.setCancelable(false);

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toSubscriberTel gives null for any input it cannot match, so a null tel means
                // nothing is sent; the email is only trimmed and never checked here.
                final String tel = toSubscriberTel(edtTel.getText().toString());
                final String email = edtEmail.getText().toString().trim();
                if (tel == null) {
                    Toast.makeText(activity, "Please enter a valid mobile number", Toast.LENGTH_LONG).show();
                    return;
                }
                // isMobitel reads fixed character positions, which the "tel:94" form from
                // toSubscriberTel guarantees at this point.
                if (isMobitel(tel)) {
                    // The two branches differ only in the request class; both replies go through
                    // pinSent, so success and failure are handled the same way.
                    new MobitelPinRequest(tel) {
                        @Override
                        public void displayResult(JSONObject jsonResult) {
                            pinSent(jsonResult, tel, email, alertDialog, activity);
                        }

                        @Override
                        public void displayError() {
                            Toast.makeText(activity, "Error..!! Please try again..", Toast.LENGTH_LONG).show();
                        }
                    }.execute();
                } else {
                    new PinRequest(tel) {
                        @Override
                        public void displayResult(JSONObject jsonResult) {
                            pinSent(jsonResult, tel, email, alertDialog, activity);
                        }

                        @Override
                        public void displayError() {
                            Toast.makeText(activity, "Error..!! Please try again..", Toast.LENGTH_LONG).show();
                        }
                    }.execute();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * The billing API's subscriber name: "0711234567", "711234567", "94711234567" and
     * "+94711234567" all give "tel:94711234567". Anything else gives null.
     */
    static String toSubscriberTel(String number) {
        // Only spaces are removed before matching, and matches() needs the whole string: "071 123
        // 4567" becomes "0711234567", the optional "0" is consumed, group 1 is "711234567" and the
        // result is "tel:94711234567". "07112345678" fails because nine digits must follow the
        // leading 7.
        Matcher matcher = Pattern.compile("(?:\\+?94|0)?(7\\d{8})").matcher(number.replace(" ", ""));
        return matcher.matches() ? "tel:94" + matcher.group(1) : null;
    }

    /**
     * Characters 6 and 7 of "tel:94..." are the operator prefix, as in NewHome.CheckSub.
     */
    static boolean isMobitel(String tel) {
        // For "tel:94711234567", index 6 is '7' and index 7 is '1', so the check compares "71".
        String lookFor = tel.substring(6, 8);
        return lookFor.equals("70") || lookFor.equals("71");
    }

    private static void pinSent(JSONObject jsonResult, String tel, String email, AlertDialog alertDialog, Activity activity) {
        // optString gives "" for a missing key, so a reply without statusCode is a failure too;
        // the popup stays open so the user can submit again.
        if (!jsonResult.optString("statusCode").equals("S1000")) {
            Toast.makeText(activity, jsonResult.optString("statusDetail"), Toast.LENGTH_LONG).show();
            return;
        }
        // These static fields are the only link to PinPopUp and pinVerified, so they must be set
        // before PinPopUp is opened.
        NewHome.uRef = jsonResult.optString("referenceNo");
        NewHome.uTel = tel;
        NewHome.uEmail = email;
        alertDialog.dismiss();
        PinPopUp(activity);
    }

    private static void PinPopUp(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.lyt_pin_popup, null);
        builder.setView(dialogLayout);
        final EditText edtPin = dialogLayout.findViewById(R.id.edtPin);
        TextView tvVerify = dialogLayout.findViewById(R.id.tvVerify);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);

        tvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PIN is not checked locally; the server's statusCode decides.
                String otp = edtPin.getText().toString().trim();
                // The branch is chosen from the stored number, so verification uses the same
                // request family that sent the PIN.
                if (isMobitel(NewHome.uTel)) {
                    new MobitelVerifyPin(otp, NewHome.uRef) {
                        @Override
                        public void displayResult(JSONObject jsonResult) {
                            pinVerified(jsonResult, alertDialog, activity);
                        }

                        @Override
                        public void displayError() {
                            Toast.makeText(activity, "Error..!! Please try again..", Toast.LENGTH_LONG).show();
                        }
                    }.execute();
                } else {
                    new VerifyPin(otp, NewHome.uRef) {
                        @Override
                        public void displayResult(JSONObject jsonResult) {
                            pinVerified(jsonResult, alertDialog, activity);
                        }

                        @Override
                        public void displayError() {
                            Toast.makeText(activity, "Error..!! Please try again..", Toast.LENGTH_LONG).show();
                        }
                    }.execute();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Stores the subscription, records it through Payment and checks its status as NewHome.CheckSub
     * does.
     */
    private static void pinVerified(JSONObject jsonResult, AlertDialog alertDialog, Activity activity) {
        if (!jsonResult.optString("statusCode").equals("S1000")) {
            Toast.makeText(activity, jsonResult.optString("statusDetail"), Toast.LENGTH_LONG).show();
            return;
        }
        // An absent subscriberId becomes "", which is still stored and passed on.
        String subscriberId = jsonResult.optString("subscriberId");
        // insertData appends a row each time, so every successful verification adds one more
        // subscription row.
        new dbHelper(activity).insertData(NewHome.uTel, subscriberId);
        // Payment's reply is only logged, and nothing below waits for it.
        new Payment(NewHome.uTel, NewHome.uEmail, subscriberId, jsonResult.optString("subscriptionStatus")) {
            @Override
            public void displayResult(JSONObject jsonObject) {
                System.out.println("Payment saved " + jsonObject);
            }

            @Override
            public void displayError() {
                System.out.println("Payment not saved");
            }
        }.execute();
        // The popup is closed before the status check starts, and the check receives the activity.
        alertDialog.dismiss();
        if (isMobitel(NewHome.uTel)) {
            CheckSubStatus.MobitelVerifySubIDtwo(subscriberId, activity);
        } else {
            CheckSubStatus.VerifySubID(subscriberId, activity);
        }
    }
}
