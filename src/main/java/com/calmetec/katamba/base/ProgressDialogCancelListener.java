package com.calmetec.katamba.base;

/**
 * Used for UI strategy involving progress bar.
 *
 */
public interface ProgressDialogCancelListener {
    /**
     * Single callback, run when a progress dialog is cancelled.
     */
    void onCancelEvent();
}
