/*
 * Lists a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps track of downloaded copies of the tracks. onCreate either asks
 * Audio559884_PlaylistManager to load or expand the playlist, which answers with local broadcasts,
 * or builds the playlist straight from resource arrays; refreshList then fills the RecyclerView.
 * onStart binds both services and registers four local receivers, and onStop unbinds them,
 * unregisters all four and cancels the cache sync task, so these pieces are live only between
 * those two calls. Player broadcasts update the seek bar, the time texts, the title and the
 * play/pause buttons, but only while isPlayingCurrent says the service is playing this activity's
 * playlist. Track context-menu items set ringtones after permission checks, share track text, show
 * track-info dialogs and control downloads, playback and stored progress.
 */
package com.mivorio.dev683406.app1001962;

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
import android.graphics.Color;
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

import com.mivorio.dev683406.app1001962.Playlist.PlayOrder;
import com.mivorio.dev683406.app1001962.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is passed three times to the TrackListAdapter in refreshList: as click
 * listener, as track click listener and as context-menu listener, so row taps and row menus come
 * back to onTrackClick, onCreateTrackMenu and onContextItemSelected.
 */
public class Audio559884 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {


  /**
   * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop, so
   * ringtone results are received only while the activity is started.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Any broadcast matching AudioCacheService.getStatusFilter lands here; rows are redrawn at once
   * and a CacheSyncTask is started unless one is still pending or running.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Rows show the cache's new state at once; the sync task then checks it against the files.
      if (recyclerView != null && recyclerView.getAdapter() != null)
        recyclerView.getAdapter().notifyDataSetChanged();
      // At most one sync task runs at a time; a broadcast that arrives while a task is busy starts
      // none, and a new task is created only after the previous one reaches FINISHED or onStop has
      // cleared it.
      if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio559884.this;
        cacheTask.execute();
      }
    }
  }


  /**
   * Reconciles the cache records of the playlist's items with the files on disk and with the
   * player's state in the background, and reports through its Boolean result whether the list
   * needs redrawing; the activity field must be set before execute is called.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the creator before execute; doInBackground reads the playlist and both services
     * through it, and onPostExecute reads recyclerView.
     */
    Audio559884 activity;

