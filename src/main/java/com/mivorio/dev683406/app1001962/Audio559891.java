/*
 * Shows a playlist of audio tracks with play, pause, seek, previous/next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onStart binds AudioService and
 * AudioCacheService and registers local receivers for player, cache, ringtone and playlist-manager
 * broadcasts, and onStop undoes all of it, so the two must stay paired. The playlist is either
 * built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio559891_PlaylistManager, which hands it back through a static field and a broadcast.
 * bindPlayerUi keeps the controls in step with the service. A per-track context menu sets sounds,
 * shares, downloads and opens a track-info dialog filled by background tasks.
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

/**
 * Passes itself three times to the TrackListAdapter it builds in refreshList. onCreate registers
 * it as click listener for the play, pause, previous, next, shuffle and repeat buttons, so
 * onTrackClick, onCreateTrackMenu and onClick receive the list and control input.
 */
public class Audio559891 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {
	private static boolean playerEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Codes 1 to 3 tag both the storage-permission request and the pending sound type, and
	 * requestPermissionThenSet and onRequestPermissionsResult map them to RingtoneManager types.
	 * Code 50 only tags the write-settings screen opened by requestWriteSettingsThenSet and is
	 * checked in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_SET_RINGTONE_MODIFY_SETTINGS = 50;

	/**
	 * The group id picks the action and the item id carries the track position, which
	 * onContextItemSelected reads back. onCreateTrackMenu adds groups 1, 2, 3, 4 and 6;
	 * onContextItemSelected also dispatches groups 11 to 19.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_FROM_BEGINNING = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the managed-dialog API: showDialog(3) shows a progress dialog, onPrepareDialog
	 * starts the lookup for it, and the lookup's result replaces it with dialog 2.
	 */
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int controlsBackgroundColor;
	/**
	 * Last text put in the title view, stored even when the view is missing; it is saved under
	 * "StatusText" and compared with R.string.no_track to tell whether a real title is shown.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart, before the connection arrives, and cleared
	 * on disconnect or in onStop; onStart binds only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync task runs: AudioCacheServiceReceiver starts a new one only when this is
	 * null or finished, and onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View audioTrackInfoLayout;
	/**
	 * Contents of dialog 2, written by fillTrackInfo or the metadata listener, read by
	 * onPrepareDialog, and carried across recreation through the saved-instance bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means a lookup is pending. onSaveInstanceState
	 * stores it under "GettingTrackInfo" so onCreate can restore it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/** The lookup is over: nothing is pending or running. */
	void resetPreTrackUrl() {
		trackInfoTask = null;
		trackInfoItem = null;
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
	 * Uri of the last live stream whose lookup returned no info. showTrackInfo sets it, it is
	 * saved under "LastBad7Html", and isNewTrackUrl compares against it.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether Playlist.isExpandable accepts the resource arrays. It chooses between loading
	 * through Audio559891_PlaylistManager and building the playlist in onCreate, and it makes
	 * onStop save the playlist and onRestart call AdManager.resume.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu replays
	 * it once refreshMenuItem is found.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and restored
	 * from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and its cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist mPlaylist;
	private BackgroundTask cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate asks AppIcons for the default color, and the share
	 * fallbacks pass it to AppIcons.getAppName.
	 */
	int defaultIconColor = -1;
	/**
	 * Request code and track position waiting for a permission step, with -1 meaning nothing
	 * pending. They bridge the confirmation dialogs, the write-settings screen and the permission
	 * result, and the end points of that chain reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created on first use by showToast, after which the same Toast object shows every message.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyControlColors in onCreate; normalColor tints the transport controls and
	 * texts, accentColor the shuffle and repeat indicators.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is true between bindService and the connection, serviceBound once connected.
	 * onStart binds only when both are false, and onStop unbinds when either is set, so a bind
	 * still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Whether the blinker has hidden the current-time view; it flips on each blink tick.
	 */
	private boolean timeHidden = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread and may touch views.
	 */
	private final Handler handler = new Handler();
	private int direction = -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of refreshList or onServiceConnected runs with both playlist and service present
	 * plays it and resets it to -1, so it fires once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The service reference comes from the binder's serviceRef and may be null, which each
	 * following step checks. The UI is bound first, then the playlists are reconciled: a matching
	 * service playlist replaces mPlaylist so both sides share one object, an empty or missing one
	 * receives mPlaylist, and a different non-empty one is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			bindPlayerUi();
			// Only a service paused on this playlist blinks; bindPlayerUi above has already reset
			// the views.
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (mPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (mPlaylist.matches(servicePlaylist)) {
						// Adopting the service's object keeps current index and player state
						// identical on both sides, and the adapter is pointed at the same object
						// so rows follow it.
						mPlaylist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had nothing to play, so it takes this playlist with a fresh
					// error count and autoplay off.
					audioService.setPlaylist(mPlaylist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay runs here when the playlist loaded before the connection; refreshList
				// covers the opposite order. An explicit track from the intent wins over the first
				// track, and both flags are cleared so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}
			// The indicators come from the saved preferences, not from the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service opens "audio_cache.dat" and then receives mergeAndDelete for
	 * "Audio559891_cache.dat", in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio559891_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// Each tick toggles visibility once the view has been found; stopTrackInfoBlink forces
			// it visible so the time never stays hidden after blinking.
			if (currentTimeView != null) {
				if (timeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service once per second while it is playing and stops scheduling itself as soon as
	 * it is not; bindPlayerUi starts the chain. A null seekBar or service also ends the chain.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar receives -1, which ProgressBar
					// clamps to 0, and the time reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio559891.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", artist "Ann", album "Best", year "1999"
	 * gives "Song (Ann, Best, 1999)". Without an artist the same track gives "Song (Best, 1999)",
	 * and with only a year "Song (1999)". A shareable uri is appended after a space. Without a
	 * title the uri is used alone. A non-empty result is wrapped in R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, returns an empty string, which both
		// share paths replace with a message naming the app.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Stores the request first so the dialog callbacks and onRequestPermissionsResult can read it.
	 * With storage permission granted the sound is set at once and the pending pair cleared;
	 * otherwise an explanation dialog comes first when the platform asks for a rationale, or the
	 * request goes out directly. The permission result arrives in onRequestPermissionsResult under
	 * the same code, 1 to 3.
	 */
	private void requestPermissionThenSet(final int reqCode, final int trackId) {
		pendingRequestCode = reqCode;
		pendingTrackIndex = trackId;
		int permissionCheck = ContextCompat.checkSelfPermission(Audio559891.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// A code outside 1 to 3 sets nothing, but the pending pair is still cleared below.
			switch (pendingRequestCode) {
				case REQUEST_SET_RINGTONE:
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio559891.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK requests with the stored code so onRequestPermissionsResult
								// maps it back to the sound type; the pending pair stays set until
								// then.
								ActivityCompat.requestPermissions(Audio559891.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							// showConfirmDialog routes both buttons to this listener, so anything
							// but OK ends the request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// we don't want to ask again
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}

					}

				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// we don't want to ask again
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(Audio559891.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						reqCode);
			}
		}
	}

	/**
	 * AudioResult.empty() is compared by reference as the "no info" marker. With a song title,
	 * the dialog title becomes the item title, a blank line, then the song title. Artist, album
	 * and year are always cleared so values from a previously shown track do not appear.
	 */
	private void fillTrackInfo(AudioItem item, AudioResult info) {
		String shoutcastText;
		// Reference comparison, so only the shared empty instance counts as no info; any other
		// result takes the stream-statistics branch, even one whose fields are empty.
		if (info != null && info != AudioResult.empty()) {
			String newline = System.getProperty("line.separator");
			// The dialog title uses the server name: item title "Radio" with server name "Jazz"
			// gives "Radio", two line separators, then "Jazz"; an empty server name leaves just
			// "Radio".
			trackInfoTitle = info.getServerName().length() > 0
					? item.title + newline + newline + info.getServerName() : item.title;
			// Five lines, each from a format string: online or offline status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcastText = getString(info.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the playlist item, never from the stream.
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a lookup task's callback, so the pending state is cleared at once and the
	 * dialog work is posted to handler. Inside, the progress dialog is removed before dialog 2 is
	 * filled and shown, and a live stream that returned no info has its uri remembered in
	 * lastBadHtml.
	 */
	void showTrackInfo(final AudioItem audioItem, final AudioResult trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);
					if (audioItem.source.isLive() && (trackInfo == null || trackInfo == AudioResult.empty())) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in accentColor and SHUFFLE keeps the current icon in
	 * normalColor; any other value resets icon and accent color and returns early. Turning shuffle
	 * on therefore switches the indicator from the accent to the normal color.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (playOrder) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = normalColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to mPlaylist and to the service's playlist, which may be the same object
	 * after onServiceConnected adopted it. The service copy is shuffled on its own only when there
	 * is no local playlist or isSameOrder reports a different order, so a shared object is not
	 * shuffled twice. The choice is stored under "PLAYLIST_MODE", where getSavedShuffleMode, the
	 * indicators and the options menu read it back.
	 */
	private void setPlaylistMode(Playlist.PlayOrder which, String messageText) {
		if (mPlaylist != null) {
			mPlaylist.playOrder = which;
			if (which == Playlist.PlayOrder.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
		Playlist serviceObject = audioService != null ? audioService.getPlaylist() : null;
		if (serviceObject != null) {
			serviceObject.playOrder = which;
			if (which == Playlist.PlayOrder.SHUFFLE) {
				if (mPlaylist == null || !serviceObject.isSameOrder(mPlaylist)) {
					serviceObject.shuffle();
				}
			}
		}
		updateShuffleIndicator(which);
		SharedPreferences prefs = this.getPreferences4();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", which.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so only taps on the indicator show a toast.
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
	 * normalColor, and ALL_TRACKS the plain icon in normalColor, because the final setColorFilter
	 * call replaces the primary-color filter set in that case. Any other value falls back to the
	 * plain icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode which) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (which) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on mPlaylist, updates the indicator, and stores the enum
	 * name under "REPEAT_MODE" for getSavedRepeatMode; a non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode which, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(which);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = which;
		}
		updateRepeatIndicator(which);
		SharedPreferences prefs = this.getPreferences4();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", which.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its button argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(dialogMessage)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/*
	 * Show either Play or Pause button
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isCurrentPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null or empty path or while the cache service is not connected; otherwise the
	 * file's existence decides.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	/**
	 * A null uri counts as not new, so a live item without a uri goes straight to the empty
	 * result.
	 */
	private boolean isNewTrackUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings. OK opens the system write-settings screen
	 * for this package under code 50, and onActivityResult then re-checks and continues with
	 * requestPermissionThenSet. The inner onClick's which is the pressed button and shadows the
	 * track position parameter.
	 */
	private void requestWriteSettingsThenSet(final int reqCode, final int which) {
		pendingRequestCode = reqCode;
		pendingTrackIndex = which;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						// Write settings
						Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent1.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));
						startActivityForResult(intent1, REQUEST_SET_RINGTONE_MODIFY_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// we don't want to ask again
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}

			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// we don't want to ask again
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	// hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist, the new list is handed over as it is.
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// If the service already shares the activity's playlist object the index step is
				// skipped; a service holding a playlist that does not match keeps it, since the
				// method returns before setPlaylist.
				if (!servicePlaylist.isSame(mPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service's current index is trusted only while it still names the
					// service's current item; otherwise the item is searched in the new list with
					// indexOf, then with indexOfUri. For example, a current item that moved from
					// position 3 to 5 in a reloaded list is found by indexOf, and 5 becomes the
					// current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it is handed to the
				// service.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the primary color of the toolbar theme; if that theme cannot be resolved,
	 * normalColor keeps its old value. accentColor is the theme's secondary color derived with
	 * normalColor, or normalColor itself without a theme. The transport buttons, title and times
	 * get normalColor and the indicators accentColor, until updateShuffleIndicator and
	 * updateRepeatIndicator restyle the indicators.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), normalColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(normalColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(normalColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and telephony exists for the ringtone type; each failure
	 * shows its own toast. On success SetRingtoneService receives the item, the playlist's audio
	 * folder and the type, and answers with broadcasts caught by SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(final int which, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// we have a playlist
			if (mPlaylist != null) {
				AudioItem item = null;
				if (mPlaylist.isValidIndex(which)) {
					item = mPlaylist.getItem(which);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(Audio559891.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio559891.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio559891.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER", mPlaylist.audioFolder);
						intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					// could not get selected item
					Toast.makeText(Audio559891.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio559891.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio559891.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String trackText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(trackText);
		}
	}

	/**
	 * The local current index is set first, so the playlist handed to the service already points
	 * at the track. Nothing is sent unless the adapter has an item at the position and the service
	 * is connected. Without a binding the method binds and returns, and onServiceConnected then
	 * calls bindPlayerUi; titleView is dropped so the next title update finds it again.
	 */
	private void playTrackAt(int position) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(mPlaylist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			bindPlayerUi();
		}
	}

	private void setCurrentTimeText(String trackText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(trackText);
		}
	}

	private static String logPlaybackEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int which) {
		String ringtoneTypeName;
		switch (which) {
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}

		return ringtoneTypeName;
	}

	/**
	 * statusText is stored even when the view is missing, so it can still be saved and restored.
	 */
	private void setTrackTitleText(String trackText) {
		statusText = trackText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackText);
		}
	}

	/**
	 * Asks Audio559891_PlaylistManager to rebuild the playlist from the four resource arrays. A
	 * playlist built with the saved shuffle and repeat modes becomes the manager's current one,
	 * then the EXPAND action carries the array ids and the JSON file name with saving enabled. The
	 * refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio559891_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio559891/playlist_1001962_683406_559891";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playOrder = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerName = getClass().getName();
		Audio559891_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio559891_track_files);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio559891_track_titles);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio559891_track_descriptions);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio559891_track_types);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559891_playlist.json");
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * "listIndex" saved by savePlaybackState. With both a service and a playlist present it then
	 * handles a pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, mPlaylist,
					R.layout.audio_list_row_audio559891));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (mPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = mPlaylist.matches(audioService.getPlaylist());
				// Precedence reads this as stopped, or paused on a different playlist, so a
				// service paused on this same playlist is not restarted. For example,
				// autoPlayTrack 2 with the service stopped plays track 2, while a service paused
				// on this playlist plays nothing; autoPlayTrack is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirstTrack) {
					return;
				}
				boolean isSamePlaylist = mPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Preference file for the shuffle and repeat modes, separate from
	 * getPreferences(MODE_PRIVATE), which holds the list position.
	 */
	private SharedPreferences getPreferences4() {
		return getSharedPreferences("com.mivorio.dev683406.app1001962.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name falls back to OFF when the key is absent, and an unknown stored name makes
	 * valueOf throw. The playlist, then the service, then OFF are consulted only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPreferences4();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (mPlaylist != null) {
				return mPlaylist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as default.
	 */
	private Playlist.PlayOrder getSavedShuffleMode() {
		SharedPreferences prefs = getPreferences4();
		Playlist.PlayOrder mode;
		if (prefs != null) {
			mode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (mPlaylist != null) {
				return mPlaylist.playOrder;
			}
			if (audioService != null) {
				return audioService.getPlayOrder();
			}
			mode = Playlist.PlayOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 for none turned into 0, plus the playlist's
	 * state name and current index. Nothing is saved until onCreate has created layoutManager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (mPlaylist != null) {
						editor.putString("playerState", mPlaylist.playerState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
            /* Commit the edits! */
					editor.commit();
				}
			}
		}
	}

	// true when the service is playing this activity's playlist
	private boolean isCurrentPlaylist() {
		return audioService != null && mPlaylist != null && mPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 no check is made and true is returned; from then on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported phone type of none
	 * returns false, which hides the ringtone menu item and blocks ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request so onCreateOptionsMenu can carry it out.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// the menu is not created yet; show it once it is
			pending = true;
		}
		refreshPending = pending;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action and also drops any request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Brings seek bar, times, title and buttons in line with the service. Without a service, or
	 * when it plays another playlist, the controls are disabled and reset to "0:00" and
	 * R.string.no_track, the blink stops, the rows are redrawn, and the method returns. Otherwise,
	 * once the service is prepared, the bar's maximum becomes the duration, -1 times read "0:00",
	 * and polling starts while the service plays.
	 */
	private void bindPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTrackInfoBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when no title view is
				// cached or no real title is stored, so a title already shown stays, including an
				// error message from a broadcast.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				String positionText;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					positionText = TimeFormat.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);

				int duration = audioService.getDuration();
				if (duration != -1) {
					positionText = TimeFormat.format(duration);
				} else {
					positionText = "0:00";
				}
				setTotalTimeText(positionText);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Each call installs a new listener in place of the old one. Only user drags act: the
			// service seeks only when it plays this playlist, while the time label follows the
			// thumb in any case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {// do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {// do nothing
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager receives mPlaylist through its static setter before the SAVE action starts,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent plmIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.action.SAVE", null,
				this, Audio559891_PlaylistManager.class);
		plmIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559891_playlist.json");
		Audio559891_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(plmIntent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTrackInfoBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) return;

		playTrackAt(position);

		logPlaybackEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu only for a valid position, using the position as each item's id
	 * so onContextItemSelected knows the track. The track-info entry needs a non-null item, the
	 * ringtone entry also needs telephony, and the others follow their enabled flags.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio559891_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(
						R.array.activity_000_classes);
	}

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
	 * On return from the write-settings screen, the storage-permission step follows if writing is
	 * now allowed and a request is pending; otherwise the pending pair is cleared. Only the live
	 * permission state is checked, not resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SET_RINGTONE_MODIFY_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current track, or index 0 without a
	 * playlist, with player type 0.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(mPlaylist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX",
							mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
					startService(intent);
					logPlaybackEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist it moves between tracks itself; otherwise
				// only the local current index moves and the rows are redrawn, without starting
				// playback.
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (mPlaylist != null) {
					mPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (mPlaylist != null) {
					mPlaylist.next(Playlist.ChangeReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Toggles based on the saved preference rather than the playlist, the same source
				// the indicator and the options menu use.
				if (getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
				// mode.
				switch (getSavedRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateTrackMenu; -1 and unknown groups go to the
	 * superclass. Known groups return true even when their checks fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		if (which == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO:
				if (mPlaylist != null) {
					AudioItem selectedTrackItem = mPlaylist.getItem(which);
					if (selectedTrackItem != null) {
						selectedTrackItem.source.isLive();
						// Storing the item lets onPrepareDialog for the progress dialog start the
						// matching lookup.
						trackInfoItem = selectedTrackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// When settings may be written the flow goes straight to the
					// storage-permission step; otherwise the write-settings screen comes first.
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_SET_RINGTONE, which);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, which);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_SET_NOTIFICATION, which);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, which);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_SET_ALARM, which);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_ALARM, which);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (mPlaylist != null) {
						AudioItem selectedTrackItem = mPlaylist.getItem(which);
						if (selectedTrackItem != null) {
							String messageText = describeTrack(selectedTrackItem);
							// An empty description falls back to a listening message that names
							// the app.
							if (messageText.length() == 0) {
								messageText = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (mPlaylist != null) {
					AudioItem selectedItem = mPlaylist.getItem(which);
					if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive()) {
						// Each PendingIntent here gets a fresh request code from
						// NotificationIds.next, because PendingIntents whose intents differ only
						// in extras and share a request code are the same PendingIntent.
						int notificationId = NotificationIds.next();
						Playlist playlist = mPlaylist;
						String title = selectedItem.title;
						Intent autoplayIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY", null, this,
								AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", which);
						autoplayIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							autoplayIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", playlist.id);
						}
						autoplayIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX",
								Audio559891_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", title);
						}
						// The play request also carries the playlist id, the manager's action
						// prefix, the title if any, and a PendingIntent that loads
						// "Audio559891_playlist.json".
						Intent playlistLoadIntent = Audio559891_PlaylistManager.createLoadIntent(this, "Audio559891_playlist.json");
						autoplayIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
						PendingIntent autoplayPendingIntent = PendingIntent.getService(this, notificationId, autoplayIntent, 0);
						if (autoplayPendingIntent != null) {
							// A connected cache service starts the download directly; otherwise a
							// DOWNLOAD intent with the uri, autoplay on and the play PendingIntent
							// starts it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri, false, true, autoplayPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT",
										autoplayPendingIntent);
								startService(downloadIntent);
							}
							logPlaybackEvent();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (mPlaylist != null) {
					AudioItem selectedItem = mPlaylist.getItem(which);
					if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (mPlaylist != null && audioCacheService != null) {
					AudioItem selectedItem = mPlaylist.getItem(which);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			// Play and resume both start the track through playTrackAt.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
				playTrackAt(which);
				logPlaybackEvent();
				getActivityTitleForAnalytics();
				return true;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the service plays this playlist and the position is
				// playable.
				if (audioService != null && mPlaylist != null
						&& mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.canPlayIndex(which)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && mPlaylist != null
						&& mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.canPlayIndex(which)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case MENU_GROUP_START_FROM_BEGINNING:
				if (audioService != null && mPlaylist != null) {
					boolean changed = false;
					// If the chosen track is the one the service holds, playback seeks to 0 and
					// its stored progress is reset; for any other track only the progress kept by
					// the cache service is reset. The rows are redrawn when either happened.
					if (mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.canPlayIndex(which)
						&& AudioItem.areSame(mPlaylist.getItem(which), audioService.getCurrentItem())) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(mPlaylist.uriAt(which), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(mPlaylist.uriAt(which), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_DELETE_DOWNLOAD:
				if (mPlaylist != null) {
					AudioItem selectedItem = mPlaylist.getItem(which);
					if (selectedItem != null) {
						// Deleting goes through the connected cache service when present,
						// otherwise through a DELETE intent carrying the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(selectedItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio559891_activity_title);

		// inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from the stub before any control is looked up, since the
		// buttons live in that layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID (-1) as inflated id leaves the inflated root with the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// get our list view
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// recyclerView is used without a check, so the layout must provide R.id.recycler.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultIconColor == -1) {
			defaultIconColor = AppIcons.getDefaultColor(this);
		}

		boolean hasTrackInfo = false;
		// Restores the dialog contents, the pending lookup item, the title text and the refresh
		// flags saved by onSaveInstanceState; hasTrackInfo records that a lookup was in progress.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An absent extra gives -1, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirstTrack = false;

		// While the manager is already loading, no second load starts and its broadcast delivers
		// the playlist. Expandability is computed here only on a fresh start, since a restored
		// instance read it from the bundle.
		boolean loadingPlaylist = Audio559891_PlaylistManager.isLoading(this);
		if (loadingPlaylist) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio559891_track_types,
						R.array.Audio559891_track_files);
			}
			if (Audio559891_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio559891_track_types, R.array.Audio559891_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Maximum age of 24 hours, 86,400,000 ms, passed as MAX_AGE_MILLISECS; it drops to
				// 0 while a track-info dialog is shown or a lookup is pending. The answer arrives
				// as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
				long ma = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || hasTrackInfo) {
					ma = 0;
				}
				Intent plmIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.action.LOAD",
						null, this, Audio559891_PlaylistManager.class);
				plmIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME",
						"Audio559891_playlist.json");
				plmIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", ma);
				startService(plmIntent);
			} else {
				// A playlist that needs no expanding is built synchronously from the four resource
				// arrays with the saved modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio559891/playlist_1001962_683406_559891";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio559891_track_files,
						R.array.Audio559891_track_titles, R.array.Audio559891_track_descriptions,
						R.array.Audio559891_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.playOrder = getSavedShuffleMode();
				tracksExpander.repeatMode = getSavedRepeatMode();
				tracksExpander.ownerName = this.getClass().getName();
				mPlaylist = tracksExpander.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			direction = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme; onToolbarSwatchReady may recolor the
		// controls later.
		applyControlColors(-1);
	}

	/**
	 * Dialog 2's view is kept in audioTrackInfoLayout so onPrepareDialog can fill it on each
	 * showing. Dialog 3 is an indeterminate progress dialog whose cancel stops a running lookup
	 * and removes the dialog, so the next showDialog creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SHOWING_TRACK_INFO:
				audioTrackInfoLayout = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(audioTrackInfoLayout)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share becomes an action-bar icon when enabled and is removed otherwise. The refresh item
	 * stays only when needRefreshAction is set, and a refresh requested before the menu existed is
	 * carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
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
	 * The running lookup is cancelled, and the pending item and the service reference are dropped.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh first saves the scroll position, then re-expands the playlist. The repeat choices
	 * need a playlist, while the shuffle choices apply without one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// Handle item selection
		boolean used = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				logPlaybackEvent();
				getActivityTitleForAnalytics();
				used = true;
				break;
			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					used = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					used = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					used = true;
				}
				break;
			case R.id.share: {
				String messageText = "";
				// While the service is prepared, the share text comes from its now-playing text
				// plus the uri of a remote item, even if the service plays another playlist;
				// otherwise the local current track is described.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (messageText.length() > 0) messageText += " ";
						messageText += item.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					messageText = describeTrack(mPlaylist.getCurrentItem());
				}
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(sendIntent);
				used = true;
				break;
			}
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
				used = true;
				break;
			default:
				break;
		}

		if (!used) {
			used = super.onOptionsItemSelected(menuItem);
		}
		return used;

	}

	/**
	 * Saves the list position so refreshList can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For dialog 2, each section's heading, divider
	 * and text are shown only when the stored text is non-empty, and an empty title shows
	 * R.string.track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOWING_TRACK_INFO) {
			if (!showingTrackInfo || audioTrackInfoLayout == null) return;

			TextView trackText = (TextView) audioTrackInfoLayout.findViewById(R.id.title_text);
			if (trackText != null) {
				String txt = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title);
				trackText.setText(txt);
			}
			View artistHeading = audioTrackInfoLayout.findViewById(R.id.artist_heading);
			View artistLine = audioTrackInfoLayout.findViewById(R.id.artist_line);
			TextView artistText = (TextView) audioTrackInfoLayout.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = audioTrackInfoLayout.findViewById(R.id.album_heading);
			View albumLine = audioTrackInfoLayout.findViewById(R.id.album_line);
			TextView albumText = (TextView) audioTrackInfoLayout.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = audioTrackInfoLayout.findViewById(R.id.year_heading);
			View yearLine = audioTrackInfoLayout.findViewById(R.id.year_line);
			TextView yearText = (TextView) audioTrackInfoLayout.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = audioTrackInfoLayout.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = audioTrackInfoLayout.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) audioTrackInfoLayout.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = audioTrackInfoLayout.findViewById(R.id.description_heading);
			View descriptionLine = audioTrackInfoLayout.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) audioTrackInfoLayout.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							(ScrollView) audioTrackInfoLayout.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after layout, restoring the offset saved by
						// onSaveInstanceState, or 0 for a new dialog.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For dialog 3 this starts the lookup for trackInfoItem; when the framework shows a
			// saved progress dialog again after recreation, the item restored in onCreate restarts
			// it.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live stream info is fetched unless the URL equals lastBadHtml. In that case the
				// dialog opens at once with AudioResult.empty(), showing only the item's title
				// and description.
				if (audioItem.source.isLive()) {
					if (isNewTrackUrl(audioItem.uri)) {
						trackInfoItem = audioItem;
						AudioUrlAnalysisTask shoutcastTask = new AudioUrlAnalysisTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(AudioResult info) {
								showTrackInfo(audioItem, info);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, AudioResult.empty());
					return;
				}
				trackInfoItem = audioItem;
				// Local and asset tracks share this listener: a missing title falls back to the
				// item title, artist, album and year may stay null and are then hidden, and the
				// stream section is cleared.
				TrackInfoListener metadataListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(AudioResult info) {
						String title = info.title, artist = info.artist, album = info.album, year = info.year;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						trackInfoTask = null;
						trackInfoItem = null;
						showingTrackInfo = true;
						showDialog(DIALOG_SHOWING_TRACK_INFO);
					}
				};
				// Asset tracks are read through a file descriptor from the app's assets under the
				// playlist's audio folder: folder "audio" and uri "a.mp3" open "audio/a.mp3",
				// while a null or empty folder opens "a.mp3".
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String assetFilename = audioItem.uri;
						String assetFolder = mPlaylist.audioFolder;
						String assetName = assetFolder != null && !"".equals(assetFolder)
								? assetFolder + "/" + assetFilename : assetFilename;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, AudioResult.empty());
								}
							});
						}
						return;
					}
				}
				// Any other track is read by its uri in AudioMetadataTask.
				AudioMetadataTask metadataTask = new AudioMetadataTask(metadataListener);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item there is nothing to look up, so removal of the progress dialog is
			// posted to handler.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes; a repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int checkedItemId = (getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R
						.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(checkedItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatSubMenu.findItem(checkedItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A non-empty grant completes the pending request with pendingTrackIndex, while a denial does
	 * nothing. The pending pair is cleared for every code, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The dialog's scroll offset is read from the live
	 * view only while it is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && audioTrackInfoLayout != null) {
			View scrollView = audioTrackInfoLayout.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with the START action and player type 0 unless a binding exists or is in
	 * flight. The cache flag takes bindService's return value, so a failed bind is tried again on
	 * the next start. Each receiver is registered once and nulled in onStop, keeping registration
	 * and removal paired, and bindPlayerUi then shows the current state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		// bind to the media playback service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
		}

		if (audioServiceReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		bindPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. The cached title and seek views are
	 * dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The paused-time blink stops; onServiceConnected starts it again if still paused.
		stopTrackInfoBlink();
		if (playlistIsExpandable && !Audio559891_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A -1 background leaves the controls' background as it is; the text color goes to
	 * applyControlColors, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * pushToService ends false when there is no service or the service holds a playlist that does
	 * not match, since && binds before ||. A loaded list therefore never replaces another playlist
	 * in the service, while a service with no playlist does receive it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean pushToService = true;
			if ("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(mPlaylist)) {
					pushToService = false;
				}
				// The saved modes override those stored with the playlist before it is synced,
				// shown and saved back.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrder = getSavedShuffleMode();
				Playlist playlist = Audio559891_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.playOrder = playOrder;
					syncServicePlaylist(mPlaylist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (pushToService) {
						audioService.setPlaylist(mPlaylist);
						audioService.errorCount = 0;
					}
					bindPlayerUi();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
			if ("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load but without saving or rebinding the UI; the refresh action is
			// hidden once expansion ends.
			if ("com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(mPlaylist)) {
					pushToService = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrder = getSavedShuffleMode();
				Playlist playlist = Audio559891_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.playOrder = playOrder;
					syncServicePlaylist(mPlaylist);
					refreshList();
					updateModeIndicators();
					if (pushToService) {
						audioService.setPlaylist(mPlaylist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts get here, and an ERROR_EXPANDING status hides the refresh
			// action. PlaylistStatus.valueOf throws on an unknown status name.
			if (!"com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev683406.app1001962.Audio559891.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Runs on each cache status broadcast; while a sync task is still running, no second one is
	 * started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show the cache's new state at once; the sync task then checks it against the files.
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
			if (cacheStatusTask == null || cacheStatusTask.getStatus() == AsyncTask.Status.FINISHED) {
				cacheStatusTask = new CacheStatusTask();
				cacheStatusTask.activity = Audio559891.this;
				cacheStatusTask.execute();
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylist()) {
				return;
			}
			// Preparing shows Pause and the new title with the position reset, Stopped resets the
			// bar and clears a shown title, Playing rebinds the whole UI, and Paused shows Play
			// and starts the blink. The rows are redrawn after every state change.
			if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
				intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name an AudioService.PlaybackState constant. A null
				// extra or an unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTrackInfoBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTrackInfoBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						bindPlayerUi();
						updatePlayPauseButtons(true);
						stopTrackInfoBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates move the bar and the time only once the seek bar has been found.
			if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			// An empty text becomes R.string.no_track; a non-empty text that arrives while the
			// service is stopped and a real title is shown blanks the title instead.
			if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlaying);
				return;
			}
			// Only ERROR reaches the body here, and its message, if any, replaces the title;
			// TRACK_CHANGED changes nothing.
			if (!"com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist's items in line with the files on disk and the player
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Set by the receiver before execute; doInBackground reads the activity's fields from the
		 * background thread.
		 */
		Audio559891 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.mPlaylist;
			boolean changed = false;
			// Needs both a playlist and a connected cache service; with no player connected, only
			// the file checks in the second loop run.
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadEnabled();
				AudioService player = activity.audioService;
				if (player != null) {
					boolean isCurrent = playlist.matches(player.getPlaylist());
					// When the service plays another playlist, each item is compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isCurrent ? player.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only items the cache tracks get the file checks. A downloaded flag
							// with no readable file, or with caching disabled, is cleared; a
							// DOWNLOADED state without the flag gets the flag if the file exists
							// and becomes NONE otherwise. For example, a set flag whose file was
							// deleted is cleared and changed becomes true.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.cachePath))) {
										activity.audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.cachePath)) {
										activity.audioCacheService.setDownloadedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when downloads are allowed and
								// the item is playable and not live; a PLAYING or STREAMING mark
								// on any item other than the service's current one becomes
								// STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isPlayable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets its state from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused, and no change otherwise.
							if (isCurrent && isCurrentItem) {
								CacheItem.CacheState newState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!player.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run; any tracked item whose flag or
					// state had to change sets changed.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.cachePath)) {
										continue;
									}
									activity.audioCacheService.setDownloadedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.cachePath)) {
										activity.audioCacheService.setDownloadedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.mPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
