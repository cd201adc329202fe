package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's PlaybackParameters; the stand-in player reports none.
 */
public final class PlaybackParameters {
}
