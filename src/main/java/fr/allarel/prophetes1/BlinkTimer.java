package fr.allarel.prophetes1;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady pace while started; the screens flip the current
 * time's visibility with it while playback is paused. It may stop in the hidden phase, so callers
 * show the view again after stop().
 */
final class BlinkTimer {
	/** Time between two ticks, in milliseconds. */
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable repeat;

	BlinkTimer(final Runnable tick) {
		repeat = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts ticking, or starts over when already started. */
	void start() {
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
