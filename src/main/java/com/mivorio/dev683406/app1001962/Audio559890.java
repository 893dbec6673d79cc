/*
 * Runs a screen for a playlist of audio tracks. It shows a track list, a control bar with play,
 * pause, previous, next, a seek bar and shuffle and repeat indicators, a track-info dialog, and
 * per-track context actions for system sounds, sharing and caching. Playback and caching live in
 * AudioService and AudioCacheService, which onStart binds and onStop unbinds; their local
 * broadcasts reach the inner receivers, which update the views. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio559890_PlaylistManager, whose
 * broadcasts replace currentPlaylist and hand it to the player. Shuffle and repeat modes live in
 * shared preferences and are applied to each playlist the manager delivers.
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
 * The activity is its own click listener for the control-bar buttons and the track list's
 * row-click and context-menu listener. That is why refreshList builds TrackListAdapter with this
 * passed three times.
 */
public class Audio559890 extends MivorioActivity implements View.OnClickListener,
                                                    TrackListAdapter.OnTrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. onCreate sends it as the maximum
     * age of the saved playlist file in the LOAD request. It sends 0 instead while track info is
     * being shown or fetched.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
    /**
     * Key under which savePosition writes the current playlist's playerState enum name into the
     * activity's private preferences, next to the list scroll index.
     */
    private static final String PLAYER_STATE = "playerState";
    /**
     * Key under which savePosition writes the playlist's current track index, which is -1 when no
     * track is selected.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file that getPrefs opens. It holds the shuffle and repeat
     * modes, unlike getPreferences(MODE_PRIVATE), which holds the list scroll index.
     */
    private static final String SHARED_PREF_ID = "com.mivorio.dev683406.app1001962.AudioActivity";
    /**
     * Joined as "Audio559890/" + PLAYLIST_ID to form the cacheKey of each playlist built in
     * onCreate and expandPlaylist, so both builds share one key.
     */
    private static final String PLAYLIST_ID = "playlist_1001962_683406_559890";

    /**
     * Preference key for the play order. The stored value is a Playlist.PlayOrder enum name that
     * getPlayOrder turns back with valueOf, so renaming enum constants would break saved values.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Preference key for the repeat mode, stored as a Playlist.RepeatMode name and read back with
     * valueOf in getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Id of the managed progress dialog. Showing it makes onPrepareDialog start the metadata
     * lookup for trackInfoItem, and cancelling it cancels that lookup.
     */
    private static final int UPDATE_TRACK_INFO_DIALOG = 3;
    /**
     * Id of the managed dialog that shows the trackInfo* fields. onCreateDialog builds its view
     * once and onPrepareDialog refills it on each showDialog.
     */
    private static final int CURRENT_TRACK_INFO_DIALOG = 2;

    /**
     * Playlist file name passed to the playlist manager in the LOAD, EXPAND and SAVE requests and
     * in the reload intent attached to download-and-play.
     */
    private static final String PLAYLIST_NAME = "Audio559890_playlist.json";

    /**
     * Request codes 1 to 3 do double duty. Each is the runtime-permission request code and the
     * value kept in pendingRequestCode, and each maps to one RingtoneManager sound type in
     * setSoundAfterPermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static boolean trackInfoEnabled = true;
    /**
     * Shared across instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from AppIcons.getDefaultColor, and the share
     * fallbacks pass it to AppIcons.getAppName.
     */
    int defaultIconColor = -1;

    /**
     * Together with pendingIndex, this records which sound type and track a permission prompt is
     * for. The result arrives later in a callback, which needs both. -1 in either means nothing is
     * pending, and each outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick run of indicator toggles replaces the shown
     * message instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Tints for the control bar. applyToolbarTheme recomputes both; the indicators use activeColor
     * when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called and stays true until onStop. Together they stop onStart and playTrack from binding
     * twice, and let onStop unbind a connection that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu entries. onCreateTrackMenu and onContextItemSelected both
     * check them, and shareIcon decides whether the share action sits in the toolbar or is
     * removed.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareIcon = true;

    /**
     * Phase of the paused-time blink. Each run of blinkHelper's runnable shows or hides
     * currentTimeView by this flag and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * refreshList consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The playlist this screen shows. It is replaced whole when the manager delivers a loaded or
     * expanded playlist, or when the bound service already holds a matching one.
     */
    private Playlist currentPlaylist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh action. It is null until onCreateOptionsMenu runs, and also null when no
     * refresh action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before the menu exists; onCreateOptionsMenu then starts
     * the progress. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded, so the refresh action stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Asks the first connection or list refresh to start track 0. onCreate clears it, so in the
     * shown code only a later assignment could make it start anything.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether the
     * playlist goes through the manager and whether onStop saves it.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Views looked up lazily by the setter methods. onStop clears trackTitleView and seekBar so
     * the next use looks them up again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True while the track-info dialog is meant to be visible. It is saved across rotation, and
     * onCreate uses it to skip the playlist age limit.
     */
    boolean showingTrackInfo = false;
    /**
     * Texts of the track-info dialog. They are filled by showTrackInfo or the metadata listener,
     * saved in onSaveInstanceState, and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated track-info layout. onPrepareDialog fills its children, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose metadata is wanted or being fetched. It is set before the progress dialog is
     * shown, saved as a parcelable, and cleared once a result or failure arrives.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the description pane. onSaveInstanceState saves it, and onPrepareDialog
     * restores it with a posted scrollTo once layout has happened.
     */
    int trackInfoScrollY;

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
     * Uri of the last live stream whose lookup gave an empty or null result, saved as
     * "LastBad7Html". When the same uri is asked for again, differsFromLastHtml is false and the
     * dialog opens at once without a network lookup. It is volatile because lookups finish through
     * task callbacks.
     */
    volatile String lastBadHtml;

    private BackgroundTask backgroundTask;
    /**
     * True from a successful bindService call in onStart until onStop unbinds.
     * onServiceDisconnected also clears it.
     */
    private boolean cacheBound;

    /**
     * While the player is paused, BlinkHelper reruns this runnable, so the current time flashes on
     * and off. stopBlink halts it and forces the view visible, so the time is not left hidden.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Second step for setting a sound, after write-settings access is settled. It records the
     * request, then checks storage write permission. If granted, it calls setAsSound at once and
     * clears the pending state. If not, it shows a rationale or asks directly, and
     * onRequestPermissionsResult finishes the work using pendingIndex.
     */
    private void setSoundAfterPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // showConfirmDialog passes this same listener to both buttons, so
                            // which tells OK apart from Cancel. Any button other than positive
                            // drops the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    // Uses pendingRequestCode rather than the requestCode
                                    // parameter. Both hold the same value here, because it was
                                    // stored at the start of the method.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request Permission
                                        ActivityCompat.requestPermissions(Audio559890.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or an outside tap dismisses without a button, so the pending
                            // request is dropped here too.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch(requestCode) {
                // Permission is already held. Example: requestCode 2 sets the track at index as
                // the notification sound.
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback will follow on this path, so the pending state is cleared
            // here.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", no album, year
     * "1999" on a local item gives "Song (Band, 1999)". A remote item adds a space and its uri.
     * With no title, the uri alone is used. The result is wrapped in the listening_to string, and
     * a null item or one with neither title nor uri gives "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            // With no title, the uri stands in for it. Because this branch skips the remote step
            // below, the uri is not added a second time.
            if (title == null || title.length() == 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    listeningText = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present, and only the present parts are joined with ", ". For example, album
                // "Live" alone gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title;
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                    title = text;
                }
                listeningText = title;

                // For remote items, the stream or download address is added so the share can be
                // followed.
                if (audioItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + audioItem.uri;
                }
            }
        }

        // A null item gives an empty text.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * Type tag the base activity uses for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the return from the system write-settings screen. resultCode is ignored; the
     * permission is checked again instead. If it is now granted and a request is pending, the flow
     * continues with the storage-permission step. Otherwise the pending request is dropped. Other
     * request codes go only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingIndex != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Result path for live-stream lookups and for asset-open failures. It clears the lookup state
     * at once. The dialog work is posted to the handler so it runs on the main thread whatever
     * thread the callback came from. It shows the track-info dialog with the stream's server
     * statistics, or with only the title and description when the result is null or empty.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates a fresh one.
                    removeDialog(UPDATE_TRACK_INFO_DIALOG);

                    String title = null;
                    String shoutcast = "";

                    // The check against AudioResult.empty() compares references, so it matches
                    // only that shared empty instance. The server name goes under the title after
                    // two line separators when it is non-empty.
                    if (result != null && result != AudioResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getServerName().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + result.getServerName();
                        } else {
                            title = item.title;
                        }

                        // Five lines of stream statistics: online or offline (any nonzero online
                        // counts as online), current and unique listeners, peak, maximum, and
                        // bitrate.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups carry no artist, album or year, so any values left from a
                    // previous track are cleared and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set above, so they
                    // must be assigned first.
                    showDialog(CURRENT_TRACK_INFO_DIALOG);
                    // Remembers a uri that gave nothing, so asking again for the same stream skips
                    // the network lookup.
                    if (result == null || result == AudioResult.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Managed dialogs: the activity calls this once per id and caches the result until
     * removeDialog. The info view is therefore inflated once and reused by each later showDialog.
     * Unknown ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case CURRENT_TRACK_INFO_DIALOG: {
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                    // children after creation.
                    trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared on OK or cancel, so a later recreation does not show the
                            // dialog again.
                            showingTrackInfo = false;
                        }
                    });
                    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    return dialogBuilder.create();
                }
            case UPDATE_TRACK_INFO_DIALOG: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the lookup so its listener cannot open
                    // the info dialog afterwards. The null check keeps a second cancel from doing
                    // anything.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(UPDATE_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the trackInfo* fields into the view.
     * For the progress dialog it starts the lookup, so showing that dialog is what starts
     * fetching. Each section's heading, divider and text are shown for a non-empty value and set
     * to GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == CURRENT_TRACK_INFO_DIALOG) {
            // Skipped when the dialog is not meant to be shown or its view is missing, which
            // leaves the previous contents as they were.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title is shown as the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // The same show-or-hide pattern follows for album, year, stream statistics and
                // description. An empty value hides its heading and divider too, so no empty
                // section appears.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // restore the scroll position once the text has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
            }
        } else if (id == UPDATE_TRACK_INFO_DIALOG) {
            // The item comes from the context menu's track-info entry or from the state saved
            // before recreation.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams: a new uri is sent to AudioUrlAnalysisTask, whose result is passed
                // to showTrackInfo. A uri that already gave nothing, or a null uri, skips the
                // lookup and shows the dialog with an empty result.
                if (audioItem.source.isLive()) {
                    if (differsFromLastHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        AudioUrlAnalysisTask shoutcastTask = new AudioUrlAnalysisTask(new TrackInfoListener() {
                            public void onTrackInfo(AudioResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, AudioResult.empty());
                    return;
                }
                // Non-live tracks: the listener fills title, artist, album and year from the
                // metadata and keeps the item's own title when the metadata has none.
                trackInfoItem = audioItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    public void onTrackInfo(AudioResult info) {
                        String title = info.title, artist = info.artist, album = info.album, year = info.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(UPDATE_TRACK_INFO_DIALOG);
                        // Example: metadata title "" with item title "Intro" shows "Intro".
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(CURRENT_TRACK_INFO_DIALOG);
                    }
                };
                // Assets are opened by path inside the APK. The path is the playlist's audio
                // folder plus "/" plus the uri, or the uri alone when there is no folder. For
                // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = currentPlaylist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and the
                        // dialog still opens through showTrackInfo with a null result. That path
                        // also records the uri in lastBadHtml.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other non-live track is looked up by its uri.
                AudioMetadataTask urlTask = new AudioMetadataTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed in a posted runnable, after
            // the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(UPDATE_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Sequential order, and any other order, shows the plain shuffle icon in the inactive tint.
     * SHUFFLE only changes the tint to active and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the screen's playlist and to the service's playlist, updates the
     * indicator, and saves the order. The toast text is optional: menu choices pass null, and
     * indicator taps pass a message.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.playOrder = playOrder;
            // Choosing SHUFFLE reshuffles the screen's playlist each time, even when it was
            // already shuffled.
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                // The service's playlist is reshuffled only when isSameOrder says it differs from
                // the screen's playlist, or when the screen has none. This stops a shared or
                // matching playlist from being shuffled twice.
                if ((currentPlaylist != null ? !playlist.isSameOrder(currentPlaylist) : true)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playOrder);

        // commit writes synchronously, so getPlayOrder sees the new value as soon as this returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(SHUFFLE_MODE, playOrder.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the repeat icon, both ending in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the screen's playlist, updates the indicator, and
     * stores the mode's name. The optional toast follows the same rule as setPlayOrder.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons call okListener, so callers must switch on which to tell OK from Cancel.
     * cancelListener covers a dismissal without a button.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. The playing flag counts only when the service
     * holds this screen's playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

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
     * A null uri gives false, which sends a live item with no uri straight to the empty-result
     * dialog.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From Android M, changing system sounds needs the write-settings grant, which only the system
     * settings screen can give. After the user confirms, that screen opens for this package, and
     * the answer comes back to onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS. Any other
     * button, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev683406.app1001962"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Sets the control-bar colours. A defaultColor of -1 means using the primary colour of the
     * toolbar theme, or keeping the earlier activeColor when no such theme resolves. Any other
     * value, such as the swatch text colour from onToolbarSwatchReady, is used as given.
     */
    private void applyToolbarTheme(int defaultColor) {
        int toolbarTheme;
        if (defaultColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            activeColor = defaultColor;
        }

        // The inactive tint starts equal to the active one and is replaced by the theme's
        // secondary colour, derived from activeColor, when a toolbar theme exists.
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), activeColor);
        }

        // Buttons and time texts use the active tint. The two mode indicators get the inactive
        // tint here and are corrected by mode the next time updateShuffleIndicator and
        // updateRepeatIndicator run.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: external
     * storage mounted, a playlist exists, the index is valid, the track is not a live stream, and
     * a ringtone needs a device with a phone. When all pass, SetRingtoneService gets the item, the
     * playlist's audio folder and the RingtoneManager type, and does the work in the background.
     */
    private void setAsSound(int index, int type) {
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Devices with no phone radio cannot use a ringtone, so only that type is
                    // refused here; notification and alarm sounds still go through.
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Intent newIntent = new Intent(this, SetRingtoneService.class);
                    newIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM", item);
                    newIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.audioFolder);
                    newIntent.putExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(newIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getSoundName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Negative indices are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the track as current and asks the service to play it, resetting its error count and
     * turning autoplay off first. Nothing is sent while the service is not connected, which is why
     * autoPlayTrack waits for onServiceConnected. The item is read through the adapter, so
     * recyclerView must already exist.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            // The action and class come from the bound service, so the intent reaches that same
            // service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is still unbound, binding again lets onServiceConnected refresh the
            // controls. Otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than alarm,
     * notification or ringtone throws.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The context menu encodes its action in the group id and the track index in the item id.
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the sound types, and 4
     * is share. Track info appears only when the item exists, and the ringtone entry also needs a
     * phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenu && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the entry was not built with a track index, so it goes to the
        // base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int order = item.getGroupId();

        switch (order) {
            // The sound entries first need write-settings access and then storage permission. Each
            // step keeps the index in pendingIndex so it can finish after a prompt.
            case 1:
                if (ringtoneMenu) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
                                index);
                    }
                }
                break;
            case 2:
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(NOTIFICATION_PERMISSION_REQUEST,
                                index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST,
                                index);
                    }
                }
                break;
            case 3:
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case 4: {
                    if (shareMenu) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                // The share falls back to the app name when the item yields no
                                // text, so the shared message is never empty.
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppIcons.getAppName(this, defaultIconColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item is stored before showDialog, because the progress dialog's
                        // onPrepareDialog reads trackInfoItem to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(UPDATE_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Download-then-play, for remote non-live tracks only.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // A fresh request code from NotificationIds.next() makes each
                        // PendingIntent distinct. Reusing a code with an equal intent would return
                        // an existing PendingIntent and could keep stale extras.
                        int requestCode = NotificationIds.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        // the service plays the track once the download has finished
                        Intent playIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.PLAY",
                                null, this, AudioService.class);
                        // Player type 0, playlist id and the manager's action prefix tell the
                        // service which playlist and track to start. The title is added only when
                        // non-empty.
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio559890_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TITLE", title);
                        }
                        // A reload request for the playlist file is attached as its own
                        // PendingIntent, with another fresh request code, so the service can load
                        // the playlist when it is not in memory.
                        Intent loadIntent = Audio559890_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        // If no PendingIntent is returned, nothing is downloaded and an error
                        // toast is shown instead.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // carries the same uri, the autoplay flag and the play intent, so the
                        // download starts even before binding finishes.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only. The autoplay flag is false and no play intent is attached.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev683406.app1001962.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; there is no intent fallback.
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses the service only when it holds this playlist and canPlayIndex accepts the
            // index. The pause acts on whatever the service is playing, which need not be the
            // row's track.
            case 16:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.canPlayIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Stop uses the same conditions as pause.
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.canPlayIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restarts a track from the beginning. If the row's track is the one the service is
            // on, the player seeks to 0 and the cached progress is reset. Any other track only has
            // its cached progress set to 0. The adapter is refreshed only when something changed.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.canPlayIndex(index)
                            && AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.uriAt(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.uriAt(index), 0);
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
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev683406.app1001962.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev683406.app1001962.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the selection as handled, even when its conditions
        // stopped it from doing anything.
        return true;
    }

    /**
     * Hands a newly delivered playlist to the service and keeps the service's track selected in
     * it. Callers have already put the new playlist in currentPlaylist, so the isSame check
     * compares the service's playlist with the new one. If the service plays an unrelated
     * playlist, which matches rejects, the service is left alone.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                if (!oldPlaylist.isSame((Object) currentPlaylist)) {
                    if (!oldPlaylist.matches(playlist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int oldTrack = oldPlaylist.getCurrentIndex();
                    // The old index is trusted when it still points at the item the service
                    // reports. Otherwise the service's current item is looked up in the new
                    // playlist, first as an item and then by uri. Example: old index -1 with the
                    // current item found at 4 selects 4. An index of -1 or an invalid one leaves
                    // the selection unchanged.
                    if (oldTrack == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            oldTrack = playlist.indexOf(current);
                            if (oldTrack == -1) {
                                oldTrack = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    if (playlist.isValidIndex(oldTrack)) {
                        playlist.setCurrentIndex(oldTrack);
                    }
                }
                // The player's state is copied into the playlist before the service receives it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace currentPlaylist, apply
     * the stored modes, give it to the player and refresh the list. NOT_LOADED, which means no
     * usable saved file, starts an expansion. ERROR stops the refresh spinner only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, so it tells whether the service
                // held the previous playlist, or none.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSame(currentPlaylist));
                // The delivered playlist may carry other modes, so the modes stored in preferences
                // take priority.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist playlist = Audio559890_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playOrder = playOrder;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(getPlayOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager after its modes are
                    // updated.
                    savePlaylist();

                    // When the service held the old playlist or none, it is switched to the new
                    // object as well, even if syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    updateControls();

                    // A paused player of this playlist restarts the time blink that onStop
                    // stopped.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except nothing is saved here, because the EXPAND
                // request asked the manager to save afterwards, and the controls are not
                // refreshed. The spinner is hidden even when no playlist came back.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSame(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist playlist = Audio559890_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playOrder = playOrder;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(getPlayOrder());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string is turned back into a PlaylistStatus enum; only
                    // ERROR_EXPANDING needs the spinner stopped.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcasts from the player are dropped unless the service holds this screen's playlist, so
     * another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); {
                if (!isPlayingThisPlaylist()) {
                    return;
                }

                if ("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);
                    // Each state sets the buttons and the blink. Preparing and Stopped also reset
                    // the seek bar and time to 0:00, Playing refreshes all controls, and Paused
                    // starts the blink.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // A stopped player blanks the title unless it already shows the no_track
                        // text. The seek bar is looked up again because onStop cleared it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn so each one's play state follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored until updateControls or the Stopped case has
                    // found the seek bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev683406.app1001962.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. While the player is stopped, the title is
                    // blanked instead, unless it already reads no_track, which matches the Stopped
                    // case above.
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev683406.app1001962.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev683406.app1001962.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache's new state at once; the sync task then checks it against the files.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            // At most one sync task runs at a time. A broadcast that arrives while one is running
            // only redraws the rows, and the next broadcast after it finishes starts a new task.
            if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheSyncTask = new CacheSyncTask();
                // The task reads the playlist and both services through owner, so owner is set
                // before execute.
                cacheSyncTask.owner = Audio559890.this;
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * Connects the player service. On connect it refreshes the controls, restarts the blink for a
     * paused player, reconciles the playlist and then consumes any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference object. If that has been cleared,
            // audioService stays null and the playlist steps below are skipped.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                // If the service already holds a non-empty matching playlist, the screen adopts
                // that object so both share one selection and order. If the service holds none or
                // an empty one, it gets the screen's playlist.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        TrackListAdapter trackListAdapter = adapter != null ? (TrackListAdapter) adapter : null;
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over playFirstTrack. Both are
                // cleared after use so a reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getPlayOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service. It calls openFile with "audio_cache.dat" and then mergeAndDelete
     * with this screen's own file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio559890_cache.dat");
        }

        // backgroundTask is dropped together with the connection.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            backgroundTask = null;
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so the text survives in saved
     * state and the no_track comparisons still work.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. First an empty playlist
     * with this screen's cache key, modes and owner is set as the manager's current playlist. Then
     * EXPAND is sent with the array ids, and the manager saves afterwards. The result comes back
     * as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio559890_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio559890/" + PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio559890_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559890_track_files);
        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559890_track_titles);
        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559890_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559890_track_types);

        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        showRefreshProgress();
    }

    /**
     * Puts currentPlaylist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards. It then scrolls to the row saved by savePosition, 0 when none, and
     * starts any pending autoplay. Nothing happens before recyclerView exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio559890);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            // The pending track plays only when the player is stopped, or paused on another
            // playlist, so ongoing or paused playback of this playlist is not restarted. The
            // request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(SHARED_PREF_ID, 0);
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE and defaults to OFF when none is stored. The
     * playlist, the service and finally OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatModeString = preferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the play order stored under SHUFFLE_MODE and defaults to SEQUENTIAL. It uses the same
     * fallback chain as getRepeatMode.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String playOrderString = preferences.getString(SHUFFLE_MODE, Playlist.PlayOrder.SEQUENTIAL.name());
            playOrder = Playlist.PlayOrder.valueOf(playOrderString);
        }
        if (playOrder == null) {
            if (currentPlaylist != null) {
                playOrder = currentPlaylist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it. -1, meaning no row
     * is fully visible, is stored as 0. The playlist's player state and current index are saved
     * with it.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = 0;
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        edit.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        edit.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Means the service holds a playlist that matches this screen's, not that audio is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && currentPlaylist != null) {
            if (currentPlaylist.matches(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before Android M no grant was needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device counts as having a phone unless the telephony service reports PHONE_TYPE_NONE. A
     * missing telephony manager also counts as a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Before onCreateOptionsMenu has created the refresh item, the request is remembered and
     * started there.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the control bar from the service, looking up the seek bar each time. There are
     * three cases: the service holds this playlist, it holds another one, or there is no service.
     * The last two reset everything to 0:00 and no_track and redraw the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                        // The seek bar's range is the track duration, in the same units as the
                        // positions that TimeFormat formats.
                        seekBar.setMax(audioService.getDuration());
                        // The title is replaced only when it is empty or reads no_track, so an
                        // error message or stream text already shown is kept.
                        if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormat.format(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int totalDuration = audioService.getDuration();
                        if (totalDuration != -1) {
                            setTotalTime(TimeFormat.format(totalDuration));
                        } else {
                            setTotalTime("0:00");
                        }
                        // Polling starts only while audio plays. progressUpdater then reschedules
                        // itself each second.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    
                    // Dragging seeks the player only when it holds this playlist, but the time
                    // text follows the thumb in both cases.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and time once per second while the service plays. It stops rescheduling
     * as soon as isPlaying is false, so pausing ends the polling.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager saves whatever playlist it holds as current, so this screen's playlist is set
     * there before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.action.SAVE",
                null, this, Audio559890_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);

        Audio559890_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the helper and
     * leaves the time visible, whatever phase the blink was in.
     */
    private void stopBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Sets up the screen in order. It inflates the controls, wires the buttons and list, restores
     * the dialog and title state, reads the autoplay request, and gets the playlist either from
     * the manager or straight from resources. The recycler view must be found here, because later
     * code uses it without a null check.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559890_activity_title);

        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls_stub != null) {
            music_controls_stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout rather than taking
            // the stub's id.
            music_controls_stub.setInflatedId(View.NO_ID);
            View music_controls = music_controls_stub.inflate();
            if (music_controls == null) {
                music_controls_stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconColor == -1) {
            defaultIconColor = AppIcons.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Rebuilding with track info shown or pending counts as fetching, which makes the LOAD
            // request below ignore the saved file's age.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is idle there are two routes. An expandable playlist is loaded from its
        // saved file by the manager, and the result arrives as a broadcast. A fixed playlist is
        // built from the resource arrays at once and shown.
        if (!Audio559890_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559890_track_types,
                    R.array.Audio559890_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // while track info is shown or being fetched, reload the saved playlist regardless of its age
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : DEFAULT_MAX_AGE;

                Intent loadIntent = new Intent("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.action.LOAD",
                        null, this, Audio559890_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
                // The maximum age is 0 while track info is involved, and one day otherwise.
                loadIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);

            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio559890/" + PLAYLIST_ID;
                // withResources returns the builder that actually holds the arrays, so the modes
                // and owner are set on that one.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio559890_track_files,
                        R.array.Audio559890_track_titles, R.array.Audio559890_track_descriptions,
                        R.array.Audio559890_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getPlayOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, its coming broadcast supplies the playlist. Expandability
            // is recomputed only on a fresh start, because after recreation the saved flags are
            // already restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559890_track_types,
                        R.array.Audio559890_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio559890_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means the toolbar theme's own colour until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. Any play order other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlayOrder playOrder = getPlayOrder();
                MenuItem menuItem = shuffleSubMenu.findItem(playOrder == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOptionItem = repeatSubMenu.findItem(menuId);
                if (repeatOptionItem != null) {
                    repeatOptionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the share and refresh actions when they are switched off. When the refresh item is
     * kept, it is stored and a progress request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIcon) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shuffle entries leave handled false and so also go to the base class handler. Repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(Audio559890.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so the rebuilt list can return to it.
            case R.id.refresh: {
                    savePosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text, with the uri added for remote
            // items, when the player is prepared. Otherwise it is built from the playlist's
            // selected item, and when both give nothing it falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (currentPlaylist != null) {
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = currentPlaylist.getCurrentItem();
                        shareText = buildListeningText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppIcons.getAppName(this, defaultIconColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The sound is set only when the first permission in the answer was granted. The pending state
     * is cleared whatever the answer, and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the dialog, lookup and title state read back in onCreate. The description's scroll is
     * taken from the live view only while the dialog shows; otherwise it is left out, and onCreate
     * restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the local receivers, each only if not already done, so
     * repeated starts do not double up. onStop undoes all of it and nulls the receivers so the
     * next start registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // The START action with player type 0 is the intent the player service is bound
                // with.
                Intent startIntent = new Intent("com.mivorio.dev683406.app1001962.audio.action.START", null, this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.getStatusFilter());
        }

        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter(
                    "com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev683406.app1001962.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev683406.app1001962.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev683406.app1001962.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter(
                    "com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev683406.app1001962.Audio559890.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The controls are set to the disconnected state until the connection callback refreshes
        // them.
        updateControls();
    }

    /**
     * The list position is saved at every pause, so refreshList can restore it after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The paused-time blink stops; onServiceConnected starts it again if still paused.
        stopBlink();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding, whose own save covers it.
        if (playlistExpandable) {
            if (!Audio559890_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled because it reads this activity's services from the
        // background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, so the connection is not left open when
        // the screen stops before connecting.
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

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A lookup still running is cancelled, and the service reference is dropped, so no callback
     * touches a destroyed activity.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A colour of -1 means no swatch colour, so the control bar keeps its background. The text
     * colour always becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
         setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559890_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
   }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the control-bar buttons. Play sends the playlist's current index, or 0 without a
     * playlist. Previous and next go through the service when it holds this playlist. Otherwise
     * they only move the selection in the screen's own playlist. The indicators toggle the stored
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlayOrder playOrder = getPlayOrder();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache state of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by AudioCacheServiceReceiver before execute. The background pass reads the playlist
         * and both services through it.
         */
        Audio559890 owner;

        /**
         * A true result means at least one cache entry changed, so the rows are redrawn. A
         * cancelled task changes nothing.
         */
        @Override
        final protected void onPostExecute(Object callbackValue) {
            if (isCancelled()) {
                return;
            }

            Boolean itemsRemoved = (Boolean) callbackValue;
            if (itemsRemoved.booleanValue()) {
                if (owner != null && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }

        /**
         * Walks the playlist and brings each tracked cache entry in line. A downloaded entry whose
         * file is missing loses its downloaded flag. A DOWNLOADED state with its file present gets
         * the flag, and without the file is reset to NONE. When the cache setting is off, no file
         * counts as present. Queued items are downloaded when downloading is enabled. It stops
         * early when cancelled.
         */
        @Override
        final protected Object doInBackground(Object[] params) {
            Boolean itemsRemoved = Boolean.valueOf(false);

            if (owner != null && owner.currentPlaylist != null) {
                Playlist currentPlaylist = owner.currentPlaylist;
                AudioService audioService = owner.audioService;
                if (owner.cacheService != null) {
                    boolean playNext = CacheSettings.isCacheEnabled();
                    boolean downloadNext = CacheSettings.isDownloadEnabled();

                    if (audioService != null) {
                        boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                        // When the service holds another playlist, AudioItem.empty() is compared
                        // instead, so no row counts as the current track.
                        AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                        int trackCount = currentPlaylist.size();
                        for (int i = 0; i < trackCount; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = currentPlaylist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean sameTrack = item.isSameAs(audioItem);
                                if (owner.cacheService.isTracked(uri)) {
                                    CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;
                                        if (playNext && owner.cacheService != null &&
                                            cacheItem.cachePath != null && cacheItem.cachePath.length() > 0) {
                                            File file = new File(cacheItem.cachePath);
                                            fileExists = file.exists();
                                        }
                                        if (!fileExists) {
                                            owner.cacheService.setDownloadedFlag(uri, false);
                                            itemsRemoved = Boolean.valueOf(true);
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (playNext && owner.cacheService != null &&
                                            cacheItem.cachePath != null && cacheItem.cachePath.length() > 0) {
                                            File file = new File(cacheItem.cachePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            owner.cacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        itemsRemoved = Boolean.valueOf(true);
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Only remote, non-live items are actually downloaded from the
                                    // queue.
                                    if (downloadNext && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isRemote()) {
                                            if (!item.source.isLive()) {
                                                owner.cacheService.download(item.uri);
                                            }
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                        // An entry still marked PLAYING or STREAMING that is not
                                        // the service's current track becomes STOPPED. Example:
                                        // the service has moved from track 2 to track 1, so track
                                        // 2 is STOPPED here and track 1 is marked below.
                                        if (!samePlaylist || !sameTrack) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            itemsRemoved = Boolean.valueOf(true);
                                        }
                                    }
                                }
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing, or PAUSED while paused. A stopped player leaves its
                                // entry unchanged.
                                if (samePlaylist && sameTrack) {
                                    AudioCacheService cacheService;
                                    CacheItem.CacheState cacheState;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService = owner.cacheService;
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheService = owner.cacheService;
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                        cacheService.setStatus(uri, cacheState);
                                        itemsRemoved = Boolean.valueOf(true);
                                    } else if (audioService.isPaused()) {
                                        cacheService = owner.cacheService;
                                        cacheState = CacheItem.CacheState.PAUSED;
                                        cacheService.setStatus(uri, cacheState);
                                        itemsRemoved = Boolean.valueOf(true);
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a player service, only the file checks run, since no track can
                        // be current.
                        int trackCount = currentPlaylist.size();
                        for (int i = 0; i < trackCount; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = currentPlaylist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (owner.cacheService.isTracked(uri)) {
                                    CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;
                                        if (playNext && owner.cacheService != null &&
                                            cacheItem.cachePath != null && cacheItem.cachePath.length() > 0) {
                                            File file = new File(cacheItem.cachePath);
                                            fileExists = file.exists();
                                        }
                                        if (!fileExists) {
                                            owner.cacheService.setDownloadedFlag(uri, false);
                                            itemsRemoved = Boolean.valueOf(true);
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (playNext && owner.cacheService != null &&
                                            cacheItem.cachePath != null && cacheItem.cachePath.length() > 0) {
                                            File file = new File(cacheItem.cachePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            owner.cacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        itemsRemoved = Boolean.valueOf(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return itemsRemoved;
        }
    }
}
