/*
 * An IntentService that loads a playlist file, expands the in-memory playlist with tracks taken
 * from string-array resources, and saves it to a file, handling one request at a time on its
 * worker thread. The last loaded or expanded playlist is kept in a static field, so EXPAND and
 * SAVE act on whatever an earlier LOAD or EXPAND left there. Each status change goes to a volatile
 * field and to SharedPreferences under "STATUS", so the static isLoading, isSaving and isExpanding
 * helpers can read it from any component. Results are reported through local broadcasts. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags or cancels the loader and
 * expander that the worker is using.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559881_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
    * replaces it on the worker thread; the same holds for expander.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it is shared by every instance and by the static accessors; onHandleIntent
    * replaces it only after a successful load or expansion.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Mirrors the persisted status; sendErrorBroadcast and the not-loaded broadcast read it, so it
    * must be set before either is sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Nothing here sets it back to false, so once a CANCEL arrives every later LOAD or EXPAND
    * handled by this instance ends as cancelled.
    */
   private volatile boolean cancelRequested = false;

   /**
    * Sets the max age to 0, which loadPlaylist reads as "no age limit" because its staleness check
    * only runs for a positive value; the one-day default applies only when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.action.LOAD", null, context, Audio559881_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean expanding;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         expanding = true;
      } else {
         expanding = false;
      }

      return expanding;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, so an expansion makes both
    * helpers return true.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean loading;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         loading = false;
      } else {
         loading = true;
      }

      return loading;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean saving;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         saving = false;
      } else {
         saving = true;
      }

      return saving;
   }

   /**
    * Returns UNKNOWN when the preferences or the key are missing; Enum.valueOf throws
    * IllegalArgumentException if the stored text is not a constant name.
    */
   private static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus current = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager", 0);
      if(preferences != null && preferences.contains("STATUS")) {
         current = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return current;
   }

   /**
    * Actions and broadcasts share this prefix, but the extra keys use a prefix without the
    * "Audio559881." segment.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.";
   }

   public Audio559881_PlaylistManager() {
      super("Audio559881_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set in onCreate so it exists before the worker thread handles the first intent.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is saving is left alone so a save in progress can finish; a load that is
      // still reading or writing is marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   // CANCEL is handled here so it can stop work that is still running in onHandleIntent.
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // The intent is still passed to super below, so CANCEL is also queued for onHandleIntent,
      // where it matches no branch that does any work.
      if(intent != null && "com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelRequested = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Reads the header first so the age check runs before the full playlist is read. Example: max
    * age 86400000 and a header timestamp 90000000 ms old gives age greater than max, so the status
    * becomes STALE and null is returned. When the loader reports cancelled or failed without
    * throwing, null is returned and the status stays LOADING from onHandleIntent.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader currentLoader = this.loader;
      if(currentLoader != null) {
         PlaylistStatus failure;
         try {
            // Taken before the header read, so the age measures from the moment loading began.
            long now = System.currentTimeMillis();
            this.loader.readHeader(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestampMillis;
               // a positive max age rejects a playlist saved too long ago or dated in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.loader.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist here, before onHandleIntent checks for
               // cancellation.
               AudioService.playlistLoaded(playlist);
               return playlist;
            }

            return playlist;
         } catch (FileNotFoundException e) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failure);
      }

      return playlist;
   }

   /**
    * A null playlist or a null or empty name gives ERROR_SAVING; the error broadcast then leaves
    * out a null file name. The new loader replaces this.loader, and since the status is SAVING,
    * onDestroy will not cancel it.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.sendErrorBroadcast(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader != null) {
            try {
               this.loader.save(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.sendErrorBroadcast(fileName, null);
            }
         }
      }

   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked before success, so a playlist read just before a CANCEL
               // is neither stored in loadedPlaylist nor broadcast.
               if(this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendErrorBroadcast(fileName, null);
               } else if(playlist != null && playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  // This stored playlist is the source for later EXPAND and SAVE requests.
                  loadedPlaylist = playlist;
                  loadedIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               } else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                  // the loader failed without throwing.
                  notLoadedIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendErrorBroadcast(fileName, null);
            }
         } else if("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A snapshot of the static field, so a concurrent setLoadedPlaylist does not change
            // the source mid-expansion.
            Playlist source = loadedPlaylist;
            String playlistId = null;
            if(source != null) {
               playlistId = source.id;
               int filesResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name passes this check; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // A CANCEL that arrived before expansion began skips building entirely.
               if(this.cancelRequested) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, source.id);
                  expanded = null;
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander copies the source's metadata, then adds tracks from four
                     // string arrays read from the resource ids in the intent.
                     this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                     if(this.expander != null) {
                        this.expander.description = source.description;
                        this.expander.imageUrl = source.imageUrl;
                        this.expander.author = source.author;
                        this.expander.link = source.link;
                        expanded = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Checked after build because a CANCEL on the main thread can cancel the expander
               // while tracks are being added.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.playlistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // Replacing the stored playlist means a later SAVE writes the expanded
                     // version.
                     loadedPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, overwriting
                     // EXPANDED in the persisted status.
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendErrorBroadcast(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, null);
            }
         } else if("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds; with nothing loaded yet it is null, and the
            // request ends with ERROR_SAVING.
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME"));
         } else {
            "com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   /**
    * commit() writes synchronously, so once this returns, the static status helpers see the new
    * value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Carries the current status name, so every caller sets the status first; null file names and
    * ids are left out of the intent.
    */
   private void sendErrorBroadcast(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev683406.app1001962.Audio559881.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }
}
