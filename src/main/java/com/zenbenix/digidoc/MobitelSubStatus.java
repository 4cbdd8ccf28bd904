/*
 * Background task that checks a subscriber id through OkHTTPClient.MobitelCheckSubcriberid. It
 * reports the parsed JSON to displayResult, or a failure to displayError, and CheckSubStatus
 * subclasses it anonymously. An AsyncTask runs only once, so each check needs a new instance.
 */
package com.zenbenix.digidoc;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class MobitelSubStatus extends AsyncTask<Void,Void,String> {
    private String subID;
    private String ref;
    private String respond;


    public MobitelSubStatus(String subID) {
        this.subID = subID;

    }


    @Override
    protected String doInBackground(Void... voids) {
        OkHTTPClient okHTTPClient = new OkHTTPClient();

        try {
            respond = okHTTPClient.MobitelCheckSubcriberid(subID);
            System.out.println("respond Mobitel Subscription " + respond);
        }catch (Exception e){
            System.out.println("error Mobitel Subscription " + e.getMessage());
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
                System.out.println("jsonResult Subscription " + jsonResult);
                displayResult(jsonResult);

            } catch (Exception e) {
                System.out.println("Listen for jobs Subscription " + e.getMessage());
                displayError();
            } finally {
                System.out.println("Listen for jobs Subscription ");
            }

        }
        super.onPostExecute(str);
    }
    public abstract void displayError();
    public abstract void displayResult(JSONObject jsonObject);

}
