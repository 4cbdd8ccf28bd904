/*
 * Background task that requests a PIN for a phone number through OkHTTPClient.login, which posts
 * to the subscribenew endpoint, and reports the JSON reply to a subclass. The request runs in
 * doInBackground, and onPostExecute parses the body on the UI thread. It calls exactly one of
 * displayResult or displayError, except that an exception thrown inside displayResult is caught
 * and followed by displayError.
 */
package com.zenbenix.digidoc;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class PinRequest  extends AsyncTask<Void,Void,String> {
        private String tel;
        private String respond;


    public PinRequest(String tel) {
        this.tel = tel;
    }


        @Override
        protected String doInBackground(Void... voids) {
                OkHTTPClient okHTTPClient = new OkHTTPClient();

                try {
                        respond = okHTTPClient.login(tel);
                        System.out.println("respond Pin Request Class" + respond);
                }catch (Exception e){
                        System.out.println("error Pin Request Class" + e.getMessage());
                }

                // Null when login threw, since respond is assigned only on success.
                return respond;
        }
        @Override
        protected void onPostExecute(String str) {
                JSONObject jsonResult = null;
                if (str == null) {
                        displayError();

                } else {
                        try {
                                // JSONObject requires an object at the top level, so a JSON array
                                // or plain text throws here and leads to displayError.
                                jsonResult = new JSONObject(str);
                                respond = jsonResult.toString();
                                System.out.println("jsonResult Pin Request Class" + jsonResult);
                                displayResult(jsonResult);

                        } catch (Exception e) {
                                System.out.println("Listen for jobs Pin Request Class" + e.getMessage());
                                displayError();
                        } finally {
                                System.out.println("Listen for jobs Pin Request Class ");
                        }

                }
                super.onPostExecute(str);
        }
        public abstract void displayError();
        public abstract void displayResult(JSONObject jsonObject);
}
