/*
 * Runs an audio playlist screen. The track list is shown through TrackListAdapter, playback is
 * handed to AudioService and downloads to AudioCacheService. Both services are bound in onStart
 * and unbound in onStop, so their fields are only usable in between. The playlist is either built
 * straight from resource arrays or, when expandable, loaded and expanded by
 * Audio559886_PlaylistManager, whose local broadcasts return the result through
 * PlaylistManagerReceiver. Shuffle and repeat modes live in shared preferences and are re-applied
 * to every new playlist. Track info goes from progress dialog 3 and a background lookup into
 * dialog 2, and ringtone requests wait in two pending fields while permissions are asked.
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener for TrackListAdapter rows, so all three sets of callbacks land in this
 * class.
 */
public class Audio559886
        extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent named "material" can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks it up through AppIcons.getDefaultColor. The share code passes
     * it to AppIcons.getAppName when it builds the fallback text.
     */
    int defaultIconColor = -1;

    // Color of the bar that holds the music controls
    private int toolbarColor;

    /**
     * Ringtone request waiting for a permission. The values 1, 2 and 3 stand for ringtone,
     * notification and alarm sound; they match the context menu groups and the permission request
     * codes. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending ringtone request applies to, or -1 when none. Both pending fields
     * are set together and cleared together once the request is carried out, refused or cancelled.
     */
    private int pendingRequestTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused, so a new message replaces the text of the toast on screen instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Starting value only. applyThemeColors, run from onCreate and onToolbarSwatchReady, replaces
     * both colors before the controls are tinted.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * These flags gate the context menu entries and their handlers. shareActionEnabled decides
     * whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blinker applies on its next run. It is flipped after every run, so the
     * current time alternates between shown and hidden.
     */
    private boolean titleBlinkVisible = false;

    // For posting changes to the UI
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * and reset once both the service and the playlist exist, either in onServiceConnected or in
     * refreshPlaylistView, whichever gets there first.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved with the instance state. Several callers compare it with the no_track string to tell
     * whether a real title is showing.
     */
    private String statusText;

    /*********************************************************************
     *
     * Service bindings
     *
     *********************************************************************/

    // The Audio Service
    private AudioService audioService;

    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind to the audio service is requested. Together with serviceBound it stops
     * onStart from binding twice. onStop unbinds when either flag is set, so a bind that has not
     * connected yet is also released.
     */
    private boolean serviceBinding = false;

    /**
     * Live only while bound. When it is null, the context menu falls back to starting the service
     * with intents and the sync task does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set from bindService's return value in onStart, so it can be true before onServiceConnected
     * has delivered audioCacheService.
     */
    private boolean cacheBound;

    /**
     * At most one sync runs at a time. AudioCacheServiceReceiver starts a new one only when this
     * is null or finished, and onStop cancels it.
     */
    private Audio559886.CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /*********************************************************************
     *
     * Local broadcast receivers
     *
     *********************************************************************/

    // A BroadcastReceiver for getting announcements from the AudioService
    private Audio559886.AudioServiceReceiver audioServiceReceiver;

    // Used for registering and unregistering the receivers
    private LocalBroadcastManager localBroadcastManager;

    // A BroadcastReceiver for getting announcements from the SetRingtoneService
    private Audio559886.SetRingtoneReceiver setRingtoneReceiver;

    // A BroadcastReceiver for getting announcements from the PlaylistManager
    private Audio559886.PlaylistManagerReceiver playlistManagerReceiver;

    /*********************************************************************
     *
     * Track info dialog
     *
     *********************************************************************/

    private View trackInfoView;

    /**
     * Scroll offset of dialog 2. It is captured in onSaveInstanceState and applied after the next
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * The texts from here on are filled by updateTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog. A null or empty text hides its section in dialog 2.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being looked up. It is set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and it is saved as a Parcelable while non-null. After recreation its presence
     * makes onCreate request the playlist with a cache age of 0.
     */
    AudioItem pendingTrackItem;

    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;

    /** The lookup is over: nothing is pending or running. */
    void resetPreTrackUrl() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Dialog 2 opens scrolled to its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** A missing text of dialog 2 shows as empty. */
    void setTrackInfoDialogStrings() {
        // Example: a null trackInfoYear becomes "", which onPrepareDialog handles like a missing
        // year and hides the year section.
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * Stream URI whose info lookup last failed. isNewHtml returns false for it, so that stream is
     * not queried again. Only one URI is remembered, so a failure on another stream replaces it
     * and the first stream becomes queryable again. It survives recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. In that case onCreate sends a LOAD request, onStop saves the list and onRestart
     * resumes ads.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once the service and the playlist are both ready.
     * autoPlayTrack takes precedence when both are set.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity hands over a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Both are set in onCreate. Several handlers call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null when the menu has none. The refresh animation
     * expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible. Its OK button or a cancel clears it, and it is
     * saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the playlist manager's copy, or by the
     * service's own instance when the two match.
     */
    private Playlist playlist;
    private BackgroundTask backgroundTask;
    /**
     * Cached controls. seekBar and titleView are dropped in onStop and looked up again on demand.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*
     * ================================================================================
     * Service connections
     * ================================================================================
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once the bind from onStart or playTrackAt completes. It takes the service
        // reference, refreshes the controls and restarts the paused blink. It then reconciles the
        // two playlists and finally starts any autoplay that was waiting for the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The bind is complete here, but serviceBinding is left set; onStop clears both flags
            // together.
            serviceBound = true;

            // Update the UI
            Audio559886.this.updatePlayerUi();

            // If our playlist is paused, blink the time display
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Update the playlist on the service
            if (playlist != null && audioService != null) {

                // If the service already holds a non-empty list that matches ours, the service's
                // instance is adopted, so activity and service share one object with its current
                // index and state. A non-matching non-empty list is left alone. An empty or
                // missing service list gets ours. Adopting or pushing resets the error count and
                // turns autoplay off.
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) {

                    // Use the service's copy if it holds the same playlist
                    if (playlist.matches(newList)) {
                        playlist = newList;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        // Apply the new playlist
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(newList);
                        }
                    }
                } else {

                    // Make sure the service knows about our playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Start any pending autoplay
                if (autoPlayTrack >= 0) {
                    Audio559886.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio559886.this.playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            Audio559886.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Only the flag is cleared. audioService keeps its last reference and serviceBinding
            // stays set, so onStart will not bind again until onStop has reset both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Takes the cache service reference, then calls openFile with the shared cache name before
        // mergeAndDelete with this screen's own cache name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Get a reference to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Make sure the service knows about the caches
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559886_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // The background task reference is dropped together with the binding.
            cacheBound = false;
            backgroundTask = null;
        }
    };

    /**
     * Each time BlinkHelper runs this, the current-time text toggles between visible and
     * invisible. A null view skips the toggle and leaves titleBlinkVisible unchanged.
     * resetTitleBlink and onStop stop the blinker and make the text visible again.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service. It reschedules itself 1000 ms later
     * while the service reports playing, which gives one tick per second. The chain ends when
     * playback stops or when the service or seek bar is null; onStop and onDestroy set those to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int current = audioService.getPosition();
            // A position of -1 means the service has none, and the label then shows 0:00.
            if (current != -1) {
                seekBar.setProgress(current);
                setCurrentTimeText(TimeFormat.format(current));
            } else {
                seekBar.setProgress(current);
                setCurrentTimeText("0:00");
            }

            // Update every second
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Applies a new play order to the local playlist, then to the service's playlist, then
     * persists it and optionally shows a toast. In shuffle mode the local list is shuffled first.
     * The service's list is shuffled only when isSameOrder reports that it does not already follow
     * the local list's order.
     */
    private void setShuffleMode(Playlist.PlayOrder newShuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.playOrder = newShuffleMode;
            if (newShuffleMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playOrder = newShuffleMode;
            if (newShuffleMode == Playlist.PlayOrder.SHUFFLE) {
                boolean sameList;
                if (playlist != null) {
                    sameList = serviceList.isSameOrder(playlist);
                } else {
                    sameList = false;
                }
                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        // Remember this for the next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name and written synchronously by commit;
                // getShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Show the message
        if (toastMessage != null && toastMessage.length() > 0) {
            // Menu selections pass null, so only the indicator button shows a toast.
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the icon and color for each mode. OFF shows the plain repeat icon in the muted
     * tintColor. ONE_TRACK shows the repeat-one icon in accentColor. ALL_TRACKS shows the plain
     * icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist. The mode is persisted under
     * REPEAT_MODE, so getRepeatMode returns it next time, even before any playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {

            // Apply it
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        // Remember this for the next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Show the message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559886_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio559886.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Button response method
    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id. Transport buttons become intents for the audio
        // service, and the shuffle and repeat indicators change the saved modes. Without a
        // connected service the play, pause and stop buttons do nothing.
        if (v == null) return;

        // Get the id
        int id = v.getId();

        // Play pushes the playlist to the service and starts at the playlist's current index, or
        // at 0 when there is no playlist. PLAYER_TYPE is sent as 0 whatever playerType holds.
        if (id == R.id.play) {
            if (audioService != null) {

                // Make sure the audioService knows about the playlist
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                // Get the start index
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                // Set up the intent to control the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {

                // Create the intent
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the step goes through the service;
            // isPlayingCurrentPlaylist also guarantees audioService is non-null here. Otherwise
            // only the local current index moves and the rows are redrawn, so the choice takes
            // effect when play is next pressed.
            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Same split as for previous; the local step tells playlist.next that the change is
            // MANUAL.
            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Toggles between the two play orders and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Cycle through the 3 options:
            // No Repeat -> Repeat Current -> Repeat All -> No Repeat
            // Also, show a toast message describing the change
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public void onTrackClick(int position) {

        // RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
        if (position < 0) return;

        // Start playing at position "position"
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position; onContextItemSelected reads both back. A missing playlist or an invalid
     * position produces no entries.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        // Get the item
        AudioItem item = playlist.getItem(position);

        // A row with an item gets its title as the header plus a track info entry in group 6.
        // Otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. The notification, alarm and share entries need
        // only their own flags.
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

    /**
     * Code 50 is the request code requestWriteSettingsPermission uses for the system
     * write-settings screen. If the right is now granted and a request is pending, that request
     * moves on to the storage permission step; otherwise the pending request is dropped. The super
     * method is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {

                    checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        // Call the super method
        super.onBackPressed();
    }

    /**
     * Reads the row position from the item id and the action from the group id, matching
     * onCreateTrackMenu. Each handled group returns true even when its flag or state makes it do
     * nothing, so the selection is consumed. Unknown groups and id -1 go to the super method.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Get the position from the MenuItem
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Determine which menu item was picked
        switch (menuItem.getGroupId()) {

            // For the three sound types the write-settings check comes first. With the right
            // already held, the request moves to the storage permission step. Otherwise the user
            // is asked for it, and the request waits in the pending fields until onActivityResult.
            case 1: {
                // Set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }

            case 2: {
                // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }

            case 3: {
                // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }

            // Shares the row's now-playing text through ACTION_SEND. When buildNowPlayingText
            // returns empty, a "listening to" line with the app name is used instead. A missing
            // playlist or item shows an error toast and nothing is started.
            case 4: {
                // Share
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppIcons.getAppName(this, this.defaultIconColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // The item is parked in pendingTrackItem before showDialog(3), because onPrepareDialog
            // for dialog 3 reads it to choose the lookup.
            case 6: {
                // Show track info
                if (playlist != null) {

                    // Get the item and show its track info dialog
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLive();
                        Audio559886.this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Downloads the item and plays it when done. The play request is wrapped in a
            // PendingIntent for the cache service to fire later. Each PendingIntent gets a fresh
            // request code from NotificationIds.next(), because PendingIntents that differ only in
            // their extras would otherwise match one another. Live and unplayable items are
            // skipped silently.
            case 11: {
                // Download this item and play it when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isPlayable() && !item.source.isLive()) {

                        int actionId = NotificationIds.next();

                        // Set up the intent to control the service
                        Intent intent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX", Audio559886_PlaylistManager.getActionPrefix());

                        String title = item.title;
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that asks the playlist
                        // manager to load this screen's playlist file.
                        Intent playlistIntent = Audio559886_PlaylistManager.createLoadIntent(this, "Audio559886_playlist.json");
                        intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistIntent, 0));

                        PendingIntent actionIntent = PendingIntent.getService(this, actionId, intent, 0);
                        if (actionIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service and carries the URI,
                            // the autoplay flag and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, actionIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Same download path without autoplay: a direct download call when bound, or a
            // DOWNLOAD intent with AUTOPLAY false. Live and unplayable items are skipped.
            case 12: {
                // Download this item without playing it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isPlayable() && !item.source.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {

                                Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service. Without it the selection is consumed and
            // nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                // Play this item
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Acts only when the service plays this same list and canPlayIndex accepts the row.
            // Before the pause action is sent, the error count is reset and autoplay is switched
            // off.
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Make sure we're not pausing the wrong track
                    boolean priorityOK = playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position);
                    if (priorityOK) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // Stop uses the same guard and resets as pause, then sends the stop action.
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    // Make sure we're not stopping the wrong track
                    boolean priorityOK = playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position);
                    if (priorityOK) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // Rewind seeks the service to 0 only when the row is the service's current item. When
            // the cache service is bound, the stored progress for the row's URI is reset to 0 in
            // both cases. Example: rewinding a row that is not playing leaves playback alone and
            // only clears its stored progress. The rows are redrawn when anything changed.
            case 18: {
                // Rewind to the start
                boolean updateNeeded = false;
                if (audioService != null && playlist != null) {
                    boolean priorityOK = playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position)
                            && AudioItem.areSame(playlist.getItem(position), audioService.getCurrentItem());
                    if (priorityOK) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(position), 0);
                        }
                        updateNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(position), 0);
                            updateNeeded = true;
                        }
                    }

                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent to that service.
            case 19: {
                // Delete the cached file

                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Sets up the controls, the list and the colors, restores dialog and refresh state from the
     * bundle, and reads autoplay from the launch intent. It then starts the playlist: built from
     * resources at once, or requested from the playlist manager when expandable. The manager's
     * reply arrives later through PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle bundle) {

        // Do the default
        super.onCreate(bundle);

        // Hold onto the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio559886_activity_title);

        // Include music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub, and a null result hides the stub.
        if (viewStub != null) {

            // Inflate the music controls
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
            viewStub.setInflatedId(-1);
            View mappableView = viewStub.inflate();
            if (mappableView == null) {

                // The layout didn't inflate - hide the viewStub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set the click listeners
        if (this.playButton == null) {
            // The buttons are looked up only when not yet cached; updatePlayPauseButtons uses the
            // same fields.
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the list view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // measuring itself again on each change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Looked up only once; -1 marks it as not yet set.
        if (this.defaultIconColor == -1) {
            this.defaultIconColor = AppIcons.getDefaultColor(this);
        }

        boolean wasShowingTrackInfo = false;

        // Restore any prior status
        if (bundle != null) {

            // A saved pendingTrackItem means a lookup was running when the activity went away.
            // That also counts as showing track info, and it sets the cache age limit below to 0.
            wasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }

            // Restore the track info settings as well
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Get the status text
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once, so the title is not blank until the service
            // reports.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Make sure any refresh animation gets updated
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra. The value waits until the
            // service connects or the list is refreshed.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the playlist manager is already loading, no new request is made. Otherwise an
        // expandable playlist is requested from the manager and a plain one is built here.
        if (!Audio559886_PlaylistManager.isLoading(this)) {

            // Is the playlist expandable?
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559886_track_types, R.array.Audio559886_track_files);
            if (this.playlistExpandable) {

                // Expandable playlists keep the refresh item in the options menu.
                this.needRefreshAction = true;

                long maxAgeMilliseconds = 0;

                // Accept a cached playlist up to a day old unless track info is being shown
                if (!wasShowingTrackInfo && !showingTrackInfo) {
                    // 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day and fits in an int
                    // before being widened to long. While track info is on screen, 0 is passed
                    // instead.
                    maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                }

                // Set up the intent to load the playlist
                Intent managerIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.action.LOAD", null, this, Audio559886_PlaylistManager.class);
                managerIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559886_playlist.json");
                managerIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

                // Start it up
                startService(managerIntent);
            } else {

                // Builds the playlist directly from the four resource arrays with the saved
                // shuffle and repeat modes, so it is ready before the service connects.
                Playlist.PlaylistExpander expander = null;

                // Build the playlist from the resources
                expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio559886/playlist_1001962_683406_559886";
                expander = expander.withResources(this, R.array.Audio559886_track_files, R.array.Audio559886_track_titles, R.array.Audio559886_track_descriptions, R.array.Audio559886_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playOrder = this.getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();

                this.playlist = expander.build();

                // And now we can set it up
                refreshPlaylistView();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; after recreation it came
            // from the bundle. A running expansion restarts the refresh spinner, which is deferred
            // until the menu exists.
            if (bundle == null) {

                // Update the playlist status
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559886_track_types, R.array.Audio559886_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio559886_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        // Load the content ad
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors to the controls
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is a cancelable progress spinner shown during the
     * lookup. Other ids go to the super method. The info view is kept in trackInfoView because
     * onPrepareDialog fills it before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 2: {
                // Get the inflater
                LayoutInflater vi = LayoutInflater.from(this);
                this.trackInfoView = vi.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // Both ways of closing the dialog clear showingTrackInfo, so a later
                            // save records the dialog as closed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio559886.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio559886.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the spinner cancels the lookup and forgets the item. removeDialog
                    // discards the dialog, so the next showDialog(3) builds it again. Nothing
                    // happens when no task is pending.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio559886.this.pendingTask != null) {
                            Audio559886.this.pendingTask.cancel(true);
                            Audio559886.this.pendingTask = null;
                            Audio559886.this.pendingTrackItem = null;
                            Audio559886.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the menu, keeps share as an action or removes it, and keeps or removes refresh
     * according to needRefreshAction. A refresh animation requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced to show as an action at all times, with the share icon.
        if (shareActionEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        // Load the content ad
        AdManager.initialize();
    }

    /**
     * Any running lookup is cancelled, and the item and service reference are dropped before the
     * super method runs.
     */
    @Override
    protected void onDestroy() {

        if (Audio559886.this.pendingTask != null) {
            Audio559886.this.pendingTask.cancel(true);
            Audio559886.this.pendingTask = null;
        }
        Audio559886.this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles option items. done stays false for the two shuffle items and for repeat items
     * without a playlist, so those items are also passed to the super method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean done = false;

        switch (item.getItemId()) {

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            // The list position is saved first, then the playlist manager is asked to expand the
            // list again.
            case R.id.refresh:

                // Make sure we remember where we are
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;

            case R.id.repeat_mode_off:

                // No repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:

                // Repeat this track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:

                // Repeat the entire list
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.shuffle_mode_off:

                // No shuffle
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                // Shuffle the list
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            // The service's text is used only when the service is prepared and the text is neither
            // empty nor the no_track string. A remote current item adds its URI after a space.
            // Without a prepared service, the local current item is used. An empty result falls
            // back to the app-name text.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppIcons.getAppName(this, this.defaultIconColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                done = true;
                break;
            }

            case R.id.stop:

                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;

            default:;
        }

        if (!done) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Saves the list position and player state, then clears retainingInstance.
     */
    @Override
    protected void onPause() {

        // Do the parent method
        super.onPause();

        // Save playback settings
        savePlaybackState();

        // Clear this attribute in case we're retaining the instance
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is about to be shown. In dialog 2 every section follows one
     * rule: heading, divider and text are shown when the text is non-empty and hidden together
     * otherwise. For dialog 3 it starts the lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Do the default
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists; otherwise the dialog
            // keeps its previous contents.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {

                // Set the title
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title is shown as the track_has_no_title string rather than hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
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

                // Shoutcast
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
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

                // Description
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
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
        } else if (id == 3) {

            // Get the item
            final AudioItem item = this.pendingTrackItem;

            // Can we find track info?
            if (item != null) {
                // There are three ways to get info. A live stream's status comes from
                // AudioUrlAnalysisTask, an asset's tags come from its file descriptor, and any
                // other item's metadata comes from AudioMetadataTask on its URI. Each listener
                // ends in showTrackInfo, which closes this dialog.
                if (item.source.isLive()) {

                    // Retrieve the stream info - unless this address failed before
                    if (isNewHtml(item.uri)) {
                        // A stream whose last lookup failed is not queried again; its dialog shows
                        // only what the item itself holds.
                        this.pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(AudioResult result) {
                                Audio559886.this.showTrackInfo(item, result);
                            }

                            // Example: after a failed lookup for a stream URI, reopening that
                            // stream's info shows the item's own fields at once, with no new
                            // request, until a failure on another stream replaces lastBadHtml.
                            public void onError(String message) {

                                // Don't look this address up again
                                Audio559886.this.lastBadHtml = item.uri;
                                Audio559886.this.showTrackInfo(item, AudioResult.empty());
                            }
                        };
                        AudioUrlAnalysisTask infoTask = new AudioUrlAnalysisTask(listener);
                        this.pendingTask = infoTask;
                        String[] params = new String[1];
                        params[0] = item.uri;
                        infoTask.execute(params);
                        return;
                    }

                    // Show what we know
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }

                // Non-live items read file metadata. pendingTrackItem is set again, so a save
                // during the lookup keeps the item.
                this.pendingTrackItem = item;

                // Retrieve the track info from the file's metadata
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(AudioResult result) {
                        Audio559886.this.showTrackInfo(item, result);
                    }

                    public void onError(String message) {

                        // Show what we got
                        Audio559886.this.showTrackInfo(item, AudioResult.empty());
                    }
                };

                // Is this an asset track?
                if (item.isAsset()) {
                    // Asset items are opened through a file descriptor from the app's assets, and
                    // AssetMetadataTask receives that descriptor.
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.pendingTask = assetTask;
                    try {

                        // Open this file from the assets
                        String filename = item.uri;

                        // Add the folder, if there is one
                        String folder = this.playlist.audioFolder;
                        // The playlist's audio folder, when set, prefixes the asset name: folder
                        // "music" and file "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor fileDesc = this.getAssets().openFd(filename);
                        assetTask.execute(new AssetFileDescriptor[]{fileDesc});
                        return;
                    } catch (IOException exc) {

                        // Log the exception
                        exc.printStackTrace();

                        // On failure the pending state is cleared and an empty result is posted,
                        // so the progress dialog still closes and the info dialog shows the item's
                        // own fields.
                        this.pendingTask = null;
                        this.pendingTrackItem = null;

                        // Show what we know
                        if (Audio559886.this.handler != null) {
                            Audio559886.this.handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    Audio559886.this.showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item has its metadata read from its URI by AudioMetadataTask.
                AudioMetadataTask mdTask = new AudioMetadataTask(listener);
                this.pendingTask = mdTask;
                String url = item.uri;
                String[] params = new String[1];
                params[0] = url;
                mdTask.execute(params);
            } else {

                // Nothing to look up - dismiss the progress dialog
                if (this.handler != null) {
                    // Posted rather than removed now, because showDialog is still running and
                    // shows this dialog after onPrepareDialog returns.
                    Audio559886.this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Audio559886.this.removeDialog(3);
                        }
                    });
                }
            }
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
     * Remember any prior status
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // The item is saved only while a lookup is pending; onCreate reads its presence as a
        // lookup in progress.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while dialog 2 is shown. Otherwise
        // the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {

                // Save the scroll position
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        // These are written even when null. onCreate restores them as null, and onPrepareDialog
        // treats null like empty.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        // The refresh state survives recreation, so the spinner and the refresh item come back as
        // they were.
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Save the status text
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Checks the submenu items that match the saved modes, so the menu shows the preferences
     * rather than the current playlist's fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu shuffleMenu = modeMenu.getSubMenu();
            if (shuffleMenu != null) {

                // Check the node corresponding to the current shuffle mode
                Playlist.PlayOrder currentMode = getShuffleMode();
                MenuItem currentItem = null;
                if (currentMode == Playlist.PlayOrder.SEQUENTIAL) {
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu menuArray = repeatMenu.getSubMenu();
            if (menuArray != null) {

                // Check the node corresponding to the current repeat mode
                MenuItem currentItem = null;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedResId = R.id.repeat_mode_all;
                        break;
                }
                currentItem = menuArray.findItem(checkedResId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the types 1 to 3 passed by checkPermissionAndSetRingtone. On a grant,
     * the pending track is set as that sound type. The pending fields are cleared afterwards
     * whatever the outcome, and other codes go to the super method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // An empty grantResults array, which a cancelled request returns, counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Ads resume only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    /**
     * Binds both services and registers the four local receivers. Each receiver field is null
     * after onStop, so registration happens once per start. updatePlayerUi runs before the new
     * connection arrives, and onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Determine which player to use for this activity
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0.
            Intent intent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
            Audio559886.this.bindService(intent, Audio559886.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
        }

        // Make sure to listen to new broadcasts
        if (audioServiceReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It then unbinds both services, unregisters all four receivers and stops the blink.
     * Finally it drops the seek bar and title view, so progressUpdater's next tick finds no seek
     * bar and ends.
     */
    @Override
    protected void onStop() {

        // Do the parent method first
        super.onStop();

        // Make sure any playlist changes get remembered
        if (this.playlistExpandable) {
            // Skipped while the manager is already saving, so no second save is started during a
            // running one.
            if (!Audio559886_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // Cancel any background tasks tied to this activity
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Disconnect from the service
        if (serviceBound || serviceBinding) {
            // Unbinding even when only serviceBinding is set also releases a bind that had not
            // connected yet.
            Audio559886.this.unbindService(Audio559886.this.audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Forget about the audio service broadcasts
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Forget about the ringtone broadcast receiver
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // Forget about the playlist manager
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stop the paused-time blinker; onServiceConnected starts it again if still paused
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // Don't hold on to views
        this.titleView = null;
        this.seekBar = null;

        // Stop showing the progress wheel
        this.stopRefreshAnimation();
    }

    /**
     * A color equal to 0xffffffff leaves the control bar's background as it is. The tint is
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {

        if (color != 0xffffffff) {
            this.toolbarColor = color;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        // Show the main view
        setContentView(R.layout.audio_main);
    }

    /*
     * ================================================================================
     * Useful functions
     * ================================================================================
     */

    private SharedPreferences getPrefs() {

        // The modes live in a named private preference file, separate from the activity-private
        // preferences that savePlaybackState uses.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev683406.app1001962.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Get the saved repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Default
        Playlist.RepeatMode repeatMode = null;

        // Get the shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // A missing key gives OFF. valueOf throws IllegalArgumentException for a stored name
            // that is not a constant and never returns null, so the fallbacks below are reached
            // only when prefs is null.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // Get the mode from the built-in defaults
        if (repeatMode == null) {
            if (playlist != null) {

                // From the playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {

                // From the audio service
                repeatMode = audioService.getRepeatMode();
            } else {

                // Hard-coded value
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get the saved shuffle mode
     */
    private Playlist.PlayOrder getShuffleMode() {

        // Default
        Playlist.PlayOrder shuffleMode = null;

        // Get the shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // The play order uses the same scheme: the default is SEQUENTIAL, and the stored
            // string must be a PlayOrder constant name, as setShuffleMode writes it.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            shuffleMode = Playlist.PlayOrder.valueOf(shuffleModeString);
        }

        // Get the mode from the built-in defaults
        if (shuffleMode == null) {
            if (playlist != null) {

                // From the playlist
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {

                // From the audio service
                shuffleMode = audioService.getPlayOrder();
            } else {

                // Hard-coded value
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /*
     * ================================================================================
     * Inner classes
     * ================================================================================
     */

    /**
     * A BroadcastReceiver that gets updates from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Drops every broadcast while the service is unbound or playing a different list, so
         * another screen's playback does not change these controls. State changes update the
         * buttons, blink and title, then redraw the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Don't bother if we're not playing the right list
            if (!Audio559886.this.isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {

                // Update the UI
                String newStateName = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
                intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

                // The state name must be a PlaybackState constant. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {

                    // Preparing shows the service's now-playing text, shows the pause button, and
                    // sets the bar and time to zero.
                    case Preparing: {

                        if (Audio559886.this.audioService != null) {

                            // Update the title
                            Audio559886.this.setTrackTitle(Audio559886.this.audioService.getNowPlayingText());
                        }

                        Audio559886.this.updatePlayPauseButtons(true);

                        // Reset
                        Audio559886.this.resetTitleBlink();
                        if (Audio559886.this.seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio559886.this.setCurrentTimeText("0:00");
                        break;
                    }

                    // On stop, a real track title is blanked while the no_track text stays. The
                    // seek bar is reset through resetSeekBar, which can look it up again.
                    case Stopped: {

                        // Reset
                        Audio559886.this.resetSeekBar();
                        Audio559886.this.updatePlayPauseButtons(false);
                        Audio559886.this.resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio559886.this.setTrackTitle("");
                        }
                        break;
                    }

                    // Playing gets a full updatePlayerUi, which also restarts the one-second
                    // progress ticks.
                    case Playing: {

                        updatePlayerUi();

                        Audio559886.this.updatePlayPauseButtons(true);

                        Audio559886.this.resetTitleBlink();
                        break;
                    }

                    // Paused shows the play button and makes the current time blink until playback
                    // resumes or stops.
                    case Paused: {

                        Audio559886.this.updatePlayPauseButtons(false);

                        Audio559886.this.startTitleBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state change, so they show the new state.
                RecyclerView.Adapter adapter = Audio559886.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Seek position updates from the service move the bar and the time label. They are
            // ignored while the bar has been dropped.
            if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio559886.this.seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION", 0);
                    Audio559886.this.seekBar.setProgress(newPosition);
                    Audio559886.this.setCurrentTimeText(TimeFormat.format(newPosition));
                }
                return;
            }

            // Empty text becomes no_track. A non-empty text arriving while the service is stopped
            // is blanked when a real title is already shown. Example: with "Song A" on screen and
            // the service stopped, a new "Song B" is shown as "".
            if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio559886.this.getString(R.string.no_track);
                } else {
                    if (Audio559886.this.audioService != null && Audio559886.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                Audio559886.this.setTrackTitle(text);
                return;
            }

            if ("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title text; a missing message is ignored.
            if ("com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {

                String errorMsg = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio559886.this.setTrackTitle(errorMsg);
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
     * Handles the playlist manager's replies. A loaded or expanded list replaces the local one,
     * and a missing saved list triggers an expansion. Among the error statuses, only an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // resetAudioService is computed against the old playlist before it is replaced; it is
            // true when the service has no list or was playing this screen's list. The saved modes
            // are read before the new list is taken, so the user's choices override those stored
            // in the file.
            if ("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Do we need to manually restart the service playlist as well?
                boolean resetAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Save the shuffle and repeat settings, in case they conflict with the saved version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                // Get the new playlist
                Playlist newList = Audio559886_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything unchanged.
                if (newList != null) {

                    // Update the playlist
                    playlist = newList;

                    // Use the current settings
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    Audio559886.this.updateServicePlaylist(playlist);

                    // Refresh the playlist
                    Audio559886.this.refreshPlaylistView();

                    // Update the repeat and shuffle indicators
                    Audio559886.this.updateModeIndicators();

                    // After a load the list is saved again, and the paused blink restarts when the
                    // service is paused on this list.
                    Audio559886.this.savePlaylist();

                    if (resetAudioService) {

                        // Make sure the service knows about our playlist
                        audioService.setPlaylist(Audio559886.this.playlist);
                        audioService.errorCount = 0;
                    }

                    // Update the UI
                    Audio559886.this.updatePlayerUi();

                    // Blink the time display while paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio559886.this.startTitleBlink();
                    }
                }

                return;
            } else if ("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources; the outcome
                // comes back as PLAYLIST_EXPANDED.
                Audio559886.this.expandPlaylist();

                return;
            } else if ("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Do we need to manually restart the service playlist as well?
                boolean resetAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Save the shuffle and repeat settings, in case they conflict with the saved version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                // Get the new playlist
                Playlist newList = Audio559886_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {

                    // Update the playlist
                    playlist = newList;

                    // Use the current settings
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    Audio559886.this.updateServicePlaylist(playlist);

                    // Refresh the playlist
                    Audio559886.this.refreshPlaylistView();

                    // Update the repeat and shuffle indicators
                    Audio559886.this.updateModeIndicators();

                    if (resetAudioService) {

                        // Make sure the service knows about our playlist
                        audioService.setPlaylist(Audio559886.this.playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stop any ongoing animation
                stopRefreshAnimation();

                return;
            } else if ("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Make sure we stop showing the progress wheel
                String errorStatus = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (errorStatus != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
                    // spinner; the other statuses change nothing here.
                    status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {

                        case ERROR_EXPANDING: {

                            stopRefreshAnimation();
                            return;
                        }

                        case ERROR_LOADING: {
                            return;
                        }

                        case ERROR_SAVING: {
                            return;
                        }
                    }
                }

                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache's new state at once; the sync task then checks it against the files.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            // A new sync starts only when none is running. A broadcast that arrives during a sync
            // gets the immediate redraw above but no second sync.
            if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio559886.this;
                cacheTask.execute();
            }
        }
    }


    /*
     * ================================================================================
     * Async task subclasses
     * ================================================================================
     */

    /**
     * Task class to sync up the cache states with the current playlist in the
     * background.  If the cache state changes, refresh the list view.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        // A reference back to the main activity
        Audio559886 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and service fields once at the
         * start. For each tracked playlist item it brings the cache record in line with the files
         * and, when a service exists, with playback. It returns whether anything was written, so
         * onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Stays false, and nothing is touched, when there is no playlist or no bound cache
            // service.
            boolean cacheChanged = false;

            // Nothing to do if we don't have access to the playlist and the cache
            if (playlist != null && activity.audioCacheService != null) {

                boolean saveCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();

                if (audioService != null) {

                    // Get whatever is playing right now and whether it is part of our playlist
                    boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, playlistMatch is false and currentItem
                    // is AudioItem.empty(), so the current-item block below is skipped.
                    AudioItem currentItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();

                    // Sync up the playlist cache values
                    int count = playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {

                        AudioItem item = playlist.getItem(index);
                        if (item == null) continue;

                        String uriString = item.uri;
                        boolean audioIsCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                            // A pinned item keeps its downloaded flag only while caching is
                            // enabled and its file exists; otherwise the flag is cleared. An
                            // unpinned DOWNLOADED item has its flag confirmed when the file is
                            // present, or falls back to NONE; both outcomes count as a change.
                            if (cacheItem.pinned) {

                                // Make sure the cache file exists
                                if (!(saveCachedFiles && activity.cachedFileExists(cacheItem.cachePath))) {
                                    activity.audioCacheService.setDownloadedFlag(uriString, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Make sure the cache file exists
                                if (saveCachedFiles && activity.cachedFileExists(cacheItem.cachePath)) {
                                    activity.audioCacheService.setDownloadedFlag(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED item that is playable and not live
                            // is requested again. A PLAYING or STREAMING record on any item other
                            // than the service's current one is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                if (item.isPlayable() && !item.source.isLive()) {

                                    // Try again to cache this item
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatch || !audioIsCurrent)) {

                                // Only the current item can be playing
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // If this is the current item, make sure its cache state is set accurately
                        if (playlistMatch && audioIsCurrent) {
                            // The current item's record follows the service. Playing becomes
                            // STREAMING or PLAYING depending on whether the service is streaming,
                            // paused becomes PAUSED, and other states leave the record unchanged.
                            if (audioService.isPlaying()) {

                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. A pinned item whose file is
                    // present, or an unpinned item that is not DOWNLOADED, is skipped; every other
                    // tracked item is updated and counts as a change.
                    int count = playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {

                        AudioItem item = playlist.getItem(index);
                        if (item == null) continue;

                        String uriString = item.uri;

                        if (activity.audioCacheService.isTracked(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                            if (cacheItem.pinned) {

                                // Make sure the cache file exists
                                if (saveCachedFiles && activity.cachedFileExists(cacheItem.cachePath)) continue;

                                activity.audioCacheService.setDownloadedFlag(uriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                // Make sure the cache file exists
                                if (saveCachedFiles && activity.cachedFileExists(cacheItem.cachePath)) {
                                    activity.audioCacheService.setDownloadedFlag(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            // The Boolean is unpacked again in onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {

            // Do nothing
        }

        /**
         * Redraws the rows only when the sync wrote something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is held. Without it the user is
     * asked, after a rationale dialog when the system suggests one, and the answer returns to
     * onRequestPermissionsResult under the same code. With it the code maps to a sound type at
     * once: code 2 sets the track as TYPE_NOTIFICATION. An unknown code sets nothing but still
     * clears the pending fields.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRequestTrack = index;

        // Writing the file requires a dangerous permission as well
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request
                        ), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed, so it
                                // names whatever request is pending at that moment.
                                ActivityCompat.requestPermissions(Audio559886.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, ringtoneType);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart. Dismissing with
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds the "listening to" text for an item. Title "Song" with album "A", artist "B" and year
     * "Y" gives "Song (A, B, Y)"; with only artist "B" it gives "Song (B)". A remote item appends
     * a space and its URI. An item without a title uses its URI alone. A null item, or one with
     * neither title nor URI, yields "", which callers replace with the app-name text.
     */
    private String buildNowPlayingText(AudioItem item) {

        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third bracket part is taken from item.year.
                String souncast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcastInfo = souncast != null && souncast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcastInfo) {
                    title += " (";

                    // Album title goes first
                    if (hasAlbum) {
                        title += album;

                        // Then add the artist
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        // Finally add the station information
                        if (hasShoutcastInfo) {
                            title += ", " + souncast;
                        }
                    } else {

                        // No album - add the artist
                        if (hasArtist) {
                            title += artist;

                            // Finally add the station information
                            if (hasShoutcastInfo) {
                                title += ", " + souncast;
                            }
                        } else {

                            // No album, no artist - just add the station information
                            if (hasShoutcastInfo) {
                                title += souncast;
                            }
                        }
                    }

                    // Close bracket
                    title += ")";
                }

                trackTitle = title;

                // On a shoutcast feed?
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {

                // An item without a title falls back to its URI. A null item leaves the text
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {

                    trackTitle = item.uri;
                }
            }
        }

        // The built text becomes the argument of the listening_to string resource.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Fill in the track info dialog fields
     */
    private void updateTrackInfo(AudioItem item, AudioResult result) {

        String shoutcastText;

        // Compared by reference, so a result counts as missing only when it is null or the very
        // object AudioResult.empty() returns. Only a live item's result is its server's status.
        if (result != null && result != AudioResult.empty() && item.source.isLive()) {
            // For a live result, the title gets the server name after a blank line. The status
            // block lists online state, current and unique listeners, peak, maximum and bitrate,
            // one per line.
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getServerName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getServerName()
                    : item.title;
            shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year come from the result; blank ones are hidden by onPrepareDialog.
        this.trackInfoArtist = result != null ? result.artist : "";
        this.trackInfoAlbum = result != null ? result.album : "";
        this.trackInfoYear = result != null ? result.year : "";
        // The description comes from the item, not from the lookup result.
        this.trackInfoDescription = item.description;
    }

    /**
     * Replace the progress dialog with the track info dialog
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {

        // Cleared at once on the caller's thread, so a cancel or destroy arriving now finds no
        // task to cancel.
        this.pendingTask = null;
        this.pendingTrackItem = null;

        // The dialog work is posted to the handler, so the listeners can call this from a task
        // callback. The progress dialog is removed, the fields are filled and the scroll is reset
        // before showDialog(2), because onPrepareDialog reads them.
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio559886.this.removeDialog(3);
                    Audio559886.this.updateTrackInfo(item, result);
                    Audio559886.this.trackInfoScrollY = 0;
                    Audio559886.this.showingTrackInfo = true;
                    Audio559886.this.showDialog(2);
                    Audio559886.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml. Example: with
     * lastBadHtml "u1", "u1" gives false, "u2" gives true and null gives false.
     */
    private boolean isNewHtml(String errorHtml) {

        boolean newHtml = false;

        if (errorHtml != null) {
            if (!errorHtml.equals(this.lastBadHtml)) {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * Also false when the cache service is not bound, so the sync then treats files as missing.
     */
    private boolean cachedFileExists(String filename) {

        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(filename).exists();
    }

    /**
     * Hand the new playlist to the audio service, keeping the service's current track
     */
    private void updateServicePlaylist(Playlist newList) {

        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            // When the service holds a list that is not the same as this.playlist, newList is
            // handed over only if it matches the service's list. A mismatch returns without
            // touching the service.
            if (oldList != null) {

                Playlist.checkConsistency();
                if (!oldList.isSame((Object) playlist)) {

                    if (!oldList.matches(newList)) {
                        return;
                    }

                    // Find the service's current track in the new list
                    int currentTrack = oldList.getCurrentIndex();
                    // The service list's current index is reused when the item there is still the
                    // service's current item. Otherwise the current item is looked up in newList,
                    // first by item and then by URI. Example: when the old list reports -1 and
                    // newList holds the current item at index 5, index 5 becomes current. An index
                    // that is -1 or out of range leaves newList's current index unchanged.
                    if (currentTrack == -1 || !AudioItem.areSame(oldList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newList.indexOf(currentItem);

                            // Try again based on audio URLs
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // Is the index still valid?
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes over the service's playback state.
                newList.playerState = audioService.getState();
            }

            // Update the service
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * Both indicators follow the saved modes.
     */
    private void updateModeIndicators() {

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Records the request and explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, which onActivityResult picks up. Cancel or
     * dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRequestTrack = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request
                ), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing. The single toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setTotalTimeText(String text) {

        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Apply the colors to our UI based on the tint color
     */
    private void applyThemeColors(int tint) {

        // A tint of -1 means the primary color of the toolbar theme is used. If that theme
        // attribute does not resolve, accentColor keeps its previous value.
        if (tint == -1) {

            // Use the toolbar theme's color
            int resIdd = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resIdd != 0) {
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resIdd));
                this.accentColor = tint;
            }
        } else {
            this.accentColor = tint;
        }

        // Inactive indicators use a derived color
        this.tintColor = this.accentColor;
        // The muted color is derived from the toolbar theme and the accent. Without that theme,
        // the indicators use the accent itself.
        int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resId), this.accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent color.
        // Shuffle and repeat start in the muted tint, which updateShuffleIndicator and
        // updateRepeatIndicator change per mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state and current track, in the activity-private preferences. refreshPlaylistView
     * scrolls back to that row. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {

        // Save the position
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the status
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());

                        // And the current track
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this one. Most UI updates from
     * the service depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {

        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    private void setCurrentTimeText(String text) {

        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Before Android M no runtime grant existed for writing system settings, so the check passes.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if it exists and cancels any deferred start.
     */
    private void stopRefreshAnimation() {

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Sets the bar and the time text to zero; the bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {

        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update the seek bar, times, title and buttons from the audio service
     */
    private void updatePlayerUi() {

        // Look up the seek bar
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up fresh on every call, because onStop drops it.
        if (this.seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {

                // Enable
                this.seekBar.setEnabled(true);

                // Is there anything to show?
                if (audioService.isPrepared()) {

                    // Reset
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view has not been
                    // looked up, no status is stored, or the status is the no_track text.
                    // Otherwise an error text shown earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        Audio559886.this.setTrackTitle(Audio559886.this.audioService.getNowPlayingText());
                    }

                    // Current position
                    int currentPosition = this.audioService.getPosition();
                    String timeText = "0:00";
                    // An unknown position or duration (-1) shows as 0:00.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    // Duration
                    int totalTime = audioService.getDuration();
                    timeText = "0:00";
                    if (totalTime != -1) {
                        timeText = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(timeText);

                    // If we're playing, keep the progress updated
                    if (this.audioService.isPlaying()) {
                        // While the service is playing, the one-second progressUpdater chain is
                        // started.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Listen to user changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // A new listener is set on each updatePlayerUi call. Only user drags seek, and
                    // only while the service plays this list, but the time label follows the drag
                    // whenever the service is bound.
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        if (fromUser) {
                            if (Audio559886.this.audioService != null) {
                                if (Audio559886.this.isPlayingCurrentPlaylist()) {

                                    // Seek to this position
                                    Audio559886.this.audioService.seekTo(progress);
                                }

                                // Always update the progress text
                                Audio559886.this.setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is not playing this list, the bar is disabled, all texts go
                // back to their idle values and the rows are redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts the service,
     * so the save works on this list.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.action.SAVE", null, this, Audio559886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559886_playlist.json");

        // Save the current items
        Audio559886_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Called when the service reports that this list is paused.
     */
    private void startTitleBlink() {

        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The blink is stopped only when the time view exists, and the view is then left visible.
     */
    private void resetTitleBlink() {

        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Attaches a TrackListAdapter on first use or hands the current playlist to the existing one.
     * It then scrolls to the saved row and tries any pending autoplay.
     */
    private void refreshPlaylistView() {

        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio559886));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll to the saved list position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending autoplay
        if (playlist != null) {
            // Autoplay starts only when the service is stopped, or paused on a different list, so
            // a track that is playing is not interrupted. A pending flag is cleared whether or not
            // the track played. Without a service nothing is cleared, and onServiceConnected takes
            // over.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {

                    // Only play if it's compatible with the audio player
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped() || (audioService.isPaused() && !samePlaylist))) {
                        playTrackAt(autoPlayTrack);
                    }

                    // Clear the autoplay
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {

                    // Only play if it's compatible with the audio player
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped() || (audioService.isPaused() && !samePlaylist))) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {

        int resid = R.string.ringtone;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
        }

        return getString(resid);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Show the shuffle mode on the shuffle button
     */
    private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle keeps the current drawable and colors it with the accent. Sequential sets
            // the shuffle icon again in the muted tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expand a file-based list
     */
    private void expandPlaylist() {

        // Set up the intent for the playlist manager
        Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559886_PlaylistManager.class);

        // Set up the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio559886/playlist_1001962_683406_559886";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerName = this.getClass().getName();

        // Make sure we also refresh the internal static list
        Audio559886_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resources to the service via the intent
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559886_track_files);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559886_track_titles);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559886_track_descriptions);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559886_track_types);
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", "Audio559886_playlist.json");
        intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and the
     * saved state still see the text.
     */
    private void setTrackTitle(String text) {

        this.statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Sets the local current index, then plays the adapter's item at that index through the
     * service. Without an item or a service, only the index changes.
     */
    private void playTrackAt(int index) {

        // Remember this position
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the item
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // Play the track
        if (item != null) {
            if (audioService != null) {

                // Make sure the audioService knows about the playlist
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                // Set up the intent to control the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", index);
                startService(intent);

                // Look up the title view again
                titleView = null;

                // titleView was cleared just before, so the next setTrackTitle looks it up again.
                // When the service is not yet bound, the play intent is also used for the bind,
                // and onServiceConnected refreshes the UI.
                if (!serviceBound) {

                    // Bind to the service; the UI is updated once it is connected
                    serviceBinding = true;
                    this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {

                    // Make sure the UI is up-to-date
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Show either the play or the pause button
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The pause button is shown only while playing this list. Example: playing true while the
        // service plays another list still shows the play button.
        boolean hideButton = false;

        if (playing && isPlayingCurrentPlaylist()) {
            hideButton = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (hideButton) {

                this.playButton.setVisibility(View.GONE);
            } else {

                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (hideButton) {

                this.pauseButton.setVisibility(View.VISIBLE);
            } else {

                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks that external storage is mounted, that the playlist and index are valid, that the
     * item is not a live stream and, for a ringtone, that the device has telephony. Each failure
     * shows a toast. Otherwise SetRingtoneService receives the item, the audio folder and the
     * type, and its outcome is broadcast as RINGTONE_SET or ERROR.
     */
    private void setRingtone(int index, int ringtoneType) {

        // Check the external storage first
        String currentStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(currentStorageState)) {

            // Notify the user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Is there a playlist?
        if (playlist != null) {

            // Get the item
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            // And start a service to update the ringtone
            if (item != null) {

                // Live streams can't be used
                if (item.source.isLive()) {

                    // Notify the user
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Make sure we have a telephony if ringtone
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                    // Notify the user
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                serviceIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(serviceIntent);
            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
}
