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
import android.content.res.AssetManager;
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

public class Audio559883 extends MivorioActivity implements View.OnClickListener,
    TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {
    // File for saving the playlist
    private static final String PLAYLIST_FILE = "Audio559883_playlist.json";

    /**
     * Group ids for the track context menu. onContextItemSelected switches on them, and each item
     * id carries the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Request codes shared by the runtime storage request and the write-settings step. Each one
     * stands for one sound type in handleStoragePermission and onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSIONS_CODE = 1;
    private static final int RINGTONE_PERMISSIONS_CODE = 2;
    private static final int ALARM_PERMISSIONS_CODE = 3;

    /**
     * Used as the SharedPreferences file name for the repeat and shuffle modes.
     */
    private static final String PLAYER_ID = "com.mivorio.dev683406.app1001962.AudioActivity";

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String LIST_POSITION_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    /**
     * Every PlaylistExpander built here gets this storage key, both for static and for expanded
     * lists.
     */
    private static final String PLAYLIST_KEY = "Audio559883/playlist_1001962_683406_559883";

    private static boolean firstLaunch = true;

    /**
     * -1 means no permission request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds a track index, not a type. -1 means none.
     */
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager llm;

    /**
     * Set once the player service connection arrives; cleared on disconnect and in onStop.
     */
    private boolean isBound = false;
    /**
     * Covers the gap between bindService and onServiceConnected.
     */
    private boolean isBinding = false;

    private Playlist playlist;

    private AudioService mService;
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private BackgroundTask cacheObserver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Flag indicating whether the configuration is currently changing
    private boolean configChanging = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    private String statusText;

    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Each run flips the elapsed time between visible and invisible; blinkState holds the next
     * state.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Compared with item URLs in isNewHtml. Saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog. They are kept in fields and in the saved state so dialog
     * 2 can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackShoutcast;
    String trackAlbum;
    String trackArtist;
    String trackDescription;
    String trackTitle;
    String trackYear;

    /**
     * True while dialog 2 is open.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. Non-null from showDialog(3) until showTrackInfo runs
     * or the fetch is cancelled.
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
        trackTitle = trackTitle != null ? trackTitle : "";
        trackArtist = trackArtist != null ? trackArtist : "";
        trackAlbum = trackAlbum != null ? trackAlbum : "";
        trackYear = trackYear != null ? trackYear : "";
        trackShoutcast = trackShoutcast != null ? trackShoutcast : "";
        trackDescription = trackDescription != null ? trackDescription : "";
    }

    private boolean blinkState = false;

    /**
     * Set when the spinner was asked for before the menu existed.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    /**
     * Asks for playback of the first track once a playlist and the service are both ready.
     */
    private boolean pendingAutoPlay;
    int defaultIconColor = -1;

    private int displayRotation = -1;

    /**
     * Index of a track to play on arrival; -1 means none.
     */
    private int autoPlayTrack = -1;

    private boolean playlistExpandable;

    private LocalBroadcastManager broadcastManager;
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;

    /*
     * Builds the text for "now playing."
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";

        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                // We have song info
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added in the order album, artist, year, comma-separated in
                // parentheses. For example, title "Song" with artist "Band" gives "Song (Band)";
                // adding album "Live" gives "Song (Live, Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Compose the details info
                    nowPlaying = title;
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                else {
                    // We just have the title
                    nowPlaying = title;
                }

                // Remote items get their URL appended after a space, e.g. "Song (Band) " followed
                // by the url.
                if (currentItem.isRemote()) {
                    // Append the item's URL
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else {
                // We just have a stream URL
                String streamUrl = currentItem.uri;
                // Without a title only the URL is used, and it is not added a second time. An item
                // with neither title nor URL gives "".
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in R.string.listening_to; an empty one stays empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /*
     * Checks for storage permission before setting a ringtone,
     * notification or alarm tone selected by the user.
     */
    private void handleStoragePermission(final int requestCode, int ringtoneType) {
        // The second argument is stored and later handed to setRingtone as its first parameter, so
        // it carries the track index from the context menu item id, not a type. The ringtone type
        // comes from the request code instead. Both pending fields must keep their values until a
        // result arrives, because onRequestPermissionsResult and onActivityResult only get the
        // request code back.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the system says one should be shown.
            // Otherwise the request goes straight out with the same code, and the pending values
            // set above carry the track to the result handler.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the storage permissions
                                    ActivityCompat.requestPermissions(Audio559883.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                // BUTTON_NEGATIVE falls through into default on purpose, so
                                // refusing and any other button both clear the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Do nothing
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else {
                // Start the authorization process
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // The request code picks the type: STORAGE_PERMISSIONS_CODE sets the ringtone (1),
            // RINGTONE_PERMISSIONS_CODE the notification sound (2) and ALARM_PERMISSIONS_CODE the
            // alarm sound (4). These pairs must match onRequestPermissionsResult and
            // getRingtoneTypeName, which throws for any other value. An unknown code sets nothing
            // but still clears the pending values below.
            switch (requestCode) {
                case STORAGE_PERMISSIONS_CODE:
                    setRingtone(ringtoneType, 1);
                    break;

                case RINGTONE_PERMISSIONS_CODE:
                    setRingtone(ringtoneType, 2);
                    break;

                case ALARM_PERMISSIONS_CODE:
                    setRingtone(ringtoneType, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /*
     * Fills in the track info fields for the track info dialog.
     */
    private void fillTrackInfo(AudioItem item, AudioResult trackResult) {
        String infoText;

        // != compares references, so only null and the very instance returned by
        // AudioResult.empty() count as having no metadata. Any other result of a live item shows
        // the online status and listener lines.
        if (trackResult != null && trackResult != AudioResult.empty() && item.source.isLive()) {
            String separator = System.getProperty("line.separator");

            // Display the metadata info
            if (trackResult.getServerName().length() > 0) {
                // When the stream reports a song, a blank line separates it from the item title,
                // e.g. "Radio", two separators, then "Song".
                trackTitle = item.title + separator + separator + trackResult.getServerName();
            }
            else {
                trackTitle = item.title;
            }

            infoText = getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            infoText += getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + separator;
            infoText += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + separator;
            infoText += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + separator;
            infoText += getString(R.string.metadata_bitrate, trackResult.bitrate);
        }
        else {
            // Just display the item title
            trackTitle = item.title;
            infoText = "";
        }

        trackShoutcast = infoText;
        // Artist, album and year come from a metadata lookup; where it found none, onPrepareDialog
        // hides those rows.
        trackArtist = trackResult != null ? trackResult.artist : "";
        trackAlbum = trackResult != null ? trackResult.album : "";
        trackYear = trackResult != null ? trackResult.year : "";
        trackDescription = item.description;
    }

    /*
     * Shows the track info dialog
     */
    void showTrackInfo(final AudioItem item, final AudioResult trackResult) {
        // Clearing currentTask and pendingItem first means a later cancel of the progress dialog,
        // or onSaveInstanceState, no longer sees a fetch in progress.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog switch is posted to the handler made with the activity, so the dialog
            // calls run on that thread whatever thread the caller is on. removeDialog(3) drops the
            // progress dialog before the info dialog (2) is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the progress dialog with the track info
                    removeDialog(3);
                    fillTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (item.source.isLive() && (trackResult == null || trackResult == AudioResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /*
     * Updates the shuffle indicator to the current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
        ImageButton si = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (si != null) {
            int tintColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    si.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.tintColor;
                    break;

                // SHUFFLE keeps whatever drawable is already set and only changes the tint to the
                // accent.
                case SHUFFLE:
                    tintColor = this.accentColor;
                    break;

                default:
                    si.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    si.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            si.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the shuffle mode in the player.
     */
    private void setShuffleMode(Playlist.PlayOrder newShuffleMode, String toastMessage) {
        // Update the playlist if we have one
        if (playlist != null) {
            // SEQUENTIAL only changes playOrder. No step here undoes an earlier shuffle order.
            playlist.playOrder = newShuffleMode;
            if (newShuffleMode == Playlist.PlayOrder.SHUFFLE) {
                // Shuffle the playlist
                playlist.shuffle();
            }
        }

        // Update the service's copy of the playlist, when we're playing
        Playlist serviceList = null;

        if (mService != null) {
            serviceList = mService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.playOrder = newShuffleMode;

            if (newShuffleMode == Playlist.PlayOrder.SHUFFLE) {
                // Is it the same list as our current playlist?
                boolean differentList;
                if (playlist != null) {
                    // If the service holds this very instance, it was already shuffled above.
                    // Shuffling it again would reorder it a second time.
                    differentList = !serviceList.isSame(playlist);
                }
                else {
                    differentList = true;
                }

                // A different list held by the service, or any list when the activity has none, is
                // shuffled on its own.
                if (differentList) {
                    // Shuffle that list
                    serviceList.shuffle();
                }
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIndicator(newShuffleMode);

        // Update the last used shuffle mode setting
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as name() so getShuffleMode can read it back with valueOf.
                editor.putString(PLAYLIST_MODE_PREF, newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            // Show a toast
            showToast(toastMessage);
        }
    }

    /*
     * Updates the repeat indicator to the current repeat mode for the playlist.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ri = (ImageView) findViewById(R.id.indicator_repeat);
        if (ri != null) {
            int tintColor = this.tintColor;
            int drawable;

            switch (repeatMode) {
                case OFF:
                    drawable = R.drawable.ic_repeat_black_24dp;
                    break;

                // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted
                // with the accent, and OFF with tintColor.
                case ONE_TRACK:
                    drawable = R.drawable.ic_repeat_one_black_24dp;
                    tintColor = this.accentColor;
                    break;

                case ALL_TRACKS:
                    drawable = R.drawable.ic_repeat_black_24dp;
                    ri.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
                    tintColor = this.accentColor;
                    break;

                default:
                    drawable = R.drawable.ic_repeat_black_24dp;
                    break;
            }

            ri.setImageDrawable(getResources().getDrawable(drawable));
            ri.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the repeat mode in the player
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        // Update the service
        if (mService != null) {
            // The service, the playlist and preferences are all updated. getRepeatMode reads
            // preferences first, so the stored value is what later reads return.
            mService.setRepeatMode(newRepeatMode);
        }

        // Update the playlist if we have one
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Update the repeat mode indicator
        updateRepeatIndicator(newRepeatMode);

        // Update the last used repeat mode setting
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as name() so getRepeatMode can read it back with valueOf.
                editor.putString(REPEAT_MODE_PREF, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            // Show a toast
            showToast(toastMessage);
        }
    }

    /*
     * Displays a confirmation dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /*
     * Updates the play/pause button(s) to the current state.  The isPlaying
     * flag can make the determination tied to a specific event.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update the play button
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

        // The controls live in the playback bar inflated from the stub, so they are looked up on
        // first use. Exactly one of play and pause is visible at a time.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // The flag passed in counts only when the service is on this list, so events for another
        // list always show the play button.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Determines whether the specified HTML code matches the last saved HTML
     * code.  Returns true if there's newly-received HTML.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null) {
            // A null value always counts as not new, so a null URL never starts a metadata fetch.
            isNew = !html.equals(lastBadHtml);
        }

        return isNew;
    }

    /*
     * Checks whether the cached file for the given path exists.
     */
    private boolean cachedFileExists(String path) {
        // Each test guards the next: cacheService is null until the cache service connects, and an
        // empty path is never turned into a file.
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /*
     * Requests authorization to modify the system settings.  Called
     * to grant authority to set the ringtone, alarm or notification sound.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Start the authorization process
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings screen for this app, so it must
                            // match the application id.
                            intent.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));

                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do nothing
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /*
     * Hands the new playlist to the service. When the service's list matches
     * it, the service's current track is selected in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (mService != null && newPlaylist != null) {
            Playlist servicePlaylist = mService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service's list equals the activity's current one, no index search is
                // done and newPlaylist keeps its own current index. When the service is on a
                // different list entirely, the method returns without giving the service the new
                // list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by URL. An index of -1 leaves the new list's
                    // current index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), mService.getCurrentItem())) {
                        AudioItem currentItem = mService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // playerState is copied whenever the service holds any list, so the new list
                // reports the service's real state.
                newPlaylist.playerState = mService.getState();
            }

            // Also reached when the service has no list yet. Every hand-over here resets
            // startIndex to 0.
            mService.setPlaylist(newPlaylist);
            mService.errorCount = 0;
        }
    }

    /*
     * Displays a quick toast message. We use a pre-existing toast in order
     * to change the text, which lets us avoid the accumulation that occurs
     * when a brand new toast object is displayed with its own message.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing. One Toast is reused, so a new message replaces the
        // visible one instead of queueing behind it.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Create an empty toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                // Change the text and show the toast
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Applies colors to some of the widgets according to the supplied color.
     * Passing -1 takes the accent color from the toolbar theme.
     */
    private void applyTheme(int swatchColor) {
        // Set the accent color
        if (swatchColor == -1) {
            // Use the toolbar theme for the accent color, if we have one
            int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            // Without a toolbar theme, a -1 argument leaves accentColor at its previous value,
            // which starts as the field default.
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
                accentColor = primaryColor;
            }
        }
        else {
            accentColor = swatchColor;
        }

        // Set the tint color the same as the accent
        tintColor = accentColor;

        // Check for a custom toolbar theme
        int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        // With a toolbar theme, the shuffle and repeat indicators use a tint made from the
        // toolbar's primary color and the accent. All other controls use the accent itself.
        if (toolbarThemeId != 0) {
            int foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
            int backgroundColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeId), accentColor);

            // Use this color for the shuffle and repeat indicators
            tintColor = backgroundColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /*
     * Sets one of phone ringtone, notification sound and alarm tone.
     */
    private void setRingtone(int trackIndex, int ringtonesToSet) {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, then phone service. Each failure shows its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the audio item corresponding to the selected context
                // menu item
                AudioItem selectedAudioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedAudioItem = playlist.getItem(trackIndex);
                }

                // Do we have an audio item?
                if (selectedAudioItem != null) {
                    // Don't allow live streams to be set as ringtone/alarm tone/notification sound
                    if (!selectedAudioItem.source.isLive()) {
                        // Only the ringtone (type 1) needs phone service. Notification and alarm
                        // sounds can be set on devices without it.
                        if (hasPhoneService() || ringtonesToSet != 1) {
                            // Start the SetRingtoneService
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                            intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", ringtonesToSet);
                            startService(intent);
                        }
                        else {
                            // It's not possible to set the ringtone because
                            // this device doesn't have phone service (e.g. a tablet)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // It's not possible to set a live stream as ringtone/alarm tone/notification sound
                        String ringToneType = getRingtoneTypeName(ringtonesToSet);
                        String message = getString(R.string.unable_to_set_live_stream, ringToneType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringToneType = getRingtoneTypeName(ringtonesToSet);
            String message = getString(R.string.unable_to_set_no_external_storage, ringToneType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /*
    * Responds to a change in the position of the seek bar.
    */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. setProgress calls from progressRunnable and the
            // broadcasts also fire this listener, but with fromUser false.
            if (fromUser) {
                // Set the playback position to match the seek bar
                if (mService != null) {
                    // The service seeks only when it is on this list; otherwise only the time
                    // label follows the thumb.
                    if (isCurrentPlaylistPlaying()) {
                        mService.seekTo(progress);
                    }

                    // Update the elapsed time
                    String currentTimeStr = TimeFormat.format(progress);
                    setCurrentTimeText(currentTimeStr);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }
    };

    /*
     * Updates the seek bar and elapsed time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mService != null && seekBar != null) {
                int position = mService.getPosition();

                // -1 means the service has no position, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The runnable reposts itself every 1000 ms only while the service plays. Once
                // paused or stopped the loop ends, and setupSeekBar starts it again.
                if (mService.isPlaying()) {
                    seekBar.postDelayed(Audio559883.this.progressRunnable, 1000);
                }
            }
        }
    };

    /*
     * Sets the label for the total track time
     */
    private void setTotalTimeText(String trackTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(trackTime);
        }
    }

    /*
    * Starts playback on the specified track in the playlist.
    */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The selection moves even when no service is bound, so the list shows the chosen
            // track.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get a reference to the selected audio item
        AudioItem selectedAudioItem = null;

        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            selectedAudioItem = (AudioItem) listAdapter.getItem(trackIndex);
        }

        // Do we have an audio item?
        if (selectedAudioItem != null && mService != null) {
            // Make sure the service knows what playlist is playing
            mService.setPlaylist(playlist);
            // Each time the activity hands over its list, startIndex goes to 0 and state restore
            // is turned off.
            mService.errorCount = 0;
            mService.setAutoPlay(false);
            // Build the intent to send the audio service
            Intent intent = new Intent(mService.getPlayAction(), null,
                this, mService.getClass());

            // Add the index of the selected track in the current playlist
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX",
                trackIndex);
            // The same intent both starts and, if needed, binds the service. Starting it keeps it
            // running after onStop unbinds.
            startService(intent);

            // Forces the title to be replaced.
            titleView = null;

            // Bind to the service if we're not already bound
            if (!isBound) {
                // isBinding stops onStart from binding a second time before onServiceConnected
                // sets isBound.
                isBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /*
     * Sets a text label to display the current track time.
     */
    private void setCurrentTimeText(String trackTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    /*
     * Gets the event name key for the analytics event.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Gets the appropriate name for the ringtone type.
     *
     * type - The type of ringtone to return (1 for the ringtone,
     * 2 for the notification sound, 4 for the alarm sound)
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringToneType;

        switch (ringtoneType) {
            case 1:
                ringToneType = getString(R.string.ringtone);
                break;

            case 2:
                ringToneType = getString(R.string.notification_sound);
                break;

            case 4:
                ringToneType = getString(R.string.alarm_sound);
                break;

            default:
                // Only 1, 2 and 4 are valid; setRingtone and its callers never pass another value.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringToneType;
    }

    /*
     * Show the track title
     */
    private void setTrackTitle(String title) {
        // Save the new title for later
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /*
     * Starts refreshing the current playlist.
     */
    private void expandPlaylist() {
        // Create an intent to use to communicate with the playlist manager
        final Intent plIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio559883_PlaylistManager.class);

        // Get an expander to build the playlist
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = PLAYLIST_KEY;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();

        // Store the playlist so we can retrieve it once background loading
        // completes.
        Audio559883_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Add the fields from the playlist to refresh
        plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio559883_track_files);
        plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio559883_track_titles);
        plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio559883_track_descriptions);
        plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio559883_track_types);
        plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);
        // The save request travels with the expand command. The PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the command to refresh the play list
        startService(plIntent);

        // Display the refresh spinner
        showRefreshSpinner();
    }

    /*
     * Refreshes the playlist view. This happens both as the result of a completed
     * playlist refresh and as a consequence of actively replacing the playlist in
     * the player.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create the recycler view adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The adapter is created once. Later refreshes only swap its playlist, so the view keeps
        // the same adapter.
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio559883);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter listAdapter = (TrackListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Get the saved list position and scroll back to that position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // This is the row savePlaybackState stored, or 0 when none was saved.
            int listIndex = prefs.getInt(LIST_POSITION_PREF, 0);

            if (llm != null) {
                llm.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && mService != null) {
            if (autoPlayTrack >= 0) {
                // We have an auto play track. Kick off play if we're not currently
                // playing or if we are playing a different list.
                boolean alreadyPlaying = playlist.matches(mService.getPlaylist());

                // Auto play starts only when the service is stopped, or paused on a different
                // list. A service that is playing, or paused on this list, keeps its state.
                // autoPlayTrack goes back to -1 either way, so each request is used once.
                if (mService.isStopped() || (mService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // With no track request and no pending auto play there is nothing to start.
                if (!pendingAutoPlay) {
                    return;
                }

                // Are we still on the same list?
                boolean alreadyPlaying = playlist.matches(mService.getPlaylist());

                if (mService.isStopped() || (mService.isPaused() && !alreadyPlaying)) {
                    // Start from the first song in the list.
                    playTrack(0);
                }
            }

            // Both requests are used up only when a playlist and a bound service both exist.
            // Otherwise they wait, and onServiceConnected runs the same check.
            pendingAutoPlay = false;
        }
    }

    /*
     * Retrieves our SharedPreferences object.
     */
    private SharedPreferences getPreferences3() {
        // Repeat and shuffle modes live in the file named by PLAYER_ID. List position, player
        // state and current track go to the activity's own getPreferences file. Reading a key from
        // the wrong file returns its default.
        return getSharedPreferences(PLAYER_ID, MODE_PRIVATE);
    }

    /*
     * Gets the current repeat mode from the audio player.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get the last used repeat mode. This is useful for making sure
        // that we're in sync with the service when it's not running.
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            // valueOf never returns null, so the fallback chain below runs only when prefs is
            // null. The stored string must be a RepeatMode constant name. setRepeatMode writes
            // name(), which keeps the two in step. OFF is the default when nothing is stored.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }

        // If that didn't work, get it from the playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (mService != null) {
                repeatMode = mService.getRepeatMode();
            }
            else {
                // Default to repeat off
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /*
     * Gets the current shuffle mode.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;

        // Get the last used shuffle mode. This is useful for making sure
        // that we're in sync with the service when it's not running.
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            // Same rule as getRepeatMode: the fallbacks run only when prefs is null, and the
            // stored value must be a PlayOrder name. SEQUENTIAL is the default.
            shuffleMode = Playlist.PlayOrder.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        // If that didn't work, get it from the playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            }
            else if (mService != null) {
                shuffleMode = mService.getPlayOrder();
            }
            else {
                // Default to sequential
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /*
     * Responds to a change in audio cache status
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache's new state at once; the sync task then checks it against the files.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio559883.this;
                cacheSyncTask.execute();
            }
        }
    }

    /*
     * Saves the current state of the player so that it can be recreated
     * when the user returns.
     */
    private void savePlaybackState() {
        if (llm != null) {
            // Get the index of the first fully visible view
            int listIndex = llm.findFirstCompletelyVisibleItemPosition();
            // If no row is fully visible, 0 is stored, so refreshPlaylistView scrolls back to the
            // top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the list index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_POSITION_PREF, listIndex);

                    // Save the player state and current track index
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists;
                        // otherwise the old values stay.
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    // Flush the writes
                    editor.commit();
                }
            }
        }
    }

    /*
     * Determines whether the current playlist is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;

        // Determine whether the playlist is playing
        if (mService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                // "Playing" here only means the service holds the same list (isSameList), whatever
                // its state. A paused or stopped service on this list still counts, so callers
                // that need real playback also check isPlaying or the state.
                if (playlist.matches(servicePlaylist)) {
                    isPlaying = true;
                }
            }
        }

        return isPlaying;
    }

    // If not Android M, this method will always return true.
    private boolean canWriteSettings() {
        boolean hasPermission;

        // Before Android M, write-settings is granted at install, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /*
     * Determines whether the device has phone service. Devices like
     * tablets without a phone radio will return false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
        // no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Shows the spinner on the refresh button
     */
    private void showRefreshSpinner() {
        // If the menu item exists, the spinner starts at once. Otherwise refreshSpinning remembers
        // the request and onCreateOptionsMenu repeats it.
        if (refreshMenuItem != null) {
            // Show the spinner
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Show it once the menu item is ready
            refreshSpinning = true;
        }
    }

    /*
     * Hides the refresh spinner
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Hide the spinner
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared whether or not the item existed, so a later menu build does not start the
        // spinner again.
        refreshSpinning = false;
    }

    private void setupSeekBar() {
        // Get a reference to the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar and time labels are live only when the service is on this list.
            // Otherwise everything resets to 0:00 and no_track, and the bar is disabled.
            if (mService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (mService.isPrepared()) {
                    seekBar.setMax(mService.getDuration());

                    // Set the track title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when it is missing or shows no_track, so
                        // error or stream text set by broadcasts is kept.
                        setTrackTitle(mService.getNowPlayingText());
                    }

                    int position = mService.getPosition();
                    String positionString;

                    if (position != -1) {
                        // Set the progress indicator
                        seekBar.setProgress(position);
                        // Set the current time in seconds
                        positionString = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }

                    setCurrentTimeText(positionString);

                    // Set the total time in seconds
                    int duration = mService.getDuration();

                    // A duration of -1 shows 0:00.
                    String durationString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(durationString);

                    // Update the seek bar once a second
                    if (mService.isPlaying()) {
                        // Starts the once-a-second progress loop; it only runs while the service
                        // is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                // Update the play/pause buttons
                updatePlayPauseButtons(mService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Updates the playback controls and progress bar.
     */
    private void updatePlaybackUi() {
        setupSeekBar();
    }

    /*
     * Responds to incoming broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All broadcasts are ignored unless the service is on this activity's list, so another
            // player's events do not touch this screen. TRACK_CHANGED is registered in onStart but
            // has no branch here.
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState constant name for valueOf.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if (mService != null) {
                                setTrackTitle(mService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            resetBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Update the play/pause button
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;

                        case Paused:
                            // Update the play/pause button
                            updatePlayPauseButtons(false);

                            // Start the blinker
                            if (blinker != null) {
                                // The elapsed time flashes only while paused. Preparing, Playing
                                // and Stopped all call resetBlink, which leaves it shown.
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // Reset the track progress to 0
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            // Update the play/pause button
                            updatePlayPauseButtons(false);

                            resetBlink();

                            // Clear the title unless it already shows that there's no track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // A title that already reads no_track is left alone; any other
                                // title is blanked.
                                setTrackTitle("");
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {
                    // Set the progress
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        // Update the time
                        String positionString = TimeFormat.format(seekPosition);
                        setCurrentTimeText(positionString);
                    }
                }
                else if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Get the new "now playing" text
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text shows no_track instead of a blank title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else {
                        // While the service is stopped, new text is blanked unless the title
                        // already reads no_track. This matches the Stopped case, which clears the
                        // title.
                        if (mService != null &&
                            mService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {
                    // Display an error status
                    String errorMessage = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /*
     * Resets the blinker to the "on" state, stopping it first if needed.
     */
    private void resetBlink() {
        // Stopping needs the time view. The view is made visible again so a pause blink never
        // leaves it hidden.
        if (blinker != null &&
            currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Responds to clicks on items in the track list.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            // Start playing the track
            playTrack(trackIndex);

            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /*
     * Adds a context menu for the specified item in the list view.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            // Get the audio item corresponding to the selected context menu
            // item
            if (playlist.isValidIndex(trackIndex)) {
                // trackIndex becomes each item's id. onContextItemSelected reads it back, while
                // the group id picks the action.
                AudioItem selectedItem = playlist.getItem(trackIndex);

                if (selectedItem != null) {
                    // Add the menu header based on the selected item
                    String title = selectedItem.title;
                    contextMenu.setHeaderTitle(title);
                    // Track Info
                    contextMenu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone
                if (ringtoneEnabled && hasPhoneService()) {
                    // The ringtone item appears only on devices with phone service, matching the
                    // check in setRingtone.
                    contextMenu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
                }
                // Notification sound
                if (notificationEnabled) {
                    contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex,
                        0, R.string.audio_context_menu_notification_sound);
                }
                // Alarm sound
                if (alarmEnabled) {
                    contextMenu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex,
                        0, R.string.audio_context_menu_alarm_sound);
                }
                // Share with friends
                if (shareTrackEnabled) {
                    contextMenu.add(CONTEXT_MENU_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    /*
     * Gets the activity title for use in analytics reporting.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio559883_activity_title);
        return activityTitle;
    }

    /*
     * Gets the activity type for analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /*
     * Gets an array built of the full class names of parents to this activity
     * for programmatically navigating to the parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Tells whether this activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * Gets a flag indicating whether the configuration allows us to reach the
     * parent.
     */
    @Override
    protected boolean isParentReachable() {
        ParentChecker checker = parentChecker;
        boolean reachable = checker.isReachable(this, "material");
        return reachable;
    }

    /*
     * Tells whether this activity handles the custom window color itself.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * Tells whether the toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Receives the result of the write settings request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission passes to
        // startActivityForResult. resultCode is not read; instead canWriteSettings checks the
        // permission again. On success the stored request resumes at the storage step. On failure
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. A dialog cancel or an earlier result
                // resets them to -1, and that ends the chain here.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    * Passes the back press on to the superclass.
    */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
    * Executes actions in response to a button click.
    */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Handle clicks individually
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play button. Start playback on the track
                if (mService != null) {
                    // Make sure the Audio service is playing the current list.
                    mService.setPlaylist(playlist);
                    mService.errorCount = 0;

                    // Start playing the selected track
                    Intent intent = new Intent(mService.getPlayAction(), null,
                        this, mService.getClass());
                    // With no playlist the service is given index 0. The play button always sends
                    // player type 0.
                    intent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause button
                if (mService != null) {
                    // Pause playback
                    Intent intent = new Intent(mService.getPauseAction(), null,
                        this, mService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                // Stop button
                if (mService != null) {
                    // Stop playback
                    Intent intent = new Intent(mService.getStopAction(), null,
                        this, mService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous button
                if (isCurrentPlaylistPlaying()) {
                    // Previous and next reach the service only when it is on this list.
                    Intent intent = new Intent(mService.getPreviousAction(), null,
                        this, mService.getClass());
                    startService(intent);
                }
                else {
                    // Jump to the previous track in the static list
                    if (playlist != null) {
                        // Otherwise they just move the selection in the local list and redraw it;
                        // nothing plays.
                        playlist.previous();

                        // Adjust the list view for the track change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Next button
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(mService.getNextAction(), null,
                        this, mService.getClass());
                    startService(intent);
                }
                else {
                    // Advance to the next track in the static list
                    if (playlist != null) {
                        playlist.next(Playlist.ChangeReason.MANUAL);

                        // Adjust the list view for the track change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle mode indicator
                String toastMessage;
                // A two-state toggle: any mode other than SEQUENTIAL turns shuffle off.
                Playlist.PlayOrder newShuffleMode;

                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    // Shuffling on
                    newShuffleMode = Playlist.PlayOrder.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    // Shuffling off
                    newShuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }

                // Set the new shuffle mode
                setShuffleMode(newShuffleMode, toastMessage);
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat mode indicator
                String toastMessage;
                // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode newRepeatMode;

                // Toggle the repeat mode
                switch (getRepeatMode()) {
                    case OFF:
                        // Next mode repeats the current song
                        toastMessage = getString(R.string.repeating_current_song);
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, toastMessage);
                        break;

                    case ONE_TRACK:
                        // Next mode repeats all songs
                        toastMessage = getString(R.string.repeating_all_songs);
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, toastMessage);
                        break;

                    case ALL_TRACKS:
                        // Next mode turns repeat off
                        toastMessage = getString(R.string.repeat_is_off);
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, toastMessage);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /*
     * Responds to a context menu selection from the playlist view.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the ID of the selected item. The item ID holds the audio item index
        int resourceId = item.getItemId();

        if (resourceId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // The item id carries the track's playlist index and the group id carries the action. This
        // matches how onTrackContextMenu adds its items. An id of -1 has already gone to the
        // superclass above.
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                // Set the selected track as the ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants in a row: first write-settings, then
                    // external storage. Write-settings goes through the system screen and comes
                    // back in onActivityResult with code 50. Storage is handled in
                    // handleStoragePermission. The same request code travels through both steps so
                    // the chosen type is not lost.
                    if (canWriteSettings()) {
                        handleStoragePermission(STORAGE_PERMISSIONS_CODE, resourceId);
                    }
                    else {
                        // Request permission to save the ringtone.
                        requestWriteSettingsPermission(STORAGE_PERMISSIONS_CODE, resourceId);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                // Set the selected track as the notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_PERMISSIONS_CODE, resourceId);
                    }
                    else {
                        // Request permission to save the notification sound.
                        requestWriteSettingsPermission(RINGTONE_PERMISSIONS_CODE, resourceId);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                // Set the selected track as the alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_PERMISSIONS_CODE, resourceId);
                    }
                    else {
                        // Request permission to save the alarm sound.
                        requestWriteSettingsPermission(ALARM_PERMISSIONS_CODE, resourceId);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                // Share with friends
                if (shareTrackEnabled) {
                    Intent shareIntent = null;
                    int error = 0;

                    // Get the selected item
                    if (playlist != null) {
                        // Get item details
                        AudioItem selectedItem = playlist.getItem(resourceId);
                        if (selectedItem != null) {
                            String shareMessage = buildNowPlayingText(selectedItem);

                            // Use a default message if we don't have "now playing" text
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));
                            }

                            // Build the intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        error = R.string.error_no_playlist;
                    }

                    // Share the item or display an error
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                // Show track info
                if (playlist != null) {
                    // Get item details
                    AudioItem selectedItem = playlist.getItem(resourceId);

                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // Show the progress dialog while the track info is
                        // fetched in the background
                        pendingItem = selectedItem;
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(resourceId);
                    if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next.
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent
                        // whose request code and filterEquals intent match, and that one keeps its
                        // old extras. Fresh codes make sure TRACK_INDEX, PLAYLIST_ID and TITLE are
                        // the ones set here.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // Build the intent that plays the track once it's downloaded
                        Intent playIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", resourceId);
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio559883_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio559883_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        // A null result means no PendingIntent could be made; the user gets an
                        // error toast and no download starts.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // If the cache service is bound, the request goes straight to it.
                        // Otherwise AudioCacheService is started with the same URL and the same
                        // autoplay PendingIntent in the intent extras.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            // Create a new intent to download the data
                            Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        String eventName = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(resourceId);
                    if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(resourceId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            // Both groups play the track.
            case 15: {
                // Play the track
                playTrack(resourceId);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }

            case 16:
                // Pause the track if it's the current one
                if (mService != null && playlist != null
                    && playlist.matches(mService.getPlaylist()) && playlist.canPlayIndex(resourceId)) {
                    // Pause and stop act only on the track that is current in the service's copy
                    // of this list. Other rows do nothing.
                    mService.errorCount = 0;
                    mService.setAutoPlay(false);
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop the track if it's the current one
                if (mService != null && playlist != null
                    && playlist.matches(mService.getPlaylist()) && playlist.canPlayIndex(resourceId)) {
                    mService.errorCount = 0;
                    mService.setAutoPlay(false);
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Move the track back to the beginning
                if (mService != null && playlist != null) {
                    boolean positionReset = false;

                    // The current track is seeked to 0 in the service, and its cached position is
                    // reset too. Any other track only has its cached position reset, which needs
                    // cacheService.
                    if (playlist.matches(mService.getPlaylist()) && playlist.canPlayIndex(resourceId)
                            && AudioItem.areSame(playlist.getItem(resourceId), mService.getCurrentItem())) {
                        mService.errorCount = 0;
                        mService.setAutoPlay(false);
                        mService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.uriAt(resourceId), 0);
                        }
                        positionReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.uriAt(resourceId), 0);
                        positionReset = true;
                    }

                    // The list is redrawn only when a position was actually reset.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached track data
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(resourceId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        }
                        else {
                            // Create a new intent to delete the data
                            Intent intent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            // Add the URL of the item whose data to delete
                            intent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI",
                                selectedItem.uri);

                            // Start the delete process
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /*
     * Responds to the creation of this activity. Sets up the click listeners
     * for the playback controls and the shuffle and repeat indicators.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio559883_activity_title);

        // Inflate the playback bar and set up the controls
        ViewStub playbackBarStub = (ViewStub) findViewById(R.id.music_controls);

        if (playbackBarStub != null) {
            playbackBarStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            playbackBarStub.setInflatedId(View.NO_ID);
            View inflated = playbackBarStub.inflate();

            if (inflated == null) {
                playbackBarStub.setVisibility(View.GONE);
            }
        }

        // Get the buttons and Register callback methods on the playback bar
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

        // Handle clicks on the shuffle and repeat mode indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        // -1 means the theme id has not been resolved yet.
        if (defaultIconColor == -1) {
            defaultIconColor = AppIcons.getDefaultColor(this);
        }

        // Determine if we're showing the track info dialog
        boolean isFetchingTrackInfo = false;

        // These keys must match the ones onSaveInstanceState writes, spelling included.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isFetchingTrackInfo = pendingItem != null;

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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether we got a play request
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // -1 means no auto play request. refreshPlaylistView or onServiceConnected uses it,
            // whichever first finds both a playlist and a bound service.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);

            boolean startFromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Initialize the list view
        if (!Audio559883_PlaylistManager.isLoading(this)) {
            // Check whether the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559883_track_types, R.array.Audio559883_track_files);

            // An expandable list is loaded in the background and arrives through
            // PlaylistManagerReceiver. A static list is built here at once from the resource
            // arrays and shown straight away.
            if (playlistExpandable) {
                // Load the playlist, expanding it if needed
                needRefresh = true;
                // Create an intent to load the playlist
                final Intent plIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.action.LOAD", null,
                    this, Audio559883_PlaylistManager.class);
                plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

                long maxAge;

                // A max age of 0 is sent while the track info dialog is open or its data is being
                // fetched.
                if (showingTrackInfo || isFetchingTrackInfo) {
                    maxAge = 0;
                }
                else {
                    // 24 * 3600 * 1000 = 86,400,000 ms.
                    maxAge = 24 * 3600L * 1000L;    // Freshness threshold of 1 day
                }

                // Send the command to load the playlist
                plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(plIntent);
            }
            else {
                // Use a static list

                // Get an expander to build the playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio559883_track_files,
                    R.array.Audio559883_track_titles,
                    R.array.Audio559883_track_descriptions,
                    R.array.Audio559883_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.playOrder = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerName = getClass().getName();

                playlist = trackExpander.build();

                // Show the playlist
                refreshPlaylistView();
            }
        }
        else {
            // Initialize the playlist
            if (savedInstanceState == null) {
                // Check whether the playlist needs expanding
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559883_track_types, R.array.Audio559883_track_files);
                needRefresh = playlistExpandable;
            }

            // While the manager is still loading, no new load starts; the result comes through the
            // receiver. playlistExpandable is recomputed only on a fresh start; after recreation
            // it comes from the saved state.
            if (Audio559883_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress indicator in the action bar
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // This runs last so the inflated playback controls exist. -1 takes the accent from the
        // toolbar theme until onToolbarSwatchReady passes a swatch color.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // Both ways of closing clear showingTrackInfo. onSaveInstanceState
                            // stores it, and onCreate uses it to choose the playlist max age.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (currentTask != null) {
                            // Cancelling stops the fetch only when a task is running. Removing
                            // dialog 3 makes the next showDialog(3) build it fresh and prepare it
                            // again.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /*
     * Initializes the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the default menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share menu
        if (shareMenuEnabled) {
            //Add the share menu
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                //Show as action and add icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        // Add the refresh button, if configured
        if (needRefresh) {
            // The refresh item is kept only when needRefresh is set. Otherwise it is removed and
            // refreshMenuItem cleared, so the spinner calls do nothing.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean superResult = super.onCreateOptionsMenu(inflater, menu, false);
        return superResult;
    }

    /*
     * Responds to the loading of ads after a short delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
    }

    /*
     * Cleans up when the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // Stop background tasks
        if (currentTask != null) {
            // cancel(true) keeps AsyncTask from running onPostExecute after the activity is gone.
            currentTask.cancel(true);
            currentTask = null;
        }

        // Clear references
        pendingItem = null;
        mService = null;

        // Forward along the call
        super.onDestroy();
    }

    /*
     * Responds to selections from the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assume the event will be handled
        boolean itemMatched = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Show a message that there's no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // Set the new repeat mode to match the selected item
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                }
                else {
                    // The repeat items need a playlist. Without one, the selection goes on to the
                    // superclass.
                    itemMatched = false;
                }
                break;

            case R.id.repeat_mode_off:
                // Turn repeat mode off
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                }
                else {
                    itemMatched = false;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat the current track
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                }
                else {
                    itemMatched = false;
                }
                break;

            // savePlaybackState runs before expandPlaylist so the list position and current index
            // are stored before the list is replaced. refreshPlaylistView scrolls back to that
            // position afterwards.
            case R.id.refresh:
                // Save the track and player state before refreshing
                savePlaybackState();

                // Refresh the playlist
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                // Turn shuffle mode off
                Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
                // itemMatched is set to false so the superclass also handles the shuffle item.
                setShuffleMode(mode, null);

                // Let the superclass handle the selection as well
                itemMatched = false;
                break;

            case R.id.shuffle_mode_on:
                // Turn shuffle mode on
                mode = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(mode, null);

                // Let the superclass handle the selection as well
                itemMatched = false;
                break;

            case R.id.stop:
                // Stop Audio
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null,
                        this, mService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                // Share button
                String playingInfo = "";
                Intent shareIntent;

                // Get the title of the currently-playing audio item
                // or the selected item
                if (mService != null && mService.isPrepared()) {
                    // The share text uses what the service is playing first, then the list's
                    // selected item, and finally the app name.
                    String title = mService.getNowPlayingText();
                    // The no_track label is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = mService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Append the item's URL
                        if (playingInfo.length() > 0) {
                            playingInfo += " ";
                        }
                        playingInfo += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    // The playlist isn't playing. Get the currently selected
                    // song if there is one.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        playingInfo = buildNowPlayingText(nowPlayingItem);
                    }
                }

                // Use a default message if we don't have "now playing" text
                if (playingInfo.length() == 0) {
                    playingInfo = getString(R.string.listening_to, AppIcons.getAppName(this, defaultIconColor));
                }

                // Build the intent
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingInfo);
                startActivity(shareIntent);
                break;

            default:
                itemMatched = false;
                break;
        }

        if (!itemMatched) {
            itemMatched = super.onOptionsItemSelected(item);
        }

        return itemMatched;
    }

    /*
     * Pauses processing while the activity isn't visible to the user.
     */
    @Override
    protected void onPause() {
        // Let the superclass do its thing
        super.onPause();

        // Save the current playback state in case the service
        // goes away.
        savePlaybackState();

        // Clear the configuration change flag
        configChanging = false;
    }

    /*
     * Responds to the display of a dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is the track info and dialog 3 is the progress dialog shown while it is
        // fetched.
        if (id == 2) {
            // Fill in the track info
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String trackTitle = Audio559883.this.trackTitle;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(trackTitle);
                }

                // Set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each row is hidden when its text is empty. Artist, album and year are always
                // blank after fillTrackInfo, so those rows stay hidden.
                if (trackArtist != null && trackArtist.length() > 0) {
                    // Show
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide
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

                // Set the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    // Show
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide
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

                // Set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    // Show
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide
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

                // Set the Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    // Show
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Set the description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    // Show
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Post a runnable to scroll to the previous location
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text. trackInfoScrollY is 0 for a newly opened dialog and
                            // the saved value after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    // Hide
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // For a live stream the fetch runs only when the item URL differs from
                // lastBadHtml. A matching or null URL shows the dialog with AudioResult.empty().
                if (item.source.isLive()) {
                    // Live stream. Only fetch the info if the HTML is new.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        BackgroundTaskListener listener = new BackgroundTaskListener() {
                            @Override
                            public void onAsyncTaskCompleted(Object trackResult) {
                                showTrackInfo(item, (AudioResult) trackResult);
                            }
                        };

                        AudioUrlAnalysisTask task = new AudioUrlAnalysisTask(listener);
                        currentTask = task;
                        String urlString = item.uri;
                        task.execute(urlString);
                    }
                    else {
                        // Show track info dialog without metadata
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    BackgroundTaskListener listener = new BackgroundTaskListener() {
                        @Override
                        public void onAsyncTaskCompleted(Object trackResult) {
                            showTrackInfo(item, (AudioResult) trackResult);
                        }
                    };

                    if (item.isAsset()) {
                        // Open an asset file
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist.audioFolder;

                            // Asset names are relative to playlist.audioFolder when it is set. For
                            // example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // Open the file
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor afd = assetManager.openFd(filename);
                            // Kick off the loader
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, just
                            // without metadata. The call is posted so it runs after
                            // onPrepareDialog returns.
                            e.printStackTrace();

                            // Could not open the asset file
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show the dialog with no track info
                                        showTrackInfo(item, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Fetch the metadata in the background
                        AudioMetadataTask task = new AudioMetadataTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch. The progress dialog is removed
                // on a later pass of the handler, not during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to fetch; close the progress dialog
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /*
    * Updates the menu items to match the current player settings.
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode
        MenuItem playlistModeParent = menu.findItem(R.id.shuffle_mode);
        if (playlistModeParent != null) {
            // Get the sub menu
            SubMenu playOrderMenu = playlistModeParent.getSubMenu();

            if (playOrderMenu != null) {
                // Get the currently-selected menu item
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "shuffle on" item.
                int playOrderResource = shuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playOrderItem = playOrderMenu.findItem(playOrderResource);

                if (playOrderItem != null) {
                    playOrderItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode
        MenuItem repeatModeParent = menu.findItem(R.id.repeat_mode);
        if (repeatModeParent != null) {
            // Get the sub menu
            SubMenu repeatModeMenu = repeatModeParent.getSubMenu();

            if (repeatModeMenu != null) {
                // Get the currently-selected menu item
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the "off" item if the switch matches nothing.
                int repeatModeResource = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeResource = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeResource = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeResource = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeResource);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handles permission grants and denials for setting the ringtone,
     * notification sound or alarm sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Each case sets a sound only if grantResults is non-empty and its first entry is
            // granted. An empty array, as for an interrupted request, sets nothing.
            case STORAGE_PERMISSIONS_CODE:
                // The request to set the ringtone was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;

            case RINGTONE_PERMISSIONS_CODE:
                // The request to set the notification sound was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;

            case ALARM_PERMISSIONS_CODE:
                // The request to set the alarm was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;

            default:
                // Check other permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the request code after completion
        pendingRequestCode = -1;
        // The pending values are cleared after every result, including codes passed to the
        // superclass, so an old request cannot resume later.
        pendingRingtoneType = -1;
    }

    /*
    * Responds to bringing the activity to the foreground when it's already
    * been started.
    */
    @Override
    protected void onRestart() {

        // Let the superclass do its thing
        super.onRestart();

        // Refresh the ads
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /*
     * Responds to resuming the activity after it's been shut down or thrown
     * out of memory.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Responds to resuming the activity when the user returns to the activity.
     */
    @Override
    protected void onResume() {
        // Let the superclass do its thing
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set the flag indicating we're changing the configuration
        configChanging = true;
        // configChanging is set only here and cleared again in onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle). The Bundle will be passed to both
     * onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Let the superclass do its thing
        super.onSaveInstanceState(savedInstanceState);

        // Save the metadata task info
        if (pendingItem != null) {
            // pendingItem is saved only while a fetch is outstanding. onCreate treats its presence
            // as a fetch still in progress.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live view so onPrepareDialog can restore it
                // after recreation.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info data
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /*
     * Reconnects to the service when the activity is started.
     */
    @Override
    protected void onStart() {
        //Let the superclass handle it
        super.onStart();

        // Get the player from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we're not already bound
        if (!isBound && !isBinding) {
            // isBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            isBinding = true;

            // Create an intent to start the service
            Intent intent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
            // Bind to the service and create it if necessary
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
        }

        // Register the audio progress listener
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls all three, so every start registers them once.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the ringtone listener
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the playlist manager listener
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the play/pause buttons
        updatePlaybackUi();
    }

    /*
     * Executes code in response to the activity being stopped.
     */
    @Override
    protected void onStop() {

        // Call the superclass method
        super.onStop();
        // The paused-time blink stops; onServiceConnected starts it again if still paused.
        resetBlink();

        // Save the current playlist unless it's already being saved.
        if (playlistExpandable && !Audio559883_PlaylistManager.isSaving(this)) {
            // Skipped when the manager is already saving.
            savePlaylist();
        }

        // Stop the sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (isBound || isBinding) {
            // isBinding is reset too, so the next onStart binds again.
            unbindService(playerConnection);
            isBound = false;
            isBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Unregister the audio progress listener
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone listener
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager listener
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear pointers to activity UI elements
        titleView = null;

        // Cached view references are dropped here and looked up again on next use.
        seekBar = null;

        // Stop the refresh spinner
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbarColor of -1 leaves the playback bar background unchanged. The accent is applied
        // in both cases.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playbackBarLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (playbackBarLayout != null) {
                playbackBarLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(accentColor);
    }

    /*
    * Does nothing when the user leaves the activity.
    */
    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * Saves the current playlist, including the state of the player.
     */
    private void savePlaylist() {
        // Create an intent to use to communicate with the playlist manager
        final Intent plIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.action.SAVE",
            null, this, Audio559883_PlaylistManager.class);

        // Add the file to save to
        plIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The list is placed with the manager before the SAVE command starts.
        Audio559883_PlaylistManager.setCurrentPlaylist(playlist);

        // Send the command to save the play list
        startService(plIntent);
    }

    @Override
    protected void setContentView() {
        // Inflate the view XML
        setContentView(R.layout.audio_main);
    }

    /*
     * Connection to the audio playback service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Save the binding
            mService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Save the flag
            isBound = true;

            // Update the UI
            updatePlaybackUi();

            // Make sure the playing indicator is blinking
            if (mService != null && isCurrentPlaylistPlaying() && mService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking the indicator
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                // If the service already holds a non-empty copy of the same list, the activity
                // adopts the service's instance so both share one object. If the service's list is
                // empty or missing, it gets the activity's list. If it holds a different non-empty
                // list, neither side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The activity and service are on the same list, so use
                        // the service's copy
                        playlist = servicePlaylist;
                        // startIndex and the restore flag are reset whenever the activity takes
                        // over or hands over the list.
                        mService.errorCount = 0;
                        mService.setAutoPlay(false);
                        // Update the adapter used by the recycler view
                        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    mService.setPlaylist(playlist);
                    mService.errorCount = 0;
                    mService.setAutoPlay(false);
                }

                // Are we auto-playing?
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (pendingAutoPlay) {
                    // Start playing the first track
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }

            // Reflect the current shuffle and repeat modes in the indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Save the flag
            isBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Save the binding
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Save the flag
            cacheBound = true;

            // Open the cache file
            cacheService.openFile("audio_cache.dat");

            // Merge in the entries from this player's cache file
            cacheService.mergeAndDelete("Audio559883_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Save the flag
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /*
     * Responds to the playlist being loaded or not loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            // Do nothing
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is using our playlist
                boolean sourcePlaying = mService != null && (mService.getPlaylist() == null || mService.getPlaylist().matches(playlist));

                // Get the current repeat mode and shuffle mode. We're going
                // to apply these to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                // sourcePlaying and the two modes above must be read before playlist is replaced
                // here. sourcePlaying compares the service's list with the old activity list, and
                // a service with no list counts as using ours. The modes come from preferences
                // first, so the loaded list takes the user's last choice instead of what was
                // stored with it.
                Playlist loadedPlaylist = Audio559883_PlaylistManager.getCurrentPlaylist();

                // Inherit the current modes
                if (loadedPlaylist != null) {
                    // A null loaded playlist leaves the current list, the service and the UI
                    // untouched.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Pass the new playlist to the service
                    syncServicePlaylist(playlist);

                    // Update the list view UI
                    refreshPlaylistView();

                    // Reflect the current shuffle and repeat modes in the
                    // indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the updated playlist to persistent storage
                    savePlaylist();

                    // Update the service's playlist if necessary
                    if (sourcePlaying) {
                        // This also hands the list over when syncServicePlaylist returned early,
                        // as long as the service had no list or the same list before the swap.
                        mService.setPlaylist(playlist);
                        mService.errorCount = 0;
                    }

                    // The controls are rebuilt after the service has its new list, because
                    // isCurrentPlaylistPlaying compares against it.
                    updatePlaybackUi();

                    // Make sure the playing indicator is blinking
                    if (mService != null && isCurrentPlaylistPlaying() && mService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the indicator
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service is using our playlist
                boolean sourcePlaying = mService != null && (mService.getPlaylist() == null || mService.getPlaylist().matches(playlist));

                // Get the current repeat mode and shuffle mode. We're going
                // to apply these to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                // Same ordering as the loaded branch: sourcePlaying and the modes are taken before
                // the expanded list replaces playlist. Unlike that branch, savePlaylist is not
                // called here.
                Playlist expandedPlaylist = Audio559883_PlaylistManager.getCurrentPlaylist();

                // Inherit the current modes
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Pass the new playlist to the service
                    syncServicePlaylist(playlist);

                    // Update the list view UI
                    refreshPlaylistView();

                    // Reflect the current shuffle and repeat modes in the
                    // indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service's playlist if necessary
                    if (sourcePlaying) {
                        // The spinner is hidden below even when no expanded list was returned.
                        mService.setPlaylist(playlist);
                        mService.errorCount = 0;
                    }
                }

                // Remove the refresh indicator
                hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev683406.app1001962.Audio559883.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the error based on the type
                String errorCode = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");

                // Only the ERROR action reaches this branch, since matching ERROR already rules
                // out PLAYLIST_SAVED. Only an expansion error changes the screen, by stopping the
                // spinner. Load and save errors are ignored.
                if (errorCode != null) {
                    // STATUS must be a PlaylistStatus constant name for valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /*
     * Responds to communication from the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            // Do nothing
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Synchronizes the status of tracks in the cache
     */
    final class CacheSyncTask extends AsyncTask {
        Audio559883 activity;

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        /*
         * Responds to the completion of the cache sync. If the playlist view
         * isn't null and changes have been made to the track status, refresh
         * the list view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run never redraws the list.
            if (!isCancelled()) {
                // doInBackground always returns a non-null Boolean, so unboxing it here is always
                // possible.
                Boolean cachedItemFound = (Boolean) result;

                if (cachedItemFound &&
                    activity.recyclerView != null) {
                    // Refresh the list view
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /*
         * Synchronizes entries in the cache file with the actual contents of
         * the file system.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            // True means at least one cache entry changed; only then does onPostExecute redraw the
            // list.
            boolean cachedItemFound = false;

            if (playlist != null && activity.cacheService != null) {
                // Check settings
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isDownloadEnabled();

                AudioService audioService = activity.mService;

                if (audioService != null) {
                    // Check whether the service is playing this playlist
                    boolean sourcePlaying = playlist.matches(audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() stands in for its
                    // current item. isCurrentTrack is only ever used together with sourcePlaying.
                    AudioItem currentCacheItem = sourcePlaying ?
                        audioService.getCurrentItem() : AudioItem.empty();

                    // Check each item in the playlist
                    int itemCount = playlist.size();
                    // isCancelled is checked for every item, so the cancel(true) in onStop ends
                    // the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            // Also check whether it's currently being played
                            String urlString = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentCacheItem);

                            // Check whether this item is cached
                            if (activity.cacheService.isTracked(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(urlString);

                                // Two cache fields are brought in line with the disk. A set
                                // downloaded flag is cleared when the file is gone. A DOWNLOADED
                                // status sets the flag again if the file exists, and drops to NONE
                                // if not.
                                if (cacheItem.downloaded) {
                                    // With the cache unavailable, every file counts as missing.
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.cachePath);

                                    if (!fileExists) {
                                        // The file has been removed. Reset the status flag.
                                        activity.cacheService.setDownloadedFlag(urlString, false);
                                        cachedItemFound = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the file still exists
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.cachePath);

                                    if (fileExists) {
                                        // Set the download flag
                                        activity.cacheService.setDownloadedFlag(urlString, true);
                                    }
                                    else {
                                        // Reset the status to none
                                        activity.cacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                    }

                                    cachedItemFound = true;
                                }

                                // Check if it's queued for download
                                if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    // Queued for download. Download the file.
                                    if (item.isPlayable()) {
                                        // A QUEUED item starts downloading only with auto download
                                        // on, and only when it is cacheable and not a live stream.
                                        // A PLAYING or STREAMING status becomes STOPPED unless the
                                        // item is the service's current track on this list.
                                        if (!item.source.isLive()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    // Check whether it's really playing
                                    if (!sourcePlaying || !isCurrentTrack) {
                                        // Stopped without updating the status flag
                                        activity.cacheService.setStatus(urlString, CacheItem.CacheState.STOPPED);
                                        cachedItemFound = true;
                                    }
                                }
                            }

                            // See if it's currently playing or paused
                            if (sourcePlaying && isCurrentTrack) {
                                // The current track's status comes from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    // Playing. It could be streaming or a local file.
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    // Paused
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // Any other service state leaves the current track's status as
                                    // it is.
                                    continue;
                                }

                                activity.cacheService.setStatus(urlString, state);
                                cachedItemFound = true;
                            }
                        }
                    }
                }
                else {
                    // The audio service isn't running

                    // Check each item in the playlist
                    int itemCount = playlist.size();
                    // Without the service only the file checks run; play status and queued
                    // downloads are not touched.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            // Check whether this item is cached
                            String urlString = item.uri;
                            if (activity.cacheService.isTracked(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(urlString);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.cachePath);

                                    if (!fileExists) {
                                        // The file has been removed. Reset the status flag.
                                        activity.cacheService.setDownloadedFlag(urlString, false);
                                        cachedItemFound = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the file still exists
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.cachePath);

                                    if (fileExists) {
                                        // Set the download flag
                                        activity.cacheService.setDownloadedFlag(urlString, true);
                                    }
                                    else {
                                        // Reset the status to none
                                        activity.cacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                    }

                                    cachedItemFound = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Return the result
            return new Boolean(cachedItemFound);
        }
    }
}
