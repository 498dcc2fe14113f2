/*
 * Reloads this activity when the settings it read at creation have changed, for example after
 * another screen edits them. onCreate takes a snapshot of the language (only below Android 13) and
 * of four stream-visibility flags from the "settings" preferences. Each time the window regains
 * focus, onWindowFocusChanged compares that snapshot with the stored values and recreates the
 * activity on any difference.
 */
package com.norriren.audiovolumelocklite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

public class SettingsWatchActivity extends Activity {
  private SharedPreferences prefs;

  private int language;
  private boolean showRing;
  private boolean showDtmf;
  private boolean showSystem;
  private boolean showVoiceCall;
  private boolean focusChecked = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
    // On Android 13 and later, language keeps its default of 0 and is never compared.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      language = prefs.getInt("lang", -1);
    }
    showRing = prefs.getBoolean("SHOW_RING", false);
    showDtmf = prefs.getBoolean("SHOW_DTMF", false);
    showSystem = prefs.getBoolean("SHOW_SYSTEM", false);
    showVoiceCall = prefs.getBoolean("SHOW_VOICE_CALL", false);
    // skip first onWindowFocusChanged call
    focusChecked = false;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Because && binds tighter than ||, the SDK check guards only the language comparison, while
    // focusChecked and hasFocus apply to the whole group of comparisons.
    super.onWindowFocusChanged(hasFocus);
    // check for changes
    if (focusChecked && hasFocus &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && language != prefs.getInt("lang", -1) ||
        showRing != prefs.getBoolean("SHOW_RING", false) ||
        showDtmf != prefs.getBoolean("SHOW_DTMF", false) ||
        showSystem != prefs.getBoolean("SHOW_SYSTEM", false) ||
        showVoiceCall != prefs.getBoolean("SHOW_VOICE_CALL", false))) {
      if(Build.VERSION.SDK_INT >= 11) {
        CompatUtils.recreateActivity(this);
      } else {
        // compatibility method
        startActivity(new Intent(SettingsWatchActivity.this, this.getClass()));
        finish();
      }
    }
    // Set only after the check, so the focus gained at startup never triggers a reload.
    focusChecked = true;
  }
}
