/*
 * Background task that submits a one-time PIN and its reference number through
 * OkHTTPClient.mobitelverifyPin and reports the JSON reply to a subclass. Both values are stored
 * at construction and sent as the otp and referenceNo fields.
 */
package com.zenbenix.digidoc;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class MobitelVerifyPin  extends AsyncTask<Void,Void,String> {
    private String otp;
    private String ref;
    private String respond;


    public MobitelVerifyPin(String otp, String ref) {
        this.otp = otp;
        this.ref = ref;
    }


    @Override
    protected String doInBackground(Void... voids) {
        OkHTTPClient okHTTPClient = new OkHTTPClient();

        try {
            respond = okHTTPClient.mobitelverifyPin(otp,ref);
            System.out.println("respond verify pin " + respond);
        }catch (Exception e){
            // On any failure respond stays null, and the UI thread gets displayError.
            System.out.println("error verify pin " + e.getMessage());
        }

        return respond;
    }
    @Override
    protected void onPostExecute(String str) {
        JSONObject jsonResult = null;
        // A null result means the request threw. A non-null body that is not a JSON object, such
        // as an HTML error page, fails in the JSONObject constructor and also reaches
        // displayError.
        if (str == null) {
            displayError();

        } else {
            try {
                jsonResult = new JSONObject(str);
                respond = jsonResult.toString();
                System.out.println("jsonResult verify pin " + jsonResult);
                displayResult(jsonResult);

            } catch (Exception e) {
                System.out.println("Listen for jobs verify pin " + e.getMessage());
                displayError();
            } finally {
                System.out.println("Listen for jobs verify pin ");
            }

        }
        super.onPostExecute(str);
    }
    public abstract void displayError();
    public abstract void displayResult(JSONObject jsonObject);
}
