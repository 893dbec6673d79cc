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

public class Audio559892 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {

	//----------------------------------------------------------------------------------------------

	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(), as AudioCacheServiceReceiver does; doInBackground and
		 * onPostExecute reach the playlist, the services and the list only through this reference.
		 */
		Audio559892 activity = null;

		PlaylistCacheSyncTask() {
		}

		@Override
		final protected void onCancelled() {
		}

		@Override
		final protected void onPostExecute(Object result) {
			// The Boolean from doInBackground is true when at least one cache status or downloaded
			// flag was written during the pass.
			Boolean saveCacheFile = (Boolean)result;

			// The list is fully redrawn only after a pass that was not cancelled and changed at
			// least one entry, so unchanged passes cost no rebind of the rows.
			if (!isCancelled()) {
				if (saveCacheFile.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		final protected Object doInBackground(Object[] params) {
			// The playlist and the player are read once at the start of the pass; changes to those
			// fields during the pass are not seen until the next run.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			// Every write to the cache service below also sets result, so the return value tells
			// onPostExecute whether a redraw is worth doing.
			boolean result = false;
			int i;
			int count;
			AudioItem atom;
			AudioItem currentItem;
			boolean currentIsPlaying = false;
			CacheItem item;
			CacheItem.CacheState state;
			boolean currentFlag;
			boolean cacheFlag;
			boolean isCached = false;
			String uri = null;

			// Without a playlist or a bound cache service the pass writes nothing and returns
			// false.
			if (playlist != null && activity.audioCacheService != null) {
				// With caching switched off, no file counts as cached, so pinned entries lose
				// their downloaded flag and downloaded entries fall back to NONE.
				cacheFlag = CacheSettings.isCacheEnabled();
				boolean downloadFlag = CacheSettings.isDownloadEnabled();
				// Two loops follow. With a bound player, queued downloads and the playing row are
				// handled too; without one, only pinned and downloaded entries are reconciled.
				if (audioService != null) {
					// currentItem is the service's track only when the service holds this
					// playlist; otherwise the item from AudioItem.empty() is what each row is
					// compared with.
					currentIsPlaying = playlist.matches(audioService.getPlaylist());
					if (currentIsPlaying)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					count = playlist.size();
					for (i=0; i < count; i++) {
						// Checked once per track, so cancel(true) from onStop ends the loop at the
						// next item rather than after the whole list.
						if (isCancelled())
							break;

						atom = playlist.getItem(i);
						if (atom != null) {
							uri = atom.uri;
							// currentFlag marks the row that the player is on, as judged by
							// isSameAs.
							currentFlag = atom.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(uri)) {
								item = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry whose file is present is left as it is and does
								// not set result; a missing file clears its downloaded flag.
								if (item.pinned) {
									isCached = false;
									if (cacheFlag) {
										if (activity.isFileCached(item.cachePath))
											isCached = true;
									}

									if (!isCached) {
										activity.audioCacheService.setDownloadedFlag(uri, false);

										result = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									isCached = false;
									if (cacheFlag) {
										if (activity.isFileCached(item.cachePath))
											isCached = true;
									}

									if (isCached)
										activity.audioCacheService.setDownloadedFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

									result = true;
								}

								// state comes from the item fetched before the writes above, so an
								// entry just reset to NONE can still be read here as DOWNLOADED.
								state = item.state;
								// A queued entry is handed to the downloader only when downloads
								// are enabled and the track is playable and not a live stream.
								if (downloadFlag && state == CacheItem.CacheState.QUEUED) {
									if (atom.isPlayable() && !atom.source.isLive()) {
										activity.audioCacheService.download(atom.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// player's current track of this playlist is set to STOPPED;
									// this clears the marks left on rows the player has moved away
									// from.
									if (!currentIsPlaying || !currentFlag) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

										result = true;
									}
								}
							}

							// The current row's status follows the player: STREAMING or PLAYING
							// while it plays, PAUSED when paused. A stopped player writes nothing
							// here.
							if (currentIsPlaying) {
								if (currentFlag) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										}

										result = true;
									} else if (audioService.isPaused()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

										result = true;
									}
								}
							}
						}
					}
				} else {
					// No player is bound, so only pinned and DOWNLOADED entries are checked
					// against their files.
					count = playlist.size();
					for (i=0; i < count; i++) {
						if (isCancelled())
							break;

						atom = playlist.getItem(i);
						if (atom != null) {
							uri = atom.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								item = activity.audioCacheService.getCacheItem(uri);
								if (item.pinned) {
									isCached = false;
									if (cacheFlag) {
										if (activity.isFileCached(item.cachePath))
											isCached = true;
									}
									// continue skips the result = true below, so a pinned entry
									// whose file exists causes no redraw.
									if (isCached)
										continue;

									activity.audioCacheService.setDownloadedFlag(uri, false);
								} else {
									state = item.state;
									// States other than DOWNLOADED are handled only in the loop
									// that has a bound player.
									if (state != CacheItem.CacheState.DOWNLOADED)
										continue;

									isCached = false;
									if (cacheFlag) {
										if (activity.isFileCached(item.cachePath))
											isCached = true;
									}

									if (isCached)
										activity.audioCacheService.setDownloadedFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								// Reached for a pinned entry with a missing file and for every
								// DOWNLOADED entry, which is written whether or not its file
								// exists.
								result = true;
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask returns Object to onPostExecute.
			return new Boolean(result);
		}
	}

	//----------------------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the control bar from AudioService broadcasts. Every action is ignored while the
		 * service is not playing this activity's playlist, so playback started from another list
		 * leaves this title and seek bar alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String state;
			String action = intent.getAction();
			int position;
			String text;
			String errorMessage;

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
				intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						// Paused shows the play button and makes the current time blink.
						updatePlayPauseButtons(false);
						startNowPlayingBlink();
						break;
					case Playing:
						// Playing re-reads duration, position and title through updateControls,
						// which also schedules progressUpdater again.
						updateControls();
						updatePlayPauseButtons(true);
						showNowPlayingText();
						break;
					case Preparing:
						// Preparing takes the new title from the service and puts the bar and the
						// time back at zero before the track starts.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showNowPlayingText();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						stopTrackDisplay();
						updatePlayPauseButtons(false);
						showNowPlayingText();
						// When stopped, any title other than the no_track text is blanked, so the
						// "no track" message stays on screen while track titles do not.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// After any state change the rows are redrawn so their play-state marks follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {

				// The position uses the same units as getDuration, which updateControls uses as
				// the bar's maximum.
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION",
							0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				text = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. A non-empty text arriving while the
				// service is stopped and the title is not already no_track is blanked, which
				// matches what the Stopped case does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {

						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {

				// A null message leaves the current title in place.
				errorMessage = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show the cache's new state at once; the sync task then checks it against the files.
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
			// Only one sync pass runs at a time. A broadcast that arrives while a pass is pending
			// or running starts none, though its redraw above still happens.
			if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
				syncTask = new PlaylistCacheSyncTask();
				syncTask.activity = Audio559892.this;
				syncTask.execute();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results from Audio559892_PlaylistManager. The playlist itself is taken from the
		 * manager's static getCurrentPlaylist, not from the intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist playlist;
			Playlist.RepeatMode repeatMode;
			Playlist.PlayOrder playOrder;
			boolean changePlayer = false;

			if ("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old one: the service takes the new list only if it had none or was
				// playing this activity's earlier list.
				changePlayer = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(Audio559892.this.playlist));

				// The saved shuffle and repeat settings override whatever the loaded playlist
				// carries.
				repeatMode = getSavedRepeatMode();
				playOrder = getSavedShuffleMode();

				playlist = Audio559892_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio559892.this.playlist = playlist;
					Audio559892.this.playlist.repeatMode = repeatMode;
					Audio559892.this.playlist.playOrder = playOrder;

					// applyExpander moves the service's current track index onto the new list
					// before the service is given that list.
					Audio559892.this.applyExpander(Audio559892.this.playlist);

					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded list is written back to the JSON file; the expanded branch below
					// does not save, because the expand request asked the manager to save after
					// expanding.
					savePlaylist();

					if (changePlayer) {
						audioService.setPlaylist(Audio559892.this.playlist);
						audioService.errorCount = 0;
					}

					updateControls();
					if (audioService != null) {
						// A paused player of this list makes the time blink again after the
						// controls are refreshed.
						if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
							startNowPlayingBlink();
					}
				}
			} else if ("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays by
				// expanding it.
				launchPlaylistExpand();
			} else if ("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				changePlayer = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(Audio559892.this.playlist));

				repeatMode = getSavedRepeatMode();
				playOrder = getSavedShuffleMode();

				playlist = Audio559892_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio559892.this.playlist = playlist;
					Audio559892.this.playlist.repeatMode = repeatMode;
					Audio559892.this.playlist.playOrder = playOrder;

					Audio559892.this.applyExpander(Audio559892.this.playlist);

					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (changePlayer) {
						audioService.setPlaylist(Audio559892.this.playlist);
						audioService.errorCount = 0;
					}
				}

				// Runs whether or not a playlist came back, so the refresh action never keeps
				// spinning after an expand result.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus, and valueOf throws on any other name.
				// Only ERROR_EXPANDING changes the screen, by stopping the refresh animation.
				String temp = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");
				if (temp != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(temp);

					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	// Hands the given playlist to the audio service, keeping the current track position in sync
	private void applyExpander(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				// When the service holds a different playlist object from the activity's list, the
				// current position is carried over only if that playlist matches the new one; if
				// it does not match, the method returns and the service keeps its own list.
				if (!currentPlaylist.isSame((Object)playlist)) {
					if (!currentPlaylist.matches(newPlaylist))
						return;

					// The service's index is kept only when its item at that index is the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by URI. Example: the current track was at 2
					// and is at 5 after a reload, so indexOf returns 5.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}

					// An index the new list rejects, including -1, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list records the player's state so that savePlaybackState stores it with
				// the current track.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * With -1 the active color comes from the toolbar theme's primary color; any other value is
	 * used as it is. The inactive color falls back to the active one when no toolbar theme
	 * resolves. Buttons, title and times get the active color and the shuffle and repeat
	 * indicators get the inactive one, which the indicator update methods may later change for
	 * each mode.
	 */
	private void applyThemeColors(int actionBackgroundColor) {
		ImageView imageView;
		TextView textView;
		int resId;

		if (actionBackgroundColor == -1) {
			resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resId));
			}
		} else {
			activeColor = actionBackgroundColor;
		}

		inactiveColor = activeColor;

		resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resId), activeColor);
		}

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to "audio_event".
		return new String("Audio".toLowerCase()+"_event");
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share text for a track. Example: title "Song", album "A", no artist, year "1999",
	 * remote URI u gives "Song (A, 1999) u", which is then wrapped in the listening_to string. An
	 * untitled item gives its URI alone, and an item with neither title nor URI gives "".
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		String listening = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				result = item.title;

				if (haveAlbum || haveArtist || haveYear) {
					result += " (";
					if (haveAlbum) {
						result += album;
						if (haveArtist) {
							result += ", ";
							result += artist;
						}
						if (haveYear) {
							result += ", ";
							result += year;
						}
					} else {
						if (haveArtist) {
							result += artist;
							if (haveYear) {
								result += ", ";
								result += year;
							}
						} else if (haveYear) {
							result += year;
						}
					}

					result += ")";
				}

				if (item.isRemote()) {
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		if (result.length() > 0)
			listening = getString(R.string.listening_to, result);

		return listening;
	}

	/**
	 * soundType 1, 2 and 3 mean ringtone, notification and alarm, and the same number is used as
	 * the permission request code, so onRequestPermissionsResult can map the code back to a sound
	 * type. The pending fields are stored first because the track index is needed again after the
	 * system prompt returns.
	 */
	private void requestRingtonePermission(int soundType, int trackIndex) {
		pendingRingtoneType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, the request is made only after OK; Cancel, back or any
			// other button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String rationale = getString(R.string.file_save_permission_request);

				showPermissionDialog(rationale,
					new DialogInterface.OnClickListener() {
						@Override
						final public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio559892.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									return;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						final public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			// Storage permission is already granted, so the sound is set at once and the pending
			// request is cleared.
			switch (soundType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The group id picks the action and the item id is the track position, as added in
	 * onCreateTrackMenu. Most groups return true directly; only groups 14 and 15, and group 11
	 * once its download is started, break out of the switch to the analytics calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		int groupId = item.getGroupId();

		Intent intent;
		String shareData;

		Intent downloadIntent;

		// An id of -1 is not a track position, so the item goes to the superclass.
		if (id != -1) {
			switch (groupId) {
				case 6: {
					AudioItem atom = null;

					if (playlist != null) {
						atom = playlist.getItem(id);
						if (atom != null) {
							atom.source.isLive();

							// The item is kept for onPrepareDialog, which starts the metadata
							// lookup when progress dialog 3 is shown.
							pendingTrackInfoItem = atom;
							showDialog(3);
						}
					}
				}
				return true;
				case 1: // set as ringtone
					if (canSetRingtone) {
						// On API 23 and later the write-settings grant comes first;
						// onActivityResult continues to the storage-permission step once the user
						// returns from the settings screen.
						if (canWriteSettings()) {
							requestRingtonePermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					return true;
				case 2: // set as notification
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					return true;
				case 3: // set as alarm
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					return true;
				case 4: // share
					if (canShare) {
						AudioItem item2 = null;
						shareData = "";
						intent = null;

						if (playlist != null) {
							item2 = playlist.getItem(id);
							if (item2 != null) {
								shareData = describeItem(item2);
								// A track with neither title nor URI is shared with the app's name
								// in the listening_to text.
								if (shareData.length() == 0)
									shareData = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareData);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				case 14: // play menu item
				case 15: // click on track
					playTrackAt(id);
					break;

				case 11:
					if (playlist != null) {
						AudioItem item3 = null;

						item3 = playlist.getItem(id);
						// Downloads the track and plays it when the download finishes. A
						// PendingIntent for AudioService's PLAY action, carrying the track index,
						// playlist id, manager prefix and a PendingIntent that reloads the saved
						// playlist file, is handed to the cache service to fire after the
						// download.
						if (item3 != null && item3.isPlayable() && !item3.source.isLive()) {
							// Each PendingIntent gets its own request code from
							// NotificationIds.next(); PendingIntents that differ only in extras
							// and share a request code would be treated as the same one.
							int notificationId = NotificationIds.next();
							Intent playIntent;
							Intent loadIntent;
							PendingIntent pendingPlayIntent;

							String path = item3.uri;

							playIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY",
								null, Audio559892.this, AudioService.class);

							playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", playlist.id);

							playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX",
								Audio559892_PlaylistManager.getActionPrefix());

							if (item3.title != null && !item3.title.isEmpty())
								playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", item3.title);

							loadIntent = Audio559892_PlaylistManager.createLoadIntent(Audio559892.this,
								"Audio559892_playlist.json");

							playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio559892.this, NotificationIds.next(),
									loadIntent, 0));

							pendingPlayIntent = PendingIntent.getService(Audio559892.this, notificationId,
								playIntent, 0);
							if (pendingPlayIntent != null) {
								// Without a bound cache service the same download-and-autoplay
								// request is sent as a DOWNLOAD intent, which also starts the
								// service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(path, false, true,
										pendingPlayIntent);
								} else {
									downloadIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", path);
									downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);

									startService(downloadIntent);
								}
								break;
							} else {
								Toast.makeText(Audio559892.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					return true;
				case 12: // download
					if (playlist != null) {
						AudioItem item4 = null;
						String path = null;

						item4 = playlist.getItem(id);
						// Live streams and unplayable items are never downloaded; the menu still
						// returns true for them.
						if (item4 != null && item4.isPlayable() && !item4.source.isLive()) {
							path = item4.uri;
							if (audioCacheService != null) {
								audioCacheService.download(path);
							} else {
								downloadIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", path);
								downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}
						}
					}
					return true;
				case 19: // delete downloaded file
					if (playlist != null) {
						AudioItem item5 = null;
						String path = null;

						item5 = playlist.getItem(id);
						if (item5 != null) {
							path = item5.uri;

							// Deletion goes through the bound service when there is one, otherwise
							// through a DELETE intent carrying the URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCached(path);
							} else {
								downloadIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", path);

								startService(downloadIntent);
							}
						}
					}
					return true;
				case 13: // cancel download
					// Cancelling needs a bound cache service; there is no intent fallback for this
					// action.
					if (playlist != null && audioCacheService != null) {
						AudioItem item6 = null;

						item6 = playlist.getItem(id);
						if (item6 != null) {
							audioCacheService.cancelDownload(item6.uri);
						}
					}
					return true;
				case 16: // pause
					// Pause and stop are sent only when the service is playing this playlist and
					// the index can be played; auto-play is turned off first so the service does
					// not move on by itself.
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(id)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
								null, Audio559892.this, audioService.getClass());

						startService(intent);
					}
					return true;
				case 17: // stop
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(id)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
								null, Audio559892.this, audioService.getClass());

						startService(intent);
					}
					return true;
				// When the chosen track is the service's current one of this list, the player is
				// also sought to 0. Otherwise only the stored progress of that URI is reset.
				case 18: // reset progress
					{
						boolean change = false;

						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) &&
									playlist.canPlayIndex(id) &&
									AudioItem.areSame(playlist.getItem(id), audioService.getCurrentItem())) {
								audioService.errorCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.uriAt(id), 0);
								}
								change = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.uriAt(id), 0);
								change = true;
							}

