package com.selvotro.comics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Locale;

/**
 * Collects information about application and its distribution channel
 */
public class DistributionInfo {
	
	/** The list of available languages */
	private static final String[] LANGUAGES = {
		"en", "ru"
	};
	
	/** Download link format */
	private static final String DOWNLOAD_URL_PATTERN = "http://comics.example/aa/story.php?version=%s&platform=%d&channel=%d&event=%d&language=%s";
	
	/** Application identifier/version on this platform */
	private static final int PLATFORM_ID = 5;
	
	/** Distributive channel identifier */
	private static final int CHANNEL_ID = 40;
	
	/** Campaign identifier within a channel */
	private static final int EVENT_ID = 0;
	
	/** The name of the distributive channel */
	private static final String CHANNEL_ALIAS = "GooglePlay";

	public static final String WARSPEAR_PACKAGE_NAME = "com.selvotro.warspear";
	
	public static final String CONFIG_PLAY = "play";
	public static final String CONFIG_DOWNLOAD = "download";
	
	/** The detected language of the system */
	private String language = LANGUAGES[0];
	
	/** The application version (read from Manifest) */
	private String appVersion = "UNKNOWN";
	
	/** The application version (calculated for Flurry) */
	private String flurryVersion = "";
	
	/** The "distribution info"-dependent URL for application download */
	private String downloadUrl = "";
	
	/** "download" or "play" */
	private String configuration = CONFIG_DOWNLOAD;
	
	/** Whether Warspear game is installed */
	private boolean isWarspearInstalled = false;
	
	/** Constructor */
	public DistributionInfo(Activity activity) {
		// Order matters: the Flurry version and the download URL are formatted from appVersion and
		// language, so those two must be set first.
		initLanguage();
		initAppVersion(activity);
		initFlurryVersion();
		initDownloadUrl();
		initConfiguration(activity);
	}
	
	/** Returns the system language, if it is available, otherwise returns the English */
	public String getLanguage() {
		return new String(language);
	}
	
	/** Returns the version string for Flurry library */
	public String getFlurryVersion() {
		return new String(flurryVersion);
	}
	
	/** Returns the URL to the application download page */
	public String getDownloadUrl() {
		return new String(downloadUrl);
	}
	
	/** Returns the selected application configuration */
	public String getConfiguration() {
		return new String(configuration);
	}
	
	/** Returns whether Warspear game is installed */
	public boolean isWarspearInstalled() {
		return isWarspearInstalled;
	}
	
	/** Initializes the "language" field */
	private void initLanguage() {
		// A locale such as "ru_RU" gives "ru"; a locale with no underscore gives the whole string.
		String systemLang = Locale.getDefault().toString().split("_")[0];
		
		for(String lang: LANGUAGES) {
			if(lang.equalsIgnoreCase(systemLang)) {
				// Stores the system's spelling, which may differ in case from the LANGUAGES entry.
				// If nothing matches, "en" stays.
				language = systemLang;
				break;
			}
		}
	}
	
	/** Initializes the "appVersion" field */
	private void initAppVersion(Activity activity) {
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// If the package lookup fails, appVersion keeps "UNKNOWN".
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
	}
	
	/** Initializes the "flurryVersion" field */
	private void initFlurryVersion() {
		// Example: version "1.2" gives "1.2-40-0 (GooglePlay)".
		flurryVersion = String.format(Locale.ENGLISH, "%s-%d-%d (%s)", appVersion, CHANNEL_ID, EVENT_ID, CHANNEL_ALIAS);
	}
	
	/** Initializes the "downloadUrl" field */
	private void initDownloadUrl() {
		// Locale.ENGLISH keeps the %d digits ASCII whatever the device locale. Example: version
		// 1.2 in Russian gives "...version=1.2&platform=5&channel=40&event=0&language=ru".
		downloadUrl = String.format(Locale.ENGLISH, DOWNLOAD_URL_PATTERN, appVersion, PLATFORM_ID, CHANNEL_ID, EVENT_ID, language);
	}
	
	/** Initializes the "configuration" & "isWarspearInstalled" fields */
	private void initConfiguration(Activity activity) {
		// Scans every installed package. Only a match on WARSPEAR_PACKAGE_NAME switches to "play";
		// otherwise "download" stays.
		List<PackageInfo> pkgInfo = activity.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
		
		for(PackageInfo info: pkgInfo) {
			if(info.packageName.equals(WARSPEAR_PACKAGE_NAME)) {
				configuration = CONFIG_PLAY;
				isWarspearInstalled = true;
				break;
			}
		}

	}
	
}
