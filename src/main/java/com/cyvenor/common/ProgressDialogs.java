/*
 * Keeps at most one spinner ProgressDialog per activity in a static map, building it on first show
 * and reshowing the same dialog later. Normal cancelling is off and the back key is consumed; if
 * cancelable was true when the dialog was built and the activity implements CancelListener, back
 * calls onCancel. dismissAll closes each showing dialog and empties the map, so the next show
 * builds a new one.
 */
package com.cyvenor.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProgressDialogs {
    
    /**
     * Entries stay until dismissAll; all access synchronizes on this map.
     */
    private static Map<Activity, ProgressDialog> dialogs = new HashMap<Activity, ProgressDialog>();
    
    private static Context getDialogContext(Activity activity) {
        // An activity hosted in a parent activity builds its dialog on the parent's context.
        return activity.getParent() != null ? activity.getParent() : activity;
    }
    
    public static final void dismissAll() {
        synchronized (dialogs) {
            for (Iterator<Activity> ia = dialogs.keySet().iterator(); ia
                    .hasNext();) {
                Activity activity = ia.next();
                ProgressDialog dialog = dialogs.get(activity);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Removal goes through the iterator so the map can be emptied while it is walked.
                ia.remove();
            }
        }
    }
    
    public final static void show(final Activity activity, String message) {
        boolean cancelable = false;
        showDialog(activity, cancelable, message);
    }
    
    public final static void showDialog(final Activity activity,
            final boolean cancelable, String message) {
        synchronized (dialogs) {
            try {
                ProgressDialog dialog = null;
                // A reused dialog keeps its first message and cancelable setting; later arguments
                // are ignored.
                if (dialogs.containsKey(activity)) {
                    dialog = dialogs.get(activity);
                } else {
                    dialog = new ProgressDialog(getDialogContext(activity));
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setMessage(message);
                    // With cancelling off, back presses reach only the key listener below.
                    dialog.setCancelable(false);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog,
                                int keyCode, KeyEvent event) {
                            boolean result = false;
                            if (event.getAction() == KeyEvent.ACTION_DOWN
                                    && keyCode == KeyEvent.KEYCODE_BACK) {
                                if (cancelable) {
                                    if (activity instanceof CancelListener) {
                                        ((CancelListener) activity).onCancel();
                                    }
                                }
                                // Back key-down is consumed whether or not the dialog is
                                // cancelable, so back never closes it.
                                result = true;
                            }
                            return result;
                        }
                    });
                    dialogs.put(activity, dialog);
                }
                
                dialog.show();
            } catch (Exception e) {
                // Any exception while building or showing is printed and dropped, and the caller
                // is not told.
                e.printStackTrace();
            }
        }
    }
}
