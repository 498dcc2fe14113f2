/*
 * Shows the about layout as a dialog until the user accepts it once. Acceptance is stored as the
 * "eula" boolean in the shared "settings" preferences. It is written only from the positive
 * button, so closing the dialog any other way lets it appear again on the next call. The website
 * button and version text are set up in the same way as AboutActivity does them.
 */
package com.norriren.audiovolumelocklite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class EulaDialog {
    private final Context context;
    private final SharedPreferences prefs;
    private final String eulaKey = "eula";

    EulaDialog(final Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    void showIfNotAccepted() {
        // Once the flag is stored, nothing is shown.
        if (this.prefs.getBoolean(this.eulaKey, false)) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(this.context);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        // The view is inflated with a null parent because AlertDialog.setView attaches it to the
        // dialog.
        final View aboutView = inflater.inflate(R.layout.activity_about, null);
        final Button btnWebsite = (Button) aboutView.findViewById(R.id.btnWebsite);
        final Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.context.getString(R.string.ojanenSite)));

        // Below API 11 the background is painted as the RGB inverse of the website text colour,
        // which keeps the two in contrast. For example, text (200, 200, 200) gives background (55,
        // 55, 55). Color.rgb makes the result opaque.
        if (Build.VERSION.SDK_INT < 11) {
            TextView txt = (TextView) aboutView.findViewById(R.id.txtWebsite);
            int color = txt.getCurrentTextColor();
            aboutView.setBackgroundColor(
                    Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color))
            );
        }
        if (siteIntent.resolveActivity(this.context.getPackageManager()) == null) {
            btnWebsite.setVisibility(View.GONE);
            aboutView.findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        } else {
            btnWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(siteIntent);
                }
            });
        }
        final TextView txtVersion = (TextView) aboutView.findViewById(R.id.txtVersion);
        txtVersion.setText(this.context.getString(R.string.version, "1.3"));
        alert.setView(aboutView);
        alert.setTitle(context.getString(R.string.about));
        alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(eulaKey, true);
                // Persisting the flag makes later calls return early.
                CompatUtils.commitEditor(editor);
            }
        });

        alert.show();
    }
}
