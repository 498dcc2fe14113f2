package com.norriren.audiovolumelocklite;

import static com.norriren.audiovolumelocklite.TestSupport.app;
import static com.norriren.audiovolumelocklite.TestSupport.audio;
import static com.norriren.audiovolumelocklite.TestSupport.idleMain;
import static com.norriren.audiovolumelocklite.TestSupport.prefs;
import static com.norriren.audiovolumelocklite.TestSupport.setPolicyAccess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VolumeLockServiceTest {
    private ServiceController<VolumeLockService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private void start(int startId) {
        if (service == null) service = Robolectric.buildService(VolumeLockService.class).create();
        service.startCommand(0, startId);
        // Waits until the service's own thread has loaded the limits.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("ServiceStartArguments".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
    }

    /** A Settings.System change, as the volume keys make one. */
    private static void settingsChanged() {
        app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idleMain();
    }

    private static final int[] STREAMS = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_ALARM, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING,
            AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_DTMF};

    /** Volumes in the order of STREAMS: music, notification, alarm, system, ring, voice call, DTMF. */
    private static void setVolumes(int... volumes) {
        for (int i = 0; i < STREAMS.length; i++) audio().setStreamVolume(STREAMS[i], volumes[i], 0);
    }

    private static void assertVolumes(int... expected) {
        int[] actual = new int[STREAMS.length];
        for (int i = 0; i < STREAMS.length; i++) actual[i] = volume(STREAMS[i]);
        assertArrayEquals(expected, actual);
    }

    private static int volume(int stream) {
        return audio().getStreamVolume(stream);
    }

    @Test
    public void startedServicePutsVolumesBackInRangeAfterOneSecond() throws InterruptedException {
        prefs().edit().putInt("MaxMediaVolume", 5).putInt("MinAlarmVolume", 3).commit();
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        service = Robolectric.buildService(VolumeLockService.class).create().startCommand(0, 1);
        for (int i = 0; i < 50 && volume(AudioManager.STREAM_MUSIC) != 5; i++) Thread.sleep(100);
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
        assertEquals(3, volume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void settingsChangeClampsEachStreamAndExtraStreamsOnlyWhenLocked() {
        prefs().edit().putInt("MaxMediaVolume", 5).putInt("MinNotificationVolume", 2).putInt("MaxAlarmVolume", 4)
                .putInt("MaxSystemVolume", 3).putInt("MaxRingVolume", 3).putInt("MaxVoiceCallVolume", 3)
                .putInt("MaxDTMFVolume", 3).putInt("MinSystemVolume", 2).commit();
        start(1);
        setVolumes(10, 0, 7, 7, 7, 7, 15);
        settingsChanged();
        assertVolumes(5, 2, 4, 7, 7, 7, 15);

        prefs().edit().putBoolean("SHOW_SYSTEM", true).putBoolean("SHOW_RING", true)
                .putBoolean("SHOW_VOICE_CALL", true).putBoolean("SHOW_DTMF", true).commit();
        start(2);
        settingsChanged();
        assertVolumes(5, 2, 4, 3, 3, 3, 3);
        audio().setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
        settingsChanged();
        assertEquals(2, volume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void withoutPolicyAccessRingNotificationAndAlarmAreNotRaised() {
        setPolicyAccess(false);
        prefs().edit().putInt("MinAlarmVolume", 3).putInt("MinNotificationVolume", 3).putInt("MinRingVolume", 3)
                .putBoolean("SHOW_RING", true).putInt("MinMediaVolume", 2).commit();
        start(1);
        setVolumes(0, 1, 1, 1, 1, 1, 1);
        settingsChanged();
        assertVolumes(2, 1, 1, 1, 1, 1, 1);

        setPolicyAccess(true);
        settingsChanged();
        assertEquals(3, volume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void stoppingAfterRepeatedStartsLeavesNoObserverAndALateChangeIsHarmless() {
        start(1);
        start(2);
        app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        service.destroy();
        service = null;
        idleMain();
        assertTrue(shadowOf(app().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }
}
