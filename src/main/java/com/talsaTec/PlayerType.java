package com.talsaTec;

/**
 * How AudioService plays a track: streamed by its MediaPlayer.
 */
public enum PlayerType {
	STREAM
}
