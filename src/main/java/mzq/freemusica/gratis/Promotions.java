/*
 * Shows a modal promotion dialog built from the title, message, link and button labels stored in
 * Settings, which SplashActivity fills from the downloaded config. The positive button opens the
 * stored link in whatever app handles a view intent, and the negative button only closes the
 * dialog. Any exception while reading the values or building the dialog is swallowed, so no dialog
 * appears.
 */
package mzq.freemusica.gratis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

public class Promotions {
    public static void showPromotion(final Context context) {
        try {
            String title = new Settings().getPromoTitle(context);
            // Declared final because the anonymous click listener below captures it; it is an
            // empty string when no promotion link was ever stored.
            final String url = new Settings().getPromoURL(context);
            // Button labels fall back to "Yes" and "No" in Settings, while title and message fall
            // back to an empty string.
            String yes = new Settings().getPromoYes(context);
            String no = new Settings().getPromoNo(context);

            String message = new Settings().getPromoMessage(context);

            AlertDialog.Builder promoAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
            // Setting Dialog Title
            promoAlertDialog.setTitle(title);
            // Setting Icon to Dialog
            promoAlertDialog.setIcon(R.mipmap.ic_launcher);

            // Setting Dialog Message
            promoAlertDialog.setMessage(message);

            // Setting Positive "Yes" Button
            promoAlertDialog.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (ActivityNotFoundException anfe) {
                        // No app on the device opens the link; the dialog just closes.
                    }
                }
            });
            // Setting Negative "NO" Button
            promoAlertDialog.setNegativeButton(no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            // Showing Alert Message
            promoAlertDialog.setCancelable(false);
            promoAlertDialog.show();
        } catch (Exception ex) {

        }
    }
}
