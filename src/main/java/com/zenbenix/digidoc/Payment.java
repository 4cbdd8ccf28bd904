/*
 * Background task that records a payment by posting tel, email, id and status through
 * OkHTTPClient.SavePayment to the form endpoint, then hands the reply to a subclass. The reply
 * must be a JSON object. Anything else, or a failed request, ends in displayError on the UI thread
 * instead of displayResult.
 */
package com.zenbenix.digidoc;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class Payment  extends AsyncTask<Void,Void,String> {
    private String tel;
    private String email;
    private String id;
    private String respond;
    private String status;

    public Payment(String tel, String email, String id, String status) {
        this.tel = tel;
        this.email = email;
        this.id = id;
        this.status = status;
    }


    @Override
    protected String doInBackground(Void... voids) {
        OkHTTPClient okHTTPClient = new OkHTTPClient();

        try {
            // id is sent as the form field sub, and status is passed through as given.
            respond = okHTTPClient.SavePayment(tel, email, id, status);
            System.out.println("respond save Payment " + respond);
        }catch (Exception e){
            // Only logged; respond stays null, so the UI thread gets displayError.
            System.out.println("error save Payment" + e.getMessage());
        }

        return respond;
    }
    @Override
    protected void onPostExecute(String str) {
        JSONObject jsonResult = null;
        if (str == null) {
            displayError();

        } else {
            try {
                jsonResult = new JSONObject(str);
                respond = jsonResult.toString();
                System.out.println("jsonResult save Payment " + jsonResult);
                displayResult(jsonResult);

            } catch (Exception e) {
                System.out.println("Listen for jobs save Payment " + e.getMessage());
                displayError();
            } finally {
                System.out.println("Listen for jobs save Payment ");
            }

        }
        super.onPostExecute(str);
    }
    public abstract void displayError();
    public abstract void displayResult(JSONObject jsonObject);




}
