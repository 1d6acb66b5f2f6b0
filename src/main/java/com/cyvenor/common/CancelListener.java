/*
 * Callback an activity implements to hear a back-key cancel from ProgressDialogs.
 */
package com.cyvenor.common;

public interface CancelListener {
    void onCancel();
}
