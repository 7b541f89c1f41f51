/*
 * Holds at most one indeterminate, non-cancelable progress dialog per instance. createDialog shows
 * it, and destroyDialog dismisses it and drops the reference.
 */
package com.pelrifen.echoupload.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogWait {

    private ProgressDialog waitDialog = null;

    public DialogWait() {
    }

    public void createDialog( Context context, String message){
        try {
            waitDialog = new ProgressDialog(context);
            waitDialog.setMessage(message);
            waitDialog.setCancelable( false );
            waitDialog.setIndeterminate(true);
            waitDialog.show();
        }catch ( Exception canIgnore){
        }
    }

    public void destroyDialog() {
        try {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        }catch( Exception canIgnore){
        }finally{
            // Clearing the field in finally makes a later destroyDialog a no-op, even if dismiss
            // threw.
            waitDialog = null;
        }
    }
}
