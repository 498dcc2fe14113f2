/*
 * Settings screen with checkboxes that lock the DTMF, ring, system and voice-call streams, plus a
 * spinner that picks the app language. Each checkbox writes its boolean to the "settings"
 * preferences. When the service is running, the checkbox also copies the new flag and that
 * stream's stored min/max limits onto the live VolumeLockService fields, so enforcement changes
 * without a restart. Language changes go through LocaleManager on API 33+. On older releases they
 * are saved under "lang" and the activity is relaunched, so LanguageHelper applies them during
 * onCreate.
 */
package com.norriren.audiovolumelocklite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SettingsActivity extends Activity {
    /**
     * A single editor is created in onCreate and shared by every listener. Each write is committed
     * through CompatUtils.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * A missing key reads as unchecked. When pushing limits to the service, max limits default to
     * the stream's maximum and min limits default to 0, or to 1 for voice call. These match the
     * defaults the service itself uses when it loads its limits.
     */
    private void bindCheckBox(final CheckBox checkBox, final String key) {
        checkBox.setChecked(prefs.getBoolean(key, false));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean(key, checkBox.isChecked());
                CompatUtils.commitEditor(editor);
                VolumeLockService service = VolumeLockService.getInstance();
                if (service != null) {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if ("SHOW_DTMF".equals(key)) {
                        service.dtmfLocked = checkBox.isChecked();
                        service.minDtmfVolume = prefs.getInt("MinDTMFVolume", 0);
                        service.maxDtmfVolume = prefs.getInt("MaxDTMFVolume",
                                audio.getStreamMaxVolume(AudioManager.STREAM_DTMF));
                    } else if ("SHOW_RING".equals(key)) {
                        service.ringLocked = checkBox.isChecked();
                        service.minRingVolume = prefs.getInt("MinRingVolume", 0);
                        service.maxRingVolume = prefs.getInt("MaxRingVolume",
                                audio.getStreamMaxVolume(AudioManager.STREAM_RING));
                    } else if ("SHOW_SYSTEM".equals(key)) {
                        service.systemLocked = checkBox.isChecked();
                        service.minSystemVolume = prefs.getInt("MinSystemVolume", 0);
                        service.maxSystemVolume = prefs.getInt("MaxSystemVolume",
                                audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
                    } else if ("SHOW_VOICE_CALL".equals(key)) {
                        service.voiceCallLocked = checkBox.isChecked();
                        service.minVoiceCallVolume = prefs.getInt("MinVoiceCallVolume", 1);
                        service.maxVoiceCallVolume = prefs.getInt("MaxVoiceCallVolume",
                                audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
                    }
                }
            }
        });
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < 8 || !CompatUtils.isNightMode(getResources().getConfiguration())) {
			setTheme(R.style.AppTheme);
		}
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = prefs.edit();
		LanguageHelper.applyStoredLanguage(this, prefs, R.string.settings);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// setLabelFor exists from API 17. It ties the language label to the spinner for
		// accessibility services.
		if (Build.VERSION.SDK_INT >= 17) {
			CompatUtils.setLabelForView(findViewById(R.id.txtLang), R.id.spnLang);
		}
		final CheckBox chbDTMF = (CheckBox)findViewById(R.id.chbDTMF);
		final CheckBox chbRing = (CheckBox)findViewById(R.id.chbRing);
		final CheckBox chbSystem = (CheckBox)findViewById(R.id.chbSystem);
		final CheckBox chbVoiceCall = (CheckBox)findViewById(R.id.chbVoiceCall);
		// On devices that report telephony, the ring checkbox is hidden and never bound, and the
		// service locks the ring stream whatever SHOW_RING says.
		if (CompatUtils.hasTelephony(getPackageManager())) {
			chbRing.setVisibility(View.GONE);
		} else {
			bindCheckBox(chbRing, "SHOW_RING");
		}
		bindCheckBox(chbDTMF, "SHOW_DTMF");
		bindCheckBox(chbSystem, "SHOW_SYSTEM");
		bindCheckBox(chbVoiceCall, "SHOW_VOICE_CALL");
		final Spinner spnLang = (Spinner)findViewById(R.id.spnLang);
		int lang = 0;
		if (Build.VERSION.SDK_INT >= 33) {
			// On API 33+ the position comes from a substring test on the locale tags. A tag
			// containing "es" selects 2, otherwise one containing "en" selects 1, otherwise 0. For
			// example, "es-ES" gives 2 and an empty list gives 0.
			String locale = CompatUtils.getAppLocaleTag(this).toLowerCase();
			if (locale.contains("es")) {
				lang = 2;
			} else if (locale.contains("en")) {
				lang = 1;
			}
		} else {
			// A stored -1, meaning no choice, maps to position 0, the default entry.
			lang = prefs.getInt("lang", -1);
			if (lang == -1) {
				lang = 0;
			}
		}
		spnLang.setSelection(lang);
		//Spinner onItemSelected runs once at run, we handle this by setting lastLang to lang variable
		final int lastLang = lang;
		spnLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//ensure language is different from last one
				if (lastLang != position) {
					if (Build.VERSION.SDK_INT >= 33) {
						// LocaleManager keeps the choice itself, so nothing is written to the
						// preferences on this path.
						CompatUtils.setAppLocale(SettingsActivity.this, position);
					} else {
						// The new position is saved, and the activity relaunches itself and
						// finishes, so the new instance applies it in onCreate before inflating.
						// Saving 0 makes applyStoredLanguage apply the default once and then reset
						// the key to -1.
						editor.putInt("lang", position);
						CompatUtils.commitEditor(editor);
						startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
						finish();
					}
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		if (Build.VERSION.SDK_INT >= 26) {
			CompatUtils.fixTouchscreenFocus(this);
		}
	}

}
