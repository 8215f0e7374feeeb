/*
 * Checks the XMLResource helpers against the bundled comics resource and small parsed snippets,
 * and how MethodPairHandler counts nested enable and disable calls.
 */
package com.selvotro.comics.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvotro.comics.ComicsHost;
import com.selvotro.comics.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void xmlResourceLoadsTheComicAndItsHelpersReadIt() throws Exception {
		Document document = XMLResource.load(RuntimeEnvironment.getApplication().getResources(), R.xml.comics);
		Node comics = XMLResource.findChildNodes(document, "comics").get(0);
		assertEquals(10, XMLResource.findChildNodes(comics, "page").size());
		assertEquals("Button", XMLResource.readAttribute(comics, "TEXTBGNAME"));
		assertNull(XMLResource.readAttribute(comics, "missing"));

		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("PageWidth", "");
		attributes.put("missing", "default");
		// PageWidth is filled from the node, missing keeps its default, and no other attribute of
		// comics is added, so two keys remain.
		XMLResource.readAttributes(comics, attributes);
		assertEquals("600", attributes.get("PageWidth"));
		assertEquals("default", attributes.get("missing"));
		assertEquals(2, attributes.size());
	}

	@Test
	public void cloneNodeCopiesDeeplyWithinTheOwnerDocument() {
		Element root = ComicsHost.xml("<root><a x=\"1\">text<b y=\"2\"/></a></root>");
		Node copy = XMLResource.cloneNode(root.getFirstChild());
		root.appendChild(copy);
		((Element) root.getFirstChild()).setAttribute("x", "changed");
		assertEquals("1", XMLResource.readAttribute(copy, "x"));
		assertEquals("text", copy.getFirstChild().getNodeValue());
		assertEquals("2", XMLResource.readAttribute(copy.getLastChild(), "y"));
	}

	@Test
	public void escapeCharactersEscapesTheAmpersandOnce() {
		// The existing &amp; gains one more amp;, so each & is escaped exactly once.
		assertEquals("a&lt;b&gt; &amp;&quot;c&quot; &apos;d&apos; &amp;amp;",
				XMLResource.escapeCharacters("a<b> &\"c\" 'd' &amp;"));
	}

	@Test
	public void methodPairHandlerActsOnlyOnTheOutermostPair() {
		final StringBuilder log = new StringBuilder();
		MethodPairHandler pair = new MethodPairHandler() {
			@Override public void onEnable() { log.append("+"); }
			@Override public void onDisable() { log.append("-"); }
		};
		pair.enable();
		// Only the first enable and the disable that brings the count back to zero call through.
		pair.enable();
		pair.disable();
		assertEquals("+", log.toString());
		pair.disable();
		assertEquals("+-", log.toString());
		pair.enable();
		// reset drops the count without calling onDisable, so the next enable calls onEnable
		// again.
		pair.reset();
		pair.enable();
		assertEquals("+-++", log.toString());
	}
}
