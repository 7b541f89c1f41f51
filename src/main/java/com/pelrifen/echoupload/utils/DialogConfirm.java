/*
 * Builds a themed AlertDialog.Builder that holds only a message, so callers can add buttons before
 * handing it to showDialog. showDialog creates and shows the dialog and can then enlarge and
 * center its message text.
 */
package com.pelrifen.echoupload.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.TextView;

import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;

public class DialogConfirm {
    // setup dialog
    public static AlertDialog.Builder create( Context context, String message ){
        // Wrapping the context applies the NoTitleDialog style to every dialog this builder
        // creates.
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper( context, R.style.NoTitleDialog );
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( contextWrapper );

        dialogBuilder.setMessage( message );

        return dialogBuilder;
    }

    // show dialog
    public static void showDialog( AlertDialog.Builder dialogBuilder, boolean textLarger ){
        try {

            final AlertDialog alert = dialogBuilder.create();

            alert.show();

            // The message view is looked up only after show(), because the dialog's content views
            // exist once it has been shown.
            if( textLarger ) {
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setTextSize( 15 );
                textView.setGravity(Gravity.CENTER);
            }
        } catch( Exception dialogExcept){
            // Any failure is logged instead of thrown, including a missing message view that
            // causes a cast or null error.
            ApplicationContext.ApiLogger.logString( "Error showing dialog: " + dialogExcept.getMessage() );
        }
    }
}
