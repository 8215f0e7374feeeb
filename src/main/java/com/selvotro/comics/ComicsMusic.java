/*
 * Plays one raw audio resource through a MediaPlayer, set up from a music XML element's name and
 * looping attributes. The constructor fully prepares the player or throws, and play, pause, stop
 * and setVolume then act on it.
 */
package com.selvotro.comics;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ComicsMusic {
	
	public static final String NODE_NAME = "music";
	private boolean looping = false;
	private String name = "";
	private MediaPlayer mediaPlayer = null;
	
	public ComicsMusic(Node musicNode) throws ComicsException {
		loadAttributes(musicNode);
		
		// The name is looked up as a raw resource; id 0 means no resource has that name.
		int id = CommonOptions.getResources().getIdentifier(name, "raw", CommonOptions.getPackageName());
		if (id == 0) {
			throw new ComicsException(ComicsException.MessageId.MUSIC_RESOURCE_NOT_FOUND, name);
		}
		
		AssetFileDescriptor afd = CommonOptions.getResources().openRawResourceFd(id);
		try { 
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(looping);
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			// Prepared synchronously, so play can start at once.
			mediaPlayer.prepare();
	    } catch(Exception e) {
	    	// A player that fails to set up is released before the error is rethrown as
	    	// MUSIC_CANT_BE_INITIALIZED.
	    	if (mediaPlayer != null) {
	    		mediaPlayer.release();
	    	}
	    	throw ComicsException.fromException(ComicsException.MessageId.MUSIC_CANT_BE_INITIALIZED, e);
	    } finally {
     	   // The descriptor is closed whether setup succeeded or failed; a close error is also
     	   // wrapped as MUSIC_CANT_BE_INITIALIZED.
     	   try {
 			afd.close();
 			} catch (IOException e) {
 				throw ComicsException.fromException(ComicsException.MessageId.MUSIC_CANT_BE_INITIALIZED, e);
 			}			
		}
	}
	
	public void play() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
	
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}

	}
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			// A stopped player must be prepared again; seeking to 0 then makes the next play start
			// from the beginning.
			try {
				mediaPlayer.prepare();
				mediaPlayer.seekTo(0);
			} catch (IOException e) {
				FlurryEvents.logException(ComicsException.fromException(ComicsException.MessageId.MUSIC_CANT_BE_INITIALIZED, e));
			}
		}
	}
	
	public boolean isPlaying() {
		return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
	}
	
	public void setVolume(float vol) {
		if (mediaPlayer != null) {
			// The same volume is applied to the left and right channels.
			mediaPlayer.setVolume(vol, vol);
		}
	}
	
	/********************************* private methods *********************************/
	
	private void loadAttributes(Node musicNode) throws ComicsException {
		NamedNodeMap attributes = musicNode.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			// Attribute names are matched without regard to case, so "Looping" and "NAME" are also
			// read.
			String attrName = attr.getNodeName().toLowerCase(Locale.ENGLISH);
			String attrValue = attr.getNodeValue();

			if ("looping".equalsIgnoreCase(attrName)) {
				// Only "true", in any case, turns looping on; any other value turns it off.
				looping = Boolean.parseBoolean(attrValue.toLowerCase(Locale.ENGLISH));
			}
			if ("name".equalsIgnoreCase(attrName)) {
				name = attrValue.toLowerCase(Locale.ENGLISH);
			}
		}
		// A missing or empty name is rejected before any resource lookup.
		if (name.length() == 0) {
			throw new ComicsException(ComicsException.MessageId.MUSIC_NO_NAME_VALUE, "");
		}
	}
	
}
