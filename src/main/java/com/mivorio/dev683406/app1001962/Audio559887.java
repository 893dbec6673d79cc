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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Also serves as the click listener for the player buttons and as TrackListAdapter's track click
 * and context menu listener, so row taps come back through onTrackClick and long presses through
 * onCreateTrackMenu.
 */
public class Audio559887 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult checks for it to continue the ringtone flow.
     */
    private final int PREF_ACTIVITY_ID = 50;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker sharedActivityState = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * refreshSpinning records a spinner request made before that item existed, so the spinner can
     * be started once the menu is built. Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private BackgroundTask cacheService;

    /**
     * True while the track info dialog is meant to be showing; the dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only when it is set, and onCreate uses the
     * restored value to ask for a playlist reload with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * write-settings screen and the storage permission request; -1 in both means nothing is
     * pending, and every outcome resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints used until applyThemeColors replaces them with the accent or theme colors; primary
     * marks active controls, secondary the idle shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindPending is raised when
     * bindService is called so onStart does not bind twice before the connection arrives. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Holds the return value of bindService, so it is true from the bind request on, not just
     * after the connection arrives.
     */
    private boolean audioCacheBound;

    /**
     * Views are looked up lazily on first use; onStop sets seekBar and trackTitleView back to null
     * so they are found again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Switches read by onCreateTrackMenu and onContextItemSelected to decide which track actions
     * are offered and carried out; shareMenuEnabled controls the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible, so the elapsed time
     * flashes while playback is paused. blinkVisible is applied before being toggled, so starting
     * from false the first run hides the view and the second shows it again.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility( (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: the position goes into the seek bar and the
     * time text, and the runnable reposts itself only if the service still reports playing, so the
     * loop ends on pause or stop until updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a bound service the loop ends here without rescheduling.
            if (Audio559887.this.audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none; the time then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the loop runs on the UI thread through the bar's
                    // handler.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the playback service binding; on connect it syncs the UI, reconciles which playlist
     * the service and the activity use, and carries out any auto-play request saved earlier.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; later steps check audioService for null
            // because the reference may no longer point to one.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist reconciliation below so it reflects whatever
            // the service was already doing.
            updatePlayerUi();

            if (audioService != null) {
                // Returning to an activity whose playlist the service has paused restarts the
                // blinking time display that onStop stopped.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // A service with no playlist or an empty one is given this activity's
                    // playlist, without auto play so nothing starts by itself.
                    if ((p == null) || (p.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already plays a matching playlist, the activity adopts
                        // the service's instance so the current index and player state shown in
                        // the list are the service's, and the adapter is switched to it.
                        if (playlist.matches(p)) {
                            playlist = p;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }

                    // An explicit AutoPlayTrack index from the start intent takes priority over
                    // pendingAutoPlay, which plays the first track; both are cleared so each
                    // request is carried out once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Indicators are redrawn from the stored modes now that a service exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * -1 marks the color as not yet resolved; onCreate fills it from AppIcons and the share
     * actions pass it to AppIcons.getAppName.
     */
    int defaultColor = -1;
    /**
     * Receives the cache service binding; on connect it opens the shared cache file first and then
     * passes the activity-specific file to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set again here because the flag may already have been reset while the bind was in
            // progress.
            audioCacheBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559887_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // Only the flags and cacheService are reset; audioCacheService keeps its last
            // reference.
            cacheService = null;
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored rather than sent to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Brings the seek bar, time texts, title and play/pause buttons in line with the service. When
     * the service plays this activity's playlist the bar is enabled and filled from the prepared
     * track; otherwise every control is reset to the no-track state and the blink is stopped. The
     * seek bar is looked up again on every call because onStop drops it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                // Duration, position and title are only read from a prepared service; an
                // unprepared one leaves the bar at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Once the title view is known, the service's text only replaces a missing
                    // status or the no_track placeholder, so a title or error message set by a
                    // broadcast stays in place.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00 instead of being formatted.
                    String durationText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater keeps it going
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only user drags act, seeking
                // the service only while it plays this playlist, while the time text follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // The buttons follow the service, and updatePlayPauseButtons also checks the
                // playlist match.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // Rows are redrawn so they reflect that this playlist is no longer the one
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopProgressBlink() {
        // Visibility is restored after stopping because the blink may have left the time view
        // hidden.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and time text, looking the bar up first in case onStop dropped it; used when
     * the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559887_activity_title);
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
     * With the menu item already created its action view is expanded at once; otherwise the
     * request is remembered in refreshSpinning and onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Turns playback service broadcasts into UI updates; registered in onStart for the five action
     * strings checked below and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast, errors included, is dropped while the service holds a different
            // playlist, so another list's playback does not change this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
                intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on any other string and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder, which is left as is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button so the user can cancel before
                        // sound starts; progress restarts at 0:00.
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // A full refresh reads duration and position and restarts the progress
                        // loop, which a pause or stop ended.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback is marked by the flashing elapsed time, which
                        // onServiceConnected restores after a restart.
                        startProgressBlink();
                        break;
                }

                // Rows are redrawn after any state change so per-track play marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position broadcasts move the bar directly, which covers seeks the
                    // service makes by itself.
                    int position = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is blanked
                // while the service is stopped and a real title is showing, matching the Stopped
                // case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text takes the title slot and, through setTrackTitle, becomes
                    // statusText, so updatePlayerUi does not overwrite it with the service's
                    // now-playing text.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache status broadcasts, registered with AudioCacheService.getStatusFilter in
     * onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache's new state at once; the sync task then checks it against the files.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            // At most one sync task runs at a time; a broadcast that arrives during a run starts
            // nothing new, and that run's own redraw covers the update.
            if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheSyncTask = new CacheSyncTask(Audio559887.this);
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. The type codes are 1 ringtone, 2
     * notification sound and 4 alarm sound, the same values getRingtoneTypeName accepts. Checks
     * run in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for the ringtone type; each failure shows a toast and stops.
     */
    private void setAsRingtone(int index, int type) {
        // Make sure external storage is ready
        String state = Environment.getExternalStorageState();
        // Environment reports "mounted" only when external storage is present and writable.
        if (!"mounted".equals(state)) {
            Toast.makeText(this, Audio559887.this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get selected audio item
        AudioItem selectedItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }

            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    Toast.makeText(this, Audio559887.this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone radio.
                if (!isPhoneAvailable() && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item itself, the playlist's audio folder and the type code travel in the
                // intent; the outcome is broadcast back under the SetRingtoneService action names.
                Intent myIntent = new Intent(this, SetRingtoneService.class);
                myIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", selectedItem);
                myIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                myIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", type);
                Audio559887.this.startService(myIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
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
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests. The loaded
     * playlist is taken from Audio559887_PlaylistManager.getCurrentPlaylist rather than from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides whether the new playlist is pushed to the service: false without a bound
                // service or when the service holds a non-matching playlist, true when the service
                // holds none.
                boolean playing = true;
                if (audioService == null) {
                    playing = false;
                } else {
                    Playlist p = audioService.getPlaylist();
                    if ((p != null) && !p.matches(playlist)) {
                        playing = false;
                    }
                }

                // The modes are read from preferences before the playlist is swapped, so the
                // loaded playlist takes the user's stored shuffle and repeat settings rather than
                // the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio559887_PlaylistManager.getCurrentPlaylist();

                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist, now carrying the stored modes, back to
                    // Audio559887_playlist.json.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Runs after the service has the new playlist so isPlayingPlaylist sees the
                    // updated objects.
                    updatePlayerUi();

                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startProgressBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so one is built and expanded from the resource
                // arrays.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (audioService == null) {
                    playing = false;
                } else {
                    Playlist p = audioService.getPlaylist();
                    if ((p != null) && !p.matches(playlist)) {
                        playing = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio559887_PlaylistManager.getCurrentPlaylist();

                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws on other names.
                // Only expansion errors stop the spinner, since only EXPAND requests start it.
                String status = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track and player state over to a newly loaded playlist and
     * then installs it in the service. Returns without touching the service when either is
     * missing, or when the service holds an unrelated playlist that does not match the loaded one.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if ((audioService == null) || (loadedPlaylist == null)) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // If the service still holds the activity's previous playlist object, the index
            // remapping below is skipped and only the player state is copied.
            if (!servicePlaylist.isSame( (Object)playlist)) {
                if (!servicePlaylist.matches(loadedPlaylist)) {
                    return;
                }

                // Find the track the service is on within the newly loaded playlist
                int activeTrackIndex = servicePlaylist.getCurrentIndex();
                // The service playlist's index is kept only if its item is still the one the
                // service plays; otherwise the playing item is searched in the loaded playlist,
                // first as an item and then by uri. For example, if the old index is -1 and the
                // service plays uri X found at position 5 of the loaded list, the loaded list's
                // current index becomes 5.
                if ((activeTrackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem()))) {
                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null) {
                        activeTrackIndex = loadedPlaylist.indexOf(activeItem);
                        if (activeTrackIndex == -1) {
                            activeTrackIndex = loadedPlaylist.indexOfUri(activeItem.uri);
                        }
                    } else {
                        activeTrackIndex = -1;
                    }
                }

                // An index that was not found, -1, leaves the loaded playlist's own current index
                // in place.
                if (loadedPlaylist.isValidIndex(activeTrackIndex)) {
                    loadedPlaylist.setCurrentIndex(activeTrackIndex);
                }
            }

            // The player state is copied so the list shows the same playing or paused marks.
            loadedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(loadedPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist matches it;
     * most UI and service actions in this class depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = true;

        if ((audioService == null) || (playlist == null)) {
            playing = false;
        } else {
            Playlist p = audioService.getPlaylist();
            playing = playlist.matches(p);
        }

        return playing;
    }

    /**
     * Builds the share text. For title "Song", album "A", artist "B" and year "1999" the text is
     * "Song (A, B, 1999)". With only artist and year it is "Song (B, 1999)", and with no metadata
     * it is just "Song". A shareable item also gets " " plus its uri. An item without a title
     * falls back to its uri with no extras. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleText = "";
        if (item != null) {
            titleText = item.title;
            // An item with a title but no uri keeps the title; an item with neither yields an
            // empty string.
            if ((titleText == null) || (titleText.length() <= 0)) {
                titleText = "";
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    titleText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    titleText = titleText + " (";
                    if (hasAlbum) {
                        titleText = titleText + album;
                        if (hasArtist) {
                            titleText = titleText + ", " + artist;
                        }
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    } else if (hasArtist) {
                            titleText = titleText + artist;
                            if (hasYear) {
                                titleText = titleText + ", " + year;
                            }
                    } else if (hasYear) {
                        titleText = titleText + year;
                    }

                    titleText = titleText + ")";
                }

                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText = titleText + " ";
                    }
                    titleText = titleText + item.uri;
                }
            }
        }
        // An empty result is returned unwrapped; the share actions then substitute the app name.
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index in this activity's own preferences. refreshPlaylistAdapter
     * scrolls back to the stored row. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * The flag is cleared even without a menu item, so a start deferred to onCreateOptionsMenu is
     * dropped as well.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * One Toast is reused so rapid mode changes replace the message instead of queuing new toasts;
     * null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, passing the "material" key.
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the toolbar colors are known; -1 means no color. The toolbar color is painted
     * onto the music controls bar, and the accent goes to applyThemeColors, which falls back to
     * the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryAccent) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryAccent);
    }

    /**
     * Sets primaryColor from the accent, or from the toolbar theme when the accent is -1, and
     * derives secondaryColor from the theme and that primary. Primary tints play, pause, previous,
     * next, the title and both time texts; secondary tints the shuffle and repeat indicators,
     * which updateShuffleIcon and updateRepeatIcon switch to primary while a mode is active.
     */
    private void applyThemeColors(int accent) {
        if (accent != -1) {
            primaryColor = accent;
        }
        else {
            int themeIndex = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            // A theme index of 0 means the attribute did not resolve, so the previous primary
            // color stays.
            if (themeIndex != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeIndex));
            }
        }

        secondaryColor = primaryColor;
        int themeIndex = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        // Without a resolvable theme the secondary color equals the primary.
        if (themeIndex != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeIndex), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }

    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists; saved in the
     * instance state and compared with the no_track placeholder to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist is built by the playlist manager from the track type and file arrays;
     * it decides loading in onCreate, saving in onStop and ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once a service and playlist exist; onServiceConnected and
     * refreshPlaylistAdapter carry it out or drop it.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the start intent's AutoPlayTrack extra, -1 for none, played once a service
     * and playlist exist.
     */
    private int autoPlayTrack = -1;
    /**
     * The running or last cache sync task; onStop cancels it and AudioCacheServiceReceiver starts
     * a new one only after it finished.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass presumably sets the content view through the setContentView override
        // below, so the views looked up after this point exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559887_activity_title);

        // The player controls are inflated from the music_controls layout into the stub; NO_ID
        // leaves the inflated root's own id in place instead of assigning the stub's.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicStub.inflate();
            if (inflatedView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the layout contains it; absent views are skipped.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since recyclerView is dereferenced here and later
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share actions use it to get the app name.
        if (defaultColor == -1) {
            defaultColor = AppIcons.getDefaultColor(this);
        }

        boolean alreadyHaveExpanded = false;
        // Restores the keys written by onSaveInstanceState; a restored track info or pending
        // lookup marks track info as already shown.
        if (savedInstanceState != null) {
            alreadyHaveExpanded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyHaveExpanded;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup in progress when the state was saved also counts, which forces the maximum
            // playlist age below to 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                alreadyHaveExpanded = true;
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
                // The restored status is shown at once instead of waiting for the service.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the intent carries no index; the request is carried out once a service and
            // playlist exist.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // A load already running in the manager is not started again; the activity waits for its
        // broadcast instead.
        if (!Audio559887_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559887_track_types, R.array.Audio559887_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist older than a day is reloaded, unless track info is being restored
                long maxInterval = (showingTrackInfo || alreadyHaveExpanded) ? 0L : 24 * 60 * 60 * 1000L;

                // Asks the manager for the stored playlist. The maximum age is 24*60*60*1000 =
                // 86,400,000 ms, or 0 while track info is being restored. The reply is
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
                // loadPlaylistFromResources.
                Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.action.LOAD", null, this, Audio559887_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559887_playlist.json");
                intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxInterval);
                startService(intent);
            } else {
                // A playlist that needs no expansion is built from the resource arrays right here
                // with the stored modes, and the adapter is created at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = "Audio559887/playlist_1001962_683406_559887";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio559887_track_files, R.array.Audio559887_track_titles, R.array.Audio559887_track_descriptions, R.array.Audio559887_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.playOrder = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerName = this.getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the values
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559887_track_types, R.array.Audio559887_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A manager expansion still running from before shows the refresh spinner again.
            if (Audio559887_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the theme, since the toolbar swatch is not
        // ready yet.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Hands the manager a freshly built playlist with the stored modes through its static setter,
     * then sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING, and shows the
     * refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives. The intent uses the
     * application context.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio559887_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = "Audio559887/playlist_1001962_683406_559887";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = this.getClass().getName();
        Audio559887_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559887_track_files);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559887_track_titles);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559887_track_descriptions);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559887_track_types);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559887_playlist.json");
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the track adapter the first time and later only swaps its playlist, scrolls back to
     * the row saved by savePlaylistState, and then carries out a pending auto-play request when a
     * service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the track click and context menu listener, so adapter
            // callbacks land in onTrackClick and onCreateTrackMenu.
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559887);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                boolean playing = true;

                if (autoPlayTrack >= 0) {
                    Playlist p = audioService.getPlaylist();
                    playing = playlist.matches(p);
                    // Auto play is allowed only if the service is stopped, or paused on a
                    // different playlist. A service that is playing anything is not interrupted,
                    // and one paused on this same playlist keeps its position.
                    if ((!audioService.isStopped()) && ((!audioService.isPaused()) || (playing))) {
                        playing = false;
                    } else {
                        playing = true;
                    }

                    if (playing) {
                        playTrack(autoPlayTrack);
                    }

                    // The index is used up even when auto play was refused, so it does not fire on
                    // a later refresh.
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    Playlist p = audioService.getPlaylist();
                    playing = playlist.matches(p);
                    if ((!audioService.isStopped()) && ((!audioService.isPaused()) || (playing))) {
                        playing = false;
                    } else {
                        playing = true;
                    }

                    if (playing) {
                        playTrack(0);
                    }
                }

                // Cleared only when a service is bound; otherwise the request waits for
                // onServiceConnected.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Dialog 2 wraps the inflated track info view, kept in trackInfoView so onPrepareDialog can
     * fill it; dialog 3 is the indeterminate progress shown while a lookup runs. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear the flag so the dialog is not rebuilt
                                // after recreation.
                                Audio559887.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Audio559887.this.showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running lookup and removes the
                        // dialog, so the next showDialog builds it again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            Audio559887.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // --- Track info ---

    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog, written by the lookup callbacks and saved across
     * recreation; trackInfoScrollY keeps the dialog's scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;

    /**
     * Ids passed to showDialog and removeDialog for the track info and progress dialogs.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The track whose info is being fetched, saved as a Parcelable under "GettingTrackInfo";
     * currentTask is the running lookup, cancelled from the progress dialog and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;

    /** The lookup is over: nothing is pending or running. */
    void resetPreTrackUrl() {
        currentTask = null;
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
     * The uri of the last live stream whose lookup brought no result, saved under "LastBad7Html";
     * volatile so writes are seen across threads.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null uri that differs from the last failed one, so a stream that just failed
     * is not queried again until another one fails. Null gives false.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields each time it is shown, or starts a
     * lookup when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Filling only while showingTrackInfo is set keeps a dialog left over after closing
            // from showing stale texts.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String titleText = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleTextView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text; the three are shown together only for non-empty text and
                // hidden together otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scTextView != null) {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a posted runnable so it runs after the
                        // new text has been laid out; trackInfoScrollY comes from the saved state
                        // or is 0 for a fresh lookup.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item to look up comes from pendingItem, set by the context menu or restored from
            // the saved state.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With nothing to look up the progress dialog is removed in a posted runnable,
                // after onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio559887.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            } else if (item.source.isLive()) {
                // A live stream is analysed from its uri unless it is the stream whose last
                // analysis failed; then the empty result is shown straight away.
                if (isNewBadHtml(item.uri)) {
                    pendingItem = item;
                    AudioUrlAnalysisTask shoutcastTask = new AudioUrlAnalysisTask(new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(AudioResult result) {
                            showTrackInfo(item, result);
                        }
                    });
                    currentTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, AudioResult.empty());
                }
            } else {
                // Non-live tracks read their tags; the listener closes the progress dialog, takes
                // the tag title or else the item's title, takes the description from the item and
                // leaves the stream status empty.
                pendingItem = item;

                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(AudioResult info) {
                        String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        Audio559887.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        currentTask = null;
                        pendingItem = null;
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                };

                // Asset tracks are opened through the AssetManager, with the playlist's audio
                // folder prefixed when set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    currentTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String rootFolder = playlist.audioFolder;
                        if ((rootFolder != null) && (!"".equals(rootFolder))) {
                            assetPath = rootFolder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException ioException) {
                        // If the asset cannot be opened, the dialog still appears, with the item's
                        // own title and description, through a posted showTrackInfo.
                        ioException.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks have their metadata read from their uri.
                    AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
                    currentTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Shows the result of a live stream analysis in the info dialog. The task state is cleared at
     * once, and all dialog and field work is posted to the UI thread because the callback may
     * arrive from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio559887.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastStatus = "";
                    trackInfoAlbum = "";
                    // An empty result shows only the item's title and description.
                    if ((result == null) || (result == AudioResult.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastStatus = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getServerName().length() <= 0) {
                            trackInfoTitle = item.title;
                        } else {
                            // With a server name the title becomes the item title, two line
                            // separators, then the server name, for example "Radio", a blank line
                            // and "Server" on separate lines.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getServerName();
                        }
                        // The stream status lists online or offline, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        shoutcastStatus = getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcastStatus += lineSeparator;
                        shoutcastStatus += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastStatus += lineSeparator;
                        shoutcastStatus += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastStatus += lineSeparator;
                        shoutcastStatus += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastStatus += lineSeparator;
                        shoutcastStatus += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // A live stream without a result is remembered so isNewBadHtml skips the next
                    // analysis of the same uri.
                    if (item.source.isLive() && (result == null || result == AudioResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling runs the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Records the pending action, then asks the user to allow system settings changes. OK opens
     * the system write settings screen for this package with PREF_ACTIVITY_ID, and
     * onActivityResult continues from there; the negative button and cancel drop the pending
     * action.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));
                        Audio559887.this.startActivityForResult(intent, PREF_ACTIVITY_ID);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        });
    }

    /**
     * Records the pending action and runs it at once when WRITE_EXTERNAL_STORAGE is already
     * granted (0 is PERMISSION_GRANTED). Otherwise the permission is requested, after a rationale
     * dialog when the platform asks for one, and onRequestPermissionsResult finishes the work.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = index;

        int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionState != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionRequest, which this
                                // method set just above.
                                ActivityCompat.requestPermissions(Audio559887.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio559887.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, 1);
                    break;

                case 2:
                    setAsRingtone(index, 2);
                    break;

                case 3:
                    setAsRingtone(index, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Before Android 6.0 changing system settings needs no user grant, so only newer releases
     * check Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Brings the cache service's records for every track in the playlist in line with the files on
     * disk and with what the service is playing, off the UI thread, and redraws the list if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio559887 activity;

        CacheSyncTask(Audio559887 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            // The playlist and service are read once at the start; the loops work on these
            // snapshots.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changesWereMade = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isDownloadEnabled();

                if (audioService != null) {
                    boolean showingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in so no row
                    // counts as the active one.
                    AudioItem nowPlayingItem = (showingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.isSameAs(nowPlayingItem);
                            // Only tracks the cache service already knows about are reconciled.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded file that is gone or no longer cached loses its flag
                                    if (!(cacheFiles && isCached(cacheItem.cachePath))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changesWereMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheFiles && isCached(cacheItem.cachePath)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesWereMade = true;
                                }

                                // Queued tracks start downloading when downloads are allowed and
                                // the track is playable and not live; playing or streaming marks
                                // on any track other than the active one become STOPPED.
                                CacheItem.CacheState oldState = cacheItem.state;
                                if (downloadQueued && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ( ((oldState == CacheItem.CacheState.PLAYING) ||
                                        (oldState == CacheItem.CacheState.STREAMING)) && (!showingThisPlaylist || !isActive)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesWereMade = true;
                                }
                            }

                            // The active track's record is set to STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves it unchanged.
                            if ((showingThisPlaylist) && (isActive)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changesWereMade = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesWereMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags and DOWNLOADED states
                    // are reconciled; play states are left alone.
                    int size = playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheFiles && isCached(cacheItem.cachePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheFiles && isCached(cacheItem.cachePath)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesWereMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether the list needs redrawing.
            return new Boolean(changesWereMade);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changesWereMade) {
            // A cancelled task or one without changes leaves the list alone.
            if ((!isCancelled()) && (changesWereMade)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A null or empty path counts as not cached. Otherwise the file at the path is checked.
         */
        private boolean isCached(final String path) {
            boolean exists = false;
            if ((activity.audioCacheService != null) && (path != null) && (path.length() > 0)) {
                File file = new File(path);
                exists = file.exists();
            }
            return exists;
        }
    }

    /**
     * Builds the long-press menu for one track. The group id selects the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track position,
     * which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int menuInfo) {
        if ((playlist != null) && playlist.isValidIndex(menuInfo)) {
            AudioItem item = playlist.getItem(menuInfo);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the switch and a phone radio, the same rule setAsRingtone
            // enforces.
            if ((ringtoneEnabled) && (isPhoneAvailable())) {
                menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as a
     * phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    /**
     * Turns the sound type codes 1, 2 and 4 into display names for the setAsRingtone toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Handles the player buttons. Play, pause and stop are commands sent to the service as
     * intents; previous and next go to the service only while it plays this playlist, and
     * otherwise just move the playlist's own cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands the service this activity's playlist so the index sent below
                // refers to it.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, track index 0 is sent.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states, each change confirmed by a toast.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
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

    /**
     * SEQUENTIAL and any unknown order show the shuffle drawable in the secondary color; SHUFFLE
     * keeps the current drawable and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to both playlists and stores it under PLAYLIST_MODE, where getShuffleMode
     * reads it back. Switching to shuffle reshuffles the activity's playlist, while the service's
     * playlist is reshuffled only if its order differs from the activity's, so a playlist object
     * shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String displayMessage) {
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                boolean generateNewOrder = true;
                if (playlist != null) {
                    generateNewOrder = !p.isSameOrder(playlist);
                }
                if (generateNewOrder) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }


        if ((displayMessage != null) && (displayMessage.length() > 0)) {
            showToast(displayMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * the primary color; OFF and unknown values use the plain drawable in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF:
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator and stores
     * the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((displayMessage != null) && (displayMessage.length() > 0)) {
            showToast(displayMessage);
        }
    }

    /**
     * The item id is the track position set by onCreateTrackMenu and the group id selects the
     * action; a position of -1 means the item did not come from the track menu and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item in pendingItem and shows the progress dialog, whose
        // onPrepareDialog starts the matching lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {

            // Setting a sound first needs permission to write system settings on Android 6.0 and
            // later, then storage permission, before setAsRingtone runs; request codes 1, 2 and 3
            // become types 1, 2 and 4.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Share sends the track's text as plain text; an empty text becomes the app name
            // wrapped in listening_to.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppIcons.getAppName(this, defaultColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(Audio559887.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio559887.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Group 11 downloads a track and plays it afterwards. A PLAY intent carrying the
            // index, playlist id, manager action prefix, title and a pending intent that reloads
            // the stored playlist is wrapped in a PendingIntent and handed to the cache service,
            // through the binding or a DOWNLOAD intent, to be fired once the file is cached.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        int requestId = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX", Audio559887_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio559887_PlaylistManager.createLoadIntent(this, "Audio559887_playlist.json");
                        // The reload intent gets its own request code from NotificationIds so it
                        // does not replace another pending intent.
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // Without a PendingIntent the download is not started at all.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Download the track and play it once it is cached
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Group 12 downloads a playable, non-live track without playing it, directly when
            // bound and by intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;

            // Group 13 cancels a download only through a bound cache service.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            // Groups 16 and 17 pause or stop the service only when it plays this playlist and the
            // position can be played.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean activeItem = (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position));
                    if (activeItem) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pintent);
                    }
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean activeItem = (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position));
                    if (activeItem) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pintent);
                    }
                }
                return true;

            // Group 18 rewinds. If the track is the one playing, the service seeks to 0 and its
            // stored progress is reset; otherwise only the stored progress is reset. Either way
            // the list is redrawn.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean activeItem = (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position)
                            && AudioItem.areSame(playlist.getItem(position), audioService.getCurrentItem()));
                    if (activeItem) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.uriAt(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached copy, directly when bound and by a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached when a sound or share action was switched off or share built no intent; the item
        // still counts as handled.
        return true;
    }

    /**
     * Binds both services and registers the four receivers; the pending flag and the null checks
     * keep a second onStart from binding or registering twice, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!this.serviceBound) && (!this.serviceBindPending)) {
            serviceBindPending = true;
            // The START action is part of the bind intent, with player type 0.
            Intent intent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
        }

        IntentFilter ifilter;

        if (audioServiceReceiver == null) {
            ifilter = new IntentFilter("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
            }
        }

        if (setRingtoneReceiver == null) {
            ifilter = new IntentFilter("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ifilter);
            }
        }

        if (playlistManagerReceiver == null) {
            ifilter = new IntentFilter("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
            }
        }

        // Shows whatever state is known now; onServiceConnected refreshes the UI again once the
        // binding arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The paused-time blink stops; onServiceConnected starts it again if still paused.
        stopProgressBlink();

        // Manager-built playlists are saved unless the manager is already saving.
        if ((playlistExpandable) && (!Audio559887_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // A running cache sync is cancelled so it does not work on a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still pending must be released too, since bindService registered the
        // connection even though it has not connected yet.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // A running track info lookup is cancelled so its callback does not reach a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the per-activity preferences
     * used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev683406.app1001962.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored order, defaulting to SEQUENTIAL when nothing was stored; valueOf throws on
     * a stored name that is not a PlayOrder constant. The fallback to the playlist or service
     * applies only when no preferences object is returned.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing is requested and
     * the service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPauseButton = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when no title view exists yet, so later comparisons and the
        // saved state still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track, gives the service this playlist and sends a PLAY intent with the index.
     * Nothing is sent without a bound service or an adapter item at the index. When the binding is
     * not yet connected it is re-requested with the same intent and the UI refresh is left to
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            if (!this.serviceBound) {
                serviceBindPending = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The manager receives the playlist through its static setter and writes it to
     * Audio559887_playlist.json on SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559887.PlaylistManager.action.SAVE", null, this, Audio559887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559887_playlist.json");
        Audio559887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass to inflate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the options menu: share is pinned as an action with its icon, refresh is kept only
     * when needRefreshAction is set, and a spinner request made before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items that are not consumed here go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // With a prepared service the share text is its now-playing text wrapped in
                // listening_to, followed by a space and the uri for remote items; without one it
                // comes from the playlist's current item. An empty text falls back to the app
                // name.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIcons.getAppName(this, Audio559887.this.defaultColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistAdapter can return to it.
                savePlaylistState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                // The mode changes, but the item is still passed to the superclass.
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; otherwise they go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent pintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pintent);
                }
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Finishes a storage permission request: a first result of 0 (granted) sets the sound for the
     * stored track index, codes 1, 2 and 3 becoming types 1, 2 and 4. The pending state is cleared
     * for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingPermissionResult, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingPermissionResult, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingPermissionResult, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and an action is pending, the
     * storage permission step follows; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PREF_ACTIVITY_ID) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys onCreate restores. While the info dialog is shown, its current scroll
     * position is read from the view first so it survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed on restart only for manager-built playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
