/*
 * Keeps audio stream volumes inside stored min/max limits while running as a started, usually
 * foreground, service. Each start command posts a message to a background HandlerThread. Its
 * handler reloads every limit and lock flag from the "settings" preferences, then starts a Timer
 * chain that calls enforceVolumes after one second and every ten seconds after that. A
 * SettingsObserver on Settings.System adds an enforcement run whenever a system setting changes.
 * Media, notification and alarm are always clamped, while system, ring, voice call and DTMF are
 * clamped only when their lock flag is set. The static instance lets SettingsActivity update the
 * package-private fields while the service runs.
 */
package com.norriren.audiovolumelocklite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class VolumeLockService extends Service {
	private ServiceHandler handler;
	private AudioManager audioManager;
	SharedPreferences prefs;
	/**
	 * Limits are in stream volume steps. These initial values hold only until the handler loads
	 * the preferences.
	 */
	int
	maxMediaVolume = 0, 
	maxRingVolume = 1, 
	maxNotificationVolume = 1, 
	maxAlarmVolume = 1, 
	maxSystemVolume = 1,
	maxVoiceCallVolume = 1,
	maxDtmfVolume = 0,
	minMediaVolume = 0, 
	minRingVolume = 0, 
	minNotificationVolume = 0, 
	minAlarmVolume = 0, 
	minSystemVolume = 0,
	minVoiceCallVolume = 1,
	minDtmfVolume = 0;
	private SettingsObserver volumeObserver;
	/**
	 * Lock flags for the streams that are clamped only on request. ringLocked is also forced on
	 * when the device reports telephony.
	 */
	boolean ringLocked, dtmfLocked, voiceCallLocked, systemLocked;
	/**
	 * True while the ring, notification and alarm minimums hold their stored values, and false
	 * while they are zeroed for lack of policy access. enforceVolumes uses it to reload those
	 * minimums once, on the first run after access appears.
	 */
	private boolean minsApplied = false;
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static VolumeLockService instance = null;
    /**
     * Runs every enforcement task on its own thread and is cancelled in onDestroy.
     */
    private final Timer timer = new Timer();
    /**
     * Returns the running service, or null when it is not running.
     */
    static VolumeLockService getInstance()
    {
           return instance;
    }

    /**
     * Each task schedules its successor ten seconds out before it enforces, so the chain always
     * keeps one pending task. interval is in seconds: 1 becomes 1000 ms. purge only removes
     * cancelled tasks from the queue.
     */
    private void scheduleEnforcement(final int interval) {
        this.timer.purge();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                scheduleEnforcement(10);
                enforceVolumes();
            }
        };
        timer.schedule(task, interval * 1000);
    }

    void enforceVolumes() {
        final AudioManager audio = this.audioManager;
        // Without notification policy access, the ring, notification and alarm minimums are set to
        // 0, so those streams are only ever lowered. With access, the stored minimums are read
        // again only if they were zeroed before.
        if (MainActivity.hasNotificationPolicyAccess(this)) {
            if (!minsApplied) {
                minRingVolume = this.prefs.getInt("MinRingVolume", 0);
                minNotificationVolume = this.prefs.getInt("MinNotificationVolume", 0);
                minAlarmVolume = this.prefs.getInt("MinAlarmVolume", 0);
                minsApplied = true;
            }
        } else {
            minRingVolume = minNotificationVolume = minAlarmVolume = 0;
            minsApplied = false;
        }
        // The upper limit is checked first and the lower limit only otherwise. For example, with
        // max 10 and min 3, a volume of 12 becomes 10 and a volume of 1 becomes 3. FLAG_SHOW_UI
        // shows the system volume panel on each correction.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) > maxMediaVolume) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxMediaVolume, AudioManager.FLAG_SHOW_UI);
        } else if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) < minMediaVolume) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, minMediaVolume, AudioManager.FLAG_SHOW_UI);
        }
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > maxNotificationVolume) {
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxNotificationVolume, AudioManager.FLAG_SHOW_UI);
        } else if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) < minNotificationVolume) {
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, minNotificationVolume, AudioManager.FLAG_SHOW_UI);
        }
        if (audio.getStreamVolume(AudioManager.STREAM_ALARM) > maxAlarmVolume) {
            audio.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarmVolume, AudioManager.FLAG_SHOW_UI);
        } else if (audio.getStreamVolume(AudioManager.STREAM_ALARM) < minAlarmVolume) {
            audio.setStreamVolume(AudioManager.STREAM_ALARM, minAlarmVolume, AudioManager.FLAG_SHOW_UI);
        }
        // This is the same clamp gated by the lock flag. When unlocked, the outer test is true and
        // the inner one false, so nothing changes. When locked, a volume above max drops to max
        // and one below min rises to min.
        if (!systemLocked || audio.getStreamVolume(AudioManager.STREAM_SYSTEM) <= maxSystemVolume) {
            if (systemLocked && audio.getStreamVolume(AudioManager.STREAM_SYSTEM) < minSystemVolume) {
                audio.setStreamVolume(AudioManager.STREAM_SYSTEM, minSystemVolume, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            audio.setStreamVolume(AudioManager.STREAM_SYSTEM, maxSystemVolume, AudioManager.FLAG_SHOW_UI);
        }
        if (!ringLocked || audio.getStreamVolume(AudioManager.STREAM_RING) <= maxRingVolume) {
            if (ringLocked && audio.getStreamVolume(AudioManager.STREAM_RING) < minRingVolume) {
                audio.setStreamVolume(AudioManager.STREAM_RING, minRingVolume, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            audio.setStreamVolume(AudioManager.STREAM_RING, maxRingVolume, AudioManager.FLAG_SHOW_UI);
        }
        if (!voiceCallLocked || audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) <= maxVoiceCallVolume) {
            if (voiceCallLocked && audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < minVoiceCallVolume) {
                audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, minVoiceCallVolume, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVoiceCallVolume, AudioManager.FLAG_SHOW_UI);
        }
        if (!dtmfLocked || audio.getStreamVolume(AudioManager.STREAM_DTMF) <= maxDtmfVolume) {
            if (dtmfLocked && audio.getStreamVolume(AudioManager.STREAM_DTMF) < minDtmfVolume) {
                audio.setStreamVolume(AudioManager.STREAM_DTMF, minDtmfVolume, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            audio.setStreamVolume(AudioManager.STREAM_DTMF, maxDtmfVolume, AudioManager.FLAG_SHOW_UI);
        }
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			// Runs on the background thread for each start command. Max limits default to the
			// stream's maximum, and min limits default to 0, except voice call, which defaults to
			// 1.
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			maxMediaVolume = prefs.getInt("MaxMediaVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			maxRingVolume = prefs.getInt("MaxRingVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
			maxNotificationVolume = prefs.getInt("MaxNotificationVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
			maxAlarmVolume = prefs.getInt("MaxAlarmVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
			maxSystemVolume = prefs.getInt("MaxSystemVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
			maxVoiceCallVolume = prefs.getInt("MaxVoiceCallVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
			maxDtmfVolume = prefs.getInt("MaxDTMFVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF));
			minMediaVolume = prefs.getInt("MinMediaVolume", 0);
			if (MainActivity.hasNotificationPolicyAccess(VolumeLockService.this)) {
				minRingVolume = prefs.getInt("MinRingVolume", 0);
				minNotificationVolume = prefs.getInt("MinNotificationVolume", 0);
				minAlarmVolume = prefs.getInt("MinAlarmVolume", 0);
				minsApplied = true;
			} else {
				minRingVolume = minNotificationVolume = minAlarmVolume = 0;
				minsApplied = false;
			}
			minSystemVolume = prefs.getInt("MinSystemVolume", 0);
			minVoiceCallVolume = prefs.getInt("MinVoiceCallVolume", 1) ;
			minDtmfVolume = prefs.getInt("MinDTMFVolume", 0);
			// Telephony devices always lock the ring stream. SHOW_RING only matters on devices
			// without telephony, which are the only ones where SettingsActivity shows that
			// checkbox.
			ringLocked = CompatUtils.hasTelephony(getPackageManager()) || prefs.getBoolean("SHOW_RING", false);
			dtmfLocked = prefs.getBoolean("SHOW_DTMF", false);
			systemLocked = prefs.getBoolean("SHOW_SYSTEM", false);
			voiceCallLocked= prefs.getBoolean("SHOW_VOICE_CALL", false);

		    // Enforcement starts one second after the limits are loaded.
		    scheduleEnforcement(1);
		}
	}
	@Override
	public void onCreate() {
	  // Start messages are handled on this background thread, not the main thread. Its looper is
	  // quit in onDestroy.
	  HandlerThread thread = new HandlerThread("ServiceStartArguments", 
	          Process.THREAD_PRIORITY_BACKGROUND);
	  thread.start();
	  
	  // Published before any start message, so SettingsActivity and SettingsObserver can reach the
	  // live fields.
	  instance = this;
      this.prefs = instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
	  Looper serviceLooper = thread.getLooper();
	  handler = new ServiceHandler(serviceLooper);
	  PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
	  // The notification is shown on every device from API 21, and below that unless
	  // hideNotification is set. startForeground runs only when the notification is built.
	  if (Build.VERSION.SDK_INT >= 21 || !prefs.getBoolean("hideNotification", false)) {
		  Notification notification;
		  if (Build.VERSION.SDK_INT >= 26) {
			  NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			  // Notifications need a channel from API 26. Creating a channel with an existing id
			  // does not add a second one.
			  NotificationChannel channel = new NotificationChannel("com.norriren.audiovolumelocklite.Notification", getText(R.string.notification_title), NotificationManager.IMPORTANCE_LOW);
			  manager.createNotificationChannel(channel);
			  notification = new Notification.Builder(this, channel.getId())
		  	  	.setContentTitle(getText(R.string.notification_title))
		  	  	.setContentText(getText(R.string.serviceDescription))
		  	  	.setSmallIcon(R.drawable.ic_service_notification)
		  	  	.setContentIntent(contentIntent)
		  	  	.setTicker(getText(R.string.notification_title))
		  	  	.build();
		  } else if (Build.VERSION.SDK_INT >= 11) {
			   Notification.Builder builder = new Notification.Builder(this)
			  	  	.setContentTitle(getText(R.string.notification_title))
			  	  	.setContentText(getText(R.string.serviceDescription))
			  	  	.setSmallIcon(R.drawable.ic_service_notification)
			  	  	.setContentIntent(contentIntent)
			  	  	.setTicker(getText(R.string.notification_title));
			   // build() exists from API 16, and older builders only have getNotification().
			   if (Build.VERSION.SDK_INT >= 16) {
				   notification = builder.build();
			   } else {
				   notification = builder.getNotification();
			   }
		  } else {
			  // Below API 11 there is no builder. setLatestEventInfo is looked up by reflection
			  // with the parameters Context, CharSequence, CharSequence and PendingIntent. If that
			  // fails, the notification keeps only its icon and ticker.
			  notification = new Notification(R.drawable.ic_service_notification, getText(R.string.notification_title),  System.currentTimeMillis());
		      try {
			      @SuppressWarnings("rawtypes")
			      Class[] paramTypes = new Class[4];
			      Object[] paramObjs = new Object[4];
			      paramTypes[0] = Context.class;
			      paramTypes[1] = CharSequence.class;
			      paramTypes[2] = CharSequence.class;
			      paramTypes[3] = PendingIntent.class;
			      paramObjs[0] = getApplicationContext();
			      paramObjs[1] = getText(R.string.notification_title);
			      paramObjs[2] = getText(R.string.serviceDescription);
			      paramObjs[3] = contentIntent;
			      Method setLatestEventInfo = notification.getClass().getMethod("setLatestEventInfo", paramTypes);
			      setLatestEventInfo.invoke(notification, paramObjs);
		      } catch (Exception e) { /*leave notification like it is*/}
	      }
	      startForeground(1, notification);
	  }
	}
	@Override
	public void onDestroy() {
		// cancel drops all pending tasks and ends the timer thread. Clearing instance stops
		// SettingsActivity and the observer from reaching this object.
		this.timer.purge();
		this.timer.cancel();
		instance = null;
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
		handler.getLooper().quit();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startId travels in arg1, but handleMessage does not read it.
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		handler.sendMessage(msg);
		
		// Any change under Settings.System, including child URIs, triggers an immediate
		// enforcement. Registered once, on the first start, so onDestroy unregisters it.
		if (volumeObserver == null) {
			volumeObserver = new SettingsObserver(new Handler());
			getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		}
		// START_STICKY asks the system to recreate the service after it is killed and to call
		// onStartCommand again with a null intent. The intent is not used here.
		return START_STICKY;
	}
}
