/* Stand-in for Pd for Android's PdUiDispatcher: hands each message to the listeners of its source on the main thread. */
package org.puredata.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.puredata.core.PdListener;

public class PdUiDispatcher implements PdListener {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, List<PdListener>> listeners = new HashMap<>();

	public void addListener(String source, PdListener listener) {
		listeners.computeIfAbsent(source, s -> new ArrayList<>()).add(listener);
	}

	@Override
	public void receiveFloat(String source, float x) {
		handler.post(() -> {
			for (PdListener listener : listeners.getOrDefault(source, List.of())) {
				listener.receiveFloat(source, x);
			}
		});
	}
}
