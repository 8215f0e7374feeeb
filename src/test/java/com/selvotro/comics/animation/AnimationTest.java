/*
 * Builds AnimationsList objects from small layer snippets and checks the x translation that
 * animate leaves in a fresh Property at one sample time. Error cases count what initFromNode kept,
 * catch AnimationException from a constructor, or look for the onError line among
 * ComicsHost.analytics. A proxy's target must be built in an earlier list.
 */
package com.selvotro.comics.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvotro.comics.ComicsHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

	/** The x offset that the animations of the node give at time. */
	private static float x(AnimationsList list, float time) {
		Animation.Property property = new Animation.Property();
		list.animate(property, time);
		// Element 12 is the x translation in OpenGL's column-major 4x4 matrix layout.
		return property.getMatrix()[12];
	}

	private static AnimationsList list(String children) {
		return AnimationsList.initFromNode(ComicsHost.xml("<layer>" + children + "</layer>"), true);
	}

	@Test
	public void aWindowAppliesFromStartUntilStopAndAnOpenEndHoldsTheEndValue() {
		AnimationsList window = list("<translate fromX='0' toX='2' start='1' stop='3'/>");
		// Before start nothing applies; at time 2 one of the two window seconds has passed, so x
		// is 2 × 1/2 = 1.
		assertEquals(0f, x(window, 0.5f), 0f);
		assertEquals(1f, x(window, 2f), 1e-6f);
		// Stop is exclusive, so at 3 x is back to 0.
		assertEquals(0f, x(window, 3f), 0f);
		assertEquals(2f, x(list("<translate fromX='0' toX='2' start='1'/>"), 5f), 1e-6f);
	}

	@Test
	public void aCycleRepeatsAsOftenAsRepeatSaysOrForever() {
		// Time 3 is one second into the second two-second cycle, so x is 2 × 1/2 = 1, with fromX
		// defaulting to 0.
		assertEquals(1f, x(list("<translate toX='2' duration='2' repeat='2'/>"), 3f), 1e-6f);
		assertEquals(0f, x(list("<translate toX='2' duration='2' repeat='2'/>"), 4.5f), 0f);
		// Without repeat the cycle runs forever: 40.5 is 0.5 into a cycle, giving 2 × 0.5/2 = 0.5.
		assertEquals(0.5f, x(list("<translate toX='2' duration='2'/>"), 40.5f), 1e-5f);
	}

	@Test
	public void badTimingIsRejectedAndTheAnimationSkipped() {
		// Start combined with duration, a non-numeric duration and a fractional repeat each get
		// their node skipped.
		assertEquals(0, list("<fade start='1' duration='2'/><rotate duration='x'/><scale repeat='1.5'/>").getCount());
		for (String[] bad : new String[][] {
				{ "<fade start='1' duration='2'/>", "START_STOP_DURATION_COMBINED" },
				{ "<fade stop='soon'/>", "BAD_STOP_VALUE" },
				{ "<fade toAlpha='half'/>", "FADE_BAD_TO_ALPHA_VALUE" } }) {
			try {
				new AnimationFade(ComicsHost.xml(bad[0]));
				fail(bad[0]);
			} catch (AnimationException e) {
				assertEquals(bad[1], e.getMessageId().name());
			}
		}
	}

	@Test
	public void fadesRunFirstAndMatrixAnimationsApplyInTheOrderWritten() {
		String children = "<translate toX='1'/><fade fromAlpha='0.5' toAlpha='0.5'/><scale toX='2' toY='2'/><unknown/>";
		AnimationsList reversed = list(children);
		assertEquals(3, reversed.getCount());
		// the translate applies to the image first and is then scaled
		assertEquals(2f, x(reversed, 0f), 1e-6f);
		// Built with false, the scale applies before the translate, so x is only 1.
		assertEquals(1f, x(AnimationsList.initFromNode(ComicsHost.xml("<layer>" + children + "</layer>"), false), 0f), 1e-6f);
		Animation.Property property = new Animation.Property();
		reversed.animate(property, 0f);
		assertEquals(0.5f, property.getAlpha(), 0f);
		assertEquals(AnimationFade.class, ((List<?>) ComicsHost.field(reversed, "animations")).get(0).getClass());
	}

	@Test
	public void aProxyRunsItsEarlierTargetWithAnOffsetAndAForwardReferenceIsSkipped() {
		assertEquals(0, list("<proxy target='later'/>").getCount());
		assertTrue(ComicsHost.analytics().contains("onError PROXY_TARGET_NOT_FOUND AnimationException: AnimationException(PROXY_TARGET_NOT_FOUND): later"));
		list("<translate id='slide' toX='2' start='0' stop='2'/><fade id='blink' fromAlpha='0' toAlpha='1' duration='1'/>");
		AnimationsList proxy = list("<proxy target='slide' offset='1'/>");
		// Offset 1 shows slide at its time 1, halfway along 0 to 2; at 1.5 slide's time 2.5 is
		// past its stop.
		assertEquals(1f, x(proxy, 0f), 1e-6f);
		assertEquals(0f, x(proxy, 1.5f), 0f);
		List<?> order = (List<?>) ComicsHost.field(list("<translate toX='1'/><proxy target='blink'/>"), "animations");
		// A proxy to a fade is ordered with the fades, ahead of the translate written before it.
		assertEquals(Animation.Type.FADE, ((AnimationProxy) order.get(0)).getTargetType());
	}

	@Test
	public void aCombineGivesItsChildrenTimeWithinItsCycleOrSinceItsStart() {
		// Time 5 becomes 1 within the four-second cycle; with only start, the child instead gets
		// 2.5 − 2 = 0.5.
		assertEquals(1f, x(list("<combine duration='4'><translate toX='4' start='0' stop='4'/></combine>"), 5f), 1e-5f);
		assertEquals(0.5f, x(list("<combine start='2'><translate toX='1' start='0' stop='1'/></combine>"), 2.5f), 1e-5f);
	}
}
