/*
 * Forwards a lookup result with its AudioItem to Audio559893.showTrackInfo. On failure it records
 * the message only for two codes.
 */
package com.mivorio.dev683406.app1001962;

final class Audio559893_TrackResultCallback
	implements ResultCallbacks.ResultListener
{
	final Audio559893 owner;

	final AudioItem item;

	Audio559893_TrackResultCallback( Audio559893 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult( AudioResult result )
	{
		this.owner.showTrackInfo( this.item, result );
	}

	@Override
	public final void onFailure( String message, int code )
	{
		// Codes -3 and -1 store the message. Other codes match no case and change nothing.
		switch ( code )
		{
		case -3:
		case -1:
			this.owner.lastBadHtml = message;
			return;
		}
	}
}
