/*
 * Shows paired max and min seek bars for seven audio streams and keeps them in step with the
 * stored preferences and a running VolumeLockService. onCreate sets each bar's range from
 * AudioManager and its value from the "settings" preferences. It then binds one listener per bar;
 * the listener clamps the pair, saves the value, moves the live volume into range when the toggle
 * is on, and copies the limit into the service's fields. The toggle enables or disables the
 * service component and starts or stops the service. refreshMinSeekBars runs on resume and on
 * top-resumed changes, and keeps the ring, notification and alarm minimums at zero until Do Not
 * Disturb access is granted.
 */
package com.norriren.audiovolumelocklite;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MainActivity extends SettingsWatchActivity {
    /**
     * Holds this activity so the anonymous listeners below can pass it wherever a Context is
     * needed.
     */
    private final Context context = this;
    /**
     * Starts true and is cleared in onCreate unless night mode is on; while still true, the seven
     * stream icons get the inverting color filter.
     */
    private boolean invertIcons = true;
    /**
     * Built at the start of onCreate; it is null below API 21, which sends onCreate to the
     * checkbox branch instead of the settings button.
     */
    private Intent hideNotificationIntent;
    private SharedPreferences prefs;
    /**
     * One editor shared by every listener in this class; each put is followed by
     * CompatUtils.commitEditor so the value is written at once.
     */
    private SharedPreferences.Editor prefsEditor;
    private AudioManager audioManager;
    /**
     * Its checked state decides whether moving a bar also changes the live stream volume; saving
     * to prefs happens either way.
     */
    private ToggleButton serviceToggle;

    /**
     * Each stream has a max and a min bar with the same range; the shared listener keeps each max
     * at or above its min when the user drags.
     */
    private SeekBar mediaMaxBar;
    private SeekBar mediaMinBar;
    private SeekBar ringMaxBar;
    private SeekBar ringMinBar;
    private SeekBar notificationMaxBar;
    private SeekBar notificationMinBar;
    private SeekBar alarmMaxBar;
    private SeekBar alarmMinBar;
    private SeekBar systemMaxBar;
    private SeekBar systemMinBar;
    private SeekBar voiceCallMaxBar;
    private SeekBar voiceCallMinBar;
    private SeekBar dtmfMaxBar;
    private SeekBar dtmfMinBar;

    // Min bars for ring, notification and alarm are only usable with Do Not Disturb access
    private void refreshMinSeekBars() {
        // With access granted, each bar is reset from its stored value only when the two differ,
        // which avoids a needless setProgress and listener pass.
        if (hasNotificationPolicyAccess(context)) {
            if (prefs.getInt("MinRingVolume", 0) != ringMinBar.getProgress())
                ringMinBar.setProgress(prefs.getInt("MinRingVolume", 0));
            if (prefs.getInt("MinNotificationVolume", 0) != notificationMinBar.getProgress())
                notificationMinBar.setProgress(prefs.getInt("MinNotificationVolume", 0));
            if (prefs.getInt("MinAlarmVolume", 0) != alarmMinBar.getProgress())
                alarmMinBar.setProgress(prefs.getInt("MinAlarmVolume", 0));
            ringMinBar.setEnabled(true);
            notificationMinBar.setEnabled(true);
            alarmMinBar.setEnabled(true);
            // Hides the layout that asks for Do Not Disturb access once access is granted.
            findViewById(R.id.lytDoNotDisturb).setVisibility(View.GONE);
        } else {
            // Without access the bars drop to 0. Each change fires the bar listener, which stores
            // 0 under that bar's Min key and copies 0 into a running service, so the earlier
            // stored minimum is replaced.
            if (ringMinBar.getProgress() != 0) ringMinBar.setProgress(0);
            if (notificationMinBar.getProgress() != 0) notificationMinBar.setProgress(0);
            if (alarmMinBar.getProgress() != 0) alarmMinBar.setProgress(0);
            ringMinBar.setEnabled(false);
            notificationMinBar.setEnabled(false);
            alarmMinBar.setEnabled(false);
            findViewById(R.id.lytDoNotDisturb).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the VolumeLockService component on or off in the package manager, using DONT_KILL_APP
     * so the app process keeps running.
     */
    static void setServiceEnabled(Context context, boolean enabled, SharedPreferences prefs) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context, VolumeLockService.class);
        packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
    }

    /**
     * isMaxBar decides the direction applied to the live volume: a max bar only pulls the volume
     * down to its value, a min bar only pushes it up.
     */
    private void bindVolumeSeekBar(SeekBar seekBar, int streamType, String prefKey, boolean isMaxBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Voice call bars never rest at 0. setProgress(1) re-enters this listener with
                // fromUser false, and that nested pass stores 1 before this outer pass goes on.
                if (seekBar == voiceCallMinBar) {
                    if (seekBar.getProgress() == 0) seekBar.setProgress(1);
                }

                if (seekBar == voiceCallMaxBar) {
                    if (seekBar.getProgress() == 0) seekBar.setProgress(1);
                }

                // Ring, notification, alarm and system max bars are also floored at 1; the media
                // and DTMF max bars may reach 0.
                if (seekBar == ringMaxBar || seekBar == notificationMaxBar
                        || seekBar == alarmMaxBar || seekBar == systemMaxBar) {
                    if (seekBar.getProgress() == 0) seekBar.setProgress(1);
                }

                // Keep each max bar at or above its min bar and each min bar at or below its max bar
                if (fromUser) {
                    // Compares the original progress argument, not the floored value. Example:
                    // ring min is 2 and the user drags ring max to 0; the floor sets 1, then 0 < 2
                    // sets 2, and 2 is what gets saved below.
                    if (seekBar.getId() == mediaMaxBar.getId()) {
                        if (progress < mediaMinBar.getProgress())
                            seekBar.setProgress(mediaMinBar.getProgress());
                    } else if (seekBar.getId() == ringMaxBar.getId()) {
                        if (progress < ringMinBar.getProgress())
                            seekBar.setProgress(ringMinBar.getProgress());
                    } else if (seekBar.getId() == notificationMaxBar.getId()) {
                        if (progress < notificationMinBar.getProgress()) {
                            seekBar.setProgress(notificationMinBar.getProgress());
                        }
                    } else if (seekBar.getId() == alarmMaxBar.getId()) {
                        if (progress < alarmMinBar.getProgress())
                            seekBar.setProgress(alarmMinBar.getProgress());
                    } else if (seekBar.getId() == systemMaxBar.getId()) {
                        if (progress < systemMinBar.getProgress())
                            seekBar.setProgress(systemMinBar.getProgress());
                    } else if (seekBar.getId() == voiceCallMaxBar.getId()) {
                        if (progress < voiceCallMinBar.getProgress())
                            seekBar.setProgress(voiceCallMinBar.getProgress());
                    } else if (seekBar.getId() == dtmfMaxBar.getId()) {
                        if (progress < dtmfMinBar.getProgress())
                            seekBar.setProgress(dtmfMinBar.getProgress());
                    } else if (seekBar.getId() == mediaMinBar.getId()) {
                        // Each min bar is capped at its max bar's value. The clamping setProgress
                        // runs this listener again with fromUser false, so that pass skips the
                        // clamping block.
                        if (progress > mediaMaxBar.getProgress())
                            seekBar.setProgress(mediaMaxBar.getProgress());
                    } else if (seekBar.getId() == ringMinBar.getId()) {
                        if (progress > ringMaxBar.getProgress())
                            seekBar.setProgress(ringMaxBar.getProgress());
                    } else if (seekBar.getId() == notificationMinBar.getId()) {
                        if (progress > notificationMaxBar.getProgress())
                            seekBar.setProgress(notificationMaxBar.getProgress());
                    } else if (seekBar.getId() == alarmMinBar.getId()) {
                        if (progress > alarmMaxBar.getProgress())
                            seekBar.setProgress(alarmMaxBar.getProgress());
                    } else if (seekBar.getId() == systemMinBar.getId()) {
                        if (progress > systemMaxBar.getProgress())
                            seekBar.setProgress(systemMaxBar.getProgress());
                    } else if (seekBar.getId() == voiceCallMinBar.getId()) {
                        if (progress > voiceCallMaxBar.getProgress())
                            seekBar.setProgress(voiceCallMaxBar.getProgress());
                    } else if (seekBar.getId() == dtmfMinBar.getId()) {
                        if (progress > dtmfMaxBar.getProgress())
                            seekBar.setProgress(dtmfMaxBar.getProgress());
                    }
                }

                // Reads the live volume to test it against the new limit. Example: a max bar at 5
                // with the stream at 7 sets the stream to 5 and shows the system volume UI; with
                // the stream at 3 nothing changes.
                int currentVolume = audioManager.getStreamVolume(streamType);
                int selectedVolume = seekBar.getProgress();
                if (serviceToggle.isChecked()) {
                    if ((isMaxBar && currentVolume > selectedVolume) || (!isMaxBar && currentVolume < selectedVolume)) {
                        audioManager.setStreamVolume(streamType, selectedVolume, AudioManager.FLAG_SHOW_UI);
                    }
                }

                // Saved on every change: user drags, nested passes from the setProgress calls
                // above, and programmatic changes such as those in refreshMinSeekBars.
                prefsEditor.putInt(prefKey, seekBar.getProgress());
                CompatUtils.commitEditor(prefsEditor);

                // Null when no service instance exists; then only the preferences hold the new
                // limit until the service reads them.
                VolumeLockService service = VolumeLockService.getInstance();
                if (service != null) {
                    if (seekBar.getId() == mediaMaxBar.getId()) {
                        // Routes the hardware volume keys to the stream just adjusted while this
                        // activity is in front, and copies the limit into the matching service
                        // field. Both happen only when a service instance exists.
                        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        service.maxMediaVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == ringMaxBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_RING);
                        service.maxRingVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == notificationMaxBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
                        service.maxNotificationVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == alarmMaxBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_ALARM);
                        service.maxAlarmVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == systemMaxBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
                        service.maxSystemVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == voiceCallMaxBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        service.maxVoiceCallVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == dtmfMaxBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_DTMF);
                        service.maxDtmfVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == mediaMinBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        service.minMediaVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == ringMinBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_RING);
                        service.minRingVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == notificationMinBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
                        service.minNotificationVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == alarmMinBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_ALARM);
                        service.minAlarmVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == systemMinBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
                        service.minSystemVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == voiceCallMinBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        service.minVoiceCallVolume = seekBar.getProgress();
                    } else if (seekBar.getId() == dtmfMinBar.getId()) {
                        setVolumeControlStream(AudioManager.STREAM_DTMF);
                        service.minDtmfVolume = seekBar.getProgress();
                    }
                }
            }
        });
    }

    /**
     * Keeps a label pair at equal width by widening the narrower one before each draw. The
     * listener is never removed, and returning true lets each draw go ahead.
     */
    private void syncTextWidths(final TextView leftText, final TextView rightText) {
        rightText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int leftWidth = leftText.getWidth();
                int rightWidth = rightText.getWidth();
                if (leftWidth < rightWidth) leftText.setWidth(rightWidth);
                else if (leftWidth > rightWidth) rightText.setWidth(leftWidth);
                return true;
            }
        });
    }

    /**
     * Returns true when the NotificationManager is unavailable or the API is below 23, so on those
     * devices the ring, notification and alarm min bars are always usable.
     */
    static boolean hasNotificationPolicyAccess(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null || Build.VERSION.SDK_INT < 23) return true;
        return CompatUtils.isPolicyAccessGranted(notificationManager, context);
    }

    /**
     * Sets the seven stream icons and ignores any exception thrown while loading a drawable. On
     * API 16 and up it also hides the icons from accessibility services.
     */
    private void loadVolumeIcons() {
        ImageView alarmImage = (ImageView) findViewById(R.id.imgAlarm);
        ImageView dtmfImage = (ImageView) findViewById(R.id.imgDTMF);
        ImageView mediaImage = (ImageView) findViewById(R.id.imgMedia);
        ImageView notificationImage = (ImageView) findViewById(R.id.imgNotification);
        ImageView ringImage = (ImageView) findViewById(R.id.imgRing);
        ImageView systemImage = (ImageView) findViewById(R.id.imgSystem);
        ImageView voiceCallImage = (ImageView) findViewById(R.id.imgVoiceCall);

        try {
            alarmImage.setImageResource(R.drawable.ic_alarm);
            dtmfImage.setImageResource(R.drawable.ic_dtmf);
            mediaImage.setImageResource(R.drawable.ic_media);
            notificationImage.setImageResource(R.drawable.ic_notification);
            ringImage.setImageResource(R.drawable.ic_ring);
            systemImage.setImageResource(R.drawable.ic_system);
            voiceCallImage.setImageResource(R.drawable.ic_voice_call);
        } catch (Exception ignored) {
        }

        if (Build.VERSION.SDK_INT >= 16) {
            CompatUtils.hideFromAccessibility(alarmImage);
            CompatUtils.hideFromAccessibility(dtmfImage);
            CompatUtils.hideFromAccessibility(mediaImage);
            CompatUtils.hideFromAccessibility(notificationImage);
            CompatUtils.hideFromAccessibility(ringImage);
            CompatUtils.hideFromAccessibility(systemImage);
            CompatUtils.hideFromAccessibility(voiceCallImage);
        }
    }

    /**
     * Returns the app's notification settings screen on API 26 and up, the app details screen on
     * 21 to 25, and null below 21.
     */
    private Intent buildNotificationSettingsIntent() {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationInfo().packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (Build.VERSION.SDK_INT >= 21) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplicationInfo().packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built first because onCreate checks it later to choose which hide-notification controls
        // to show.
        hideNotificationIntent = buildNotificationSettingsIntent();

        // The theme must be set before super.onCreate and setContentView for it to take effect;
        // invertIcons stays true only in night mode on API 8 and up.
        if (Build.VERSION.SDK_INT < 8 || !CompatUtils.isNightMode(getResources().getConfiguration())) {
            setTheme(R.style.AppTheme);
            invertIcons = false;
        }

        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Applies the stored language before the layout is inflated, so the screen's strings load
        // in that language.
        LanguageHelper.applyStoredLanguage(this, prefs, R.string.app_name);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadVolumeIcons();

        EulaDialog eula = new EulaDialog(this);
        eula.showIfNotAccepted();

        // Inverts the icon colors for the dark theme
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1,
                0, 255, 0, 0, 0, 1, 0});

        // Looks the icons up again to apply the dark-theme filter after loadVolumeIcons has set
        // their images.
        ImageView mediaImage = (ImageView) findViewById(R.id.imgMedia);
        ImageView ringImage = (ImageView) findViewById(R.id.imgRing);
        ImageView notificationImage = (ImageView) findViewById(R.id.imgNotification);
        ImageView alarmImage = (ImageView) findViewById(R.id.imgAlarm);
        ImageView systemImage = (ImageView) findViewById(R.id.imgSystem);
        ImageView voiceCallImage = (ImageView) findViewById(R.id.imgVoiceCall);
        ImageView dtmfImage = (ImageView) findViewById(R.id.imgDTMF);

        if (invertIcons) {
            mediaImage.setColorFilter(colorFilter);
            ringImage.setColorFilter(colorFilter);
            notificationImage.setColorFilter(colorFilter);
            alarmImage.setColorFilter(colorFilter);
            systemImage.setColorFilter(colorFilter);
            voiceCallImage.setColorFilter(colorFilter);
            dtmfImage.setColorFilter(colorFilter);
        }

        // All fourteen bars are looked up before any listener is bound, because each listener
        // compares its bar against every bar field.
        mediaMaxBar = (SeekBar) findViewById(R.id.skbMediaMax);
        mediaMinBar = (SeekBar) findViewById(R.id.skbMediaMin);
        ringMaxBar = (SeekBar) findViewById(R.id.skbRingMax);
        ringMinBar = (SeekBar) findViewById(R.id.skbRingMin);
        notificationMaxBar = (SeekBar) findViewById(R.id.skbNotificationMax);
        notificationMinBar = (SeekBar) findViewById(R.id.skbNotificationMin);
        alarmMaxBar = (SeekBar) findViewById(R.id.skbAlarmMax);
        alarmMinBar = (SeekBar) findViewById(R.id.skbAlarmMin);
        systemMaxBar = (SeekBar) findViewById(R.id.skbSystemMax);
        systemMinBar = (SeekBar) findViewById(R.id.skbSystemMin);
        voiceCallMaxBar = (SeekBar) findViewById(R.id.skbVoiceCallMax);
        voiceCallMinBar = (SeekBar) findViewById(R.id.skbVoiceCallMin);
        dtmfMaxBar = (SeekBar) findViewById(R.id.skbDTMFMax);
        dtmfMinBar = (SeekBar) findViewById(R.id.skbDTMFMin);

        TextView mediaMaxText = (TextView) findViewById(R.id.txtMediaMax);
        TextView mediaMinText = (TextView) findViewById(R.id.txtMediaMin);
        TextView ringMaxText = (TextView) findViewById(R.id.txtRingMax);
        TextView ringMinText = (TextView) findViewById(R.id.txtRingMin);
        TextView notificationMaxText = (TextView) findViewById(R.id.txtNotificationMax);
        TextView notificationMinText = (TextView) findViewById(R.id.txtNotificationMin);
        TextView alarmMaxText = (TextView) findViewById(R.id.txtAlarmMax);
        TextView alarmMinText = (TextView) findViewById(R.id.txtAlarmMin);
        TextView systemMaxText = (TextView) findViewById(R.id.txtSystemMax);
        TextView systemMinText = (TextView) findViewById(R.id.txtSystemMin);
        TextView voiceCallMaxText = (TextView) findViewById(R.id.txtVoiceCallMax);
        TextView voiceCallMinText = (TextView) findViewById(R.id.txtVoiceCallMin);
        TextView dtmfMaxText = (TextView) findViewById(R.id.txtDTMFMax);
        TextView dtmfMinText = (TextView) findViewById(R.id.txtDTMFMin);

        // Links each text label to its bar for accessibility on API 17 and up.
        if (Build.VERSION.SDK_INT >= 17) {
            CompatUtils.setLabelForView(mediaMaxText, R.id.skbMediaMax);
            CompatUtils.setLabelForView(mediaMinText, R.id.skbMediaMin);
            CompatUtils.setLabelForView(ringMaxText, R.id.skbRingMax);
            CompatUtils.setLabelForView(ringMinText, R.id.skbRingMin);
            CompatUtils.setLabelForView(notificationMaxText, R.id.skbNotificationMax);
            CompatUtils.setLabelForView(notificationMinText, R.id.skbNotificationMin);
            CompatUtils.setLabelForView(alarmMaxText, R.id.skbAlarmMax);
            CompatUtils.setLabelForView(alarmMinText, R.id.skbAlarmMin);
            CompatUtils.setLabelForView(systemMaxText, R.id.skbSystemMax);
            CompatUtils.setLabelForView(systemMinText, R.id.skbSystemMin);
            CompatUtils.setLabelForView(voiceCallMaxText, R.id.skbVoiceCallMax);
            CompatUtils.setLabelForView(voiceCallMinText, R.id.skbVoiceCallMin);
            CompatUtils.setLabelForView(dtmfMaxText, R.id.skbDTMFMax);
            CompatUtils.setLabelForView(dtmfMinText, R.id.skbDTMFMin);
        }

        // Gives each stream's max and min labels one shared width.
        syncTextWidths(mediaMaxText, mediaMinText);
        syncTextWidths(ringMaxText, ringMinText);
        syncTextWidths(notificationMaxText, notificationMinText);
        syncTextWidths(alarmMaxText, alarmMinText);
        syncTextWidths(systemMaxText, systemMinText);
        syncTextWidths(voiceCallMaxText, voiceCallMinText);
        syncTextWidths(dtmfMaxText, dtmfMinText);

        serviceToggle = (ToggleButton) findViewById(R.id.btnService);

        // If a service instance already exists when the screen opens, the toggle is checked and
        // the component is enabled, so bar moves start changing live volumes right away.
        if (VolumeLockService.getInstance() != null) {
            serviceToggle.setChecked(true);
            setServiceEnabled(context, true, prefs);
        }

        serviceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The component is enabled before the service starts and disabled only after
                // stopService. On API 26 and up the service is started as a foreground service.
                if (serviceToggle.isChecked()) {
                    setServiceEnabled(context, true, prefs);
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(new Intent(context, VolumeLockService.class));
                    } else {
                        startService(new Intent(context, VolumeLockService.class));
                    }
                } else {
                    stopService(new Intent(context, VolumeLockService.class));
                    setServiceEnabled(context, false, prefs);
                }
            }
        });

        // Must be set before any bar listener runs, since the listener reads and sets stream
        // volumes through it; the listeners are bound only further down.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The lytPhone1 to lytPhone3 rows are hidden only when the device lacks telephony and
        // SHOW_RING is false; in that case the notice text is also set.
        if (!CompatUtils.hasTelephony(getPackageManager()) && !prefs.getBoolean("SHOW_RING", false)) {
            findViewById(R.id.lytPhone1).setVisibility(View.GONE);
            findViewById(R.id.lytPhone2).setVisibility(View.GONE);
            findViewById(R.id.lytPhone3).setVisibility(View.GONE);
            TextView noticeText = (TextView) findViewById(R.id.txtNotice);
            noticeText.setText(R.string.notice);
        }

        // The voice call, DTMF and system rows stay hidden unless their SHOW_ preference is true;
        // each defaults to false.
        if (!prefs.getBoolean("SHOW_VOICE_CALL", false)) {
            findViewById(R.id.lytPhone4).setVisibility(View.GONE);
            findViewById(R.id.lytPhone5).setVisibility(View.GONE);
            findViewById(R.id.lytPhone6).setVisibility(View.GONE);
        }

        if (!prefs.getBoolean("SHOW_DTMF", false)) {
            findViewById(R.id.lytPhone7).setVisibility(View.GONE);
            findViewById(R.id.lytPhone8).setVisibility(View.GONE);
            findViewById(R.id.lytPhone9).setVisibility(View.GONE);
        }

        if (!prefs.getBoolean("SHOW_SYSTEM", false)) {
            findViewById(R.id.lytSystem1).setVisibility(View.GONE);
            findViewById(R.id.lytSystem2).setVisibility(View.GONE);
            findViewById(R.id.lytSystem3).setVisibility(View.GONE);
        }

        // Each bar's range is the stream's max volume, and a max bar starts at its stored value
        // or, with none stored, at that max. The listener is bound only after setProgress, so the
        // initial load neither saves prefs nor changes volumes.
        mediaMaxBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mediaMaxBar.setProgress(prefs.getInt("MaxMediaVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        bindVolumeSeekBar(mediaMaxBar, AudioManager.STREAM_MUSIC, "MaxMediaVolume", true);

        ringMaxBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        ringMaxBar.setProgress(prefs.getInt("MaxRingVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
        bindVolumeSeekBar(ringMaxBar, AudioManager.STREAM_RING, "MaxRingVolume", true);

        notificationMaxBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        notificationMaxBar.setProgress(prefs.getInt("MaxNotificationVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
        bindVolumeSeekBar(notificationMaxBar, AudioManager.STREAM_NOTIFICATION, "MaxNotificationVolume", true);

        alarmMaxBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        alarmMaxBar.setProgress(prefs.getInt("MaxAlarmVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));
        bindVolumeSeekBar(alarmMaxBar, AudioManager.STREAM_ALARM, "MaxAlarmVolume", true);

        systemMaxBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
        systemMaxBar.setProgress(prefs.getInt("MaxSystemVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)));
        bindVolumeSeekBar(systemMaxBar, AudioManager.STREAM_SYSTEM, "MaxSystemVolume", true);

        voiceCallMaxBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        voiceCallMaxBar.setProgress(prefs.getInt("MaxVoiceCallVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)));
        bindVolumeSeekBar(voiceCallMaxBar, AudioManager.STREAM_VOICE_CALL, "MaxVoiceCallVolume", true);

        dtmfMaxBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF));
        dtmfMaxBar.setProgress(prefs.getInt("MaxDTMFVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF)));
        bindVolumeSeekBar(dtmfMaxBar, AudioManager.STREAM_DTMF, "MaxDTMFVolume", true);

        // Min bars start at their stored value, or at 0 when nothing is stored.
        mediaMinBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mediaMinBar.setProgress(prefs.getInt("MinMediaVolume", 0));
        bindVolumeSeekBar(mediaMinBar, AudioManager.STREAM_MUSIC, "MinMediaVolume", false);

        ringMinBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        ringMinBar.setProgress(prefs.getInt("MinRingVolume", 0));
        bindVolumeSeekBar(ringMinBar, AudioManager.STREAM_RING, "MinRingVolume", false);

        notificationMinBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        notificationMinBar.setProgress(prefs.getInt("MinNotificationVolume", 0));
        bindVolumeSeekBar(notificationMinBar, AudioManager.STREAM_NOTIFICATION, "MinNotificationVolume", false);

        alarmMinBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        alarmMinBar.setProgress(prefs.getInt("MinAlarmVolume", 0));
        bindVolumeSeekBar(alarmMinBar, AudioManager.STREAM_ALARM, "MinAlarmVolume", false);

        systemMinBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
        systemMinBar.setProgress(prefs.getInt("MinSystemVolume", 0));
        bindVolumeSeekBar(systemMinBar, AudioManager.STREAM_SYSTEM, "MinSystemVolume", false);

        voiceCallMinBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        // Voice call min defaults to 1, which matches the listener's floor of 1 for both voice
        // call bars.
        voiceCallMinBar.setProgress(prefs.getInt("MinVoiceCallVolume", 1));
        bindVolumeSeekBar(voiceCallMinBar, AudioManager.STREAM_VOICE_CALL, "MinVoiceCallVolume", false);

        dtmfMinBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF));
        dtmfMinBar.setProgress(prefs.getInt("MinDTMFVolume", 0));
        bindVolumeSeekBar(dtmfMinBar, AudioManager.STREAM_DTMF, "MinDTMFVolume", false);

        // There are three cases. A resolvable settings intent gets a button that opens it; API 21
        // and up with no handler hides the whole section; below 21, a checkbox stores the
        // hideNotification flag instead.
        if (hideNotificationIntent != null && hideNotificationIntent.resolveActivity(getPackageManager()) != null) {
            TextView hideText = (TextView) findViewById(R.id.txtHideNotifications);
            Button hideBtn = (Button) findViewById(R.id.btnHideNotifications);
            CompatUtils.setLabelForView(hideText, R.id.btnHideNotifications);
            hideBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(hideNotificationIntent);
                }
            });

        } else if (Build.VERSION.SDK_INT >= 21) {
            LinearLayout hideLayout = (LinearLayout) findViewById(R.id.lytHideNotifications);
            hideLayout.setVisibility(View.GONE);
        } else {
            CheckBox hideNotificationCheck = (CheckBox) findViewById(R.id.chbHideNotification);
            hideNotificationCheck.setVisibility(View.VISIBLE);
            hideNotificationCheck.setChecked(prefs.getBoolean("hideNotification", false));
            TextView hideText = (TextView) findViewById(R.id.txtHideNotifications);
            Button hideBtn = (Button) findViewById(R.id.btnHideNotifications);
            hideText.setVisibility(View.GONE);
            hideBtn.setVisibility(View.GONE);

            final CompoundButton.OnCheckedChangeListener notificationPreferenceListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefsEditor.putBoolean("hideNotification", isChecked);
                    CompatUtils.commitEditor(prefsEditor);
                    // Restart the running service so it picks up the new setting
                    if (VolumeLockService.getInstance() != null) {
                        // Only a running instance is restarted, stop first and then start; when
                        // none exists, the flag is only stored and is read at the next start.
                        stopService(new Intent(context, VolumeLockService.class));
                        startService(new Intent(context, VolumeLockService.class));
                    }
                }
            };

            hideNotificationCheck.setOnCheckedChangeListener(notificationPreferenceListener);
        }

        if (Build.VERSION.SDK_INT >= 17) {
            TextView noticeText = (TextView) findViewById(R.id.txtDoNotDisturbInfo);
            CompatUtils.setLabelForView(noticeText, R.id.btnDoNotDisturb);
        }

        Button doNotDisturbBtn = (Button) findViewById(R.id.btnDoNotDisturb);
        doNotDisturbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Do Not Disturb access screen; when the user comes back,
                // onResume calls refreshMinSeekBars to pick up a new grant.
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        });

        if (Build.VERSION.SDK_INT >= 26)
            CompatUtils.fixTouchscreenFocus(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // On API 11 and up, the buy item is shown as an action through CompatUtils instead of
        // staying only in the overflow menu.
        if (Build.VERSION.SDK_INT >= 11) {
            MenuItem buyFullItem = menu.findItem(R.id.itmBuyFull);
            CompatUtils.showMenuItemAsAction(buyFullItem);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;

        switch (item.getItemId()) {
            case R.id.itmBuyFull:
                // Opens the storeLink string in a viewer if one resolves, otherwise shows a short
                // error toast; the item counts as handled either way.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.storeLink)));
                if (browserIntent.resolveActivity(getPackageManager()) == null) {
                    Toast.makeText(this, getString(R.string.linkError), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(browserIntent);
                }
                eventConsumed = true;
                break;
            case R.id.itmSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                eventConsumed = true;
                break;
            case R.id.itmAbout:
                startActivity(new Intent(this, AboutActivity.class));
                eventConsumed = true;
                break;
            default:
                // Items not matched here go to the superclass, which decides whether the event is
                // consumed.
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return eventConsumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks Do Not Disturb access each time the screen resumes, for example after returning
        // from the access settings screen.
        refreshMinSeekBars();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumed) {
        super.onTopResumedActivityChanged(isTopResumed);
        // Also rechecks when the activity regains top-resumed focus. Android calls this only on
        // API 29 and up, so onResume covers older devices.
        refreshMinSeekBars();
    }
}
