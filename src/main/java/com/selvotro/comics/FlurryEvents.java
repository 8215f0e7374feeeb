package com.selvotro.comics;

import android.app.Activity;

import com.selvotro.comics.animation.AnimationException;
import com.selvotro.comics.page.PageException;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reports events to Flurry
 */
public class FlurryEvents {
	
	private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	
	private static final String EVENT_PAGE = "Show page #%d";
	private static final String EVENT_RECYCLE = "Restart comics";
	private static final String EVENT_DOWNLOAD = "Go to download page";
	private static final String EVENT_PLAY = "Start installed Warspear game";
	private static final String EVENT_IS_WARSPEAR_INSTALLED = "Is Warspear installed";
	
	private static final String OPTION_FROM_PAGE = "from page";
	private static final String OPTION_RESULT = "result";
	
	private static final String VALUE_YES = "yes";
	private static final String VALUE_NO = "no";
	

	/** Initializes the reporting framework */
	public static void initialize(Activity activity) {
		// Reads ComicsActivity's DistributionInfo, so it must already exist before initialize is
		// called.
		String app_version = ComicsActivity.getDistributionInfo().getFlurryVersion();

		// Set before onStartSession so the version applies to the session being opened.
		FlurryAgent.setVersionName(app_version);
		FlurryAgent.setCaptureUncaughtExceptions(true);
    	FlurryAgent.onStartSession(activity, FLURRY_KEY);
    	// The install check is logged once per initialize, after the session has started.
    	isWarspearInstalled();
	}
	
	/** Finalizes the reporting framework */
	public static void finalize(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}
	
	/** Logs the start of the comic page view */
	public static void startPage(int pageNumber) {
    	// Locale.ENGLISH keeps page numbers in ASCII digits; page 3 gives "Show page #3".
    	String eventId = String.format(Locale.ENGLISH, EVENT_PAGE, pageNumber);
    	FlurryAgent.logEvent(eventId, true);
	}
	
	/** Logs the end of the comic page view */
	public static void endPage(int pageNumber) {
		String eventId = String.format(Locale.ENGLISH, EVENT_PAGE, pageNumber);
		// Must produce the same name as startPage for the timed event to end, so EVENT_PAGE serves
		// both.
		FlurryAgent.endTimedEvent(eventId);
	}
	
	/** Logs the click on the "recycle" button */
	public static void recycleClick(int pageNumber) {
		Map<String, String> options = new HashMap<String, String>();
		options.put(OPTION_FROM_PAGE, Integer.toString(pageNumber));
    	FlurryAgent.logEvent(EVENT_RECYCLE, options);
	}
	
	/** Logs the click on the "download" button */
	public static void downloadClick() {
    	FlurryAgent.logEvent(EVENT_DOWNLOAD);
	}
	
	/** Logs the click on the "play" button */
	public static void playClick() {
    	FlurryAgent.logEvent(EVENT_PLAY);
	}
	
	/**  Logs the exception on framework's level */
	public static void logException(AnimationException exception) {
		// The error id is the enum constant name; the third argument names the exception class.
		FlurryAgent.onError(exception.getMessageId().name(), exception.getMessage(), "AnimationException");
	}
	
	/**  Logs the exception on framework's level */
	public static void logException(PageException exception) {
		FlurryAgent.onError(exception.getMessageId().name(), exception.getMessage(), "PageException");
	}
	
	/**  Logs the exception on framework's level */
	public static void logException(ComicsException exception) {
		FlurryAgent.onError(exception.getMessageId().name(), exception.getMessage(), "ComicsException");
	}
	
	/** Logs whether Warspear game is installed or not */
	private static void isWarspearInstalled() {
		boolean isWarspearInstalled = ComicsActivity.getDistributionInfo().isWarspearInstalled();
		
		Map<String, String> options = new HashMap<String, String>();
		options.put(OPTION_RESULT, isWarspearInstalled ? VALUE_YES : VALUE_NO);
		
    	FlurryAgent.logEvent(EVENT_IS_WARSPEAR_INSTALLED, options);
	}

}
