package com.talsaTec;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second until stopped, to blink a view.
 */
public class Blinker {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public Blinker(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, PERIOD_MS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
