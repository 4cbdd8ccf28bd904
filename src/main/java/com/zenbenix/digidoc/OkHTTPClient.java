/*
 * Wraps OkHttp calls to the billing server. Each method builds one POST, runs it synchronously and
 * returns the whole response body as a String. JSON endpoints sit under API_URL, and form
 * endpoints post to SUB_URL. Calls block, so the shown tasks make them from doInBackground; on
 * Android a network call on the main thread throws NetworkOnMainThreadException.
 */
package com.zenbenix.digidoc;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHTTPClient {

    /**
     * Created per OkHTTPClient instance, and the request tasks build a new OkHTTPClient each time,
     * so every request gets its own OkHttpClient and connection pool.
     */
    OkHttpClient client = new OkHttpClient();
    MediaType mediaType = MediaType.parse("application/json");
    // The system properties billing.api_url and billing.sub_url point these at another server.
    String API_URL = System.getProperty("billing.api_url", "https://api.service.example/");
    String SUB_URL = System.getProperty("billing.sub_url", "https://data.service.example/newrecover.php");


    public String requestMobitelPin(String tel) throws IOException {
        // JSONObject.quote adds the surrounding quotes and escapes the value, so a tel of ab"c is
        // sent as "ab\"c" and the body stays valid JSON; the \r\n is only whitespace.
        RequestBody body = RequestBody.create(mediaType, "{\r\n\"subscriberId\":" + JSONObject.quote(tel) + "}");
        Request request = new Request.Builder()
                .url(API_URL+"mobinew")
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        // The HTTP status is not checked, so a non-2xx body is returned like any other and left to
        // the caller's JSON parsing. An IOException from execute() propagates to the calling task.
        return response.body().string();
    }
    public String mobitelverifyPin(String otp, String referenceNumber) throws IOException {
        // Same quoting as above, applied to both values; the reference number is sent under the
        // key referenceNo.
        RequestBody body = RequestBody.create(mediaType, "{\r\n\"otp\":" + JSONObject.quote(otp) + ",\"referenceNo\":" + JSONObject.quote(referenceNumber) + "}");
        Request request = new Request.Builder()
                .url(API_URL+"mobiverifynew")
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }

    public String MobitelCheckSubcriberid(String subcriberid) throws IOException {
        // The key here is subscribId, as in CheckSubcriberid, while the PIN requests use
        // subscriberId.
        RequestBody body = RequestBody.create(mediaType, "{\r\n\"subscribId\":" + JSONObject.quote(subcriberid) + "}");
        Request request = new Request.Builder()
                .url(API_URL+"mobistatusnew")
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }


    public String SavePayment(String myTel, String myEmail, String myID, String status) throws IOException {

        // A multipart form, not JSON. myID goes out as the sub field, and the parameter order
        // (tel, email, id, status) differs from the field order.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("email", myEmail)
                .addFormDataPart("tel", myTel)
                .addFormDataPart("sub", myID)
                .addFormDataPart("status", status)
                .build();
        Request request = new Request.Builder()
                .url(SUB_URL)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }

    public String checkEmailAlredyExist(String myEmail) throws IOException {

        // Posts to the same SUB_URL as SavePayment but sends only a get_email field.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("get_email", myEmail)
                .build();
        Request request = new Request.Builder()
                .url(SUB_URL)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }

    /**
     * login, verifyPin and CheckSubcriberid mirror the Mobitel methods above but call the
     * non-"mobi" endpoints under API_URL.
     */
    public String login(String tele) throws IOException {
        // Same body as requestMobitelPin, posted to subscribenew.
        RequestBody body = RequestBody.create(mediaType, "{\r\n\"subscriberId\":" + JSONObject.quote(tele) + "}");
        Request request = new Request.Builder()
                .url(API_URL+"subscribenew")
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }
    public String verifyPin(String otp, String referenceNumber) throws IOException {
        RequestBody body = RequestBody.create(mediaType, "{\r\n\"otp\":" + JSONObject.quote(otp) + ",\"referenceNo\":" + JSONObject.quote(referenceNumber) + "}");
        Request request = new Request.Builder()
                .url(API_URL+"verifynew")
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }

    public String CheckSubcriberid(String subcriberid) throws IOException {
        RequestBody body = RequestBody.create(mediaType, "{\r\n\"subscribId\":" + JSONObject.quote(subcriberid) + "}");
        Request request = new Request.Builder()
                .url(API_URL+"statusnew")
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }




}
