/*
 * Shows one playlist of audio tracks with transport controls and a seek bar, and forwards user
 * actions to a bound playback service (AudioService) and a bound cache service
 * (AudioCacheService), mostly by sending them action intents. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by Audio559893_PlaylistManager,
 * which hands it back through a static slot and a local broadcast. The activity then gives it to
 * the playback service through adoptPlaylist. Local broadcast receivers, registered in onStart and
 * unregistered in onStop, turn playback, cache and playlist events into UI updates. Most UI
 * changes are guarded by isPlayingCurrentPlaylist, so a service busy with another playlist leaves
 * these controls idle. Per-row context actions (track info lookups, setting a ringtone behind two
 * permission checks, downloads, sharing) keep their in-flight state in fields so it survives
 * dialogs and activity recreation.
 */
package com.mivorio.dev683406.app1001962;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio559893 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {
	private boolean retainingInstance;
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resources; onStop then saves it and onRestart resumes ads, and it is kept in the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false. It is
	 * restored from the saved state so a recreated activity keeps the same menu.
	 */
	private boolean refreshPending;
	/**
	 * Records a refresh animation that was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressWhenReady;
	private boolean autoPlayPending;
	/**
	 * serviceBound means the player connection has delivered the service, and serviceBinding means
	 * bindService was called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, because an unbind must follow any bind request.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Starts as the return value of bindService in onStart and is then updated by the cache
	 * connection callbacks; onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private boolean notificationEnabled;
	private boolean ringtoneEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	private boolean titleVisible;
	/**
	 * Last text put in the track title view. It is saved and restored across recreation, and
	 * receivers compare it with the "no track" string to decide whether a title is showing.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * consumed once, by onServiceConnected or refreshList, whichever first sees both a playlist
	 * and a bound service.
	 */
	private int autoPlayTrack;
	/**
	 * pendingType and pendingItemIndex remember a ringtone request while permission dialogs and
	 * system screens are open. The type is 1 ringtone, 2 notification or 3 alarm, matching the
	 * context menu groups and the permission request codes, and -1 in both means nothing is
	 * pending.
	 */
	private int pendingType;
	private int pendingItemIndex;
	/**
	 * Starts at -1, which onCreate replaces with AppIcons.getDefaultColor; it is then used to pick
	 * the app name shown in share text.
	 */
	private int defaultIconColor;
	private int toolbarColor;
	/**
	 * baseColor tints the transport buttons, titles and times and marks an active shuffle or
	 * repeat mode, while tintColor marks the inactive mode; both are set in applyThemeColors.
	 */
	private int baseColor;
	private int tintColor;
	/**
	 * Display rotation read in onCreate, left at -1 when no display is returned.
	 */
	private int displayRotation;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType;
	private Playlist playlist;
	private BackgroundTask pendingLoad;
	/**
	 * Toggles the visibility of the elapsed-time view (not the title view) on each tick, making
	 * the time blink while playback is stopped or preparing.
	 */
	private BlinkHelper titleBlinker;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * onCreate sets this before anything else can use it. Several callbacks call
	 * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast;
	/**
	 * Re-fetched by refreshPlaybackUi and nulled in onStop. While it is null, progressRunnable and
	 * position broadcasts leave the progress untouched.
	 */
	private SeekBar seekBar;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one cache sync runs at a time. AudioCacheServiceReceiver starts a new one only when
	 * none exists or the last has finished, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity, which is the main thread for an activity. showTrackInfo and the lookup error paths
	 * post UI work through it.
	 */
	private final Handler handler;
	/**
	 * Root of the track info dialog's layout, inflated once when dialog 2 is created.
	 * onPrepareDialog fills its rows and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * playerConnection and cacheConnection are created once in the constructor and reused for
	 * every bind, because unbindService must receive the same ServiceConnection object that was
	 * passed to bindService.
	 */
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private Runnable progressRunnable;

/**
 * The trackInfo strings hold the text of dialog 2 between showTrackInfo filling them and
 * onPrepareDialog displaying them, and they are saved and restored with the activity's state.
 */
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * True while dialog 2 is showing. onPrepareDialog fills the rows only when it is set, and the
 * dialog's OK button and cancel listener clear it.
 */
boolean showingTrackInfo;
/**
 * The item whose info dialog 3 is fetching. It is saved as a parcelable, so after recreation
 * onCreate sees it, forces an immediate playlist load (max age 0) and the lookup can be run again.
 */
AudioItem pendingItem;
/**
 * The running metadata lookup, if any. It is cancelled when dialog 3 is cancelled or the activity
 * is destroyed.
 */
TrackInfoTask pendingTask;

/** The lookup is over: nothing is pending or running. */
void resetPreTrackUrl() {
	pendingTask = null;
	pendingItem = null;
}

/** Dialog 2 opens scrolled to its top. */
void prepareTrackInfoDialog() {
	trackInfoScrollY = 0;
}

/** A missing text of dialog 2 shows as empty. */
void setTrackInfoDialogStrings() {
	trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
	trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
	trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
	trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
	trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
	trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
}
/**
 * Uri of the last live stream whose lookup returned AudioResult.empty(). isDifferentFromLastBad
 * compares against it so the same failing stream is not analysed again. It is persisted under
 * "LastBad7Html", and volatile so a write from a lookup callback is seen by other threads.
 */
volatile String lastBadHtml;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable passes it this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
/**
 * Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item ids
 * carry the row position, which onContextItemSelected splits apart again. The track info entry and
 * the item's own title header appear only for a non-null item. The ringtone entry also needs a
 * phone radio, because setItemSound refuses ringtones without one.
 */
@Override
public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
	// An invalid position leaves the menu empty, so no action is offered for a row that no longer
	// exists.
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);

			// group 6: track info
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}
@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio559893_activity_title);
}
@Override
protected String getActivityTypeForAnalytics() {
	return "Audio";
}
@Override
protected boolean getHandleCustomWindowColor() {
	return false;
}
/**
 * Parent activity class names come from a string array resource rather than code.
 */
@Override
public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
@Override
protected boolean isDetailActivity() {
	return false;
}
@Override
protected boolean isParentReachable() {
	return parentChecker.isReachable(this, "material");
}
@Override
protected boolean isToolbarEnabled() {
	return true;
}
/**
 * Builds the connections and runnables once, before onCreate. Defaults of -1 mean "not set" for
 * icon color, pending ringtone request, display rotation and auto-play track.
 */
