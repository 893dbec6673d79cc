package com.mivorio.dev683406.app1001962;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every section screen: sets the screen's content and its toolbar, hands the toolbar's
 * colours to the screen, and loads the screen's ads a moment after it shows.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final long AD_DELAY_MILLIS = 2000;

	/** Tells whether a screen's parent screen is one of this app's screens, so Up can reach it. */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
			return false;
		}
	}

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	/** Called once the screen is built, with the toolbar's background colour; -1 for the text colour means the theme's. */
	protected void onToolbarSwatchReady(int titleColor, int controlColor) {
	}

	/** True when the screen colours its window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** The class names of the screens this one is opened from. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		if (!getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary), -1);
		}
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	/** Shows the menu the screen inflated; a detail screen's menu goes with its parent's. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
