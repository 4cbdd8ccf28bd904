/*
 * Checks a subscriber's status on a background task and turns the JSON reply into UI: a spinner,
 * toasts and dialogs. Each of the three verify methods builds an anonymous task subclass whose
 * field initializer shows a ProgressDialog at construction. Then execute() runs the request, and
 * the task calls back displayResult or displayError on the UI thread; each callback dismisses the
 * spinner first. On statusCode S1000 they set the static NewHome.uSub to "SUB". Depending on
 * subscriptionStatus they may open one of the non-cancelable dialogs below, which hand off to
 * PinSubHelp.PaymentPopUp or end the process.
 */
package com.zenbenix.digidoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zenbenix.digidoc.activities.NewHome;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckSubStatus {
    /**
     * Uses SubStatus, and any statusCode other than S1000 is shown as a long toast of
     * statusDetail. A reply missing a key read here makes getString throw JSONException, which is
     * only logged, so after the spinner closes the user sees nothing further.
     */
    public static void VerifySubID(String Subid, final Activity activity){
        SubStatus subStatus = new SubStatus(Subid) {
            // Initialized when the anonymous task is constructed, so the spinner appears before
            // execute() is called; the final true makes it indeterminate, since the task reports
            // no progress.
            ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
            @Override
            public void displayResult(JSONObject jsonResult) {
                try {

                    // Dismissed before any key is read, so a JSONException below cannot leave the
                    // spinner on screen.
                    progressDialog.dismiss();

                    if(jsonResult.getString("statusCode").equals("S1000")){

                        String subscriptionStatus = jsonResult.getString("subscriptionStatus");
                        // getString throws when a key is absent, so an S1000 reply without
                        // statusDetail skips both dialogs and leaves NewHome.uSub unchanged.
                        String statusDetail = jsonResult.getString("statusDetail");
                        // subscriptionStatus holds one value, so at most one of these two dialogs
                        // opens; any other value opens neither.
                        if(subscriptionStatus.equals("INITIAL CHARGING PENDING")){
                            alertDialogFormCls("තවමත් මුදල් අයවිම සිදු නොවිම නැතහොත් ඔබගේ දුරකතනයේ අංකයේ මුදල් නොමැත. මුදල් නොමැතිනම් Recharge කර නැවත උත්සහ කරන්න. නැතිනම් ලැබි ඇති Message එකෙහි ඇති ආකාරයට UnRegister වි වෙනත් දුරකතන අංකයක් භාවිතා කරන්න.", activity);
                        }
                        if(subscriptionStatus.equals("UNREGISTERED")){
                            alertDialogFormUnsub("You are unsubscribed our service. please subscribe again..", activity);
                        }

                        // Set for every S1000 reply that got this far, whatever subscriptionStatus
                        // was, including UNREGISTERED.
                        NewHome.uSub = "SUB";

                    }else{
                        String statusDetail = jsonResult.getString("statusDetail");
                        Toast.makeText(activity, statusDetail, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e);
                }

            }

            @Override
            public void displayError() {
                progressDialog.dismiss();
                Toast.makeText(activity, "Error..!! Please try again..", Toast.LENGTH_LONG).show();
            }
        };
        subStatus.execute();
    }

    /**
     * Differs from VerifySubID in four ways. NewHome.uSub is set before subscriptionStatus is
     * read. The S1000 branch also ends with a toast of statusDetail. E1325 opens the unsubscribe
     * dialog. Any other statusCode shows nothing once the spinner closes.
     */
    public static void MobitelVerifySubID(final String Subid, final Activity activity){
        MobitelSubStatus subStatus = new MobitelSubStatus(Subid) {
            ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
            @Override
            public void displayResult(JSONObject jsonResult) {
                try {

                    progressDialog.dismiss();

                    if(jsonResult.getString("statusCode").equals("S1000")){
                        // Set first, so it holds even if a later getString in this branch throws.
                        NewHome.uSub = "SUB";
                        String subscriptionStatus = jsonResult.getString("subscriptionStatus");
                        if(subscriptionStatus.equals("INITIAL CHARGING PENDING")){
                            alertDialogFormCls("තවමත් මුදල් අයවිම සිදු නොවිම නැතහොත් ඔබගේ දුරකතනයේ අංකයේ මුදල් නොමැත. මුදල් නොමැතිනම් Recharge කර නැවත උත්සහ කරන්න. නැතිනම් ලැබි ඇති Message එකෙහි ඇති ආකාරයට UnRegister වි වෙනත් දුරකතන අංකයක් භාවිතා කරන්න..", activity);
                        }
                        if(subscriptionStatus.equals("UNREGISTERED")){
                            alertDialogFormUnsub("You are unsubscribed our service. please subscribe again..", activity);
                        }
                        String statusDetail = jsonResult.getString("statusDetail");
                        // This toast can appear together with a dialog opened just above.
                        Toast.makeText(activity, statusDetail, Toast.LENGTH_LONG).show();
                    }

                    // A separate if rather than else; the S1000 and E1325 branches cannot both run
                    // because statusCode has a single value.
                    if(jsonResult.getString("statusCode").equals("E1325")) {
                        String statusDetail = jsonResult.getString("statusDetail");

                        alertDialogFormUnsub("You are unsubscribed our service. please subscribe again..", activity);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e);
                }

            }

            @Override
            public void displayError() {

                progressDialog.dismiss();
                Toast.makeText(activity, "Error..!! Please try again..", Toast.LENGTH_LONG).show();
            }
        };
        subStatus.execute();

    }

    /**
     * Same flow as MobitelVerifySubID, plus a GuidForm call after the status dialogs in the S1000
     * branch.
     */
    public static void MobitelVerifySubIDtwo(final String Subid, final Activity activity){
        MobitelSubStatus subStatus = new MobitelSubStatus(Subid) {
            ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
            @Override
            public void displayResult(JSONObject jsonResult) {
                try {

                    progressDialog.dismiss();

                    if(jsonResult.getString("statusCode").equals("S1000")){
                        NewHome.uSub = "SUB";
                        String subscriptionStatus = jsonResult.getString("subscriptionStatus");
                        if(subscriptionStatus.equals("INITIAL CHARGING PENDING")){
                            alertDialogFormCls("තවමත් මුදල් අයවිම සිදු නොවිම නැතහොත් ඔබගේ දුරකතනයේ අංකයේ මුදල් නොමැත. මුදල් නොමැතිනම් Recharge කර නැවත උත්සහ කරන්න. නැතිනම් ලැබි ඇති Message එකෙහි ඇති ආකාරයට UnRegister වි වෙනත් දුරකතන අංකයක් භාවිතා කරන්න..", activity);
                        }
                        if(subscriptionStatus.equals("UNREGISTERED")){
                            alertDialogFormUnsub("You are unsubscribed our service. please subscribe again..", activity);
                        }
                        GuidForm(activity);
                        String statusDetail = jsonResult.getString("statusDetail");
                        Toast.makeText(activity, statusDetail, Toast.LENGTH_LONG).show();
                    }

                    if(jsonResult.getString("statusCode").equals("E1325")) {
                        String statusDetail = jsonResult.getString("statusDetail");

                        alertDialogFormUnsub("You are unsubscribed our service. please subscribe again..",activity);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e);
                }

            }

            @Override
            public void displayError() {

                progressDialog.dismiss();
                Toast.makeText(activity, "Error..!! Please try again..", Toast.LENGTH_LONG).show();
            }
        };
        subStatus.execute();

    }

    /**
     * Plain error dialog: OK only closes it, and it stays cancelable with back.
     */
    public static void alertDialogForm(String error_msg, Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(error_msg);
        builder.setTitle("Error");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * OK starts NewHome on top of the current activity without finishing it.
     */
    public static void alertDialogFormTryagain(String error_msg, final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(error_msg);
        builder.setTitle("Error");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, NewHome.class);
                activity.startActivity(intent);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void alertDialogFormUnsub(String error_msg, final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(error_msg);
        // Non-cancelable: back and outside taps do nothing, so OK and its PaymentPopUp call are
        // the only way out.
        builder.setCancelable(false);
        builder.setTitle("Error");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PinSubHelp.PaymentPopUp(activity);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();


    }


    public static void alertDialogFormCls(String error_msg, final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(error_msg);
        // Non-cancelable, and OK calls System.exit(0), which ends the whole process, not just this
        // activity.
        builder.setCancelable(false);
        builder.setTitle("Please Await...");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
                activity.finish();

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void GuidForm(Activity activity){

    }
}
