/*
 * Checks how PageBuilder places a page and its text strip on the screen, and how the pages it
 * builds parse text, layers, buttons and proxy layers. Each test sets up ComicsActivity and
 * installs a RecordingGL in CommonOptions before any page is built. Skipped nodes are checked by
 * counts and onError lines in ComicsHost.analytics; rejected pages and proxy layers by the
 * PageException message id.
 */
package com.selvotro.comics.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;
import android.graphics.RectF;

import com.selvotro.comics.ComicsActivity;
import com.selvotro.comics.ComicsHost;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.animation.AnimationsList;
import com.selvotro.comics.gl.RecordingGL;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageRulesTest {

	/**
	 * Sentences end in ., ! and ?, the ends the text frames break at.
	 */
	private static final String LONG_TEXT = "The night was long and the road was longer still, winding between the black pines. "
			+ "Nobody spoke. The horses were tired, and the riders were more tired than the horses, but the tower was near. "
			+ "Far ahead a single light burned in a window that had been dark for a hundred years! "
			+ "Who had lit it, and why tonight of all nights, when the snow had only just begun to fall on the pass? "
			+ "They rode on without a word until the gate stood before them, open and waiting.";

	@Before
	public void startTheActivity() {
		Robolectric.buildActivity(ComicsActivity.class).setup();
		CommonOptions.setGl(new RecordingGL().gl);
	}

	private static PageBuilder builder() {
		// A 600x400 page with a text strip 0.2 of the screen height: on the 800x480 screen the
		// numbers below imply, the strip is 96 high.
		return new PageBuilder(600, 400, 0.2f, CommonOptions.getDpi() / 10.5f, 0.3f);
	}

	private static String vp(PageBuilder.Viewport v) {
		return v.x + "," + v.y + " " + v.width + "x" + v.height;
	}

	@Test
	public void theBuilderFitsThePageAboveTheTextStripAndReservesTheButtonsOnce() {
		PageBuilder builder = builder();
		// With text, 384 of the height remain; 384 × 600/400 = 576 wide, centred at x (800 −
		// 576)/2 = 112, above the strip.
		assertEquals("112,96 576x384", vp(builder.getPageWithTextVP()));
		assertEquals("40,0 720x480", vp(builder.getPageNoTextVP()));
		assertEquals("112,0 576x96", vp(builder.getTextVP()));
		assertEquals(24f, builder.getFontSize(), 0f);
		// The button side is the smaller of 0.3 inch in pixels and 1.8 font sizes, which is 43.2
		// at 24.
		float button = Math.min(CommonOptions.getDpi() * 0.3f, 24f * 1.8f);
		PointF size = new PointF();
		PointF position = new PointF();
		builder.reservePrevButton(size, position, 0.3f);
		builder.reservePrevButton(size, position, 0.3f);
		assertEquals(button, size.x, 1e-4f);
		assertEquals((int) (112 + button), builder.getTextVP().x);
		assertEquals(builder.getTextVP().x - button, position.x, 1e-4f);
		// Positions count y from the top, where the strip spans 384 to 480, so the button is
		// centred at 384 + (96 − button)/2.
		assertEquals(384 + (96 - button) / 2, position.y, 1e-4f);
		builder.reserveNextButton(size, position, 0.3f);
		assertEquals(builder.getTextVP().x + builder.getTextVP().width, position.x, 0f);
		assertEquals((int) ((int) (576 - button) - button), builder.getTextVP().width);

		PageBuilder wide = new PageBuilder(1200, 400, 0.2f, 10f, 0.3f);
		// A 3:1 page would be 1152 wide at 384 high, so it is cut to the 800 screen width at full
		// height rather than shrunk.
		assertEquals("0,96 800x384", vp(wide.getPageWithTextVP()));
		assertEquals("0,0 800x480", vp(wide.getPageNoTextVP()));
	}

	@Test
	public void aPageStepsThroughTheSentenceAwareFramesOfItsText() throws Exception {
		Page page = builder().newPage(ComicsHost.xml("<page number='1'><layer name='warspear_1_1'/><text language='en'>" + LONG_TEXT + "</text></page>"));
		assertFalse(page.isLastLine());
		page.init();
		String lines = (String) ComicsHost.field(ComicsHost.field(page, "text"), "lines");
		assertTrue(lines.contains("\n"));
		// No newline follows anything but a sentence end, so frames break between sentences.
		assertFalse(Pattern.compile("[^.!?\n]\n").matcher(lines).find());
		int frames = ((Text) ComicsHost.field(page, "text")).getLinesCount();
		assertTrue(frames >= 2);
		// prevLine returns true when there is no frame before, leaving the position on the first
		// frame.
		assertTrue(page.prevLine());
		for (int i = 1; i < frames; i++) {
			assertFalse(page.isLastLine());
			assertFalse(page.nextLine());
		}
		assertTrue(page.isLastLine());
		// nextLine likewise returns true at the last frame without moving, so one prevLine steps
		// back from it.
		assertTrue(page.nextLine());
		assertFalse(page.prevLine());
		assertFalse(page.isLastLine());

		// a font whose line is taller than the text strip gets a frame a line
		Page big = new PageBuilder(600, 400, 0.2f, 120f, 0.3f).newPage(ComicsHost.xml("<page number='2'><text language='en'>Nobody spoke.</text></page>"));
		big.init();
		// Even Nobody spoke. wraps at this size, so it needs at least two frames.
		assertTrue(((Text) ComicsHost.field(big, "text")).getLinesCount() >= 2);
	}

	@Test
	public void aBadLayerOrButtonIsSkippedAndABadPageNumberRejected() throws Exception {
		Page page = builder().newPage(ComicsHost.xml("<page number='4'><layer width='1'/><layer name='a' srcFactor='GL_NOPE'/>"
				+ "<layer name='warspear_4'/><button name='noArea'/><button name='badArea'><area left='x'/></button>"
				+ "<button name='good'><area left='-1' right='1' top='1' bottom='-1'/></button></page>"));
		// Of three layers and three buttons, only the named layer with valid factors and the
		// button with a valid area are kept.
		assertEquals(1, page.layers.size());
		assertEquals(1, page.buttons.size());
		// The area's −1 to 1 spans 480 pixels about the centre 400,240 on both axes, with top 1 at
		// y 0: left −1 gives 400 − 240 = 160.
		assertEquals(new RectF(160, 0, 640, 480), ComicsHost.field(page.findButton("good"), "area"));
		for (String error : new String[] { "LAYER_NO_NAME", "LAYER_BAD_BLEND_FACTOR_VALUE", "BUTTONLAYER_NO_AREA", "BUTTONLAYER_BAD_AREA_VALUE" }) {
			boolean logged = false;
			for (String line : ComicsHost.analytics()) {
				// Skipped nodes are still reported, each as an onError line with its message id
				// and PageException.
				logged |= line.startsWith("onError " + error + " PageException");
			}
			assertTrue(error, logged);
		}
		try {
			builder().newPage(ComicsHost.xml("<page number='four'/>"));
			fail();
		} catch (PageException e) {
			assertEquals(PageException.MessageId.PAGE_BAD_NUMBER_VALUE, e.getMessageId());
		}
	}

	@Test
	public void theTextFollowsTheSystemLanguageWithEnglishAsFallback() throws Exception {
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("ru", "RU"));
			Robolectric.buildActivity(ComicsActivity.class).setup();
			String both = "<text language='en'>Hello.</text><text language='RU'>Привет.</text>";
			// Language codes match without regard to case, and the system's language wins over
			// English.
			assertEquals("Привет.", ComicsHost.field(ComicsHost.field(page(both), "text"), "lines"));
			// With no Russian text English is used, and the text is trimmed.
			assertEquals("Hello.", ComicsHost.field(ComicsHost.field(page("<text language='EN'> Hello. </text>"), "text"), "lines"));
			assertFalse(page("<text language='de'>Hallo.</text>").hasText());
		} finally {
			Locale.setDefault(locale);
		}
	}

	private static Page page(String children) throws PageException {
		return builder().newPage(ComicsHost.xml("<page number='1'>" + children + "</page>"));
	}

	@Test
	public void aProxyLayerSwapsItsAnimationsAndFactorsIntoItsTargetAndBack() throws Exception {
		Layer target = new Layer(ComicsHost.xml("<layer name='x' id='Target'><translate toX='1'/></layer>"));
		List<Layer> layers = new ArrayList<Layer>(List.of(target));
		// The id matches Target without regard to case; the proxy gets its own copy of the layer
		// list.
		ProxyLayer proxy = ProxyLayer.newProxyLayer(ComicsHost.xml("<proxylayer id='target' srcFactor='GL_ONE'><scale toX='2'/></proxylayer>"), new ArrayList<Layer>(layers));
		AnimationsList own = target.animations;
		AnimationsList swapped = proxy.animations;
		proxy.enable();
		// Repeated enables swap once, and the two disables restore the target's own animations and
		// factors.
		proxy.enable();
		assertSame(swapped, target.animations);
		assertEquals(GL10.GL_ONE, target.srcFactor);
		// Only srcFactor was given, so dstFactor stays at the default.
		assertEquals(Layer.BLEND_FACTOR_DEFAULT, target.dstFactor);
		proxy.disable();
		proxy.disable();
		assertSame(own, target.animations);
		assertEquals(Layer.BLEND_FACTOR_DEFAULT, target.srcFactor);
		for (String[] bad : new String[][] { { "<proxylayer id='other'/>", "PROXYLAYER_TARGET_NOT_FOUND" }, { "<proxylayer/>", "PROXYLAYER_NO_ID" } }) {
			try {
				ProxyLayer.newProxyLayer(ComicsHost.xml(bad[0]), new ArrayList<Layer>(layers));
				fail(bad[0]);
			} catch (PageException e) {
				assertEquals(bad[1], e.getMessageId().name());
			}
		}
	}
}
