package com.mivorio.dev683406.app1001962;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part for the app under Robolectric: storage is mounted, each data source plays for a
 * minute, the app's services are bound and run the intents the app starts, and background tasks
 * run at once. Used by the screen tests and by AppStart.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;

	Host() throws ReflectiveOperationException {
		// A new process: the screens of earlier tests no longer hear the app's local broadcasts.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		for (String action : new String[]{"START", "PLAY"}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.mivorio.dev683406.app1001962.audio.action." + action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audioService.onBind(null));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** The screens the launcher lists. */
	List<String> launcherScreens() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<String> screens = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
			screens.add(info.activityInfo.name);
		return screens;
	}

	/** Starts a screen as the launcher does and lets it settle. */
	Activity launch(String screen) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(screen).asSubclass(Activity.class);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		run();
		return activity;
	}

	/** Runs every service intent the app started, and what they start in turn, then idles. */
	@SuppressWarnings("unchecked")
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
				continue; // Robolectric lists a bind among the started services
			} else if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				try {
					Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
							.create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
