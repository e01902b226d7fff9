/*
 * Shows a rate-this-app dialog on alternate calls and records in the default shared preferences
 * whether the user chose to rate. RateMe reads a call counter stored under "counter" (default 1),
 * shows the dialog when the counter is even and no rating flag is set, then stores the counter
 * plus one. done sets the flag to 1 so later calls skip the dialog, and MainActivity reads the
 * same "rated_already" key.
 */
package mzq.freemusica.gratis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

public class AppRating {
    private static final String TITLE = "Rate this app";
    private static final String DESCRIPTION = "Love this app? How about giving it 5 Stars? Thanks for your support!";
    private static final String TEXT_LATER = "Later";
    private static final String RATE_NOW = "Rate now";
    private static final String COUNTER = "counter";
    private static final String RATED = "rated_already";

    public static void RateMe(final Context context){

        try {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With the default of 1, the first call shows nothing and stores 2, the second shows the
        // dialog and stores 3, the third stores 4 without a dialog, and so on.
        int counter = sp.getInt(COUNTER, 1);
        int rated_already = sp.getInt(RATED, 0);

        // Ask on every second call until the user has rated
        if (counter !=0 && counter%2 == 0 && rated_already != 1) {
            final AlertDialog d = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle))
                    .setTitle(TITLE)
                    .setMessage(DESCRIPTION)
                    .setPositiveButton(RATE_NOW, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Tries the store app's scheme first; if no activity handles it,
                                // the web page is opened instead.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getString(R.string.package_id))));
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+context.getString(R.string.package_id))));
                            }
                            // Marks the app as rated as soon as a store page opens; "Later" stores
                            // nothing, so the dialog comes back two calls later.
                            done(context);
                        }
                    })
                    .setNegativeButton(TEXT_LATER, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            // Not cancelable, so the user has to press one of the two buttons.
            d.setCancelable(false);
            d.show();
        }
        // The counter advances whether or not the dialog was shown, which keeps the even/odd
        // alternation.
        SharedPreferences.Editor e = sp.edit();
        e.putInt(COUNTER, ++counter);
        e.commit();
        }catch (Exception e){

        }
    }

    public static void done(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(RATED, 1);
        e.commit();
    }
}
