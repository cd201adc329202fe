package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter; the stand-in player measures nothing.
 */
public final class DefaultBandwidthMeter {
}
