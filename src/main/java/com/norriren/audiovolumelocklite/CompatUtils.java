/*
 * Wraps platform calls that exist only from some API level behind small static helpers, so each
 * caller can guard one call with an SDK_INT check. @TargetApi only silences lint. Most helpers
 * expect the caller to have checked the version already, while commitEditor, setConfigLocale and
 * hasTelephony branch on SDK_INT themselves. Other helpers cover notification policy access, the
 * per-app locale held by LocaleManager on API 33+, night-mode detection and action bar touch
 * focus.
 */
package com.norriren.audiovolumelocklite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LocaleManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

class CompatUtils {

    @TargetApi(17)
    static void setLabelForView(View labelled, int labelFor) {
        labelled.setLabelFor(labelFor);
    }

    /**
     * apply() exists from API 9 and writes to disk asynchronously, so older releases fall back to
     * the blocking commit(). The apply call sits in its own method, which keeps the reference out
     * of this method's body.
     */
    static void commitEditor(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= 9) {
            applyEditor(editor);
        } else {
            editor.commit();
        }
    }

    @TargetApi(17)
    static void setConfigLocale(Configuration config, Locale locale) {
        // On API 33+ the app locale is held by LocaleManager (see setAppLocale), so the
        // configuration is left untouched there.
        if (Build.VERSION.SDK_INT < 33) {
            config.setLocale(locale);
        }
    }

    @TargetApi(11)
    static void showMenuItemAsAction(MenuItem item) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

    @TargetApi(16)
    static void hideFromAccessibility(View v) {
		v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

    @TargetApi(23)
    static boolean isPolicyAccessGranted(final NotificationManager manager, final Context context) {
        // Without a settings screen to grant access, treat access as granted
        if (new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                .resolveActivity(context.getPackageManager()) == null) {
            return true;
        }
        return manager.isNotificationPolicyAccessGranted();
    }

    static boolean hasTelephony(final PackageManager packageManager) {
        // Below API 7 the device is assumed to have telephony.
        if (Build.VERSION.SDK_INT < 7) {
            return true;
        }
        // Telephony counts as present when either the CDMA or the GSM feature is reported, and as
        // absent only when both are missing.
        return packageManager.hasSystemFeature("android.hardware.telephony.cdma")
                || packageManager.hasSystemFeature("android.hardware.telephony.gsm");
    }

    @TargetApi(11)
    static void recreateActivity(final Activity activity) {
        activity.recreate();
    }

    @TargetApi(33)
    static void setAppLocale(Context context, final int languageIndex) {
        // The index follows the language spinner positions. 1 selects English and 2 selects
        // Spanish. Any other value, including 0, sets an empty locale list, so the app follows the
        // system language.
        if (languageIndex == 1)
            context.getSystemService(LocaleManager.class).setApplicationLocales(
                    LocaleList.forLanguageTags("en")
            );
        else if (languageIndex == 2)
            context.getSystemService(LocaleManager.class).setApplicationLocales(
            LocaleList.forLanguageTags("es")
            );
        else context.getSystemService(LocaleManager.class).setApplicationLocales(
                LocaleList.getEmptyLocaleList()
        );
    }

    @TargetApi(33)
    static String getAppLocaleTag(Context context) {
        // Returns the app locales as language tags, which SettingsActivity scans to choose the
        // spinner position.
        return context.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags();
    }

    @TargetApi(9)
    private static void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    @TargetApi(8)
    static boolean isNightMode(Configuration config) {
        // Keeps only the night bits of uiMode. UI_MODE_NIGHT_UNDEFINED falls through to default
        // and counts as day, the same as NIGHT_NO.
        switch(config.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                return false;
        }
    }

    @TargetApi(26)
    static void fixTouchscreenFocus(final Activity activity) {
        try {
            // Looks up the framework's action bar view ids by name. getIdentifier returns 0 for an
            // unknown name, and that view is then skipped.
            final int idActionBarContainer = activity.getResources().getIdentifier("action_bar_container", "id", "android");
            final int idActionBar = activity.getResources().getIdentifier("action_bar", "id", "android");
            if (idActionBarContainer != 0) {
                final ViewGroup actionBarContainer = (ViewGroup) activity.findViewById(idActionBarContainer);
                // Passing false lets keyboard or D-pad focus enter the action bar group on
                // touchscreen devices. Any exception, such as a cast failure or a view that is not
                // found, is swallowed so the screen still opens.
                actionBarContainer.setTouchscreenBlocksFocus(false);
            }
            if (idActionBar != 0) {
                final ViewGroup actionBar = (ViewGroup) activity.findViewById(idActionBar);
                actionBar.setTouchscreenBlocksFocus(false);
            }
        } catch (Exception ignore) {

        }
    }
}
