/*
 * Shows the about screen. The theme and stored language are applied before super.onCreate and
 * setContentView so the inflated layout uses them; the light theme is chosen unless the device
 * reports night mode, and always below API 8. The website button opens the site URL through a view
 * intent, and is swapped for a text view when nothing can handle it. On API 26+ the action bar is
 * allowed to take focus.
 */
package com.norriren.audiovolumelocklite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends SettingsWatchActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (Build.VERSION.SDK_INT < 8 || !CompatUtils.isNightMode(getResources().getConfiguration())) {
			setTheme(R.style.AppTheme);
		}
		LanguageHelper.applyStoredLanguage(this, prefs, R.string.about);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		final Button btnWebsite = (Button)findViewById(R.id.btnWebsite);
		final Intent siteIntent = new Intent(Intent.ACTION_VIEW, 
				 Uri.parse(getString(R.string.ojanenSite)));
		// resolveActivity returns null when no installed app handles the URL; starting the intent
		// then would throw ActivityNotFoundException, so the button is hidden instead.
		if (siteIntent.resolveActivity(getPackageManager()) == null) {
			btnWebsite.setVisibility(View.GONE);
			findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
		} else {
			btnWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(siteIntent);
				}
			});
		}
		TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
		// The version text is built from a format string resource with the version passed as its
		// argument.
		txtVersion.setText(getString(R.string.version, "1.3"));
		if (Build.VERSION.SDK_INT >= 26) {
			CompatUtils.fixTouchscreenFocus(this);
		}
	}

}
