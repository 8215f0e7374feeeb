/*
 * A layer that stands in for another layer with the same id and, while enabled, lends that target
 * its own animations and blend factors. newProxyLayer resolves the target when the page is built,
 * enable swaps the values that are set into the target, and disable swaps them back. proxyFlags
 * records which swaps are active, so repeated calls neither swap twice nor undo a swap that never
 * happened.
 */
package com.selvotro.comics.page;

import com.selvotro.comics.animation.AnimationsList;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class ProxyLayer extends Layer
{
	public static final String NODE_NAME = "proxylayer"; 
	private Layer target = null;
	/**
	 * Bit set of PROXY_* values, one bit for each field currently swapped into the target.
	 */
	private int proxyFlags = 0;
	private static final int PROXY_ANIMATIONS = 1;
	private static final int PROXY_SRC_FACTOR = 2; 
	private static final int PROXY_DST_FACTOR = 4;
	
	private ProxyLayer(Node proxyLayerNode) throws PageException
	{
		super(proxyLayerNode);
	}

	/**
	 * Matches the id case-insensitively against the layers built so far and takes the first hit.
	 * An empty id or no match raises a PageException.
	 */
	protected static ProxyLayer newProxyLayer(Node proxyLayerNode, ArrayList<Layer> layers) throws PageException
	{
		ProxyLayer proxyLayer = new ProxyLayer(proxyLayerNode);
		
		// No id
		if(proxyLayer.id.length() == 0)
		{
			throw new PageException(PageException.MessageId.PROXYLAYER_NO_ID, "");
		}
		
		// Find target
		for(Layer layer : layers)
		{
			if(proxyLayer.id.equalsIgnoreCase(layer.id))
			{
				proxyLayer.target = layer;
				break;
			}
		}
		
		if(proxyLayer.target == null)
		{
			throw new PageException(PageException.MessageId.PROXYLAYER_TARGET_NOT_FOUND, proxyLayer.id);
		}
		
		return proxyLayer;
	}
	
	public void enable()
	{
		// An empty animation list or a factor at BLEND_FACTOR_DEFAULT means not set, so the target
		// keeps its own value.
		if((animations.getCount() != 0) && ((proxyFlags & PROXY_ANIMATIONS) == 0))
		{
			proxyFlags |= PROXY_ANIMATIONS;
			AnimationsList tmpAnimations;
			tmpAnimations = target.animations;
			target.animations = animations;
			// After the swap this object holds the target's former list, which disable hands back.
			animations = tmpAnimations;
		}
		
		if(srcFactor != BLEND_FACTOR_DEFAULT && ((proxyFlags & PROXY_SRC_FACTOR) == 0))
		{
			proxyFlags |= PROXY_SRC_FACTOR;
			int tmpSrcFactor;
			tmpSrcFactor = target.srcFactor;
			target.srcFactor = srcFactor;
			srcFactor = tmpSrcFactor;
		}

		if(dstFactor != BLEND_FACTOR_DEFAULT && ((proxyFlags & PROXY_DST_FACTOR) == 0))
		{
			proxyFlags |= PROXY_DST_FACTOR;
			int tmpDstFactor;
			tmpDstFactor = target.dstFactor;
			target.dstFactor = dstFactor;
			dstFactor = tmpDstFactor;
		}
	}

	public void disable()
	{
		if((proxyFlags & PROXY_ANIMATIONS) == PROXY_ANIMATIONS)
		{
			proxyFlags &= ~PROXY_ANIMATIONS;
			AnimationsList tmpAnimations;
			tmpAnimations = target.animations;
			target.animations = animations;
			animations = tmpAnimations;
		}

		if((proxyFlags & PROXY_SRC_FACTOR) == PROXY_SRC_FACTOR)
		{
			proxyFlags &= ~PROXY_SRC_FACTOR;
			int tmpSrcFactor;
			tmpSrcFactor = target.srcFactor;
			target.srcFactor = srcFactor;
			srcFactor = tmpSrcFactor;
		}

		if((proxyFlags & PROXY_DST_FACTOR) == PROXY_DST_FACTOR)
		{
			proxyFlags &= ~PROXY_DST_FACTOR;
			int tmpDstFactor;
			tmpDstFactor = target.dstFactor;
			target.dstFactor = dstFactor;
			dstFactor = tmpDstFactor;
		}
	}
}
