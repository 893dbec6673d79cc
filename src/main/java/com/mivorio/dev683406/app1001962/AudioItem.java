package com.mivorio.dev683406.app1001962;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and in saved instance state.
 */
public class AudioItem implements Parcelable {
	/** Where the track's audio comes from. */
	public enum Source {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

	public String title;
	public String description;
	/** The asset path below the playlist's audio folder, or the URL. */
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String title, String description, String uri, Source source) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.source = source;
	}

	/** The one item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isRemote() {
		return source != Source.ASSET;
	}

	/** A remote file or stream, at an address that the download cache can fetch. */
	public boolean isPlayable() {
		return isRemote() && uri != null && uri.length() > 0;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && source == other.source && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
