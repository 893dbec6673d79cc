package com.mivorio.dev683406.app1001962;

/** How the player gets its audio: streamed from its source while it plays. */
public enum PlayerType {
	STREAM
}
