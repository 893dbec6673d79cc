package com.mivorio.dev683406.app1001962;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A section's tracks with the current index, the play order and the repeat mode. The id is the
 * section's cache key; two lists that match have the same id.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL is a user's step; COMPLETED is the end of a track, which ONE_TRACK repeats. */
	public enum ChangeReason { MANUAL, COMPLETED }

	/** Track types of a section's track_types array. A playlist entry expands to its M3U's tracks. */
	static final String TYPE_ASSET = "asset", TYPE_REMOTE = "remote", TYPE_LIVE = "live",
			TYPE_PLAYLIST = "playlist";

	private static final String TAG = "Playlist";

	public final String id;
	public final String name;
	/** The assets folder of the section's asset tracks: the cache key's first part. */
	public final String audioFolder;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** -1 while no track is chosen. */
	public int currentIndex = -1;
	/** The playback position in the current track, in milliseconds. */
	public int position;
	/** What a podcast feed says of itself; carried over when the list is expanded again. */
	public String description, imageUrl, author, link;

	private final List<AudioItem> items;
	/** The track indexes in shuffled order; used while playOrder is SHUFFLE. */
	private int[] order;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = new ArrayList<>(items);
		int slash = id == null ? -1 : id.indexOf('/');
		audioFolder = slash > 0 ? id.substring(0, slash) : "";
	}

	/** True when a section's arrays hold an entry that expands into more tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);

		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/** A hook before lists are compared; the lists keep no shared state, so nothing is checked. */
	public static void checkConsistency() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean canPlayIndex(int index) {
		return isValidIndex(index) && items.get(index).uri != null && items.get(index).uri.length() > 0;
	}

	public String uriAt(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item)
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** The same object. */
	public boolean isSame(Object other) {
		return this == other;
	}

	/** The same section's list. */
	public boolean matches(Playlist other) {
		return other != null && Objects.equals(id, other.id);
	}

	/** The same tracks, played in the same order. */
	public boolean isSameOrder(Playlist other) {
		if (other == null || other.size() != size() || !Arrays.equals(sequence(), other.sequence()))
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** Draws a new play order that starts at the current track, which stays current. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			indexes.add(i);
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = indexes.get(i);
	}

	private int[] sequence() {
		if (playOrder == PlayOrder.SHUFFLE) {
			if (order == null || order.length != items.size())
				shuffle();
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++)
			sequential[i] = i;
		return sequential;
	}

	private int positionInSequence(int[] sequence) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == currentIndex)
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order and returns its index. At the end it wraps only
	 * under ALL_TRACKS; otherwise it stays and returns -1.
	 */
	public int next(ChangeReason reason) {
		if (items.isEmpty())
			return -1;
		if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			position = 0;
			return currentIndex;
		}
		int[] sequence = sequence();
		int at = positionInSequence(sequence);
		if (at + 1 < sequence.length)
			at++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			at = 0;
		else
			return -1;
		currentIndex = sequence[at];
		position = 0;
		return currentIndex;
	}

	/** Moves to the previous track; at the start it wraps only under ALL_TRACKS, else returns -1. */
	public int previous() {
		if (items.isEmpty())
			return -1;
		int[] sequence = sequence();
		int at = positionInSequence(sequence);
		if (at > 0)
			at--;
		else if (at == -1)
			at = 0;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			at = sequence.length - 1;
		else
			return -1;
		currentIndex = sequence[at];
		position = 0;
		return currentIndex;
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Builds a section's playlist from its arrays of files, titles, descriptions and track types,
	 * or, with no tracks added, an exemplar that carries only the key and the modes.
	 */
	public static class PlaylistExpander {
		public String cacheKey;
		public String ownerName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public int position;
		public String description, imageUrl, author, link;

		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String cacheKey, String ownerName) {
			this.cacheKey = cacheKey;
			this.ownerName = ownerName;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			started = true;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				String type = i < types.length ? types[i] : TYPE_ASSET;
				if (TYPE_PLAYLIST.equals(type)) {
					tracks.addAll(expand(files[i]));
				} else {
					AudioItem.Source source = TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE :
							TYPE_REMOTE.equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
					tracks.add(new AudioItem(i < titles.length ? titles[i] : "",
							i < descriptions.length ? descriptions[i] : "", files[i], source));
				}
			}
			running = false;
			return this;
		}

		/** Reads an M3U playlist from its URL; each entry is a remote track. A failure adds none. */
		private List<AudioItem> expand(String url) {
			List<AudioItem> result = new ArrayList<>();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), StandardCharsets.UTF_8))) {
					String title = "";
					String line;
					while ((line = reader.readLine()) != null && !cancelled) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							result.add(new AudioItem(title, "", new URL(new URL(url), line).toString(),
									AudioItem.Source.REMOTE));
							title = "";
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				Log.w(TAG, "Unable to expand " + url, e);
			}
			return result;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(cacheKey, ownerName, tracks);
			playlist.loadMode = loadMode;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
			playlist.position = position;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Writes a playlist to a JSON file in the app's private files and reads it back: first the
	 * header with the time it was saved, then the playlist.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.IDLE;
		long timestampMillis;

		private final Playlist playlist;
		private JSONObject content;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private void finish() {
			if (state != LoaderState.CANCELLED)
				state = LoaderState.DONE;
		}

		/** Throws FileNotFoundException when no playlist was saved under this name. */
		public void readHeader(Context context, String filename) throws IOException {
			state = LoaderState.READING;
			try {
				byte[] data = Files.readAllBytes(new File(context.getFilesDir(), filename).toPath());
				content = new JSONObject(new String(data, StandardCharsets.UTF_8));
				timestampMillis = content.getLong("timestamp");
			} catch (java.nio.file.NoSuchFileException e) {
				state = LoaderState.FAILED;
				throw new FileNotFoundException(filename);
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to read " + filename, e);
			}
			finish();
		}

		public Playlist readPlaylist(Context context) throws IOException {
			if (content == null)
				throw new FileNotFoundException("No header read");
			state = LoaderState.READING;
			try {
				JSONArray tracks = content.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
							track.getString("uri"), AudioItem.Source.valueOf(track.getString("source")));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(content.optString("id", null), content.optString("name", null), items);
				result.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
				result.playOrder = PlayOrder.valueOf(content.getString("playOrder"));
				result.currentIndex = content.getInt("currentIndex");
				result.position = content.getInt("position");
				finish();
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to read the playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.WRITING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("source", item.source.name()).put("album", item.album)
							.put("artist", item.artist).put("year", item.year));
				}
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("name", playlist.name)
						.put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
						.put("currentIndex", playlist.currentIndex).put("position", playlist.position)
						.put("tracks", tracks);
				File file = new File(context.getFilesDir(), filename);
				File temp = new File(context.getFilesDir(), filename + ".tmp");
				try (OutputStream out = new FileOutputStream(temp)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (!temp.renameTo(file))
					throw new IOException("Unable to write " + file);
				finish();
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
}
