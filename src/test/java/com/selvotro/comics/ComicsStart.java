package com.selvotro.comics;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs ComicsActivity in Robolectric and prints, frame by frame, what it draws and
 * what it reports to analytics. Taps are given as screen x,y pairs in the system property "taps",
 * e.g. -Dtaps="600,300 600,300 200,300 20,20"; "seconds" sets how long the first page plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicsStart {

	@Test
	public void start() {
		ComicsHost host = new ComicsHost();
		int printed = 0;
		double seconds = Double.parseDouble(System.getProperty("seconds", "3"));
		// (int) truncates: with the default 3 seconds the first page plays 3000 / FRAME_MILLIS
		// frames, rounded down, so a time shorter than one frame plays none.
		printed = play(host, "start", (int) (seconds * 1000 / ComicsHost.FRAME_MILLIS), printed);
		// An empty or blank "taps" splits into one empty string, which the length check below
		// skips.
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.length() != 0) {
				String[] xy = tap.split(",");
				host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				printed = play(host, "tap " + tap, 15, printed);
			}
		}
		host.pause();
		host.controller.stop().destroy();
		// One last pass prints the analytics lines written by pause, stop and destroy.
		analytics(printed);
	}

	private static int play(ComicsHost host, String title, int frames, int printed) {
		System.out.println("== " + title);
		for (int i = 0; i < frames; i++) {
			List<String> draws = host.describe(host.frames(1));
			System.out.println(String.format(Locale.ENGLISH, "frame %d, %d ms", i + 1, (i + 1) * ComicsHost.FRAME_MILLIS));
			for (String draw : draws) {
				System.out.println("  " + draw);
			}
			printed = analytics(printed);
		}
		return printed;
	}

	/**
	 * Prints only the lines logged since the last call and returns the new count; printed must not
	 * exceed the list size, or subList throws.
	 */
	private static int analytics(int printed) {
		List<String> lines = ComicsHost.analytics();
		for (String line : lines.subList(printed, lines.size())) {
			System.out.println("  FlurryAgent: " + line);
		}
		return lines.size();
	}
}
