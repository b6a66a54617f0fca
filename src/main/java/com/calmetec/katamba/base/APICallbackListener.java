/*
 * Receives one APICallback result through its single onEvent method.
 */
package com.calmetec.katamba.base;

public interface APICallbackListener {

    public void onEvent(APICallback result);

}