							// The list is redrawn so the row's progress shows zero; true is
							// returned whether or not an adapter exists.
							if (change) {
								RecyclerView.Adapter adapter;

								adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Reached only through the break statements of groups 14, 15 and 11.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		AudioItem atom = null;

		if (playlist == null || !playlist.isValidIndex(position))
			return;

		atom = playlist.getItem(position);

		if (atom != null) {
			menu.setHeaderTitle(atom.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a phone radio, as reported by hasPhoneService.
		if (canSetRingtone &&
				hasPhoneService()) {

			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (canSetNotification)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (canSetAlarm)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Creates the track adapter on the first call and later only swaps the playlist into it, then
	 * scrolls to the row saved as listIndex by savePlaybackState.
	 */
	private void refreshAdapter() {
		SharedPreferences prefs;
		int scrollIndex;

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(Audio559892.this,
				Audio559892.this, Audio559892.this, playlist,
				R.layout.audio_list_row_audio559892));
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}

		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}

		// A track index from the launch intent takes priority over autoPlayPending. Playback
		// starts only if the service is stopped, or paused on a different playlist, so a paused
		// track of this list is not restarted. The index is cleared after one attempt whether or
		// not it played.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean currentPlaylistMatches =
					playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						 !currentPlaylistMatches)) {

					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean currentPlaylistMatches = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistMatches))
					playTrackAt(0);
			} else {
				// Nothing is pending, so autoPlayPending is left as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * OK opens the system screen for managing write settings for this app's package, and the
	 * answer comes back in onActivityResult under REQUEST_MANAGE_SYSTEM_SETTINGS. Cancel, back or
	 * any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		String message = "";

		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				final public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							manageIntent.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));
							startActivityForResult(manageIntent, REQUEST_MANAGE_SYSTEM_SETTINGS);
							return;
						}
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				final public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.action.SAVE",
			null, this, Audio559892_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME",
				"Audio559892_playlist.json");

		// The playlist reaches the manager through its static current playlist; the intent carries
		// only the file name, so the static value is set before the service is started.
		Audio559892_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive color; SHUFFLE
	 * keeps the current drawable and tints it with the active color.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder mode) {
		ImageButton imageButton;
		int color = 0;

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					color = inactiveColor;
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					color = inactiveColor;
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both the activity's list and the service's list take the new order. The service's list is
	 * reshuffled only when isSameOrder says it does not already match the freshly shuffled
	 * activity list, or when there is no activity list. The mode is stored under PLAYLIST_MODE,
	 * which getSavedShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String message) {
		Playlist audioListPlaylist = null;

		if (playlist != null) {
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null) {
			audioListPlaylist = audioService.getPlaylist();
		}

		if (audioListPlaylist != null) {
			audioListPlaylist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				boolean currentPlaylistChanged =
					playlist != null ?
						!audioListPlaylist.isSameOrder(playlist) : true;

				if (currentPlaylistChanged)
					audioListPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// onClick reads this key on the next shuffle toggle to decide which way to flip.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the repeat icon in the active color; the tint set at the end is the
	 * one that stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView;
		int color = 0;

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					color = inactiveColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = activeColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					color = inactiveColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, the activity's playlist, the indicator and the REPEAT_MODE
	 * preference, so a playlist loaded later picks it up through getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		// One listener serves both buttons; the callers tell them apart by the which argument, and
		// back or an outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = false;

		// The pause button shows only while playing and while the service holds this playlist; in
		// every other case the play button shows.
		playingPlaylist = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so rapid toggles replace its text instead of queuing one
			// toast after another.
			if (toast == null) {
				toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// This named file holds REPEAT_MODE and PLAYLIST_MODE; the list position and player state
		// go to the activity's own getPreferences file instead.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev683406.app1001962.AudioActivity", MODE_PRIVATE);

		return prefs;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// A missing key gives OFF; a stored name that is not a RepeatMode makes valueOf throw.
			// The fallbacks below apply only when no preferences object is returned.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.PlayOrder getSavedShuffleMode() {
		Playlist.PlayOrder mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// A missing key gives SEQUENTIAL; a stored name that is not a PlayOrder makes valueOf
			// throw. The fallbacks apply only when no preferences object is returned.
			mode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	// - play/pause/shuffle/repeat state, list position, current track

	private void savePlaybackState() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int firstVisibleIndex;

		if (layoutManager == null)
			return;

		// The first fully visible row is stored; -1, when no row is fully visible, is saved as 0.
		// refreshAdapter scrolls back to it.
		firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleIndex == -1)
			firstVisibleIndex = 0;

		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleIndex);

				if (playlist != null) {
					// playerState is set on the playlist by applyExpander; both values are written
					// only when a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	private String getSoundTypeName(int type) {
		int resourceId = 0;

		// Maps a RingtoneManager type to its label; any other type throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}

		return getString(resourceId);
	}

	/**
	 * Needs mounted external storage and a valid, non-live track. A ringtone also needs a phone
	 * radio. When all checks pass, SetRingtoneService gets the item, the playlist's audio folder
	 * and the type; each failed check shows its own toast instead.
	 */
	private void setAsSound(int position, int type) {
		AudioItem item = null;
		String soundTypeName;
		Intent intent;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null) {
					if (item.source.isLive()) {
						soundTypeName = getSoundTypeName(type);

						Toast.makeText(Audio559892.this,
							getString(R.string.unable_to_set_live_stream, soundTypeName),
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() &&
								type == RingtoneManager.TYPE_RINGTONE) {

							Toast.makeText(Audio559892.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio559892.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio559892.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			soundTypeName = getSoundTypeName(type);

			Toast.makeText(Audio559892.this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName),
				Toast.LENGTH_LONG).show();
		}
	}

	// ---------------------------------------------------------------------------------------------

	private boolean hasPhoneService() {
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone
		// radio.
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewBadHtml(String html) {
		// lastBadHtml holds the URI of the last live item whose lookup returned nothing. A null
		// argument and that same URI both give false, so onPrepareDialog skips another analysis of
		// that URI.
		if (html != null) {
			if (!html.equals(lastBadHtml))
				return true;
		}

		return false;
	}

	private boolean isFileCached(String path) {
		// A bound cache service is required, and a null or empty path never counts as cached.
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(path).exists();
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops it. While the service
	 * plays this list and is prepared, the bar's maximum is the duration, a position or duration
	 * of -1 shows 0:00, and progressUpdater is scheduled one second ahead while playing. In any
	 * other case the bar is disabled, every display is reset to no_track and the list is redrawn.
	 */
	private void updateControls() {
		SeekBar positionBar = null;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		positionBar = seekBar;
		if (positionBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				positionBar.setEnabled(true);
				if (audioService.isPrepared()) {
					positionBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// no_track text is showing, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String text = "0:00";
					if (position != -1) {
						positionBar.setProgress(position);
						text = TimeFormat.format(position);
					} else {
						positionBar.setProgress(0);
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormat.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);

					if (audioService.isPlaying()) {
						// progressUpdater posts itself again every 1000 ms for as long as the
						// service is playing.
						positionBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					positionBar.setProgress(0);
				}
			} else {
				positionBar.setEnabled(false);
				positionBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showNowPlayingText();

				RecyclerView.Adapter adapter;

				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// Returns before the seek listener is attached, so a disabled bar never seeks.
				return;
			}

			positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onProgressChanged(SeekBar changedBar, int value, boolean fromUser) {
					// Only user drags seek, and only while the service holds this playlist; the
					// time label follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist())
							audioService.seekTo(value);

						setCurrentTimeText(TimeFormat.format(value));
					}
				}
			});

			// audioService is non-null here because the enabled branch above required it.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Called when a metadata task completes. It clears the task references at once, then on the
	 * main thread removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				final public void run() {
					String text2;

					removeDialog(3);

					// The empty result is compared by reference and means no stream data; only a live
					// item's result is its server's status.
					if (result != null && result != AudioResult.empty() && item.source.isLive()) {
						// Example: title "Radio" and server name "S" give the title "Radio", two
						// line separators, then "S".
						text2 = System.getProperty("line.separator");

						if (result.getServerName().length() > 0) {
							trackInfoTitle = item.title+text2+text2+result.getServerName();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero online value selects the online label, followed by current
						// and unique listeners, peak, maximum and bitrate on separate lines.
						trackInfoShoutcast = getString((result.online != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline))+
							text2+
							getString(R.string.metadata_current_listeners,
								Integer.valueOf(result.currentListeners),
								Integer.valueOf(result.uniqueListeners))+
							text2+
							getString(R.string.metadata_peak_listeners,
								Integer.valueOf(result.peakListeners))+
							text2+
							getString(R.string.metadata_max_listeners,
								Integer.valueOf(result.maxListeners))+
							text2+
							getString(R.string.metadata_bitrate,
								Integer.valueOf(result.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = result != null ? result.artist : "";
					trackInfoAlbum = result != null ? result.album : "";
					trackInfoYear = result != null ? result.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A live item whose lookup produced nothing is remembered, so isNewBadHtml
					// skips analysing the same URI the next time.
					if (item.source.isLive() && (result == null || result == AudioResult.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/** The lookup is over: nothing is pending or running. */
	void resetPreTrackUrl() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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

	// ---------------------------------------------------------------------------------------------

	private String statusText;
	/**
	 * Views are found lazily and cached; onStop clears trackTitleView and seekBar, and playTrackAt
	 * clears trackTitleView, so they are looked up again later.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * At most one pass is in flight; onStop cancels it and sets the field to null.
	 */
	private PlaylistCacheSyncTask syncTask;

	private void setTrackTitle(String text) {
		// statusText keeps the text even when the view is missing; it is saved in instance state
		// and compared with no_track by the receivers.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void stopTrackDisplay() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Each run flips the current-time view between visible and invisible; startNowPlayingBlink
	 * starts it on pause and showNowPlayingText stops it.
	 */
	private BlinkHelper nowPlayingBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	private void startNowPlayingBlink() {
		if (nowPlayingBlinker != null)
			nowPlayingBlinker.start();
	}

	private void showNowPlayingText() {
		// Stopping the blink also forces the time visible, so it cannot stay hidden on the off
		// phase.
		if (nowPlayingBlinker != null && currentTimeView != null) {
			nowPlayingBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the position once per run and posts itself again one second later only while the
	 * service is playing, so the chain ends once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;
			String text;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);

						text = TimeFormat.format(position);
						setCurrentTimeText(text);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds a playlist carrying the cache key, load mode, saved shuffle and repeat modes and
	 * owner name, publishes it as the manager's current playlist, and asks the manager to EXPAND
	 * from the four resource arrays and save the result to the JSON file. The answer arrives as
	 * PLAYLIST_EXPANDED or as ERROR.
	 */
	private void launchPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio559892_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.cacheKey = "Audio559892/playlist_1001962_683406_559892";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playOrder = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();

		expander.ownerName = getClass().getName();

		Playlist exemplar = expander.build();
		Audio559892_PlaylistManager.setCurrentPlaylist(exemplar);

		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559892_track_files);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559892_track_titles);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559892_track_descriptions);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559892_track_types);
		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME",
				"Audio559892_playlist.json");

		intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Before the options menu exists, refreshAnimating records the request and
		// onCreateOptionsMenu replays it once the refresh item is found.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshAnimating = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id;
		Intent intent;

		if (view == null)
			return;

		id = view.getId();

		// Play gives the service this playlist and starts the PLAY action at the list's current
		// index, or 0 without a list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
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
			// While the service plays this list, previous and next go to the service; otherwise
			// only the list's own cursor moves and the rows are redrawn.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.ChangeReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle toggle flips the saved mode, not the playlist's field, so it works
			// before a playlist exists.
			if (getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

	private boolean canWriteSettings() {
		boolean result = true;

		// Below API 23 write access to system settings is taken as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(Audio559892.this))
				result = false;
		}

		return result;
	}

	/**
	 * Request code for the write-settings screen; it differs from the permission codes 1 to 3 used
	 * for sound types.
	 */
	final private static int REQUEST_MANAGE_SYSTEM_SETTINGS = 50;

	@SuppressWarnings("unused")
	private static boolean autoCheckForUpdates = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int themeColor;

	// Toast
	private Toast toast = null;

	private BackgroundTask audioCacheConnection;
	private boolean cacheServiceBound;
	/**
	 * applyThemeColors overwrites both colors from onCreate and onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Takes the service from the binder's serviceRef, opens audio_cache.dat, and calls
		// mergeAndDelete with this activity's own cache file name.
		@Override
		final public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;

			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio559892_cache.dat");
		}

		@Override
		final public void onServiceDisconnected(ComponentName arg0) {
			// audioCacheService itself is kept, so isFileCached and the menu actions still see it
			// after a disconnect.
			cacheServiceBound = false;
			audioCacheConnection = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * These flags govern both which context menu entries are added and whether their actions run.
	 */
	private boolean canSetRingtone = true;

	private boolean canSetNotification = true;

	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so it does not bind twice, and onStop unbinds when either is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private Playlist playlist;

	/**
	 * Set to false in onCreate; refreshAdapter and onServiceConnected clear it after a start
	 * attempt.
	 */
	private boolean autoPlayPending;

	private boolean refreshAnimating;
	private boolean needRefreshAction;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because it is read in onPrepareDialog and written in runnables posted from task
	 * callbacks.
	 */
	volatile String lastBadHtml;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		final public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;

			audioService = (AudioService)serviceBinder.serviceRef.get();

			serviceBound = true;

			updateControls();

			if (audioService != null) {
				if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					startNowPlayingBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter trackListAdapter =
							(TrackListAdapter)recyclerView.getAdapter();

						if (trackListAdapter != null)
							trackListAdapter.setPlaylist(currentPlaylist);
					}
				}

				// Unlike refreshAdapter, this path plays without checking whether the service is
				// already playing.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		final public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * The track is read through the adapter, so with no adapter or no item at that position
	 * nothing is sent. Otherwise the service gets the playlist and a PLAY intent for the position,
	 * and is bound through the same intent when not yet bound.
	 */
	private void playTrackAt(int position) {
		TrackListAdapter adapter;
		AudioItem item;
		Intent intent;

		if (playlist != null)
			playlist.setCurrentIndex(position);

		adapter = ((TrackListAdapter)recyclerView.getAdapter());
		item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", position);

			startService(intent);

			// Dropping the cached view makes the next title update look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Set from AppIcons in onCreate; used when the app name is put into share text.
	 */
	private int defaultIconColor = -1;

	/**
	 * -1 in either pending field means no ringtone request is waiting for a permission answer.
	 */
	private int pendingRingtoneType = -1;

	private int pendingTrackIndex = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed, the saved request goes
		// on to the storage-permission step; otherwise it is dropped.
		if (requestCode == REQUEST_MANAGE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 &&
						pendingTrackIndex != -1) {

					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons, sets up the list, restores dialog
	 * and title state, reads the AutoPlayTrack extra, and then picks the playlist source: a
	 * manager load for expandable lists, or a list built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio559892_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// NO_ID keeps the ids inside the inflated music_controls layout, so findViewById still
			// finds the buttons.
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		imagebutton = (ImageButton)findViewById(R.id.next);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);

		// shuffle
		imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);

		// repeat
		imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingTrack = false;

		if (defaultIconColor == -1) {
			defaultIconColor = AppIcons.getDefaultColor(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A track info lookup still pending at save time is restored here; showingTrack then
			// forces a fresh load below.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showingTrack = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 means the launch intent asked for no track to auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Example: maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one
		// day old is accepted; a track info dialog being restored sets it to 0.
		if (!Audio559892_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio559892_track_types, R.array.Audio559892_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = 24 * 60 * 60 * 1000;

				if (showingTrackInfo || showingTrack)
					maxAge = 0;

				Intent loadIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.action.LOAD",
					null, this, Audio559892_PlaylistManager.class);

				loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME",
					"Audio559892_playlist.json");

				loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				startService(loadIntent);
			} else {
				Playlist playlist = null;

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.cacheKey = "Audio559892/playlist_1001962_683406_559892";
				expander = expander.withResources(this,
					R.array.Audio559892_track_files,
					R.array.Audio559892_track_titles,
					R.array.Audio559892_track_descriptions,
					R.array.Audio559892_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playOrder = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();

				expander.ownerName = getClass().getName();

				playlist = expander.build();
				this.playlist = playlist;

				refreshAdapter();
			}
		} else {
			// The manager is already loading; on first creation the expandable flag is worked out
			// again, and a running expansion resumes the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio559892_track_types, R.array.Audio559892_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio559892_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		applyThemeColors(-1);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		String message = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							final public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							final public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			case 3:
				dialog = new ProgressDialog(Audio559892.this);
				message = getString(R.string.getting_track_info);
				((ProgressDialog)dialog).setMessage(message);
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling dialog 3 cancels the running lookup; the dialog is removed
						// only when a task was running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							removeDialog(id);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a refresh request made before the
		// menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its callback does not try to show a dialog for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle items leave consumed false, so after switching the mode they are still passed to
	 * the superclass. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Playlist.PlayOrder sortOrder;
		Playlist.RepeatMode repeatMode;
		String sharedText = "";
		boolean consumed = false;
		Intent intent;

		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				sortOrder = Playlist.PlayOrder.SHUFFLE;
				setShuffleMode(sortOrder, null);
				break;
			case R.id.shuffle_mode_off:
				sortOrder = Playlist.PlayOrder.SEQUENTIAL;
				setShuffleMode(sortOrder, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist, so
				// refreshAdapter can scroll back to it.
				savePlaybackState();
				launchPlaylistExpand();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text plus a remote URI, then the
				// playlist's current item, then the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = null;
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (sharedText.length() > 0)
							sharedText += " ";
						sharedText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = describeItem(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0)
					sharedText = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

				startActivity(shareIntent);

				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio559892.this,
							audioService.getClass());
					startService(intent);
				}

				consumed = true;
				break;
			default:
				break;
		}

		if (!consumed) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here keeps the list position and current track even when the activity is
		// destroyed without onStop.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		ScrollView scrollView;
		TextView textView;
		View headingView;
		View lineView;

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView finalView = scrollView;
							// Posted so the scroll runs after the dialog has been laid out; before
							// that the view cannot scroll to trackInfoScrollY.
							finalView.post(new Runnable() {
								@Override
								final public void run() {
									finalView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// With no item, dialog 3 is removed through the handler, after the current show has
			// finished.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				if (item.source.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						AudioUrlAnalysisTask analysisTask = new AudioUrlAnalysisTask(new BackgroundTaskListener() {
							@Override
							final public void onAsyncTaskCancelled(Object result) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}

							@Override
							final public void onAsyncTaskCompleted(Object result) {
								showTrackInfo(item, (AudioResult)result);
							}
						});

						trackInfoTask = analysisTask;

						String[] uris = new String[1];
						uris[0] = item.uri;

						analysisTask.execute(uris);
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
					return;
				}

				pendingTrackInfoItem = item;
				BackgroundTaskListener listener = new BackgroundTaskListener() {
					@Override
					final public void onAsyncTaskCancelled(Object result) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}

					@Override
					final public void onAsyncTaskCompleted(Object result) {
						showTrackInfo(item, (AudioResult)result);
					}
				};

				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;

					try {
						String uri = item.uri;
						String folder = playlist.audioFolder;
						// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens the URI alone.
						String path = folder != null && !"".equals(folder) ? folder+"/"+uri : uri;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								final public void run() {
									removeDialog(3);
								}
							});
						}
					}
					return;
				}

				AudioMetadataTask metadataTask = new AudioMetadataTask(listener);

				trackInfoTask = metadataTask;

				String[] uris = new String[1];
				uris[0] = item.uri;

				metadataTask.execute(uris);
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						final public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Ticks the submenu items that match the saved shuffle and repeat modes; any unknown repeat
	 * mode ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = null;
		MenuItem repeatItem = null;
		MenuItem repeatModeItem = null;
		SubMenu shuffleSubMenu = null;
		SubMenu repeatSubMenu = null;

		shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null) {
				repeatModeItem = shuffleSubMenu.findItem(getSavedShuffleMode() ==
					Playlist.PlayOrder.SEQUENTIAL ?
				R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				repeatModeItem = repeatSubMenu.findItem(repeatModeId);

				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// Request codes 1 to 3 are the sound types from requestRingtonePermission. A grant sets
		// that sound for pendingTrackIndex; a refusal does nothing. The pending request is cleared
		// in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are resumed only for expandable playlists.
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match those read in onCreate. The scroll offset is taken from the live dialog view
		// only while the info dialog is showing.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = null;
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless a bind is done or under way, binds the cache
	 * service, and registers each of the four receivers if it is not yet registered, then
	 * refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START", null,
					Audio559892.this, AudioService.class);
			intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// cacheServiceBound takes the result of bindService, so it is true from the moment the
			// request is accepted rather than from the connection.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
				"com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");

			audioServiceFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerFilter.addAction("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The paused-time blink stops; onServiceConnected starts it again if still paused.
		showNowPlayingText();

		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio559892_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding also covers a bind that has not connected yet, which is why serviceBinding is
		// checked too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			// Each receiver is set to null after unregistering, so the next onStart registers a
			// new one.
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

		// The cached views are dropped so they are found again after the activity restarts.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	int lastRotation = -1;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private boolean retainingInstance;

	private int autoPlayTrackIndex = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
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

	@Override
	protected void onToolbarSwatchReady(int titleColor, int controlColor) {
		LinearLayout linearLayout = null;

		// A titleColor of -1 leaves the control bar background unchanged; a controlColor of -1
		// makes applyThemeColors use the toolbar theme instead.
		if (titleColor != -1) {
			themeColor = titleColor;

			linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(themeColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String string;

		string = getString(R.string.Audio559892_activity_title);

		return string;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private LocalBroadcastManager localBroadcastManager;

	private boolean isPlayingPlaylist() {
		// True only when both the service and the playlist exist and the service's playlist
		// matches this one; most control updates depend on it.
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
