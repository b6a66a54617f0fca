/*
 * Sends blocking HTTP requests with OkHttp and turns each response into an APICallback. send
 * builds a GET with no body, or uses any other method with a URL-encoded form built from the
 * parameters. multipart POSTs form fields plus image files. Both read the body, print the method,
 * URL, status and reason phrase, and share the same rules. Only status 200 can succeed, and a
 * non-empty 200 body must be JSON with status, message and data keys.
 */
package com.calmetec.katamba.base;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUrlConnection {

    /**
     * Blocks the calling thread until the response arrives, and network failures surface as
     * IOException. parameters is read only for non-GET methods and must then be non-null.
     */
    public APICallback send(String method, JSONObject parameters, String url) throws IOException {

        // A new client is built on every call, so calls share no connection pool or settings.
        OkHttpClient client = new OkHttpClient();
        Request request = null;

        if (method.equals("GET")) {

            request = new Request.Builder().url(url).method(method, null).build();

        } else {

            FormBody.Builder formBuider = new FormBody.Builder();

            Iterator<String> iter = parameters.keys();

            // Every value is sent in its string form; a key where getString throws is left out
            // after its stack trace prints.
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    String value = parameters.getString(key);
                    formBuider.add(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            RequestBody formBody = formBuider.build();
            request = new Request.Builder().url(url).method(method, formBody).build();
        }

        Response response = client.newCall(request).execute();

        //prompt message with response status code and status message
        int responseCode = response.code();
        String responseMessage = response.message();
        // string() reads the whole body once; this response's body cannot be read again.
        String responseBody = response.body().string();

        System.out.println(method);
        System.out.println(url);
        System.out.println(responseCode);
        System.out.println(responseMessage);

        String error = null;

        JSONObject json = new JSONObject();

        // Only exactly 200 counts, so a 201 or 204 goes to the failure branch.
        if (responseCode == 200) {

            if (responseBody.length() > 0) {
                try {
                    // For example, {"status":"success","message":"ok","data":{}} returns success
                    // with "ok", the empty data object and 200. A missing status, message or data
                    // key throws into the catch.
                    json = new JSONObject(responseBody);

                    String status = json.getString("status");
                    String message = json.getString("message");

                    JSONObject data = json.getJSONObject("data");

                    // Any status other than "success" is a failure with the server's message.
                    switch(status){
                        case "success":
                            return new APICallback(true, message, data, responseCode);
                        case "error":
                        default:
                            return new APICallback(false, message, data, responseCode);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure ends as a failure, carrying the parser message and
                    // whatever json holds at that point.
                    return new APICallback(false, e.getLocalizedMessage(), json, responseCode);
                }
            } else {
                //ignore success empty response
                error = responseMessage;
            }

            // An empty 200 body counts as success, with the HTTP reason phrase as the message and
            // an empty JSONObject.
            return new APICallback(true, error, json, responseCode);
        } else {

            // Any other status fails with the reason phrase and an empty JSONObject; for example,
            // a 404 with reason "Not Found" gives (false, "Not Found", {}, 404).
            error = responseMessage;

            return new APICallback(false, error, json, responseCode);
        }

    }

    /**
     * Posts a multipart/form-data body. Both JSON objects must be non-null, and exceptions from
     * the request or from file access reach the caller.
     */
    public APICallback multipart(String url, JSONObject formParameters, JSONObject fileParameters) throws Exception {

        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);

        Iterator<String> iter = formParameters.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            try {
                String value = formParameters.getString(key);
                multipartBodyBuilder.addFormDataPart(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        iter = fileParameters.keys();

        // Each file key yields two parts under the same name: the path as a text field, then the
        // file content as key.jpg with type image/jpeg. For example, {"photo":"/sdcard/a.png"}
        // sends photo="/sdcard/a.png" plus a file part named photo.jpg.
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                String value = fileParameters.getString(key);
                multipartBodyBuilder.addFormDataPart(key, value);
                multipartBodyBuilder.addFormDataPart(key, key + ".jpg", RequestBody.create(MediaType.parse("image/jpeg"), new File(value)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RequestBody requestBody = multipartBodyBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();

        //prompt message with response status code and status message
        int responseCode = response.code();
        String responseMessage = response.message();
        String responseBody = response.body().string();

        System.out.println("POST");
        System.out.println(url);
        System.out.println(responseCode);
        System.out.println(responseMessage);

        String error = null;

        JSONObject json = new JSONObject();

        // Response handling matches send. The JSON status decides a 200 with a body, an empty 200
        // succeeds, and any other code fails with the reason phrase.
        if (responseCode == 200) {

            if (responseBody.length() > 0) {
                try {
                    json = new JSONObject(responseBody);

                    String status = json.getString("status");
                    String message = json.getString("message");

                    JSONObject data = json.getJSONObject("data");

                    switch(status){
                        case "success":
                            return new APICallback(true, message, data, responseCode);
                        case "error":
                        default:
                            return new APICallback(false, message, data, responseCode);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return new APICallback(false, e.getLocalizedMessage(), json, responseCode);
                }
            } else {
                //ignore success empty response
                error = responseMessage;
            }

            return new APICallback(true, error, json, responseCode);
        } else {

            error = responseMessage;

            return new APICallback(false, error, json, responseCode);
        }

    }

}
