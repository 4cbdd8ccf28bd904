/*
 * Replaces only the background step of MobitelSubStatus. subID is kept here as well as passed up,
 * so doInBackground can call CheckSubcriberid. Any exception becomes a null result, which then
 * goes through the parent's reply handling.
 */
package com.zenbenix.digidoc;

/**
 * Looks up subID through CheckSubcriberid, the non-Mobitel status endpoint, in the background. The
 * reply is handled as in MobitelSubStatus: displayResult with the JSON object, or displayError.
 */
public abstract class SubStatus extends MobitelSubStatus {
    private String subID;

    public SubStatus(String subID) {
        super(subID);
        this.subID = subID;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String respond = new OkHTTPClient().CheckSubcriberid(subID);
            System.out.println("respond Subscription " + respond);
            return respond;
        } catch (Exception e) {
            System.out.println("error Subscription " + e.getMessage());
            return null;
        }
    }
}
