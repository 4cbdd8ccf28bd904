/*
 * Background task that posts a phone number through OkHTTPClient.requestMobitelPin and hands the
 * reply to a subclass. doInBackground runs the blocking HTTP call off the UI thread. onPostExecute
 * then parses the reply on the UI thread and calls displayResult, or displayError when the call
 * failed or the text is not a JSON object.
 */
package com.zenbenix.digidoc;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class MobitelPinRequest extends AsyncTask<Void,Void,String> {
    private String tel;
    private String respond;


    public MobitelPinRequest(String tel) {
        this.tel = tel;
    }


    @Override
    protected String doInBackground(Void... voids) {
        OkHTTPClient okHTTPClient = new OkHTTPClient();

        try {
            respond = okHTTPClient.requestMobitelPin(tel);
            System.out.println("respond Mobitel Pin Request Class" + respond);
        }catch (Exception e){
            System.out.println("error Mobitel Pin Request Class" + e.getMessage());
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
                System.out.println("jsonResult Mobitel Pin Request Class" + jsonResult);
                displayResult(jsonResult);

            } catch (Exception e) {
                System.out.println("Listen for jobs Mobitel Pin Request Class" + e.getMessage());
                displayError();
            } finally {
                System.out.println("Listen for jobs Mobitel Pin Request Class ");
            }

        }
        super.onPostExecute(str);
    }
    public abstract void displayError();
    public abstract void displayResult(JSONObject jsonObject);
}
