/*
 * Checks two player helpers: TimeFormat's rendering of milliseconds as minutes and two-digit
 * seconds, and BlinkTimer's repeating tick on the main looper until it is stopped.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

	@Test
	public void timeReadsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormat.format(0));
		// 61999 ms is 61 whole seconds, so the fraction is dropped and the result is 1:01. 3725000
		// ms is 62 min 5 s, and minutes are not folded into hours.
		assertEquals("1:01", TimeFormat.format(61999));
		assertEquals("62:05", TimeFormat.format(3725000));
	}

	@Test
	public void blinkTicksOnTheMainLooperUntilStopped() {
		final AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				ticks.incrementAndGet();
			}
		});
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Three ticks in 1500 ms of simulated looper time; after stop, five more seconds add none.
		assertEquals(3, ticks.get());
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, ticks.get());
	}
}
