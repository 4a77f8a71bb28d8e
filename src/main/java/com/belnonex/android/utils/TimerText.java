/*
 * Counts seconds down in a TextView. run disables the view, starts a thread that posts an update
 * to a Handler once a second, and returns an id. updateTimer writes the remaining seconds into the
 * sample text; at zero it restores the original text, re-enables the view and unregisters the
 * timer. replace and remove look timers up by that id.
 */
package com.belnonex.android.utils;

import android.os.Handler;
import android.util.SparseArray;
import android.widget.TextView;

import com.belnonex.android.managers.Logger;

import java.lang.ref.WeakReference;

/**
 * Timer used to update TextView's text.
 */

public class TimerText {
	/**
	 * Only ever increments, so each run gets a new id.
	 */
	private static int counter = 0;
	private static SparseArray<TimerHolder> timers;
	/**
	 * Every occurrence of this marker in sampleText is replaced by the remaining seconds.
	 */
	public static String SEC_PATTERN = "%%";
	
	private static class TimerHolder {
		public String startText;
		public String text;
		public WeakReference<TextView> view;
		public int duration;
		public long start;
		public int id;
		public Thread task;
	}
	
	public static int run(TextView text, String sampleText, int durationInSeconds) {
		// The Handler binds to the calling thread's looper, so updates run on the thread that
		// called run, which must have a looper.
		final Handler handler = new Handler();
		
		text.setEnabled(false);
		final TimerHolder timer = new TimerHolder();
		timer.id = counter++;
		timer.view = new WeakReference<TextView>(text);
		timer.startText = text.getText().toString();
		timer.text = sampleText;
		timer.duration = durationInSeconds;
		timer.start = System.currentTimeMillis();
		timer.task = new Thread() {
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(1000);
							handler.post(new Runnable() {
								@Override
								public void run() {
									updateTimer(timer);
								}
							});
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					Logger.traceException("TimerText", "run() timerId = " + timer.id + " exception =", e);
				}
			}
		};
		timer.task.start();
		
		if (timers == null) {
			timers = new SparseArray<TimerText.TimerHolder>();
		}
		timers.append(timer.id, timer);
		
		return timer.id;
	}
	
	public static void replace(int timerId, TextView newTextView) {
		// timers is created by the first run, so this needs run to have been called.
		TimerHolder timer = timers.get(timerId);
		if (timer != null) {
			timer.view = new WeakReference<TextView>(newTextView);
		}
	}
	
	public static void remove(int timerId) {
		TimerHolder timer = timers.get(timerId);
		if (timer != null) {
			remove(timer);
		}
	}
	
	private static void remove(TimerHolder timer) {
		timer.task.interrupt();
		timer.task = null;
		timer.view = null;
		timers.remove(timer.id);
	}
	
	private static void updateTimer(TimerHolder timer) {
		TextView text;
		try {
			text = timer.view.get();
		} catch (Exception e) {
			Logger.traceException("TimerText", "updateTimer() exception =", e);
			return;
		}
		final long now = System.currentTimeMillis();
		// Division truncates first: duration 10, elapsed 3400 ms gives 3, so 7 seconds.
		int seconds = timer.duration - Math.round((now - timer.start) / 1000);
		
		if (seconds > 0) {
			try {
				text.setText(timer.text.replace(SEC_PATTERN, String.valueOf(seconds)));
			} catch (NullPointerException e) {
				// A null view here means the weak reference was cleared, so the timer is dropped.
				remove(timer);
			}
		} else {
			try {
				text.setText(timer.startText);
				text.setEnabled(true);
			} catch (NullPointerException e) {}
			remove(timer);
		}
	}
}
