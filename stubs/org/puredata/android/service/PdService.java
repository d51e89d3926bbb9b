/*
 * Stand-in for Pd for Android's PdService: only the members that the app calls. It drives no audio
 * device; while its audio is stopped the app gets nothing from the engine.
 */
package org.puredata.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

import org.puredata.core.PdBase;

public class PdService extends Service {

	public class PdBinder extends Binder {
		public PdService getService() {
			return PdService.this;
		}
	}

	private final PdBinder binder = new PdBinder();
	private boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** No audio device here: the engine runs with -noaudio. */
	public void initAudio(int srate, int nic, int noc, float millis) throws IOException {
	}

	/** Goes foreground with a notification that opens the given intent. */
	public void startAudio(Intent intent, int icon, String title, String description) {
		getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel("pd", title, NotificationManager.IMPORTANCE_LOW));
		startForeground(1, new Notification.Builder(this, "pd").setSmallIcon(icon)
				.setContentTitle(title).setContentText(description)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.build());
		running = true;
		PdBase.computeAudio(true);
	}

	public void stopAudio() {
		running = false;
		PdBase.computeAudio(false);
		stopForeground(STOP_FOREGROUND_REMOVE);
	}

	public boolean isRunning() {
		return running;
	}
}
