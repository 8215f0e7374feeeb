/*
 * Checks the comic's rules one at a time: bad XML, music that fails to load, locales and touch
 * sequences. Tests that need a loaded ComicsManager build a ComicsHost and run three frames, then
 * call its private parsing methods again by reflection on XML of their own. assertFails and call
 * work as a pair: a ComicsException thrown inside such a method becomes a check of its message id.
 */
package com.selvotro.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.selvotro.comics.page.Page;
import com.selvotro.comics.page.PageBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class ComicsRulesTest {

	/**
	 * Passes only when the action throws IllegalStateException wrapping a ComicsException with
	 * that id; fail() throws an AssertionError, which this catch does not take, so an action that
	 * throws nothing fails the test with the expected id's name.
	 */
	private static void assertFails(ComicsException.MessageId expected, Runnable action) {
		try {
			action.run();
			fail(expected.name());
		} catch (IllegalStateException e) {
			assertEquals(expected, ((ComicsException) e.getCause()).getMessageId());
		}
	}

	/** Calls a private method of ComicsManager, as its constructor does. */
	private static void call(ComicsManager manager, String name, Class<?>[] types, Object... args) {
		// The parameter types must match the declaration exactly. An exception thrown by the
		// method is wrapped again so assertFails sees its cause, while a missing method or an
		// access error becomes an AssertionError and can't pass for an expected failure.
		try {
			Method method = ComicsManager.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			method.invoke(manager, args);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void badComicsAttributesAreRejected() {
		ComicsHost host = new ComicsHost();
		host.frames(3);
		final ComicsManager manager = host.manager();
		final Class<?>[] node = { Node.class };
		// Without pageWidth the value is rejected as bad; with a pageWidth of 0 it is rejected as
		// having no native resolution.
		assertFails(ComicsException.MessageId.COMICS_BAD_ATTRIBUTE_VALUE,
				() -> call(manager, "readAttributes", node, ComicsHost.xml("<comics pageHeight='400' textToPage='0.1'/>")));
		assertFails(ComicsException.MessageId.COMICS_NO_NATIVE_RESOLUTION,
				() -> call(manager, "readAttributes", node, ComicsHost.xml("<comics pageWidth='0' pageHeight='400' textToPage='0.1'/>")));
	}

	@Test
	public void aComicThatCannotLoadEndsTheActivity() {
		ComicsHost host = new ComicsHost();
		// Resetting clears the media info the host set up, so when the next frames load the comic
		// its music can't be started; the activity then finishes and the error is logged.
		ShadowMediaPlayer.resetStaticState();
		host.frames(3);
		assertTrue(host.activity.isFinishing());
		boolean logged = false;
		for (String line : ComicsHost.analytics()) {
			logged |= line.startsWith("onError MUSIC_CANT_BE_INITIALIZED ComicsException");
		}
		assertTrue(logged);
	}

	@Test
	public void aBadPageIsLoggedAndSkipped() {
		ComicsHost host = new ComicsHost();
		host.frames(3);
		ComicsManager manager = host.manager();
		// The page numbered "x" fails and is logged, and afterwards the list holds only page 7,
		// not the ten pages loaded before.
		call(manager, "initPages", new Class<?>[] { Node.class, PageBuilder.class },
				ComicsHost.xml("<comics><page number='x'/><page number='7'/></comics>"), new PageBuilder(600, 400, 0.2f, 15f, 0.3f));
		List<?> pages = (List<?>) ComicsHost.field(manager, "pages");
		assertEquals(1, pages.size());
		assertEquals(7, ((Page) pages.get(0)).getNumber());
		assertTrue(ComicsHost.analytics().contains("onError PAGE_BAD_NUMBER_VALUE PageException: PageException(PAGE_BAD_NUMBER_VALUE): x"));
	}

	@Test
	public void distributionInfoFallsBackToEnglishAndBuildsTheDownloadUrl() {
		ComicsActivity activity = Robolectric.buildActivity(ComicsActivity.class).setup().get();
		Locale locale = Locale.getDefault();
		// The default locale is shared by the whole JVM, so the finally block restores it to keep
		// other tests unaffected.
		try {
			// A German default falls back to English while a Russian one is kept, and the chosen
			// language ends the download URL.
			Locale.setDefault(Locale.GERMANY);
			DistributionInfo german = new DistributionInfo(activity);
			assertEquals("en", german.getLanguage());
			assertEquals("http://comics.example/aa/story.php?version=1.0&platform=5&channel=40&event=0&language=en", german.getDownloadUrl());
			Locale.setDefault(new Locale("ru", "RU"));
			DistributionInfo russian = new DistributionInfo(activity);
			assertEquals("ru", russian.getLanguage());
			assertTrue(russian.getDownloadUrl().endsWith("&language=ru"));
			assertEquals("1.0-40-0 (GooglePlay)", russian.getFlurryVersion());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void musicNeedsANameAndItsResource() {
		// Setting up an activity runs CommonOptions.Init in onCreate before any ComicsMusic is
		// built.
		Robolectric.buildActivity(ComicsActivity.class).setup();
		for (Object[] bad : new Object[][] {
				{ "<music looping='true'/>", ComicsException.MessageId.MUSIC_NO_NAME_VALUE },
				{ "<music name='silence'/>", ComicsException.MessageId.MUSIC_RESOURCE_NOT_FOUND } }) {
			try {
				new ComicsMusic(ComicsHost.xml((String) bad[0]));
				fail((String) bad[0]);
			} catch (ComicsException e) {
				assertEquals(bad[1], e.getMessageId());
			}
		}
	}

	@Test
	public void aButtonClicksOnlyWhenReleasedInsideItsVisibleArea() {
		final StringBuilder log = new StringBuilder();
		Button button = new Button(new RectF(0, 0, 100, 100), () -> log.append("click "), () -> log.append("down "), () -> log.append("up "));
		// A new button is invisible and ignores touches.
		touch(button, MotionEvent.ACTION_DOWN, 50, 50);
		touch(button, MotionEvent.ACTION_UP, 50, 50);
		assertEquals("", log.toString());

		button.setVisible(true);
		// Moving out of the area while pressed reports up without a click; a press that starts
		// outside reports down once a move enters the area, and a release inside reports up and
		// then click.
		touch(button, MotionEvent.ACTION_DOWN, 50, 50);
		touch(button, MotionEvent.ACTION_MOVE, 60, 60);
		touch(button, MotionEvent.ACTION_MOVE, 150, 50);
		touch(button, MotionEvent.ACTION_UP, 150, 50);
		touch(button, MotionEvent.ACTION_DOWN, 150, 50);
		touch(button, MotionEvent.ACTION_MOVE, 50, 50);
		touch(button, MotionEvent.ACTION_UP, 50, 50);
		assertEquals("down up down up click ", log.toString());
	}

	private static void touch(Button button, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		button.onTouchEvent(event);
		event.recycle();
	}
}
