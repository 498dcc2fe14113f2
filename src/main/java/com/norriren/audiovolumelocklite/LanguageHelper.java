/*
 * On releases below API 33, applies the language saved under the "lang" preference by changing the
 * activity's resource configuration in place. 1 means English, 2 means Spanish and 0 means the
 * device default; -1 or any other value leaves the resources unchanged. Strings loaded after the
 * call use the new locale, so callers run it before inflating their layout.
 */
package com.norriren.audiovolumelocklite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

class LanguageHelper {

    static void applyStoredLanguage(final Activity activity, final SharedPreferences prefs, final int titleId) {
        if (Build.VERSION.SDK_INT < 33) {
            final int lang = prefs.getInt("lang", -1);
            if (lang == 2) {
                setAppLanguage(activity, "es");
                // The title is set again from titleId so that it is loaded in the new language. A
                // titleId of -1 skips this.
                if (titleId != -1) activity.setTitle(titleId);
            } else if (lang == 1) {
                setAppLanguage(activity, "en");
                if (titleId != -1) activity.setTitle(titleId);
            } else if (lang == 0) {
                setAppLanguage(activity,"");
                if (titleId != -1) activity.setTitle(titleId);
                // Picking the default is one-shot: the key is reset to -1, so later launches make
                // no locale change at all. This path uses a blocking commit.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lang", -1);
                editor.commit();
            }
        }
    }

    static void setAppLanguage(final Activity activity, final String languageToLoad) {
        if (Build.VERSION.SDK_INT < 33) {
            final String defLang = Locale.getDefault().getLanguage();
            final Resources res = activity.getResources();
            final Configuration config = res.getConfiguration();
            // Skips the update when the language already matches the target. For the default case
            // the target is Locale.getDefault's language: with a device default of "de" and
            // resources in "en", the resources are reloaded with "de".
            if ((!languageToLoad.equals("") && !config.locale.getLanguage().equals(languageToLoad))
                    || (languageToLoad.equals("") && !config.locale.getLanguage().equals(defLang))) {
                final Locale locale;
                if (languageToLoad.equals("")) {
                    locale = new Locale(defLang);
                } else {
                    locale = new Locale(languageToLoad);
                }
                if (Build.VERSION.SDK_INT >= 17) {
                    CompatUtils.setConfigLocale(config, locale);
                } else {
                    config.locale = locale;
                }
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
    }
}
