/*
 * Replaces only the background step of MobitelVerifyPin. otp and ref are kept here as well as
 * passed up, so doInBackground can call verifyPin. Any exception becomes a null result, which then
 * goes through the parent's reply handling.
 */
package com.zenbenix.digidoc;

/**
 * Sends otp and ref to verifyPin, the non-Mobitel endpoint, in the background. The reply is handled
 * as in MobitelVerifyPin: displayResult with the JSON object, or displayError.
 */
public abstract class VerifyPin extends MobitelVerifyPin {
    private String otp;
    private String ref;

    public VerifyPin(String otp, String ref) {
        super(otp, ref);
        this.otp = otp;
        this.ref = ref;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String respond = new OkHTTPClient().verifyPin(otp, ref);
            System.out.println("respond verify pin " + respond);
            return respond;
        } catch (Exception e) {
            System.out.println("error verify pin " + e.getMessage());
            return null;
        }
    }
}
