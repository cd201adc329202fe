package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.9's TrackSelectionArray; the stand-in player reports none.
 */
public final class TrackSelectionArray {
}