public Audio559893() {
	defaultIconColor = -1;
	pendingType = -1;
	pendingItemIndex = -1;
	playerType = PlayerType.STREAM;
	toast = null;
	// Kept until applyThemeColors assigns a theme color; tintColor is always overwritten there.
	baseColor = -536870913;
	tintColor = -536870913;
	serviceBound = false;
	serviceBinding = false;
	ringtoneEnabled = true;
	notificationEnabled = true;
	alarmEnabled = true;
	shareEnabled = true;
	shareMenuEnabled = true;
	titleVisible = false;
	handler = new Handler();
	displayRotation = -1;
	autoPlayTrack = -1;
	playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service whose get() can return null, which is
			// why every use below checks audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Refreshes controls first so the seek bar, buttons and title match the service state
			// before the playlist logic below.
			refreshPlaybackUi();

			// A paused track from this playlist shows a steady time view instead of a blinking
			// one.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.stop();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();

				// A service with no tracks takes this activity's playlist with a cleared error
				// count and autoplay off, so binding alone never starts playback.
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(playlist2)){
					playlist = playlist2;
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist2);
					}
				}

				// A track requested by the launching intent is played once and then forgotten;
				// otherwise a pending autoplay starts from track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Shuffle and repeat icons follow the stored preferences, not the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Opens the shared "audio_cache.dat" file first, then passes the activity-specific
			// "Audio559893_cache.dat" to mergeAndDelete.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio559893_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

	// titleVisible holds the state applied on the next tick. Starting from false, the first tick
	// hides the view and flips it to true, and the next tick shows it again.
	titleBlinker = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	// Polls the service's position once a second. It re-posts itself only while the service is
	// playing, so the loop stops by itself on pause or stop, and it exits early when the seek bar
	// or service is gone.
	progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();
			String text = "0:00";

			// A position of -1 (none known) still goes to the seek bar, but the time text keeps
			// "0:00". For example, 83000 ms sets progress 83000 and shows the text TimeFormat
			// gives for that value.
			if (pos != -1) {
				seekBar.setProgress(pos);
				text = TimeFormat.format(pos);
			} else {
				seekBar.setProgress(pos);
			}

			setCurrentTimeText(text);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};
}

	/**
	 * Formats "Title (Artist, Album, Year)", skipping empty parts. For example, title "Intro" with
	 * only album "Demo" gives "Intro (Demo)". Streams append the uri. Without a title, only the
	 * uri is used, and with neither the text is empty.
	 */
	private String describeNowPlaying(AudioItem item) {
		String shareText = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistIsValid = artist != null && artist.length() > 0;
				boolean albumIsValid = album != null && album.length() > 0;
				boolean yearIsValid = year != null && year.length() > 0;

				// Brackets are added only when at least one of artist, album or year is present.
				// For example, artist "Ann" and year "1999" with no album give "Intro (Ann,
				// 1999)".
				if (artistIsValid || albumIsValid || yearIsValid) {
					title += " (";

					if (artistIsValid) {
						title += artist;

						if (albumIsValid) {
							title += ", " + album;
						}

						if (yearIsValid) {
							title += ", " + year;
						}
					} else if (albumIsValid) {
						title += album;

						if (yearIsValid) {
							title += ", " + year;
						}
					} else if (yearIsValid) {
						title += year;
					}

					title += ")";
				}

				// The title is never empty at this point, so a remote item always gets a space
				// before its uri, as in "Intro (Demo) " followed by the uri.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				shareText = title;
			} else {
				// With no title, a remote or local uri alone becomes the text; with neither,
				// shareText stays empty.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string. An empty result tells callers to
		// fall back to the app name.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}
/**
 * Checks the storage write permission for a ringtone type of 1, 2 or 3 and runs setItemSound now
 * if granted. Otherwise it asks for the permission, either after a rationale dialog or directly.
 * The type is used as the permission request code, which onRequestPermissionsResult maps back to a
 * sound type. The pending fields are stored before anything else so every later callback knows
 * which row to act on.
 */
private void setRingtoneWithPermission(final int ringtoneType, int itemIndex) {
	pendingType = ringtoneType;
	pendingItemIndex = itemIndex;

	int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	if (permission == PackageManager.PERMISSION_GRANTED) {
		// Any type other than 1, 2 or 3 does nothing here, but the pending request is still
		// cleared below.
		switch (ringtoneType){
			case 1:
				setItemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setItemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setItemSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// The request completed synchronously, so nothing stays pending.
		pendingType = -1;
		pendingItemIndex = -1;
	} else {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType still holds ringtoneType, so the request code is the
								// same as in the direct request below.
								ActivityCompat.requestPermissions(Audio559893.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							// A negative answer or any other button ends the request; so does
							// cancelling the dialog.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
	}
}
/**
 * Called from the lookup callbacks. The pending lookup is cleared first, so a later save of the
 * activity state does not restart it. All dialog work is posted to the main-thread handler, so it
 * runs there whatever thread delivered the result.
 */
void showTrackInfo(final AudioItem item, final AudioResult trackResult) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismisses and discards the progress dialog, so the next request builds a
					// fresh one.
					removeDialog(3);
					String title;
					String status;

					// AudioResult.empty() is compared by reference. It marks a skipped lookup,
					// which shows only the title. Only a live item's result is its server's status.
					if (trackResult != null && trackResult != AudioResult.empty() && item.source.isLive()) {
						// Title and server name are separated by a blank line, made of two
						// platform line separators.
						String lineSep = System.getProperty("line.separator");
						if (trackResult.getServerName().length() > 0) {
							title = item.title + lineSep + lineSep + trackResult.getServerName();
						} else {
							title = item.title;
						}

						// Any non-zero online value counts as online. The listener, peak, max and
						// bitrate lines follow, one per line.
						status = getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						status = status + lineSep + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners);
						status = status + lineSep + getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
						status = status + lineSep + getString(R.string.metadata_max_listeners, trackResult.maxListeners);
						status = status + lineSep + getString(R.string.metadata_bitrate, trackResult.bitrate);
					} else {
						title = item.title;
						status = "";
					}

					// The text goes into fields because onPrepareDialog(2) reads them and
					// onSaveInstanceState stores them. Artist, album and year come from the result;
					// blank ones hide their rows.
					trackInfoTitle = title;
					trackInfoShoutcast = status;
					trackInfoArtist = trackResult != null ? trackResult.artist : "";
					trackInfoAlbum = trackResult != null ? trackResult.album : "";
					trackInfoYear = trackResult != null ? trackResult.year : "";
					// The description comes from the playlist item, not from the lookup result, so
					// it shows even when the lookup failed.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// onPrepareDialog(2) runs on this call and copies the fields above into the
					// views.
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
/**
 * One listener serves both buttons, and each caller tells them apart by the which argument.
 * Cancelling by back or outside touch goes to the separate cancel listener.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

	builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener);

	android.support.v7.app.AlertDialog dialog = builder.create();
	dialog.show();
}
/**
 * Exactly one of play and pause is visible. Pause shows only when playback is on and the service
 * is on this playlist, so a service playing another playlist still shows play here. Buttons are
 * looked up on first use.
 */
private void updatePlayButtons(boolean isPlaying) {
	boolean pauseIsVisible = true;

	if (!isPlaying || !isPlayingCurrentPlaylist()) {
		pauseIsVisible = false;
	}

	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}

	if (playButton != null) {
		if (pauseIsVisible) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}

	if (pauseButton != null) {
		if (pauseIsVisible) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}
/**
 * Returns true for a non-null uri that differs from the last failed one, including when nothing
 * has failed yet. For example, with lastBadHtml "a", the uri "b" gives true, "a" gives false and
 * null gives false.
 */
private boolean isDifferentFromLastBad(String badHtml) {
		if (badHtml != null) {
			if (!badHtml.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}
/**
 * Null or empty text is ignored. The reused Toast uses duration 0, which is Toast.LENGTH_SHORT.
 */
private void showToast(String text) {
	if (text != null && text.length() > 0) {
		if (toast == null) {
			toast = Toast.makeText(this, "", 0);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
}
/**
 * Stores the request, then asks the user to allow writing system settings. OK opens the system
 * screen for this package with request code 50, which onActivityResult handles. Every other way of
 * closing the dialog clears the pending request.
 */
private void requestWriteSettingsPermission(final int ringtoneType, int itemIndex) {
	pendingType = ringtoneType;
	pendingItemIndex = itemIndex;

	showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				default:
					pendingItemIndex = -1;
					pendingType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingItemIndex = -1;
					pendingType = -1;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingItemIndex = -1;
				pendingType = -1;
			}
		});
}
/**
 * Hands newPlaylist to the service while keeping the service's current track selected in it. With
 * no service playlist it is simply set. If the service holds this activity's playlist object, only
 * the player state is copied. If the service holds a different playlist that does not match
 * newPlaylist, the service is left unchanged and the method returns early.
 */
private void adoptPlaylist(Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
		Playlist oldPlaylist = audioService.getPlaylist();

		if (oldPlaylist != null) {
			Playlist.checkConsistency();

			if (!oldPlaylist.isSame(playlist)) {
				if (!oldPlaylist.matches(newPlaylist)) {
					return;
				}

				// The old index is kept when the service's current item is the item at that index.
				// Otherwise the service's current item is searched in newPlaylist, first as an
				// item and then by uri, leaving -1 when neither finds it.
				boolean isNew = true;
				int index = oldPlaylist.getCurrentIndex();

				if (index != -1) {
					AudioItem item1 = oldPlaylist.getItem(index);
					AudioItem item2 = audioService.getCurrentItem();

					if (AudioItem.areSame(item1, item2)) {
						isNew = false;
					}
				}

				if (isNew) {
					AudioItem item = audioService.getCurrentItem();

					if (item != null) {
						index = newPlaylist.indexOf(item);

						if (index == -1) {
							index = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}

				// An index that is not valid in the new playlist (such as -1) leaves its current
				// index unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Copies the service's state so list rows show the current track as playing or paused.
			newPlaylist.playerState = audioService.getState();
		}

		// Runs whenever the service exists, except after the early return above, and resets the
		// error count the service keeps for the playlist.
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}
}
private void setTotalTimeText(String text) {
	if (totalTimeView == null) {
		totalTimeView = (TextView)findViewById(R.id.time_total);
	}

	if (totalTimeView != null) {
		totalTimeView.setText(text);
	}
}
/**
 * A color of -1 asks for the primary color of the toolbar theme. If that theme cannot be resolved,
 * baseColor keeps its previous value. tintColor is the theme's secondary color derived from
 * baseColor, or baseColor itself without a theme. onCreate calls this with -1 and
 * onToolbarSwatchReady with the swatch color.
 */
private void applyThemeColors(int color) {
	if (color == -1) {
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
			baseColor = color;
		}
	} else {
		baseColor = color;
	}

	tintColor = baseColor;

	int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), baseColor);
	}

	// Transport buttons, title and time views get baseColor, while the shuffle and repeat
	// indicators get tintColor, so an inactive mode looks dimmed next to active controls.
	ImageView playImage = (ImageView)findViewById(R.id.play);
	if (playImage != null) {
		playImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView pauseImage = (ImageView)findViewById(R.id.pause);
	if (pauseImage != null) {
		pauseImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	TextView textView = (TextView)findViewById(R.id.track_title);
	if (textView != null) {
		textView.setTextColor(baseColor);
	}

	textView = (TextView)findViewById(R.id.time_current);
	if (textView != null) {
		textView.setTextColor(baseColor);
	}

	ImageView prevImage = (ImageView)findViewById(R.id.prev);
	if (prevImage != null) {
		prevImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView nextImage = (ImageView)findViewById(R.id.next);
	if (nextImage != null) {
		nextImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
	if (shuffleImage != null) {
		shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
	if (repeatImage != null) {
		repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	textView = (TextView)findViewById(R.id.time_total);
	if (textView != null) {
		textView.setTextColor(baseColor);
	}
}
/**
 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
 * phone radio when a ringtone is wanted. Each failure shows its own toast. When all pass,
 * SetRingtoneService is started with the item, the playlist's audio folder and the RingtoneManager
 * type; the outcome is broadcast to SetRingtoneReceiver.
 */
private void setItemSound(int itemIndex, int soundType) {
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		if (playlist != null) {
			AudioItem selectedItem = null;

			if (playlist.isValidIndex(itemIndex)) {
				selectedItem = playlist.getItem(itemIndex);
			}

			if (selectedItem != null) {
				if (selectedItem.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}
}
private void setCurrentTimeText(String text) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}

	if (currentTimeView != null) {
		currentTimeView.setText(text);
	}
}
/**
 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the permission
 * is now held, the stored request goes on to the storage permission step; otherwise it is dropped.
 * super still sees every result.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingType, pendingItemIndex);
				}
			} else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
			break;

		default:
	}
	super.onActivityResult(requestCode, resultCode, data);
}
@Override
public void onBackPressed() {
	super.onBackPressed();
}
/**
 * Play hands this playlist to the service and starts its play action at the current index. Pause
 * and stop only send the service's actions. Previous and next go to the service when it is playing
 * this playlist; otherwise they only move the list's own selection and redraw it.
 */
@Override
public void onClick(View view) {
	if (view != null) {
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}

				serviceIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, the local index moves without starting
			// playback, so the next press of play starts from the moved selection.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.ChangeReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two orders: SEQUENTIAL becomes SHUFFLE and any other value
			// becomes SEQUENTIAL, with a toast naming the new state.
			Playlist.PlayOrder shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving the mode and showing a
			// toast at each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
}
/**
 * The item id is the row position given in onCreateTrackMenu and the group id is the action. An id
 * of -1, or a group with no case here, goes to the superclass, and every handled group returns
 * true.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	int id = item.getItemId();

	if (id != -1) {
		int itemIndex = id;
		id = item.getGroupId();

		switch (id) {
			// Remembers the row and shows the progress dialog; onPrepareDialog(3) then starts the
			// matching lookup for pendingItem.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						audioItem.source.isLive();

						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Writing system settings is checked first; setRingtoneWithPermission then checks
			// storage access. Groups 2 and 3 follow the same two steps.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;

			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;

			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;

			// Both groups start playback of the row through playTrack.
			case 14: // play
			case 15:
				playTrack(itemIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this playlist and the row can be
			// played. Both clear the error count and autoplay first so the service does not
			// restart playback by itself.
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());

					if (isThisPlaylist && playlist.canPlayIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());

					if (isThisPlaylist && playlist.canPlayIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			// If the row is the service's current track, playback seeks to 0 and the cached
			// progress for its uri is cleared. Otherwise only the cached progress is cleared,
			// which needs the cache service. Rows are redrawn only when one of these happened.
			case 18: // reset playback position
				if (audioService != null && playlist != null) {
					boolean revealed = false;
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());

					if (isThisPlaylist && playlist.canPlayIndex(itemIndex)
						&& AudioItem.areSame(playlist.getItem(itemIndex), audioService.getCurrentItem())) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						revealed = true;

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.uriAt(itemIndex), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.uriAt(itemIndex), 0);

							revealed = true;
						}
					}

					if (revealed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Only playable, non-live items are downloaded. Without a bound cache service, a
			// DOWNLOAD intent with autoplay off starts the service instead.
			case 12: // download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Each PendingIntent gets a fresh request code from NotificationIds.next(). With
			// flags 0, an existing PendingIntent for an equivalent intent and the same code would
			// be returned with its old extras, because extras are not part of PendingIntent
			// matching. The play intent plays this track once the download finishes. It carries a
			// second PendingIntent that reloads the playlist from its JSON file.
			case 11: // download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null
						&& selectedItem.isPlayable()
						&& !selectedItem.source.isLive()) {
						int playIntentRequestCode = NotificationIds.next();
						Playlist tmpPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

						if (tmpPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", tmpPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX", Audio559893_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", title);
						}

						Intent loadIntent = Audio559893_PlaylistManager.createLoadIntent(this, "Audio559893_playlist.json");
						int pendingRequestCode = NotificationIds.next();

						PendingIntent pending = PendingIntent.getService(this, pendingRequestCode, loadIntent, 0);

						playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT", pending);

						PendingIntent playPending = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);

						// Without a play PendingIntent nothing is downloaded and a toast reports
						// it.
						if (playPending == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							// The bound service gets the play PendingIntent directly. Otherwise it
							// travels in the DOWNLOAD intent with autoplay on.
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri, false, true, playPending);
							} else {
								Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT", playPending);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			// The share text comes from describeNowPlaying, falling back to "listening to" plus
			// the app name when the item has no title or uri.
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);

						if (selectedItem != null)
						{
							String shareText = describeNowPlaying(selectedItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						int noPlaylist = R.string.error_no_playlist;

						Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Deleting a cached file goes through the bound service or, if not bound, through a
			// DELETE intent to the cache service.
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling has no intent fallback, so it only works while the cache service is
			// bound.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
	} else {
		return super.onContextItemSelected(item);
	}

	return true;
}
/**
 * Wires the inflated controls and list, restores dialog and menu state from the bundle, reads the
 * auto-play extra, then gets a playlist and applies the theme colors last. An expandable playlist
 * is requested from the playlist manager service and arrives later by broadcast; otherwise it is
 * built at once from resource arrays and shown.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	localBroadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Audio559893_activity_title);

	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

	if (stub != null) {
		stub.setLayoutResource(R.layout.music_controls);
		// The value -1 is View.NO_ID, which lets the inflated layout keep the id declared in its
		// own layout file.
		stub.setInflatedId(-1);

		View inflated = stub.inflate();

		// A failed inflation hides the stub so no empty space remains.
		if (inflated == null) {
			stub.setVisibility(View.GONE);
		}
	}

	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}

	if (playButton != null) {
		playButton.setOnClickListener(this);
	}

	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}

	if (pauseButton != null) {
		pauseButton.setOnClickListener(this);
	}

	ImageButton button = (ImageButton)findViewById(R.id.prev);

	if (button != null) {
		button.setOnClickListener(this);
	}

	button = (ImageButton)findViewById(R.id.next);

	if (button != null) {
		button.setOnClickListener(this);
	}

	button = (ImageButton)findViewById(R.id.indicator_shuffle);

	if (button != null) {
		button.setOnClickListener(this);
	}

	button = (ImageButton)findViewById(R.id.indicator_repeat);

	if (button != null) {
		button.setOnClickListener(this);
	}

	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);

	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (defaultIconColor == -1) {
		defaultIconColor = AppIcons.getDefaultColor(this);
	}

	boolean isRetainedInstance = false;

	// A saved pendingItem means a track info lookup was running. isRetainedInstance then makes the
	// playlist load below skip the cached copy by using max age 0.
	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

		if (pendingItem != null) {
			isRetainedInstance = true;
		}
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		statusText = savedInstanceState.getString("StatusText");
		// Restores the last title text at once, before any service broadcast arrives.
		if (statusText != null) {
			setTrackTitleText(statusText);
		}

		progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	Intent intent = getIntent();

	if (intent != null) {
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}

	// A fresh activity never inherits a pending autoplay; only autoPlayTrack from the intent can
	// start one.
	autoPlayPending = false;

	// Loading is started only when the playlist manager is not already loading. Otherwise its
	// result comes through PlaylistManagerReceiver, and only a fresh start computes the expansion
	// flags, since a recreated activity restored them from its bundle.
	if (!Audio559893_PlaylistManager.isLoading(this))
	{
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio559893_track_types, R.array.Audio559893_track_files);

		if (playlistExpandable) {
			// 86,400,000 ms is 24 × 60 × 60 × 1000, so a playlist file up to a day old is reused.
			long maxAgeMS = 86400000L; //24 hours

			refreshPending = true;

			if (showingTrackInfo || isRetainedInstance) {
				maxAgeMS = 0L;
			}

			Intent loadIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.action.LOAD", null, this, Audio559893_PlaylistManager.class);
			loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559893_playlist.json");
			loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
			startService(loadIntent);
		} else {
			// Builds the playlist synchronously from the files, titles, descriptions and types
			// arrays, using the stored shuffle and repeat modes, and shows it right away.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.cacheKey = "Audio559893/playlist_1001962_683406_559893";
			expander = expander.withResources(this,
				R.array.Audio559893_track_files,
				R.array.Audio559893_track_titles,
				R.array.Audio559893_track_descriptions,
				R.array.Audio559893_track_types);
			expander.loadMode = Playlist.LoadMode.AUTOMATIC;
			expander.playOrder = getShuffleMode();
			expander.repeatMode = getRepeatMode();

			String className = getClass().getName();
			expander.ownerName = className;
			playlist = expander.build();

			refreshList();
		}
	} else {
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio559893_track_types, R.array.Audio559893_track_files);
			refreshPending = playlistExpandable;
		}

		// Keeps the refresh animation running when an expansion started by an earlier instance is
		// still going on.
		if (Audio559893_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}
	}

	// Volume keys adjust the music stream while this activity is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	findViewById(R.id.contentAdLayout);
	AdManager.initialize();

	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
		displayRotation = display.getRotation();
	}

	// Applies theme colors derived from the toolbar theme; onToolbarSwatchReady may later replace
	// them with a swatch color.
	applyThemeColors(-1);
}

/**
 * Always returns "audio_event".
 */
private static String getEventName() {
	return "Audio".toLowerCase() + "_event";
}
/**
 * Maps the three RingtoneManager types to display names for toasts and throws
 * IllegalArgumentException for any other value, so callers must pass only those three.
 */
private String getSoundTypeName(int soundType) {
	String s;
	switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
	}
	return s;
}
/**
 * Stores the text in statusText as well, so it is saved with the activity state and receivers can
 * test whether the "no track" text is showing.
 */
private void setTrackTitleText(String title) {
	statusText = title;

	if (trackTitleView == null)
	{
		trackTitleView = (TextView)findViewById(R.id.track_title);
	}

	if (trackTitleView != null)
	{
		trackTitleView.setText(title);
	}
}
/**
 * Publishes a playlist built without the resource arrays as the manager's current playlist, then
 * passes the four arrays' ids to the EXPAND action. SAVE_AFTER_EXPANDING asks the manager to write
 * the JSON file afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast,
 * which stop the refresh animation started here.
 */
private void expandPlaylist() {
	Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559893_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.cacheKey = "Audio559893/playlist_1001962_683406_559893";
	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	expander.playOrder = getShuffleMode();
	expander.repeatMode = getRepeatMode();

	String className = getClass().getName();
	expander.ownerName = className;

	Playlist tmpPlaylist = expander.build();
	Audio559893_PlaylistManager.setCurrentPlaylist(tmpPlaylist);

	intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559893_track_files);
	intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559893_track_titles);
	intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559893_track_descriptions);
	intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559893_track_types);
	intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559893_playlist.json");
	intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	startService(intent);
	startRefreshAnimation();
}
/**
 * Creates the adapter on first use and later only swaps in the new playlist, then scrolls to the
 * row stored by savePosition. An auto-play request starts only when the service is stopped, or
 * paused on a different playlist, so it never interrupts a track playing or paused in this one. It
 * is consumed either way.
 */
private void refreshList() {
	if (recyclerView == null) {
		return;
	}

	if (recyclerView.getAdapter() == null) {
		TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559893);
		recyclerView.setAdapter(adapter);
	} else {
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}

	// getPreferences(0) is private to this activity, unlike getPrefs, which is shared by name.
	SharedPreferences appData = getPreferences(0);
	if (appData != null) {
		int pos = appData.getInt("listIndex", 0);

		if (layoutManager != null) {
			layoutManager.scrollToPosition(pos);
		}
	}

	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean isSameTrack = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isSameTrack)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean isSameTrack = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isSameTrack)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}
}
/**
 * Shuffle and repeat modes live in a preferences file named by a fixed string, so every activity
 * that uses this name sees the same modes.
 */
