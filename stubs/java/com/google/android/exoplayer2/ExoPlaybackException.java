package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's ExoPlaybackException: why a stream could not be opened.
 */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
