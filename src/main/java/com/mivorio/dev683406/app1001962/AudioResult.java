package com.mivorio.dev683406.app1001962;

/**
 * What a track-info lookup found: a track's metadata, or a live stream server's status.
 * empty() is the one result that means no data; callers compare it by reference.
 */
public class AudioResult {
	private static final AudioResult EMPTY = new AudioResult();

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	/** 1 while the stream server is online. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	/** The song a live stream plays, shown under its title. */
	String serverName = "";

	public static AudioResult empty() {
		return EMPTY;
	}

	public String getServerName() {
		return serverName;
	}
}
