package com.selvotro.comics;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.selvotro.comics.gl.ComicsSurfaceView;

/**
 * The launcher activity: reads the distribution info and shows the comics in a GL view; the
 * analytics session spans the time the activity is visible.
 */
public class ComicsActivity extends Activity {

	/**
	 * Static so other classes can reach it through getDistributionInfo; it stays null until the
	 * first onCreate and is replaced by each new activity instance.
	 */
	private static DistributionInfo distributionInfo = null;
	private ComicsSurfaceView surfaceView = null;

	public static DistributionInfo getDistributionInfo() {
		return distributionInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		CommonOptions.Init(this, metrics.widthPixels, metrics.heightPixels);
		distributionInfo = new DistributionInfo(this);
		surfaceView = new ComicsSurfaceView(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opened in onStart and closed in onStop, before super, so the session covers exactly the
		// visible time.
		FlurryEvents.initialize(this);
	}

	@Override
	protected void onStop() {
		FlurryEvents.finalize(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		surfaceView.onResume();
	}
}