private SharedPreferences getPrefs() {
	return getSharedPreferences("com.mivorio.dev683406.app1001962.AudioActivity", 0);
}
/**
 * The stored name defaults to OFF. Enum.valueOf throws on a name that is not a RepeatMode
 * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
 * returned.
 */
private Playlist.RepeatMode getRepeatMode() {
	SharedPreferences sharedPrefs = getPrefs();
	Playlist.RepeatMode mode = null;

	if (sharedPrefs != null) {
		mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	if (mode == null) {
		if (playlist != null) {
			mode = playlist.repeatMode;
		} else if (audioService != null) {
			mode = audioService.getRepeatMode();
		} else {
			mode = Playlist.RepeatMode.OFF;
		}
	}

	return mode;
}
/**
 * Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
 */
private Playlist.PlayOrder getShuffleMode() {
	SharedPreferences sharedPrefs = getPrefs();
	Playlist.PlayOrder order = null;

	if (sharedPrefs != null) {
		order = Playlist.PlayOrder.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
	}

	if (order == null) {
		if (playlist != null) {
			order = playlist.playOrder;
		} else if (audioService != null) {
			order = audioService.getPlayOrder();
		} else {
			order = Playlist.PlayOrder.SEQUENTIAL;
		}
	}

	return order;
}
/**
 * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
 * playlist's player state and current index. commit writes synchronously before onPause returns.
 */
private void savePosition() {
	if (layoutManager != null) {
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (pos == -1) {
			pos = 0;
		}

		SharedPreferences appData = getPreferences(0);

		if (appData != null) {
			SharedPreferences.Editor editor = appData.edit();

			if (editor != null) {
				editor.putInt("listIndex", pos);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
}
/**
 * The check behind most UI decisions: true only when both the service and the playlist exist and
 * the service's playlist matches this one.
 */
private boolean isPlayingCurrentPlaylist() {
	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
}
/**
 * Before API 23 there is no runtime grant for writing system settings, so it is reported as
 * allowed.
 */
private boolean canWriteSettings() {
	boolean ok = true;

	if (Build.VERSION.SDK_INT >= 23) {
		ok = Settings.System.canWrite(this);
	}

	return ok;
}
/**
 * A device whose phone type is PHONE_TYPE_NONE counts as having no telephony. If no
 * TelephonyManager is returned, telephony is assumed.
 */
private boolean hasTelephony() {
	boolean result = false;

	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

	if (telephonyManager != null) {
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
	} else {
		result = true;
	}

	return result;
}
/**
 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a lookup. Both
 * are managed dialogs, so the activity re-creates them after a configuration change and calls
 * onPrepareDialog each time they are shown.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dlg = null;

	switch (id) {
		case 2:
			LayoutInflater li = LayoutInflater.from(Audio559893.this);

			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
			ProgressDialog progressDlg = new ProgressDialog(Audio559893.this);

			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the running lookup, so its callback
					// does not open dialog 2 afterwards.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
			});

			dlg = progressDlg;
			break;

		default:
			dlg = super.onCreateDialog(id);
	}

	return dlg;
}
/**
 * The share item is pinned to the action bar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removed when
 * sharing is off. The refresh item is kept only while refreshPending, and an animation requested
 * earlier starts as soon as the item is found.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	if (shareMenuEnabled) {
		MenuItem menuItem = menu.findItem(R.id.share);

		if (menuItem != null)
		{
			menuItem.setShowAsAction(2);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(2);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}

	if (refreshPending) {
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (progressWhenReady) {
			startRefreshAnimation();
		}
	} else {
		refreshMenuItem = null;

		menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(inflater, menu, false);
}
@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();

	findViewById(R.id.contentAdLayout);
	AdManager.initialize();
}
/**
 * Stops the blinker and cancels any lookup so no callbacks reach the destroyed activity.
 * onSaveInstanceState runs before this, so clearing pendingItem does not lose a saved lookup.
 */
@Override
protected void onDestroy() {
	if (titleBlinker != null) {
		titleBlinker.stop();
	}
	if (pendingTask != null) {
		pendingTask.cancel(true);
		pendingTask = null;
	}
	pendingItem = null;
	audioService = null;
	super.onDestroy();
}
/**
 * Items handled here set taken; anything else goes to the superclass. Refresh saves the scroll
 * position before expansion replaces the list.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean taken = false;

	switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			taken = true;
			break;

		case R.id.refresh:
			savePosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			taken = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				taken = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				taken = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				taken = true;
			}
			break;

		// Prefers the service's now-playing text when a track is prepared, leaving out the "no
		// track" text, and appends the uri for a remote item. Without a prepared service it
		// describes the playlist's current item, and with nothing found it shares the app name.
		case R.id.share:
			String nowPlaying = "";

			if (audioService != null && audioService.isPrepared()) {
				String text = audioService.getNowPlayingText();

				if (text != null && text.length() > 0) {
					String noTrack = getString(R.string.no_track);

					if (!text.equals(noTrack)) {
						nowPlaying = getString(R.string.listening_to, text);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();

				nowPlaying = describeNowPlaying(currentItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			startActivity(shareIntent);
			taken = true;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			taken = true;
			break;
	}

	if (!taken)
	{
		taken = super.onOptionsItemSelected(item);
	}

	return taken;
}
@Override
protected void onPause()
{
	super.onPause();

	// The list position and player state are saved on every pause, so refreshList can restore them
	// when the activity returns.
	savePosition();

	retainingInstance = false;
}
/**
 * For dialog 2, each of artist, album, year, server status and description is shown with its
 * heading and divider only when non-empty; a missing title shows track_has_no_title. For dialog 3,
 * the lookup for pendingItem is started.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	if (id == 2)
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the dialog's layout pass, when the
					// content has its measured height and the restored offset can apply.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
	} else if (id == 3) {
		// Copied into a final local so the callbacks below keep the item even after pendingItem is
		// cleared.
		final AudioItem trackInfoItem = pendingItem;

		if (trackInfoItem != null) {
			boolean isLiveStream = trackInfoItem.source.isLive();

			if (isLiveStream) {
				String uri = trackInfoItem.uri;

				// A live stream that failed last time is not analysed again; the dialog shows at
				// once with the empty result, which displays only the title.
				if (isDifferentFromLastBad(uri)) {
					pendingItem = trackInfoItem;

					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(AudioResult trackResult) {
							// An empty result marks this stream's uri as failed so the next
							// request for it skips the analysis.
							if (trackResult == AudioResult.empty()) {
								lastBadHtml = trackInfoItem.uri;
							}

							showTrackInfo(trackInfoItem, trackResult);
						}

						public final void onProgressUpdate(Object[] progress) {
						}
					};

					AudioUrlAnalysisTask task = new AudioUrlAnalysisTask(callback);
					pendingTask = task;
					task.execute(new String[] { trackInfoItem.uri });
				} else {
					showTrackInfo(trackInfoItem, AudioResult.empty());
				}
			} else {
				pendingItem = trackInfoItem;

				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(AudioResult trackResult) {
						showTrackInfo(trackInfoItem, trackResult);
					}

					public final void onProgressUpdate(Object[] progress) {
					}
				};

				// Asset files are opened through the asset manager, under the playlist's audio
				// folder when it is set. Other items are looked up by uri.
				if (trackInfoItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					pendingTask = task;
					try {
						String folder = playlist.audioFolder;
						String filename = trackInfoItem.uri;

						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}

						AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);

						task.execute(new AssetFileDescriptor[] { assetDescriptor });
					} catch (IOException e) {
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									showToast(getString(R.string.error_getting_track_info, trackInfoItem.title));

									removeDialog(3);
								}
							});
						}
					}
				} else {
					AudioMetadataTask task = new AudioMetadataTask(callback);
					pendingTask = task;
					task.execute(new String[] { trackInfoItem.uri });
				}
			}
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					showToast(getString(R.string.error_getting_track_info, ""));

					removeDialog(3);
				}
			});
		}
	}
}
/**
 * Checks the radio items that match the stored shuffle and repeat modes each time the menu is
 * shown.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
	if (shuffleOption != null) {
		SubMenu shuffleMenu = shuffleOption.getSubMenu();

		if (shuffleMenu != null) {
			int shuffleId = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
				? R.id.shuffle_mode_off
				: R.id.shuffle_mode_on;

			MenuItem item = shuffleMenu.findItem(shuffleId);
			if (item != null)
			{
				item.setChecked(true);
			}
		}
	}

	MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
	if (repeatOption != null)
	{
		SubMenu repeatMenu = repeatOption.getSubMenu();

		if (repeatMenu != null)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			int repeatId;
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;

				default:
					repeatId = R.id.repeat_mode_off;
			}

			MenuItem item = repeatMenu.findItem(repeatId);
			if (item != null)
			{
				item.setChecked(true);
			}
		}
	}

	return super.onPrepareOptionsMenu(menu);
}
/**
 * Request codes 1, 2 and 3 are the ringtone types passed by setRingtoneWithPermission, so a grant
 * sets the stored row as ringtone, notification or alarm sound. Every outcome, including a denial,
 * clears the pending request.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	pendingType = -1;
	pendingItemIndex = -1;
}
@Override
protected void onRestart() {
	super.onRestart();

	if (playlistExpandable) {
		AdManager.resume();
	}
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}
@Override
protected void onResume() {
	super.onResume();
}
/**
 * Marks that the activity is being recreated with retained state; onPause clears the mark.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}
/**
 * The scroll offset of the info dialog is saved only while it is showing, and its text fields are
 * always saved, so a recreated dialog 2 shows the same content at the same position.
 */
@Override
public void onSaveInstanceState(Bundle bundle) {
	super.onSaveInstanceState(bundle);

	if (pendingItem != null) {
		bundle.putParcelable("GettingTrackInfo", pendingItem);
	}

	bundle.putString("LastBad7Html", lastBadHtml);

	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

	if (showingTrackInfo && trackInfoView != null) {
		View scrollView = trackInfoView.findViewById(R.id.scrollview);

		if (scrollView != null) {
			trackInfoScrollY = scrollView.getScrollY();
			bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}

	bundle.putString("TrackInfoTitle", trackInfoTitle);
	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
	bundle.putString("TrackInfoArtist", trackInfoArtist);
	bundle.putString("TrackInfoYear", trackInfoYear);
	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
	bundle.putString("TrackInfoDescription", trackInfoDescription);

	bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
	bundle.putBoolean("NeedRefreshAction", refreshPending);
	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
	bundle.putString("StatusText", statusText);
}
/**
 * Reads the player type, binds both services if not already bound or binding, and registers four
 * local receivers, each only once, since onStop nulls them. It then refreshes the controls, which
 * may still show "no track" until onServiceConnected refreshes them again.
 */
@Override
protected void onStart() {
	super.onStart();

	playerType = PodcastPreferences.getPlayerType(Audio559893.this);

	if ((!serviceBound) && (!serviceBinding))
	{
		serviceBinding = true;

		Intent intent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START", null, Audio559893.this, AudioService.class);
		intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

		bindService(intent, playerConnection, BIND_AUTO_CREATE);
	}
	if (!cacheBound) {
		// A true result means a bind was requested, so onStop must unbind even if the connection
		// never delivered the service.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}
	if (audioCacheServiceReceiver == null) {
		audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
	}

	if (audioReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
		intentFilter.addCategory("android.intent.category.DEFAULT");

		audioReceiver = new AudioServiceReceiver();

		if (audioReceiver != null) {
			localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
	}

	if (ringtoneReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
		intentFilter.addCategory("android.intent.category.DEFAULT");

		ringtoneReceiver = new SetRingtoneReceiver();

		if (ringtoneReceiver != null) {
			localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
	}

	if (playlistManagerReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory("android.intent.category.DEFAULT");

		playlistManagerReceiver = new PlaylistManagerReceiver();

		if (playlistManagerReceiver != null) {
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	refreshPlaybackUi();
}
/**
 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
 * unbinds both services and unregisters every receiver. It then drops view references and stops
 * the refresh animation.
 */
@Override
protected void onStop() {
	super.onStop();

	if (playlistExpandable && !Audio559893_PlaylistManager.isSaving(this))
	{
		savePlaylistState();
	}

	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}

	if (serviceBound || serviceBinding) {
		unbindService(playerConnection);
		serviceBound = false;
		serviceBinding = false;
	}
	if (cacheBound) {
		unbindService(cacheConnection);
		cacheBound = false;
	}
	if (audioCacheServiceReceiver != null) {
		localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
		audioCacheServiceReceiver = null;
	}

	if (audioReceiver != null) {
		localBroadcastManager.unregisterReceiver(audioReceiver);
		audioReceiver = null;
	}

	if (ringtoneReceiver != null) {
		localBroadcastManager.unregisterReceiver(ringtoneReceiver);
		ringtoneReceiver = null;
	}

	if (playlistManagerReceiver != null) {
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	// Nulling the seek bar stops progressRunnable at its next run; onStart's refreshPlaybackUi
	// finds the views again.
	trackTitleView = null;
	seekBar = null;

	stopRefreshAnimation();
}
/**
 * A background of -1 leaves the controls bar color unchanged; the swatch color is always passed on
 * to applyThemeColors.
 */
@Override
protected void onToolbarSwatchReady(int toolbarBackground, int swatchColor) {
	if (toolbarBackground != -1)
	{
		toolbarColor = toolbarBackground;

		LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
		if (layout != null)
		{
			layout.setBackgroundColor(toolbarColor);
		}
	}

	applyThemeColors(swatchColor);
}
@Override
protected void onUserLeaveHint()
{
}
@Override
protected void setContentView()
{
	setContentView(R.layout.audio_main);
}
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache's new state at once; the sync task then checks it against the files.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            // An AsyncTask instance runs only once, so a new task is made when the previous one
            // has finished; a running task is left to complete.
            if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
                intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

                // The state string must name a PlaybackState constant, since valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button, blinks the time and resets progress; the
                    // new title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blinks the time. A real title is
                    // cleared, but the "no track" text is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing re-runs the full refresh, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // While the service is stopped, new text is blanked unless the title shows the
                    // "no track" text. Empty or missing text becomes "no track".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
            } else if (!"com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }
    /**
     * Reconciles the cache records for every playlist item with the files on disk and with the
     * player's state on a background thread, and returns whether any record changed. The playlist
     * and service references are read once at the start, and the loops stop early when the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override protected final Object doInBackground(Object objArr[]) {
            Playlist playlist = Audio559893.this.playlist;
            AudioService audioService = Audio559893.this.audioService;
            boolean dirty = false;
            int count;
            if (playlist != null && audioCacheService != null) {
                boolean savedMode = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem current;
                    if (isThisPlaylist) {
                        current = audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, isThisPlaylist is false, so rows
                        // marked playing or streaming are stopped and none is marked current
                        // below.
                        current = AudioItem.empty();
                    }
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        boolean trackItem;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (audioCacheService.isTracked(str)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(str);
                                // A pinned item keeps its downloaded flag only while caching is
                                // enabled and its cache file exists. A plain DOWNLOADED item
                                // either has the flag confirmed or is reset to NONE, and is
                                // counted as a change in both cases.
                                if (cacheItem.pinned) {
                                    if (savedMode && audioCacheService != null && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0 && new File(cacheItem.cachePath).exists()) {
                                        trackItem = true;
                                    } else {
                                        trackItem = false;
                                    }
                                    if (!trackItem) {
                                        audioCacheService.setDownloadedFlag(str, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (savedMode && audioCacheService != null && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0 && new File(cacheItem.cachePath).exists()) {
                                        trackItem = true;
                                    } else {
                                        trackItem = false;
                                    }
                                    if (trackItem) {
                                        audioCacheService.setDownloadedFlag(str, true);
                                    } else {
                                        audioCacheService.setStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto download on, queued items that are playable and not
                                // live are handed to the cache service.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item of this playlist gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped player leaves its record
                            // unchanged.
                            if (isThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(str, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        audioCacheService.setStatus(str, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(str, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the file checks run; playback statuses
                    // are left as they are.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        boolean trackItem;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            if (audioCacheService.isTracked(str)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(str);
                                if (cacheItem.pinned) {
                                    if (savedMode && audioCacheService != null && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0 && new File(cacheItem.cachePath).exists()) {
                                        trackItem = true;
                                    } else {
                                        trackItem = false;
                                    }
                                    if (!trackItem) {
                                        audioCacheService.setDownloadedFlag(str, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (savedMode && audioCacheService != null && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0 && new File(cacheItem.cachePath).exists()) {
                                        trackItem = true;
                                    } else {
                                        trackItem = false;
                                    }
                                    if (trackItem) {
                                        audioCacheService.setDownloadedFlag(str, true);
                                    } else {
                                        audioCacheService.setStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(dirty);
        }
        @Override protected final void onCancelled() {}

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Handles the playlist manager's results. Load and expand results replace the activity's
     * playlist, reapply the stored modes, give it to the service and rebuild the list.
     * playlistIsCurrent is worked out against the old playlist before the swap, so a service that
     * held the old playlist, or none, is switched to the new one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String stringExtra;
            Playlist currentPlaylist;
            PlaylistStatus status;
            String action = intent.getAction();
            Playlist.PlayOrder playOrder;
            Playlist.RepeatMode repeatMode;
            if ("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCurrent = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playlistIsCurrent = true;
                }
                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();
                currentPlaylist = Audio559893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back with the modes just applied.
                    savePlaylistState();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.stop();
                    }
                }
            } else if ("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable playlist file falls back to expanding from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playlistIsCurrent = true;
                }
                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();
                currentPlaylist = Audio559893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The animation stops after an expansion result whether or not a playlist came
                // with it.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        default:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * With no refresh menu item yet, the request is kept in progressWhenReady, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

	/**
	 * Looks up the seek bar again on each call. When the service is missing or on another
	 * playlist, the controls reset to a disabled bar, "0:00" times, the "no track" title and a
	 * blinking time. Otherwise the bar is enabled and, once the service is prepared, its range,
	 * position, times and title are set, and the progress loop starts if playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is used only when no real title is showing,
					// so a title set by broadcasts is not overwritten.
					if (trackTitleView == null
						    || statusText == null
						    || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek only while the service is on this playlist, but the time text
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int newTime, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(newTime);
								}
								setCurrentTimeText(TimeFormat.format(newTime));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, because the
     * manager saves whatever that slot holds.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559893.PlaylistManager.action.SAVE", null, this, Audio559893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559893_playlist.json");
        Audio559893_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Starts the blinker and makes the time view visible, so the blink starts from a shown state;
     * without a time view nothing happens.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
	/**
	 * Negative indexes, which can come from a row with no position, are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}
    /**
     * Selects the track in the playlist and, when the adapter has an item there and the service
     * exists, gives the service this playlist and sends its play action with the index. If the
     * service is not bound yet, it binds with the same intent and returns, leaving the UI refresh
     * to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the cached view makes the next title update look the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in baseColor,
     * and ALL_TRACKS the plain icon ending in baseColor through the final SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = baseColor;
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
                    color = baseColor;
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in tintColor, while SHUFFLE keeps the current drawable and
     * only recolors it with baseColor.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = baseColor;
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores its name under
	 * "REPEAT_MODE", where getRepeatMode reads it. A toast appears only for a non-empty message,
	 * so menu callers pass null to change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPrefs = getPrefs();

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the order on this playlist and on the service's playlist, shuffling each when SHUFFLE
	 * is chosen. The order is stored under "PLAYLIST_MODE", which getShuffleMode reads back.
	 */
	private void setPlaylistMode(Playlist.PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.playOrder = playOrder;

			if (playOrder == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;

			// shuffle the service's playlist unless it is the one already shuffled above
			if (playOrder == Playlist.PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.isSame(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(playOrder);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
}
