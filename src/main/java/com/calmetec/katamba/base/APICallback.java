/*
 * Holds the outcome of one HTTP call as built by HttpUrlConnection: a success flag, a message, the
 * JSON payload and the HTTP status code. The single constructor sets every public field, replacing
 * the defaults.
 */
package com.calmetec.katamba.base;

import org.json.JSONObject;

public class APICallback {

    public boolean success = false;
    public String message = "";
    public JSONObject object = null;
    public int responseCode = 0;

    public APICallback(boolean success, String message, JSONObject object, int responseCode) {
        this.success = success;
        this.message = message;
        this.object = object;
        this.responseCode = responseCode;
    }

    public boolean getSuccess(){
        return this.success;
    }

    public String getMessage(){
        return this.message;
    }

    public JSONObject getObject(){
        return this.object;
    }

    public int getResponseCode(){
        return this.responseCode;
    }

}