    @Override
    protected final Object doInBackground(Object[] objs) {
      // Becomes true as soon as any cache record is written, and is handed to onPostExecute as the
      // task's result.
      boolean changed = false;

      // cacheService stays null until cacheConnection connects, so a sync started earlier returns
      // false and changes nothing.
      if (activity.playlist != null && activity.cacheService != null) {
        AudioCacheService cacheService = activity.cacheService;
        Playlist playlist = activity.playlist;
        AudioService audioService = activity.audioService;

        // When caching is turned off, foundInCache is forced to false below, so every pinned or
        // downloaded record is treated as missing from disk.
        boolean preserveCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isDownloadEnabled();

        if (audioService != null) {
          // True only when the service is playing a playlist that matches this one; otherwise
          // currentItem is AudioItem.empty() and the status block at the end of the loop is
          // skipped because activePlaylist is false.
          boolean activePlaylist = playlist.matches(audioService.getPlaylist());
          AudioItem currentItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // The loop checks isCancelled before each item, so the cancel(true) in onStop ends the
          // walk early; records already written stay written.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              // Only URIs the cache service tracks have a record to reconcile; untracked items can
              // still receive a playback status at the end of the loop.
              if (cacheService.isTracked(itemUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                // A pinned record keeps its state and only loses its downloaded flag when its file
                // is gone, for example when cachePath names a file that was deleted.
                if (cacheItem.pinned) {
                  boolean foundInCache = preserveCache ? activity.isInCache(cacheItem.cachePath) : false;
                  if (!foundInCache) {
                    // saved item is no longer found in the cache
                    cacheService.setDownloadedFlag(itemUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean foundInCache = preserveCache ? activity.isInCache(cacheItem.cachePath) : false;
                  if (foundInCache) {
                    cacheService.setDownloadedFlag(itemUri, true);
                  } else {
                    cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Auto-download applies only to QUEUED items that are playable and not live; a
                // queued live stream stays queued.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isPlayable() && !item.source.isLive()) {
                    cacheService.download(item.uri);
                  }
                } else {
                  // A PLAYING or STREAMING mark on a track that is not the service's current track
                  // of this playlist is reset to STOPPED.
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                    if (!activePlaylist || !isCurrent) {
                      // if item is marked as playing, but not the current playlist or track, change to stopped
                      cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }

              // The service's current track gets its status from the player: STREAMING or PLAYING
              // while it plays, PAUSED while it is paused; a stopped player leaves the record as
              // it is.
              if (activePlaylist && isCurrent) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no player service, only the file check runs: pinned and downloaded records are
          // matched against disk and no playback status is written.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              if (cacheService.isTracked(itemUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                if (cacheItem.pinned) {
                  boolean foundInCache = preserveCache ? activity.isInCache(cacheItem.cachePath) : false;
                  if (!foundInCache) {
                    // saved item is no longer found in the cache
                    cacheService.setDownloadedFlag(itemUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean foundInCache = preserveCache ? activity.isInCache(cacheItem.cachePath) : false;
                  if (foundInCache) {
                    cacheService.setDownloadedFlag(itemUri, true);
                  } else {
                    cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
      }

      // Autoboxed to Boolean; onPostExecute casts it back and treats true as a request to redraw.
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task never touches the views, and an unchanged pass skips the full-list
      // notifyDataSetChanged.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }


  /**
   * Handles the player's state, position, now-playing text and error broadcasts; each of them is
   * ignored while the service is playing a different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrent()) {
        return;
      }

      if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
        intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the name of a PlaybackState constant; valueOf throws for an
        // unknown name and for a missing one.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the pause button and the new title, and restarts both the seek bar and
          // the current time at 0:00 before any position broadcast arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            hideCurrentTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            hideCurrentTimeBlink();
            break;
          // Paused keeps the pause state visible by blinking the current time; Playing and Stopped
          // both call hideCurrentTimeBlink to end the blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          case Stopped:
            // onStop clears seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            hideCurrentTimeBlink();
            // The title is blanked on stop unless it already shows the no_track text, which is
            // then left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so their play indicators follow the player;
        // recyclerView is set in onCreate and is not cleared afterwards.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the seek bar's maximum, which updateSeekBar sets
          // from getDuration, and TimeFormat turns it into the current-time text.
          int seekPosition = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }
      } else if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track string; otherwise a stopped player blanks the title
        // unless the title already shows no_track, in which case the received text is shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {
        // An error message replaces the title until the next title update; a broadcast without a
        // message changes nothing.
        String errMsg = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
        if (errMsg != null) {
          setTrackTitle(errMsg);
        }
      }
    }
  }


  /**
   * Receives the results of the LOAD, EXPAND and SAVE requests sent to
   * Audio559884_PlaylistManager, and swaps the activity's playlist for the one the manager holds.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: true when the service has no playlist or is
        // playing the old one, in which case the service is switched to the new playlist below.
        boolean isPlaying = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // The current shuffle and repeat modes from the preferences override whatever modes the
        // loaded playlist carries.
        RepeatMode repeatMode = getRepeatMode();
        PlayOrder playOrder = getShuffleMode();

        Playlist newPlaylist = Audio559884_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          // applyPlaylist has to run before refreshList, because refreshList may already start a
          // track through the service.
          applyPlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Only a loaded playlist is saved here; the expand path asks the manager itself to save
          // through SAVE_AFTER_EXPANDING in openPlaylistManager.
          savePlaylist();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          updateSeekBar();

          // If the service is paused on this playlist, blinking starts again, because
          // updateSeekBar above has just stopped it.
          if (audioService != null && isPlayingCurrent()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) {
                progressBlinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When nothing could be loaded, the playlist is rebuilt from the resource arrays by the
        // expand request.
        openPlaylistManager();
      } else if ("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaying = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        RepeatMode repeatMode = getRepeatMode();
        PlayOrder playOrder = getShuffleMode();

        Playlist newPlaylist = Audio559884_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          applyPlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // The refresh spinner is hidden whether or not the manager returned a playlist.
        hideRefresh();
      } else if ("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
          // screen, by hiding the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING: break;
            case ERROR_LOADING: break;
            case ERROR_EXPANDING:
              hideRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }


  private String trackLabel(AudioItem item) {
    // Builds the share text for an item. For example, title "Song", no album, artist "Band" and
    // year "1999" give "Song (Band, 1999)"; a remote item then gets a space and its uri appended,
    // and an item without a title falls back to its uri alone.
    String label = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      label = item.title;

      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      if (hasAlbum || hasArtist || hasYear) {
        label = label + " (";
        if (hasAlbum) {
          label = label + album;
          if (hasArtist) {
            label = label + ", " + artist;
          }
          if (hasYear) {
            label = label + ", " + year;
          }
        } else {
          if (hasArtist) {
            label = label + artist;
            if (hasYear) {
              label = label + ", " + year;
            }
          } else {
            if (hasYear) {
              label = label + year;
            }
          }
        }
        label = label + ")";
      }

      if (item.isRemote()) {
        if (label.length() > 0) {
          label = label + " ";
        }
        label = label + item.uri;
      }
    } else {
      if (item != null && item.uri != null && item.uri.length() > 0) {
        label = item.uri;
      }
    }
    // The label is wrapped in the listening_to string; an empty label returns "" so callers can
    // fall back to the app name.
    return label.length() > 0 ? getString(R.string.listening_to, label) : "";
  }

  /**
   * pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
   * pendingRingtoneType holds the track index passed in from onContextItemSelected; -1 in either
   * means nothing is pending. Both survive the permission dialog and the settings screen, and
   * onRequestPermissionsResult and onActivityResult read them back.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;

  /**
   * Needs WRITE_EXTERNAL_STORAGE before setRingtone runs. The permission request code is the menu
   * group itself, so onRequestPermissionsResult maps codes 1 to 3 straight to the ringtone,
   * notification and alarm types.
   */
  private void setAsRingtoneOrSound(final int requestCode, final int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // explain why the permission is needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The same listener serves both dialog buttons: OK asks for the permission with the stored
        // request code, and Cancel or any other button drops the pending request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio559884.this,
                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // request the permission
        ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // With the permission already granted, the group is mapped to a RingtoneManager type and the
      // track index is passed as setRingtone's first argument; the pending values are then cleared
      // because no callback will follow.
      switch (requestCode) {
        case 1: setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM); break;
        default: break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * The four receivers are created and registered in onStart and unregistered and set to null in
   * onStop; the null checks there keep each one from being registered twice.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Texts shown in the DETAILS dialog; they are filled by fillTrackInfo or by outside callbacks,
   * saved in onSaveInstanceState and restored in onCreate.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched; it is set before the progress dialog opens and cleared
   * when the lookup ends, fails or is cancelled. It is saved in the instance state, and onCreate
   * restores it.
   */
  AudioItem gettingTrackItem;

  /**
   * The running lookup; cancelling the progress dialog and onDestroy both cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A uri for which HTML analysis is skipped, compared by isHtmlChanged; it is saved in the
   * instance state, and volatile makes writes to it visible across threads.
   */
  volatile String lastBadHtml;

  /**
   * True while the DETAILS dialog is open; the dialog's OK button and cancel clear it, and
   * onCreate restores it.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the description inside DETAILS; onSaveInstanceState captures it and
   * onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  private View trackInfoView;

  /** The lookup is over: nothing is pending or running. */
  void resetPreTrackUrl() {
    trackInfoTask = null;
    gettingTrackItem = null;
  }

  /** Dialog 2 opens scrolled to its top. */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /** A missing text of dialog 2 shows as empty. */
  void setTrackInfoDialogStrings() {
    trackTitle = trackTitle != null ? trackTitle : "";
    trackArtist = trackArtist != null ? trackArtist : "";
    trackAlbum = trackAlbum != null ? trackAlbum : "";
    trackYear = trackYear != null ? trackYear : "";
    trackShoutcast = trackShoutcast != null ? trackShoutcast : "";
    trackDescription = trackDescription != null ? trackDescription : "";
  }

  /**
   * Only one sync task is kept; AudioCacheServiceReceiver replaces it once it has finished, and
   * onStop cancels it.
   */
  private Audio559884.CacheSyncTask cacheTask;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Set from bindService's return value in onStart, so it can be true before onServiceConnected
   * has run; onStop unbinds only when it is true.
   */
  private boolean cacheBound;
  private boolean configChanging;
  private boolean pendingRestart;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Color.WHITE means no color has been chosen yet; onCreate then takes the default from AppIcons,
   * and the color is passed on when the app name is used in share texts.
   */
  int themeColor = Color.WHITE;

  /**
   * Created once when the class loads and shared by all instances; isParentReachable asks it about
   * this activity.
   */
  private static MivorioActivity.ParentChecker themeHelper;
  private static boolean enabled = true;
  static {
    themeHelper = new MivorioActivity.ParentChecker();
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private BackgroundTask pendingTask;

  // accentColor tints the playback controls and texts
  // tintColor tints the shuffle and repeat indicators when they are off
  private int accentColor = 0xdfffffff;
  private int tintColor = 0xdfffffff;

  /**
   * True when the resource arrays describe a playlist that has to be expanded; the playlist then
   * arrives through the playlist manager, is saved in onStop and is restored across restarts
   * through the instance state.
   */
  private boolean playlistExpandable;

  /**
   * refreshItem is null until the options menu exists or when the refresh item was removed;
   * refreshPending remembers a showRefresh that came before the menu; needRefresh decides whether
   * the refresh item is kept at all.
   */
  private MenuItem refreshItem;
  private boolean refreshPending;
  private boolean needRefresh;

  /**
   * serviceBinding marks a bind request in flight and serviceBound a live connection; onStop
   * unbinds when either is set, and playTrack binds again when the service is not bound.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private PlayerType streamType = PlayerType.STREAM;

  /**
   * On connect, the activity and the service settle on one playlist: a service without tracks is
   * given ours with autoplay off, and a service already playing a matching playlist lends its
   * instance, so that both share the current index and state.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The later null checks allow for serviceRef.get() returning null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // updateSeekBar stops any blinking, so blinking is started again right after it when the
      // player is paused on this playlist.
      updateSeekBar();
      if (audioService != null && isPlayingCurrent()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        } else {
          boolean isPlaying = playlist.matches(servicePlaylist);
          if (isPlaying) {
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            // The adapter has to show the service's instance too, or its rows would follow a
            // playlist object the player no longer moves.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // A track requested through the intent's AutoPlayTrack extra is played once and then
        // forgotten; otherwise a pending restart plays track 0.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRestart = false;
        } else if (pendingRestart) {
          playTrack(0);
          pendingRestart = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service opens audio_cache.dat and is then given the activity-specific
   * file name through mergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.openFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio559884_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // A lost cache connection also drops pendingTask.
      cacheBound = false;
      pendingTask = null;
    }
  };

  private int rotation = -1;
  private int autoPlayTrack = -1;
  // blinks the current time while playback is paused
  private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
    // Each call flips the current time's visibility, so steady calls make it blink; blinkState
    // holds the next visibility to apply.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  private boolean blinkState = false;
  private final Handler handler = new Handler();
  /**
   * Polls the player once a second while it plays: each run shows the position and posts itself
   * again only while isPlaying is true, so the chain ends on pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int curPos = audioService.getPosition();
          // A position of -1 means none is known; the bar then gets -1, which the SeekBar clamps
          // to 0, and the time shows 0:00.
          if (curPos != -1) {
            seekBar.setProgress(curPos);
            setCurrentTime(TimeFormat.format(curPos));
          } else {
            seekBar.setProgress(curPos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };


  // region ContextMenu and OptionsMenu constants

  private boolean ringtoneMenuEnabled = !false;
  /**
   * These flags are all true; onCreateTrackMenu checks them before adding a menu entry, and
   * onContextItemSelected checks them again before acting on one.
   */
  private boolean notificationMenuEnabled = !false;
  private boolean alarmMenuEnabled = !false;
  private boolean shareMenuEnabled = !false;

  /**
   * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
   */
  private boolean shareActionEnabled = !false;

  private static String eventName() {
    // Gives "audio_event" for analytics.
    return "Audio".toLowerCase() + "_event";
  }

  // endregion

  // region Shuffle and Repeat Modes

  private Playlist.PlayOrder getShuffleMode() {
    // The order is stored under PLAYLIST_MODE with SEQUENTIAL as its default; the playlist and
    // service fallbacks below are reached only when no preferences object is returned. A stored
    // name that is not a PlayOrder constant makes valueOf throw.
    Playlist.PlayOrder playOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      playOrder = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
    }
    if (playOrder == null) {
      if (playlist != null) {
        return playlist.playOrder;
      }
      if (audioService != null) {
        return audioService.getPlayOrder();
      }
      playOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * SHUFFLE tints the icon with the accent color and keeps the current drawable; SEQUENTIAL and
   * anything else reset the drawable and use the dimmer tintColor.
   */
  private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (playOrder) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the order to the activity's playlist and to the service's playlist, shuffling both
   * when needed, then saves it to preferences and shows the message if there is one.
   */
  private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
    if (playlist != null) {
      playlist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE) {
        // The service's list is shuffled on its own only when isSameOrder reports that it differs
        // from the activity playlist just shuffled, or when there is no activity playlist.
        if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(playOrder);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", playOrder.name());
        // commit writes the preferences synchronously, so a following getShuffleMode already sees
        // the new value.
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same pattern as getShuffleMode: stored under REPEAT_MODE with OFF as its default, and the
    // fallbacks apply only without a preferences object.
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent color,
   * while OFF and anything else use tintColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
          // This SRC_IN filter replaces the filter set on the line before, so the accent color is
          // what shows.
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service receives the mode through its setter and the activity playlist through its field;
   * the mode is then saved, the icon updated and the message shown.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private SharedPreferences getPrefs() {
    // Both modes live in this named file, so they last across launches; savePosition writes to the
    // activity's getPreferences file instead.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev683406.app1001962.AudioActivity", Context.MODE_PRIVATE);
    return prefs;
  }

  // endregion

  // region Dialog support

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Both buttons go to the same listener, which tells them apart by whichButton; back or a touch
    // outside goes to cancelListener instead.
    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    alertBuilder
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener);
    alertBuilder.create().show();
  }

  /**
   * Runs each time a managed dialog is shown. DETAILS fills every section and hides the heading,
   * rule and text of each empty field; the progress dialog starts the lookup for gettingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DETAILS:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
          if (titleView != null) {
            // An empty or missing title shows track_has_no_title instead of a blank line.
            String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
            titleView.setText(title);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = ((TextView) trackInfoView.findViewById(R.id.album_text));
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = ((TextView) trackInfoView.findViewById(R.id.year_text));
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = ((TextView) trackInfoView.findViewById(R.id.description_text));
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackDescription);
              descriptionView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog has laid out its text; scrolling
                // earlier could be cut short by a view that has no height yet.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    // restore the scroll position saved with the instance state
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
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }

        }
        break;
      case GET_TRACK_INFO_PROGRESS_DIALOG:
        // Live items go to HTML analysis unless their uri equals lastBadHtml, in which case the
        // info shows at once with an empty result; assets are read through a file descriptor, and
        // every other item through AudioMetadataTask on its uri.
        if (gettingTrackItem != null) {
          final AudioItem item = gettingTrackItem;
          if (item.source.isLive()) {
            if (isHtmlChanged(item.uri)) {
              gettingTrackItem = item;
              Audio559884_TrackResultCallback callback = new Audio559884_TrackResultCallback(Audio559884.this, item);
              AudioUrlAnalysisTask htmlTask = new AudioUrlAnalysisTask(callback);
              trackInfoTask = htmlTask;
              htmlTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, AudioResult.empty());
            }
          } else {
            gettingTrackItem = item;
            Audio559884_TrackInfoCallback callback = new Audio559884_TrackInfoCallback(Audio559884.this, item);
            if (item.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(callback);
              trackInfoTask = assetTask;
              try {
                String filePath = item.uri;
                if (playlist != null && playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                  // For example, audioFolder "music" and uri "a.mp3" open "music/a.mp3" from the
                  // assets; an empty or missing folder leaves the uri unchanged.
                  filePath = playlist.audioFolder + "/" + filePath;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    final public void run() {
                      removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                      Toast toast = Toast.makeText(Audio559884.this, getString(R.string.unable_to_open_asset), Toast.LENGTH_SHORT);
                      if (toast != null) {
                        toast.show();
                      }
                    }
                  });
                }
              }
            } else {
              AudioMetadataTask metadataTask = new AudioMetadataTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // Without an item there is nothing to look up, so the dialog is removed again and a
          // toast says the info is unavailable.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              final public void run() {
                removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                Toast toast = Toast.makeText(Audio559884.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_SHORT);
                if (toast != null) {
                  toast.show();
                }
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Builds the two managed dialogs once; Activity reuses them until removeDialog. The inflated
   * DETAILS view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DETAILS:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
          })
          .create();
        break;
      case GET_TRACK_INFO_PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          final public void onCancel(DialogInterface dialog) {
            // Cancelling cancels the task and drops the lookup state; removeDialog makes the next
            // showDialog build a fresh progress dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  private boolean isHtmlChanged(String uri) {
    // A null uri gives false; any other uri gives true unless it equals lastBadHtml.
    return uri != null && !uri.equals(lastBadHtml);
  }

  // fills the track info fields, adding the stream status when one was read
  private void fillTrackInfo(AudioItem item, AudioResult result) {
    String shoutcastText;
    // A server name is added to the title after two line separators, for example "Radio", a blank
    // line, then "Main"; the stream text holds five lines: online or offline, current and unique
    // listeners, peak, maximum and bitrate.
    if (result != null && result != AudioResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackTitle = result.getServerName().length() > 0
        ? item.title + lineSeparator + lineSeparator + result.getServerName() : item.title;
      shoutcastText = new StringBuilder()
        .append(getString(result.online != 0
          ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    } else {
      // A null result, or the AudioResult.empty() object itself, leaves the stream section empty
      // so DETAILS hides it.
      trackTitle = item.title;
      shoutcastText = "";
    }
    trackShoutcast = shoutcastText;
    // Artist, album and year are cleared, so DETAILS hides those sections for items shown through
    // this path.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final AudioResult result) {
    // The lookup state is cleared at once, while the dialog work is posted to the handler, which
    // was created with the activity and so runs it on the main thread.
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showingTrackInfo is set before showDialog so that onPrepareDialog fills the fields.
          showDialog(DETAILS);
          isHtmlChanged(item.uri);
        }
      });
    }
  }

  private static final int DETAILS = 2;
  private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

  // endregion

  // region Media control access helper methods


  private boolean isInCache(String filename) {
    // False when the cache service is not bound or the path is null or empty; otherwise the file's
    // existence on disk decides.
    boolean foundInCache = cacheService != null && filename != null && filename.length() > 0
      && new File(filename).exists();
    return foundInCache;
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when playing is true and the service plays this playlist; in
    // every other case the play button shows.
    final boolean visible = playing && isPlayingCurrent();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  private void setCurrentTime(String timeText) {
    // The view is looked up on first use and then cached.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setTrackTitle(String text) {
    // statusText mirrors the title so that it can be saved in the instance state and compared with
    // no_track; titleView is looked up again after onStop or playTrack cleared it.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void hideCurrentTimeBlink() {
    // Without the time view nothing changes; otherwise blinking stops and the view is made
    // visible, because the blink may have left it invisible.
    if (progressBlinker != null) {
      if (currentTimeView != null) {
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private String statusText;

  // endregion

  // region Playlist helpers

  private void openPlaylistManager() {
    // Builds a working playlist that carries only the current modes, hands it to the manager
    // through its static holder, then starts the EXPAND request with the resource arrays. The
    // result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner stays up until
    // then.
    Intent expandIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559884_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.cacheKey = "Audio559884/playlist_1001962_683406_559884";

    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playOrder = getShuffleMode();
    builder.repeatMode = getRepeatMode();

    String className = getClass().getName();
    builder.ownerName = className;

    Playlist workingPlaylist = builder.build();
    Audio559884_PlaylistManager.setCurrentPlaylist(workingPlaylist);

    expandIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559884_track_files);
    expandIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559884_track_titles);
    expandIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559884_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559884_track_types);
    expandIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559884_playlist.json");
    expandIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefresh();
  }

  private void applyPlaylist(Playlist pendingPlaylist) {
    // Hands a new playlist to the service. When the service's playlist is not isSame as the
    // activity's, the new one is accepted only if it matches the service's, and it is given the
    // index of the track the service is on.
    if (audioService != null && pendingPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        if (!servicePlaylist.isSame(playlist)) {
          if (servicePlaylist.matches(pendingPlaylist)) {
            // keep the track the service is on selected in the new playlist
            int matchedTrack = servicePlaylist.getCurrentIndex();
            // For example, the service's index 3 may no longer hold the service's current item;
            // the item is then searched in the new playlist by identity, then by uri, and an index
            // that is not valid leaves the new playlist's index unchanged.
            if (matchedTrack == -1
              || !AudioItem.areSame(servicePlaylist.getItem(matchedTrack), audioService.getCurrentItem())) {
              AudioItem serviceCurrentItem = audioService.getCurrentItem();
              if (serviceCurrentItem != null) {
                matchedTrack = pendingPlaylist.indexOf(serviceCurrentItem);
                if (matchedTrack == -1) {
                  matchedTrack = pendingPlaylist.indexOfUri(serviceCurrentItem.uri);
                }
              } else {
                matchedTrack = -1;
              }
            }
            if (pendingPlaylist.isValidIndex(matchedTrack)) {
              pendingPlaylist.setCurrentIndex(matchedTrack);
            }
          } else {
            return; // if playlists do not match, then do not apply Playlist Manager changes
          }
        }
        // The new playlist takes over the player's state, so its rows show the same playback
        // state.
        pendingPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(pendingPlaylist);
      audioService.errorCount = 0;
    }
  }

  private void refreshList() {
    // Without a RecyclerView nothing is shown and no track is started.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The adapter is created on the first call and only given the new playlist afterwards, so
      // its scroll state and listeners are kept.
      int rowResId = R.layout.audio_list_row_audio559884;
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, rowResId));
    } else {
      TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
      if (trackListAdapter != null) {
        trackListAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is written by savePosition; it defaults to 0, the top of the list.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // start a track requested through the intent, or restart the first track
    if (playlist != null) {
      // A requested or pending track starts only when the player is stopped, or paused on a
      // different playlist, so a running track of this playlist is not restarted.
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          int index = autoPlayTrack;
          boolean isPlaying = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
            playTrack(index);
          }
          autoPlayTrack = -1;
        } else if (pendingRestart) {
          boolean isPlaying = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
            playTrack(0);
          }
        } else {
          // With nothing requested, the method returns before pendingRestart is cleared.
          return;
        }
        pendingRestart = false;
      }
    }
  }

  private void playTrack(int trackIndex) {
    // The index goes to the playlist, while the item comes from the adapter, so both have to count
    // tracks the same way; without a service or an item nothing plays.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (currentItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoPlay(false);

        // The play action goes through startService with TRACK_INDEX, which makes the service play
        // that index of the playlist it was just given.
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);

        // Dropping titleView makes setTrackTitle look it up again, so the new title reaches the
        // current view.
        titleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void savePlaylist() {
    // The playlist travels through the manager's static holder rather than the intent; the manager
    // is expected to save it to Audio559884_playlist.json and then broadcasts PLAYLIST_SAVED or
    // ERROR.
    Intent saveIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.action.SAVE", null, this, Audio559884_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559884_playlist.json");
    Audio559884_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  // endregion

  // region onCreate and initialization helper methods

  private int toolbarColor;

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio559884_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Decided by the shared static themeHelper for this activity with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The order matters: the broadcast manager must exist before onStart registers receivers, and
   * the controls stub must be inflated before the buttons can be found.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio559884_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) can still
      // find it in onToolbarSwatchReady.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedContent = viewStub.inflate();
      if (inflatedContent == null) {
        viewStub.setVisibility(View.GONE);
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
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == Color.WHITE) {
      themeColor = AppIcons.getDefaultColor(this);
    }

    // true when track info was showing or being fetched before the restart
    boolean hadTrackInfo;

    if (savedInstanceState != null) {
      // hadTrackInfo becomes true when DETAILS was showing or a lookup was under way before the
      // restart, and it forces a fresh load further down.
      hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = hadTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null) {
        hadTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      hadTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingRestart = false;

    // While the manager is still loading, for example after a rotation, no second request is sent;
    // a fresh start only works out whether the playlist can expand, and the spinner is shown.
    if (Audio559884_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio559884_track_types, R.array.Audio559884_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Audio559884_PlaylistManager.isLoading(this)) {
        showRefresh();
      }
    } else {
      this.playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio559884_track_types, R.array.Audio559884_track_files);
      if (this.playlistExpandable) {
        this.needRefresh = true;

        // reload at once when returning to track info, otherwise accept a playlist up to a day old
        long maxAge = !showingTrackInfo && !hadTrackInfo ? 1000 * 60 * 60 * 24 : 0;
        // maxAge is 86,400,000 ms, one day, on a plain start, and 0 when track info was open,
        // which makes the manager reload.
        Intent loadIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.action.LOAD", null, this, Audio559884_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559884_playlist.json");
        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        // A playlist that cannot expand is built synchronously from the resource arrays and shown
        // at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio559884/" + "playlist_1001962_683406_559884";

        Playlist.PlaylistExpander tracksBuilder = builder.withResources(this
          , R.array.Audio559884_track_files
          , R.array.Audio559884_track_titles
          , R.array.Audio559884_track_descriptions
          , R.array.Audio559884_track_types);

        tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracksBuilder.playOrder = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();

        String className = getClass().getName();
        tracksBuilder.ownerName = className;

        playlist = tracksBuilder.build();
        refreshList();
      }
    }

    // The hardware volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.initialize();

    WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);

    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Color.WHITE tells applyTheme to take its colors from the toolbar theme; onToolbarSwatchReady
    // later applies the swatch's text color.
    applyTheme(Color.WHITE);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.initialize();
  }

  /**
   * Color.WHITE is taken to mean no color, and the toolbar theme's primary color is used instead;
   * any other color is used as accentColor as it is. tintColor is the toolbar theme's secondary
   * color for that accent and falls back to the accent itself.
   */
  private void applyTheme(int iconColor) {
    if (iconColor == Color.WHITE) {
      int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeResId));
        accentColor = textColor;
      }
    } else {
      accentColor = iconColor;
    }

    tintColor = accentColor;
    int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeResId), accentColor);
    }

    ImageView palettePlayButton = (ImageView) findViewById(R.id.play);
    if (palettePlayButton != null) {
      palettePlayButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView palettePauseButton = (ImageView) findViewById(R.id.pause);
    if (palettePauseButton != null) {
      palettePauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView paletteTrackTitle = (TextView) findViewById(R.id.track_title);
    if (paletteTrackTitle != null) {
      paletteTrackTitle.setTextColor(accentColor);
    }
    TextView paletteTimeCurrent = (TextView) findViewById(R.id.time_current);
    if (paletteTimeCurrent != null) {
      paletteTimeCurrent.setTextColor(accentColor);
    }
    ImageView paletteButtonPrev = (ImageView) findViewById(R.id.prev);
    if (paletteButtonPrev != null) {
      paletteButtonPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView paletteButtonNext = (ImageView) findViewById(R.id.next);
    if (paletteButtonNext != null) {
      paletteButtonNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView paletteIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (paletteIndicatorShuffle != null) {
      paletteIndicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView paletteIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (paletteIndicatorRepeat != null) {
      paletteIndicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView paletteTimeTotal = (TextView) findViewById(R.id.time_total);
    if (paletteTimeTotal != null) {
      paletteTimeTotal.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A white swatch leaves the controls bar unpainted; other colors paint it to match the
    // toolbar.
    if (backgroundColor != Color.WHITE) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
    // counts as telephony.
    return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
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

    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefresh();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  // shows refresh progress, or defers it until the refresh item exists
  private void showRefresh() {
    // expandActionView shows the refresh item's action view; when the menu does not exist yet,
    // onCreateOptionsMenu shows it through refreshPending.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void hideRefresh() {
    // refreshPending is cleared even without a menu item, so a request that was never shown is
    // dropped.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handledItem = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before the reload so that refreshList can restore it once
        // the expanded playlist arrives.
        savePosition();
        openPlaylistManager();
        eventName();
        getActivityTitleForAnalytics();
        handledItem = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handledItem = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handledItem = true;
        break;
      case R.id.share:
        String trackTitle = "";
        // A prepared player shares its now-playing text plus the uri of a remote item; otherwise
        // the playlist's current item is labelled by trackLabel, and an empty result falls back to
        // the app name.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            trackTitle = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (item2.isRemote()) {
              if (trackTitle.length() > 0) {
                trackTitle = trackTitle + " ";
              }
              trackTitle = trackTitle + item2.uri;
            }
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item2 = playlist.getCurrentItem();
            trackTitle = trackLabel(item2);
          }
        }
        if (trackTitle.length() == 0) {
          trackTitle = getString(R.string.listening_to, AppIcons.getAppName(this, themeColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        startActivity(sendIntent);
        handledItem = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handledItem = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handledItem = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handledItem = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(PlayOrder.SEQUENTIAL, null);
        handledItem = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(PlayOrder.SHUFFLE, null);
        handledItem = false;
        break;
      default:
        break;
    }
    if (!handledItem) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem playOrderItem = menu.findItem(R.id.shuffle_mode);
    if (playOrderItem != null) {
      SubMenu subMenu = playOrderItem.getSubMenu();
      if (subMenu != null) {
        int id = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selectedItem = subMenu.findItem(id);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          default: break;
        }
        MenuItem selectedItem = subMenu.findItem(id);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  // endregion

  // region ContextMenu handling

  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    // Each entry's group is its action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
    // info) and its item id is the row position, which onContextItemSelected reads back as the
    // track index; an invalid position adds nothing.
    AudioItem currentItem = null;
    if (playlist != null && playlist.isValidIndex(position)) {
      currentItem = playlist.getItem(position);
      if (currentItem != null) {
        String title = currentItem.title;
        menu.setHeaderTitle(title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs telephony; devices without it never get that entry.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final void onTrackClick(int trackIndex) {
    // Negative indices, such as a row without a valid position, are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    eventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1: // ringtone
          if (ringtoneMenuEnabled) {
            // Ringtone-type actions need two grants in turn: the system write-settings switch,
            // checked here, and then the storage permission inside setAsRingtoneOrSound.
            if (canWriteSettings()) {
              setAsRingtoneOrSound(1, trackIndex);
            } else {
              requestWriteSettings(1, trackIndex);
            }
          }
          break;
        case 2: // notification
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAsRingtoneOrSound(2, trackIndex);
            } else {
              requestWriteSettings(2, trackIndex);
            }
          }
          break;
        case 3: // alarm
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAsRingtoneOrSound(3, trackIndex);
            } else {
              requestWriteSettings(3, trackIndex);
            }
          }
          break;
        case 4: // share
          if (shareMenuEnabled) {
            String trackTitle = null;
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(trackIndex);
              if (currentItem != null) {
                trackTitle = trackLabel(currentItem);
                if (trackTitle.length() == 0) {
                  trackTitle = getString(R.string.listening_to, AppIcons.getAppName(this, themeColor));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
              } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
              }
            } else {
              Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
              toast.show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        case 6: // track info
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
              currentItem.source.isLive();
              // Setting gettingTrackItem before showDialog matters, because onPrepareDialog starts
              // the lookup from it.
              this.gettingTrackItem = currentItem;
              this.showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          break;

        case 11: // download and play
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
              // Each PendingIntent gets its own request code from NotificationIds, so
              // PendingIntents for different tracks are not merged into one.
              int requestCode = NotificationIds.next();

              Playlist thisPlaylist = playlist;
              String trackTitle = audioItem.title;

              Intent playIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
              if (thisPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", thisPlaylist.id);
              }
              String filename = "Audio559884_playlist.json";
              String plmPrefix = Audio559884_PlaylistManager.getPrefix();
              playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX", plmPrefix);
              if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", trackTitle);
              }

              // The load request is nested as a PendingIntent, so whoever later runs the play
              // intent can also reload this playlist from Audio559884_playlist.json.
              Intent loadIntent = Audio559884_PlaylistManager.buildLoadIntent(this, filename);
              PendingIntent pendingLoadIntent = PendingIntent.getService(
                this, NotificationIds.next(), loadIntent, 0);
              playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

              PendingIntent pendingIntent = PendingIntent.getService(
                this, requestCode, playIntent, 0);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  // Without a bound cache service, a DOWNLOAD request with AUTOPLAY and the play
                  // intent is sent to it through startService instead.
                  Intent cacheIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(cacheIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
              } else {
                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                toast.show();
              }
            }
          }
          break;
        case 12: // download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        case 13: // cancel download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14: // play
        case 15:
          playTrack(trackIndex);
          eventName();
          getActivityTitleForAnalytics();
          break;

        case 16: // pause
          // Pause and stop are sent only when the service plays this playlist and canPlayIndex
          // accepts the row; otherwise the menu item does nothing.
          if (audioService != null && playlist != null) {
            boolean isPinnable = playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex);
            if (isPinnable) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);

              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case 17: // stop
          if (audioService != null && playlist != null) {
            boolean isPinnable = playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex);
            if (isPinnable) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);

              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        case 18: // reset progress
          if (audioService != null && playlist != null) {
            // On the service's current track, a reset also seeks to 0. Otherwise only the stored
            // progress is cleared, and that requires the cache service.
            boolean makeCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex)
              && AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem());

            boolean refresh = false;
            if (makeCurrentTrack) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                String itemUri = playlist.uriAt(trackIndex);
                cacheService.setProgress2(itemUri, 0);
              }
              refresh = true;
            } else {
              if (cacheService != null) {
                String itemUri = playlist.uriAt(trackIndex);
                cacheService.setProgress2(itemUri, 0);
                refresh = true;
              }
            }

            // Rows are redrawn only when stored progress was cleared or the current track was
            // sought back to 0.
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // delete downloaded version
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCached(audioItem.uri);
              } else {
                // With the cache service unbound, the DELETE request is sent to it through
                // startService with the item's uri.
                Intent cacheIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  private boolean canWriteSettings() {
    // From API 23 the system write-settings switch must be on for this app; earlier versions
    // always allow the write.
    if (Build.VERSION.SDK_INT >= 23) {
      if (Settings.System.canWrite(this)) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  private void requestWriteSettings(final int requestCode, final int ringtoneType) {
    // The pending values are stored before the dialog so that onActivityResult can resume the
    // request once the user returns from the settings screen.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // opens the Write Settings permission screen for this app
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));
            // Request code 50 is matched in onActivityResult, which checks the write-settings
            // switch again.
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        boolean approved = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (approved) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        approved = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (approved) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        approved = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (approved) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            setAsRingtoneOrSound(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          // setting is still off
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      }
      break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // One Toast is reused, so fast taps on shuffle or repeat replace its text instead of queuing
      // several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private Toast toast = null;

  private void setRingtone(int trackIndex, int ringtoneType) {
    // Writing the sound needs mounted external storage, a playlist, a valid index and a non-live
    // item, and the ringtone type also needs telephony; SetRingtoneService does the write, and its
    // result comes back to SetRingtoneReceiver.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (currentItem != null) {
          if (currentItem.source.isLive()) {
            // 1 is the value of Toast.LENGTH_LONG.
            final int DURATION_LONG = 1;
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              typeName(ringtoneType)), DURATION_LONG);
            toast.show();
          } else {
            if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", currentItem);
              ringtoneIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
              ringtoneIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneIntent);
            } else {
              final int DURATION_LONG = 1;
              Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, DURATION_LONG);
              toast.show();
            }
          }
        } else {
          Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          toast.show();
        }
      } else {
        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        toast.show();
      }
    } else {
      final int DURATION_LONG = 1;
      Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        typeName(ringtoneType)), DURATION_LONG);
      toast.show();
    }
  }

  private String typeName(int ringtoneType) {
    int typeId;
    // Only the three RingtoneManager types used by setRingtone are named; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: typeId = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION: typeId = R.string.notification_sound; break;
      case RingtoneManager.TYPE_ALARM: typeId = R.string.alarm_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(typeId);
  }

  // endregion

  // region UI updates

  private void updateSeekBar() {
    // Looks the bar up on every call. Without a service playing this playlist, the controls reset
    // to no track; otherwise they show the player's duration, position and title and start the
    // once-a-second poll while it plays.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrent()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        hideCurrentTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          // The bar's maximum is the track's duration, so progress and positions share the units
          // of getPosition and getDuration.
          seekBar.setMax(audioService.getDuration());
          if (titleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // titleView is already set to the current track
          } else {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int curPos = audioService.getPosition();
          String timeText;
          if (curPos != -1) {
            seekBar.setProgress(curPos);
            timeText = TimeFormat.format(curPos);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);

          int duration = audioService.getDuration();
          timeText = "0:00";
          if (duration != -1) {
            timeText = TimeFormat.format(duration);
          }
          setTotalTime(timeText);

          // This starts the progressRunnable chain, which keeps running only while the player
          // plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          // has no track
          seekBar.setProgress(0);
        }
        // fromUser separates drags from progress set by the poll or by broadcasts, so only a drag
        // seeks, and only when the service is on this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {  }
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {  }
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  // endregion

  // region Event handlers

  private boolean isPlayingCurrent() {
    // The single test used throughout for whether the player's broadcasts and buttons apply to
    // this screen: a service exists and its playlist matches this one.
    return this.audioService != null && playlist != null
      && playlist.matches(this.audioService.getPlaylist());
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    Intent intent;
    switch (view.getId()) {
      case R.id.next:
        if (isPlayingCurrent()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.ChangeReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
        }
        break;
      case R.id.prev:
        if (isPlayingCurrent()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
        }
        break;
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play starts the playlist's current index, or 0 when there is no playlist.
          startIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
          startService(startIntent);

          eventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.indicator_shuffle:
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast that names the
        // new state.
        if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        RepeatMode repeatMode = getRepeatMode();
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void savePosition() {
    // Stores the first fully visible row, with NO_POSITION saved as 0, plus the playlist's player
    // state and current track; refreshList reads listIndex back.
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads resume on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.resume();
    }
  }

  @Override
  protected void onPause() {
    // Saving the scroll position here covers every way of leaving the screen, rotation included.
    super.onPause();
    savePosition();
    configChanging = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playerIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START", null, this, AudioService.class);
      playerIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound holds bindService's answer, so a bind that fails leaves it false and the next
      // onStart tries again.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioCacheServiceReceiver == null) {
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev683406.app1001962.Audio559884.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Undoes onStart in full: saves an expandable playlist unless a save is already running, cancels
   * the sync task, unbinds both services, unregisters all four receivers and drops the cached
   * views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // The paused-time blink stops; onServiceConnected starts it again if still paused.
    hideCurrentTimeBlink();

    if (playlistExpandable && !Audio559884_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Cancelling and clearing the task lets the cache receiver start a fresh one after the next
    // onStart.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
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
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clearing these views makes the next use look them up again.
    titleView = null;
    seekBar = null;
    hideRefresh();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  // endregion

}
