/*
 * Stands in for the player without decoding or sound. Success means only that the stream's HTTP
 * request answered 200, and READY means only that a connection is held open.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer. It decodes nothing and plays no sound: prepare
 * opens the stream over HTTP on a worker thread and keeps the connection until stop or release.
 * A 200 answer gives BUFFERING then READY; anything else gives an error and IDLE. Listener calls
 * arrive on the main looper.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private HttpURLConnection connection;
    /**
     * Counts prepare, stop and release calls, so a stream opened for an earlier call is dropped.
     */
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Unlike ExoPlayer, changing this notifies no listener; only changes made through
        // setPlaybackState reach onPlayerStateChanged.
        this.playWhenReady = playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void prepare(final ExtractorMediaSource mediaSource) {
        final int token = ++generation;
        closeConnection();
        setPlaybackState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                IOException failure = null;
                try {
                    conn = (HttpURLConnection) new URL(mediaSource.getUri().toString()).openConnection();
                    conn.setRequestProperty("User-Agent", mediaSource.getDataSourceFactory().getUserAgent());
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    // Any status other than 200 counts as a source error here, where ExoPlayer's
                    // HTTP source accepts any 2xx code.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        failure = new IOException("HTTP " + conn.getResponseCode());
                    }
                } catch (IOException e) {
                    failure = e;
                }
                final HttpURLConnection opened = conn;
                final IOException error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (token == generation && error == null) {
                            connection = opened;
                            setPlaybackState(STATE_READY);
                            return;
                        }
                        if (opened != null) {
                            opened.disconnect();
                        }
                        if (token != generation) {
                            return;
                        }
                        ExoPlaybackException exception = new ExoPlaybackException("Source error", error);
                        for (Player.EventListener listener : listeners) {
                            listener.onPlayerError(exception);
                        }
                        setPlaybackState(STATE_IDLE);
                    }
                });
            }
        }).start();
    }

    public void stop() {
        generation++;
        closeConnection();
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void setPlaybackState(final int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
