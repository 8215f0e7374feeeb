/*
 * Builds a touchable button for a page from a <button> XML node. The constructor reads the name,
 * the proxy layers listed under <default> and <pushed> (resolved against the page's already-read
 * layers), and the <area> rectangle, which it converts to screen pixels. The down callback
 * disables the default proxies and enables the pushed ones; the up callback does the reverse. Both
 * callbacks are handed to the Button, which the page looks up by name.
 */
package com.selvotro.comics.page;

import android.graphics.RectF;

import com.selvotro.comics.Button;
import com.selvotro.comics.CommonOptions;
import com.selvotro.comics.FlurryEvents;
import com.selvotro.comics.misc.XMLResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class ButtonLayer {

	// Reads layer info from the xml <button> ... </button>
	public ButtonLayer(Node button, Page page) throws PageException {
						
		Map<String, String> attributesMap = new HashMap<String, String>();
		attributesMap.put("name", "");
		XMLResource.readAttributes(button, attributesMap);
		
		name = attributesMap.get("name");
		// The map's "" default survives when the attribute is missing, so an absent name and an
		// empty one are both rejected here.
		if (name.length() == 0)
			throw new PageException(PageException.MessageId.BUTTONLAYER_NO_NAME, "");
		
		// This is not an error if node is absent, so we don`t throw exception
		ArrayList<Node> defaultNode = XMLResource.findChildNodes(button, DEFAULT_NODE_NAME);
        // Only the first <default> child is read; any further ones are ignored.
        if (defaultNode.size() != 0)
        	readProxyLayers(defaultNode.get(0), defaultLayers, page.layers);
		
        ArrayList<Node> pushedNode = XMLResource.findChildNodes(button, PUSHED_NODE_NAME);
        if (pushedNode.size() != 0)
        	readProxyLayers(pushedNode.get(0), pushedLayers, page.layers);
		
        RectF area = getArea(button);
        fixArea(area, null);
        
		Button.OnClickEvent onDownEvent = new Button.OnClickEvent() {
			@Override public void onClickEvent() {
				for (ProxyLayer p : defaultLayers)
					p.disable();
				for (ProxyLayer p : pushedLayers)
					p.enable();
			}
		};
		
		Button.OnClickEvent onUpEvent = new Button.OnClickEvent() {
			@Override public void onClickEvent() {
				for (ProxyLayer p : pushedLayers)
					p.disable();
				for (ProxyLayer p : defaultLayers)
					p.enable();
			}
		};	
		
		// Running the release callback once up front leaves the pushed proxies disabled and the
		// default ones enabled before the first touch.
		onUpEvent.onClickEvent();
		
		this.button = new Button(area, null, onDownEvent, onUpEvent);
	}
	
	public Button getButton() {
		return button;
	}
	
	// Returns name of this layer.
	public String getName() {
		// Hands out a copy rather than the stored field.
		return new String(name);
	}	
	
	// Reads the clickable area rectangle from the <area> child node
	private RectF getArea(Node button) throws PageException {
		
		ArrayList<Node> areaNode = XMLResource.findChildNodes(button, AREA_NODE_NAME);      
        // A button without an area throws; Page catches the PageException, logs it and skips this
        // button.
        if (areaNode.size() == 0)
        	throw new PageException(PageException.MessageId.BUTTONLAYER_NO_AREA, "");
        
        // Read left right bottom top
        Map<String, String> attrMap = new HashMap<String, String>();		
		// The empty defaults make a missing coordinate fail in parseFloat, so it is reported as a
		// bad area value.
		attrMap.put("left", "");
		attrMap.put("right", "");		
		attrMap.put("top", "");
		attrMap.put("bottom", "");
		
		XMLResource.readAttributes(areaNode.get(0), attrMap);
		
        RectF retval = new RectF();		
		try {
			retval.left = Float.parseFloat(attrMap.get("left"));
			retval.right = Float.parseFloat(attrMap.get("right"));
			retval.top = Float.parseFloat(attrMap.get("top"));
			retval.bottom = Float.parseFloat(attrMap.get("bottom"));
		} catch (NumberFormatException e) {
			throw new PageException(PageException.MessageId.BUTTONLAYER_BAD_AREA_VALUE, "");
		}
		
		return retval;
	}
	
	// Correction function, maps area rectangle from normalized
	// coordinates to screen pixels (viewport is not used).
	private void fixArea(RectF area, PageBuilder.Viewport viewport) {

		// The half-height is used as the scale on both axes, keeping the area's aspect. Y is
		// negated so normalized +1 is the screen top: with an 800x480 screen, top = 1 gives -400 +
		// 400 = 0 and left = -0.5 gives -200 + 240 = 40.
		float mulFactor = CommonOptions.getHeight() / 2.0f;
		area.left *= mulFactor; area.left += CommonOptions.getWidth() / 2.0f;
		area.right *= mulFactor; area.right += CommonOptions.getWidth() / 2.0f;
		area.top *= -mulFactor; area.top += CommonOptions.getHeight() / 2.0f;
		area.bottom *= -mulFactor; area.bottom += CommonOptions.getHeight() / 2.0f;
	}
	
	// Helper function used while parsing "default" and "pushed" nodes
	private static void readProxyLayers(Node node, ArrayList<ProxyLayer> layers, ArrayList<Layer> pageLayers) {
			
		ArrayList<Node> proxyLayers;
			
        proxyLayers = XMLResource.findChildNodes(node, ProxyLayer.NODE_NAME);
        for (Node n : proxyLayers) {
        	// A proxy that fails to parse is logged and skipped, and the remaining proxies are
        	// still added.
        	try {
        		ProxyLayer proxy = ProxyLayer.newProxyLayer(n, pageLayers);
        		layers.add(proxy);
        	} catch (PageException e) {
        		FlurryEvents.logException(e);
        	}
        }
	}

	public static final String NODE_NAME = "button";
	private static final String AREA_NODE_NAME = "area";
	private static final String DEFAULT_NODE_NAME = "default";
	private static final String PUSHED_NODE_NAME = "pushed";
	
	private String name;
	private Button button;	
	private ArrayList<ProxyLayer> defaultLayers;
	private ArrayList<ProxyLayer> pushedLayers;
	
	{ name = ""; button = null; defaultLayers = new ArrayList<ProxyLayer>();  
	  pushedLayers = new ArrayList<ProxyLayer>(); }	
}
