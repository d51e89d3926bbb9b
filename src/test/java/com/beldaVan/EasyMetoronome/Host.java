package com.beldaVan.EasyMetoronome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.puredata.android.service.PdService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** Android's part under Robolectric: what a device does for the app, and no more. */
class Host {

	/** Lets the app's bindService reach a PdService, as the system would. */
	static PdService bindPdService() {
		Application app = RuntimeEnvironment.getApplication();
		PdService service = Robolectric.setupService(PdService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdService.class),
				service.onBind(null));
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		return service;
	}

	/** Brings MainActivity onto the screen, reports its sounds loaded and lets the service connect. */
	static MainActivity launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		soundPool(activity).notifyResourceLoaded(R.raw.beep1, true);
		pump(100);
		return activity;
	}

	static ShadowSoundPool soundPool(MainActivity activity) throws ReflectiveOperationException {
		Field field = MainActivity.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(activity));
	}

	/** Keeps the main looper running for the given real time. */
	static void pump(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}
}
