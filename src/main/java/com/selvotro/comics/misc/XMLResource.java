package com.selvotro.comics.misc;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLResource {
	
	// Loads an XML Document from XML resource. This function is
	// necessary because XML Resources are accessed using special
	// Android API (android.content.res.XmlResourceParser) which is not
	// compatible with standard org.w3c.dom.Document.
	public static Document load(Resources res, int resId) throws Exception {
		XmlResourceParser xmlRes = res.getXml(resId);
		
		// This store our XML document
		DocumentBuilderFactory builderFactory;
		DocumentBuilder builder;
		Document document;
		
		// Current pointer for node-list
		Node node;
		
		// Create DocumentBuilder
		builderFactory = DocumentBuilderFactory.newInstance();
		// This flag only affects parsers that read a DTD; the tree below is built by hand, so
		// whitespace TEXT events are still appended.
		builderFactory.setIgnoringElementContentWhitespace(true);
		builder = builderFactory.newDocumentBuilder();		
		document = builder.newDocument();
		// node always points at the element currently open; START_TAG descends into the new child
		// and END_TAG climbs back to its parent.
		node = document;
		
		// Now start parsing XML
		// The parser holds a native block, so it is closed however parsing ends.
		try {
			while (xmlRes.getEventType() != XmlResourceParser.END_DOCUMENT) {			
				switch (xmlRes.getEventType()) {
			
					// Begin new node
					case XmlResourceParser.START_TAG:
					{
						Element element = document.createElement(xmlRes.getName());
						for (int i = 0; i < xmlRes.getAttributeCount(); ++i) {
							element.setAttribute(xmlRes.getAttributeName(i), xmlRes.getAttributeValue(i));
						}	
						// appendChild returns the appended element, which makes the new element the
						// current node for its children and text.
						node = node.appendChild(element);
					}
					break;

					// Another node`s parsed - step up in node-tree
					case XmlResourceParser.END_TAG:
						// An END_TAG at the top climbs back to the document itself, so a later sibling
						// root would go onto the document.
						node = node.getParentNode();
					break;	

					// Add text node
					case XmlResourceParser.TEXT:
						Node textNode = document.createTextNode(xmlRes.getText());
						node.appendChild(textNode);
					break;

					// Following nodes are unsupported by standard Node interface,
					// they should be ignored.
					case XmlResourceParser.CDSECT:
					case XmlResourceParser.ENTITY_REF:
					case XmlResourceParser.DOCDECL:
					case XmlResourceParser.IGNORABLE_WHITESPACE:
					case XmlResourceParser.PROCESSING_INSTRUCTION:
					case XmlResourceParser.END_DOCUMENT:
					// CDATA, entity and other events are dropped, so their content never reaches the
					// tree.
					default:
					break;
				}
			
				// The event is read before next(), so the first event (normally START_DOCUMENT) is
				// seen too and falls to the default case.
				xmlRes.next();
			}
		} finally {
			xmlRes.close();
		}
		
		return document;
	}	
	
	// Search node-list for nodes that have the given name (this should be more convenient 
	// then using node.getChildNodes() navigating over resulted NodeList)
	public static ArrayList<Node> findChildNodes(Node node, String name) {
		
		ArrayList<Node> retval = new ArrayList<Node>();
		NodeList childrens = node.getChildNodes();
		for (int i = 0; i < childrens.getLength(); ++i) {
			// Only the child's name is lowercased, so name must already be lowercase to match.
			if (childrens.item(i).getNodeName().toLowerCase(Locale.ENGLISH).equals(name))
				retval.add(childrens.item(i));
		}

		return retval;
	}
	
	// Helper function gets attributes of given node. If map contains element that isn`t in node attributes
	// it will be ignored, attributes that isn`t contained in map will be ignored too.
	public static void readAttributes(Node node, Map<String, String> attributes) {
		
		NamedNodeMap map = node.getAttributes();
		
		for (int i = 0; i < map.getLength(); ++i) {
			String attrName = map.item(i).getNodeName().toLowerCase(Locale.ENGLISH);
			String attrValue = map.item(i).getNodeValue();
			
			// Matching ignores case on both sides but the map keeps its own key; for example an
			// attribute "Left" fills the key "left".
			for (String k : attributes.keySet()) {
				if (k.toLowerCase(Locale.ENGLISH).equals(attrName))
					attributes.put(k, attrValue);
			}
		}
	}
	
	// Helper function used when you need to get a value of just only one attribute. Returns null
	// if name will be not found in node attributes.
	public static String readAttribute(Node node, String name) {
		
		NamedNodeMap map = node.getAttributes();
		String retval = null;
		
		for (int i = 0; i < map.getLength(); ++i) {
			String attrName = map.item(i).getNodeName().toLowerCase(Locale.ENGLISH);
			String attrValue = map.item(i).getNodeValue();
			
			// Returns the first attribute whose name matches ignoring case.
			if (name.toLowerCase(Locale.ENGLISH).equals(attrName)) {
				retval = attrValue;
				break;
			}
		}
		
		return retval;
	}
	
	// This function clones Node recursively within its owner document
	// (text nodes and elements with their attributes and children).
	public static Node cloneNode(Node node) {
		Node retval = null;
		Document document = node.getOwnerDocument();
		
		if (node.getNodeType() == Node.TEXT_NODE) {
			retval = document.createTextNode(node.getNodeValue());
		} else {
			Element element = document.createElement(node.getNodeName());
			retval = element;
			// For elements the DOM defines the node value as null, so this line has no effect.
			element.setNodeValue(node.getNodeValue());
			// Any node that is not text is cloned as an element; for a comment or CDATA node
			// getAttributes returns null and this loop throws.
			NamedNodeMap map = node.getAttributes();

			// Add attributes
			for (int i = 0; i < map.getLength(); ++i) {				
				String attrName = map.item(i).getNodeName();
				String attrValue = map.item(i).getNodeValue();				
				element.setAttribute(attrName, attrValue);				
			}
			
			// Add children nodes by calling recursively cloneNode
			NodeList childrens = node.getChildNodes();			
			for (int i = 0; i < childrens.getLength(); ++i) {				
				Node aChildren = childrens.item(i);				
				element.appendChild(cloneNode(aChildren));				
			}
		}
		
		return retval;
	}
	
	// Helper function that parses a string and escapes esoteric characters such as < & > etc...
	public static String escapeCharacters(String str) {
		
		// The ampersand goes first so the entities added after it are not escaped a second time.
		str = str.replaceAll("&", "&amp;");
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");
		str = str.replaceAll("'", "&apos;");		
		
		return str;
	}	
}
