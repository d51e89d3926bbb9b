/* Stand-in for Pd for Android's AudioParameters: the device's output sample rate, 44100 Hz where it reports none. */
package org.puredata.android.io;

import android.content.Context;
import android.media.AudioManager;

public class AudioParameters {

	private static String outputRate;

	public static void init(Context context) {
		outputRate = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	}

	public static int suggestSampleRate() {
		return outputRate == null ? 44100 : Integer.parseInt(outputRate);
	}
}
