/*
 * Drives the real activity through ComicsHost and checks what it does from the GL calls its
 * renderer makes and the analytics lines it logs. Each test builds a fresh host and advances time
 * one frame of 100 ms at a time, tapping, pausing or resizing in between. describe() turns the
 * recorded calls into one line per draw, and draw() and drawn() search those lines by sprite name.
 * pages() and layerNames() read private fields of the loaded comic, so they only work after enough
 * frames have let the renderer load it; tests run frames(3) or more first.
 */
package com.selvotro.comics;

import static com.selvotro.comics.ComicsHost.analytics;
import static com.selvotro.comics.ComicsHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.selvotro.comics.gl.RecordingGL;
import com.selvotro.comics.page.Page;
import com.selvotro.comics.page.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test for each thing the app does, run as the app runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicsActivityTest {

	/**
	 * Splits a describe() line into name, alpha, viewport and six matrix values; the name group is
	 * greedy up to " alpha=", so names with spaces such as "text background" still match.
	 */
	private static final Pattern DRAW = Pattern.compile("draw (.+) alpha=(\\S+) viewport=(\\S+ \\S+) matrix=\\[(.+)\\]");

	/** The first draw of name in lines, as {alpha, a, b, c, d, tx, ty}, or null. */
	private static float[] draw(List<String> lines, String name) {
		for (String line : lines) {
			Matcher m = DRAW.matcher(line);
			if (m.matches() && m.group(1).equals(name)) {
				// The matrix comes as a b c d tx ty, so values[5] is the x translation and
				// values[1] the x scale; since the quad spans -1 to 1, its right edge lands at tx
				// + a.
				String[] matrix = m.group(4).split(" ");
				float[] values = new float[7];
				values[0] = Float.parseFloat(m.group(2));
				for (int i = 0; i < 6; i++) {
					values[i + 1] = Float.parseFloat(matrix[i]);
				}
				return values;
			}
		}
		// Null when the sprite was not drawn in these lines at all, which is how a hidden layer
		// shows up.
		return null;
	}

	/**
	 * A prefix match, so a prefix may also pin the alpha ("black fade alpha=1.00") or end in a
	 * space to exclude longer names that start the same way.
	 */
	private static boolean drawn(List<String> lines, String prefix) {
		for (String line : lines) {
			if (line.startsWith("draw " + prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the manager's private page list, which exists only after the renderer has loaded the
	 * comic.
	 */
	private static List<Page> pages(ComicsHost host) {
		@SuppressWarnings("unchecked")
		List<Page> pages = (List<Page>) field(host.manager(), "pages");
		return pages;
	}

	private static List<String> layerNames(Page page) {
		List<String> names = new ArrayList<String>();
		for (Object layer : (List<?>) field(page, "layers")) {
			names.add((String) field(layer, "name"));
		}
		return names;
	}

	@Test
	public void launchShowsTheLoaderThenFadesIntoTheFirstPage() throws Exception {
		ComicsHost host = new ComicsHost();
		ActivityInfo info = host.activity.getPackageManager().getActivityInfo(host.activity.getComponentName(), 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
		assertNull(host.activity.getActionBar());
		assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("download", ComicsActivity.getDistributionInfo().getConfiguration());
		assertTrue(analytics().contains("onStartSession ComicsActivity YOUR_FLURRY_API_KEY"));

		// The first frame is the loader, a white clear with the logo; the four frames after it run
		// the flip to black with the wait sprite on top.
		List<String> loader = host.describe(host.frames(1));
		assertTrue(loader.contains("clear 1 1 1"));
		assertTrue(drawn(loader, "logo"));
		List<String> flip = host.describe(host.frames(4));
		assertTrue(drawn(flip, "black fade alpha=1.00"));
		assertTrue(drawn(flip, "wait"));
		// Three more frames let the fade finish, so by the ninth frame the first page's first
		// layer is drawn and the logo is gone.
		host.frames(3);
		List<String> page = host.describe(host.frames(1));
		assertTrue(drawn(page, "warspear_1_1"));
		assertFalse(drawn(page, "logo"));
		assertTrue(analytics().contains("logEvent Show page #1 timed"));
	}

	@Test
	public void theComicLoadsFromItsXmlWithPagesSortedByNumber() {
		ComicsHost host = new ComicsHost();
		host.frames(3);
		ComicsManager manager = host.manager();
		assertEquals(600, field(manager, "pageWidth"));
		assertEquals(400, field(manager, "pageHeight"));
		assertEquals("button", field(manager, "textBgName"));
		assertEquals(0.2f, (Float) field(manager, "textToPage"), 1e-6f);
		List<Integer> numbers = new ArrayList<Integer>();
		for (Page page : pages(host)) {
			numbers.add(page.getNumber());
		}
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), numbers);
		Page third = pages(host).get(2);
		assertEquals(11, layerNames(third).size());
		assertTrue(third.hasText());
		assertFalse(pages(host).get(4).hasText());
		assertEquals("Prologue", field(pages(host).get(0), "captionText"));
		assertTrue(pages(host).get(9).findButton("downloadOrPlay") != null);
		// An onError line would mean some part of the XML failed and was skipped, as a bad page
		// is, which the counts above might not reveal.
		for (String line : analytics()) {
			assertFalse(line, line.startsWith("onError"));
		}
	}

	@Test
	public void aPageDrawsItsLayersAsTheirAnimationsSay() {
		ComicsHost host = new ComicsHost();
		// Six frames get past the loader and the flip; the 30 frames recorded after them cover
		// three seconds of the page's animations.
		host.frames(6);
		List<List<String>> frames = new ArrayList<List<String>>();
		for (int i = 0; i < 30; i++) {
			frames.add(host.describe(host.frames(1)));
		}
		// warspear_1_2 slides from x -2 to -0.8 in the first two seconds, then stays
		float previous = -2.01f;
		// Frames 0 to 9 span the first second: the x translation must rise every frame and stay
		// short of -0.8, and the starting bound of -2.01 lets the first frame sit exactly at -2.
		for (int i = 0; i < 10; i++) {
			float x = draw(frames.get(i), "warspear_1_2")[5];
			assertTrue(x > previous && x < -0.8f);
			previous = x;
		}
		assertEquals(-0.8f, draw(frames.get(29), "warspear_1_2")[5], 1e-3f);
		// warspear_1_3 is hidden, fades in from the first to the third second, then stays
		assertNull(draw(frames.get(0), "warspear_1_3"));
		// Frame 15 falls inside the fade, so its alpha must be neither near 0 nor full.
		float alpha = draw(frames.get(15), "warspear_1_3")[0];
		assertTrue(alpha > 0.2f && alpha < 0.9f);
		assertEquals(1f, draw(frames.get(29), "warspear_1_3")[0], 1e-3f);
		// the caption sits in the top right corner of the page (aspect 720 / 480)
		float[] caption = draw(frames.get(0), "caption");
		// Right edge tx + a must equal the aspect 1.5 and top edge ty + d must equal 1, so the
		// quad's corner (1, 1) maps to the page's top right corner.
		assertEquals(1.5f, caption[5] + caption[1], 0.01f);
		assertEquals(1f, caption[6] + caption[4], 0.01f);
		// The text background is the first draw of each frame, with a viewport of its own at the
		// bottom of the surface (y 0).
		assertTrue(frames.get(0).get(0).startsWith("draw text background alpha=1.00 viewport=155,0 488x96"));

		// page 5 draws warspear_5_8 additively and restores the blend function after it
		host.showPage(5);
		List<RecordingGL.Call> calls = host.frames(1);
		List<String> blends = new ArrayList<String>();
		for (RecordingGL.Call call : calls) {
			if (call.name.equals("glBlendFunc")) {
				blends.add(call.toString());
			}
		}
		// 770 is GL_SRC_ALPHA, 1 is GL_ONE and 771 is GL_ONE_MINUS_SRC_ALPHA: the additive layer
		// switches to (770, 1), the usual alpha blend is set back right after it, and the frame
		// makes no other blend calls.
		assertEquals(List.of("glBlendFunc(770, 1)", "glBlendFunc(770, 771)"), blends);
	}

	@Test
	public void nextAndPrevStepThroughTheTextFramesBeforeTheyFlipThePage() {
		ComicsHost host = new ComicsHost();
		host.showPage(3);
		// Text frames are indexed from 0 and frame 0 shows when the page opens, so frames - 1 taps
		// on next reach the last one without flipping the page.
		int frames = ((Text) field(pages(host).get(2), "text")).getLinesCount();
		assertTrue(frames >= 2);
		for (int i = 1; i < frames; i++) {
			assertTrue(drawn(host.describe(host.next()), "text frame " + i));
		}
		// A tap on the left half steps back one text frame, from frames - 1 to frames - 2; the
		// next two taps return to the last frame and then flip to page 4.
		host.tap(200, 300);
		assertTrue(drawn(host.describe(host.frames(8)), "text frame " + (frames - 2)));
		host.next();
		host.next();
		assertTrue(analytics().contains("logEvent Show page #4 timed"));
	}

	@Test
	public void tapsFlipThePagesThroughBlackAndTheCornerRestarts() {
		ComicsHost host = new ComicsHost();
		List<String> first = host.describe(host.frames(10));
		assertTrue(drawn(first, "button next"));
		assertFalse(drawn(first, "button prev"));
		// On the first page only the next button shows, and a tap on the left half neither flips
		// nor logs page 1 again.
		host.tap(200, 300);
		host.frames(8);
		assertEquals(1, Collections.frequency(analytics(), "logEvent Show page #1 timed"));

		host.tap(600, 300);
		// Within three frames of the tap the screen is fully black with the wait sprite drawn over
		// it; five more frames finish the flip onto page 2.
		List<String> flip = host.describe(host.frames(3));
		assertTrue(drawn(flip, "black fade alpha=1.00"));
		assertTrue(drawn(flip, "wait alpha=1.00"));
		host.frames(5);
		assertTrue(analytics().contains("logEvent Show page #2 timed"));
		assertTrue(drawn(host.describe(host.frames(1)), "button prev"));
		host.tap(200, 300);
		host.frames(8);
		assertEquals(2, Collections.frequency(analytics(), "logEvent Show page #1 timed"));

		host.next();
		// A tap in the top left corner restarts the comic: the event records the page it left, and
		// page 1 is shown a third time.
		host.tap(20, 20);
		host.frames(8);
		assertTrue(analytics().contains("logEvent Restart comics {from page=2}"));
		assertEquals(3, Collections.frequency(analytics(), "logEvent Show page #1 timed"));

		// a tap that outwaits a busy renderer still reaches it, though the events are obtained again
		CountDownLatch busy = new CountDownLatch(1);
		// Blocks the GL thread so the tap's events queue up behind this task.
		host.view.queueEvent(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		host.tap(600, 300);
		for (int i = 0; i < 4; i++) {
			// touch() recycles each event as soon as dispatch returns, so these obtain calls may
			// take the same pooled objects and refill them with a left-half position before the
			// renderer runs; the tap must still count as next.
			MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0);
		}
		busy.countDown();
		// sync() waits until the released queue, tap included, has run before any frames are
		// drawn.
		host.sync();
		host.frames(8);
		assertEquals(3, Collections.frequency(analytics(), "logEvent Show page #2 timed"));
	}

	@Test
	public void theDownloadButtonSwapsItsLookWhilePressedAndOpensTheDownloadPage() {
		ComicsHost host = new ComicsHost();
		host.showPage(10);
		List<String> idle = host.describe(host.frames(1));
		assertTrue(drawn(idle, "dl_free_a") && !drawn(idle, "dl_free_b"));
		// The last page shows the restart button in place of next and prev.
		assertTrue(drawn(idle, "button recycle") && !drawn(idle, "button next") && !drawn(idle, "button prev"));
		// (400, 380) lies on the download button: while it is held, the pressed image replaces the
		// idle one, and the release opens the download URL and ends the activity.
		host.touch(MotionEvent.ACTION_DOWN, 400, 380);
		List<String> pushed = host.describe(host.frames(1));
		assertTrue(drawn(pushed, "dl_free_b") && !drawn(pushed, "dl_free_a"));
		host.touch(MotionEvent.ACTION_UP, 400, 380);

		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(ComicsActivity.getDistributionInfo().getDownloadUrl(), intent.getDataString());
		assertTrue(host.activity.isFinishing());
		assertTrue(analytics().contains("logEvent Go to download page"));
	}

	@Test
	public void withTheGameInstalledTheButtonLaunchesIt() {
		// installGame runs before the host so the package is already there when onCreate builds
		// the DistributionInfo.
		ComicsHost.installGame();
		ComicsHost host = new ComicsHost();
		host.showPage(10);
		host.tap(400, 380);
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(DistributionInfo.WARSPEAR_PACKAGE_NAME, intent.getComponent().getPackageName());
		assertTrue(host.activity.isFinishing());
		assertTrue(analytics().contains("logEvent Start installed Warspear game"));
	}

	@Test
	public void theDownloadConfigurationIsSplicedIntoTheLastPage() throws Exception {
		ComicsHost host = new ComicsHost();
		host.frames(3);
		Page last = pages(host).get(9);
		// The download configuration adds both button images after the page's own layers, and the
		// drawable lookup resolves to the English variant.
		assertEquals(List.of("warspear_10", "light_1", "light_2", "light_3", "star_1", "star_2", "dl_free_a", "dl_free_b"), layerNames(last));
		assertEquals(R.drawable.dl_free_a_en, CommonOptions.findDrawable("dl_free_a"));
	}

	@Test
	public void thePlayConfigurationIsSplicedWhenTheGameIsInstalled() {
		ComicsHost.installGame();
		ComicsHost host = new ComicsHost();
		host.frames(3);
		assertEquals("play", ComicsActivity.getDistributionInfo().getConfiguration());
		Page last = pages(host).get(9);
		// With the game installed, a single "play" layer takes the place of the two download
		// images, and the page keeps the same button.
		assertEquals(List.of("warspear_10", "light_1", "light_2", "light_3", "star_1", "star_2", "play"), layerNames(last));
		assertTrue(last.findButton("downloadOrPlay") != null);
	}

	@Test
	public void theMusicLoopsWhileTheComicIsShownAndPausesWithIt() {
		ComicsHost host = new ComicsHost();
		host.frames(3);
		// Reaches into the manager's music object for its MediaPlayer so the shadow's state can be
		// read.
		MediaPlayer player = (MediaPlayer) field(field(host.manager(), "music"), "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		host.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		host.resume();
		host.frames(2);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		ComicsMusic music = (ComicsMusic) field(host.manager(), "music");
		// ASSERT makes any call in a state MediaPlayer does not allow fail the test; after stop()
		// a player must be prepared again before start(), so reaching STARTED shows that play()
		// takes that path.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		music.stop();
		music.play();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void pausingReleasesTheTexturesAndResumingFadesBackIntoTheSamePage() {
		ComicsHost host = new ComicsHost();
		host.frames(10);
		host.next();
		// Drops the calls recorded so far, so the count below holds only what the pause deleted.
		host.recorder.takeCalls();
		host.pause();
		int deleted = 0;
		for (RecordingGL.Call call : host.recorder.takeCalls()) {
			deleted += call.name.equals("glDeleteTextures") ? 1 : 0;
		}
		// The pause frees at least four textures and ends the page's timed event.
		assertTrue(deleted >= 4);
		assertTrue(analytics().contains("endTimedEvent Show page #2"));

		host.resume();
		// After the resume the loader shows first, then the flip lands back on page 2 rather than
		// page 1, which logs page 2 a second time.
		assertTrue(drawn(host.describe(host.frames(2)), "logo"));
		List<String> back = host.describe(host.frames(8));
		// The trailing space matches the page's base layer only, not longer layer names that start
		// the same way.
		assertTrue(drawn(back, "warspear_2 "));
		assertEquals(2, Collections.frequency(analytics(), "logEvent Show page #2 timed"));
	}

	@Test
	public void inPortraitTheLoaderShowsInsteadOfTheComic() {
		ComicsHost host = new ComicsHost();
		host.frames(10);
		// A portrait size swaps the comic for the loader without the surface being created again;
		// turning back to landscape restores the first page.
		host.renderer.onSurfaceChanged(host.recorder.gl, 480, 800);
		List<String> portrait = host.describe(host.frames(3));
		assertTrue(drawn(portrait, "logo"));
		assertFalse(drawn(portrait, "warspear"));
		host.renderer.onSurfaceChanged(host.recorder.gl, 800, 480);
		assertTrue(drawn(host.describe(host.frames(2)), "warspear_1_1"));
	}

	@Test
	public void analyticsHearTheWholeSession() {
		ComicsHost host = new ComicsHost();
		host.frames(10);
		host.next();
		// Logged directly to see where an error falls among the session's events.
		FlurryEvents.logException(new ComicsException(ComicsException.MessageId.DEFAULT_EXCEPTION, "test"));
		host.pause();
		// stop() ends the session; the exact list fixes the order, with the page's timed event
		// ending on pause, before the session ends on stop.
		host.controller.stop();
		assertEquals(List.of(
				"setVersionName 1.0-40-0 (GooglePlay)",
				"setCaptureUncaughtExceptions true",
				"onStartSession ComicsActivity YOUR_FLURRY_API_KEY",
				"logEvent Is Warspear installed {result=no}",
				"logEvent Show page #1 timed",
				"endTimedEvent Show page #1",
				"logEvent Show page #2 timed",
				"onError DEFAULT_EXCEPTION ComicsException: ComicsException(DEFAULT_EXCEPTION): test",
				"endTimedEvent Show page #2",
				"onEndSession ComicsActivity"), analytics());
	}
}
