/* Stand-in for Pd for Android's PdListener: only the float messages that the app receives. */
package org.puredata.core;

public interface PdListener {

	void receiveFloat(String source, float x);

	class Adapter implements PdListener {
		@Override
		public void receiveFloat(String source, float x) {
		}
	}
}
