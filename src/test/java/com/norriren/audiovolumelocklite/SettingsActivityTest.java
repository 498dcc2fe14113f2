package com.norriren.audiovolumelocklite;

import static com.norriren.audiovolumelocklite.TestSupport.app;
import static com.norriren.audiovolumelocklite.TestSupport.idleMain;
import static com.norriren.audiovolumelocklite.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private ServiceController<VolumeLockService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private static SettingsActivity launch() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void extraStreamCheckboxIsStoredAndPushedToTheRunningService() {
        prefs().edit().putInt("MaxDTMFVolume", 4).commit();
        service = Robolectric.buildService(VolumeLockService.class).create().startCommand(0, 1);
        SettingsActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chbRing).getVisibility());
        activity.findViewById(R.id.chbDTMF).performClick();
        assertTrue(prefs().getBoolean("SHOW_DTMF", false));
        assertTrue(service.get().dtmfLocked);
        assertEquals(4, service.get().maxDtmfVolume);
    }

    @Test
    public void onTelephonyDevicesRingRowsShowAndItsCheckboxIsHidden() {
        shadowOf(app().getPackageManager()).setSystemFeature("android.hardware.telephony.gsm", true);
        assertEquals(View.GONE, launch().findViewById(R.id.chbRing).getVisibility());
        prefs().edit().putBoolean("eula", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lytPhone2).getVisibility());
        assertEquals("", ((TextView) main.findViewById(R.id.txtNotice)).getText().toString());
    }

    @Test
    public void languageChoiceSetsTheAppLocale() {
        Spinner spinner = launch().findViewById(R.id.spnLang);
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(2);
        idleMain();
        assertEquals("es", app().getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertEquals(2, ((Spinner) launch().findViewById(R.id.spnLang)).getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishShowsSpanishText() {
        SettingsActivity activity = launch();
        assertEquals("Idioma", ((TextView) activity.findViewById(R.id.txtLang)).getText().toString());
        assertEquals("Español", ((Spinner) activity.findViewById(R.id.spnLang)).getItemAtPosition(2));
    }
}
