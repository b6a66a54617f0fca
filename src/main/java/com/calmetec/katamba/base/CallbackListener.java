/*
 * Receives a bare JSONObject through one onEvent method, without status.
 */
package com.calmetec.katamba.base;

import org.json.JSONObject;

public interface CallbackListener {

    public void onEvent(JSONObject obj);

}
