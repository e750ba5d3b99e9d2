package com.pelnezo.tryitonme;

import android.app.Application;
import android.util.Log;

/**
 * The application. Screens report screen views, events and timings through it; each one is
 * written to the log under this class's tag. Timings also arrive from worker threads.
 */
public class TryItOnApplication extends Application {
	private static final String TAG = TryItOnApplication.class.getName();

	public void sendScreen(String screenName) {
		Log.i(TAG, "Screen: " + screenName);
	}

	/**
	 * An event: category, action, label (sku or "") and the session it happened in.
	 */
	public void sendScreen(String category, String action, String label, long sessionId) {
		Log.i(TAG, "Event: " + category + " / " + action + " / " + label + " (session " + sessionId + ")");
	}

	public void sendTiming(String category, String variable, long millis) {
		Log.i(TAG, "Timing: " + category + " / " + variable + " = " + millis + " ms");
	}

	public void activateTrackers() {
		Log.i(TAG, "Trackers activated");
	}

	public void deactivateTrackers() {
		Log.i(TAG, "Trackers deactivated");
	}

	public void flushMixpanel() {
		Log.i(TAG, "Events flushed");
	}
}
