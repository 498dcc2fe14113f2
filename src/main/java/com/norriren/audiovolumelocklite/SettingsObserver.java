package com.norriren.audiovolumelocklite;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Enforces volumes as soon as Settings.System changes, instead of waiting for the timer.
 */
class SettingsObserver extends ContentObserver {
    SettingsObserver(Handler handler) {
        super(handler);
    }

    @Override
	public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Registered only by the running service, which sets the instance in onCreate. A change
        // posted just before the service stopped finds none.
        VolumeLockService service = VolumeLockService.getInstance();
        if (service != null) service.enforceVolumes();
    }
}
