/*
 * Shows a radio station catalogue, plays the chosen stream and manages favourites, a sleep timer,
 * ads and in-app purchases around it. LoadStationsTask fetches a JSON station list off the UI
 * thread, marks favourites from RadioDatabase and builds the category menu. showStations then puts
 * the list into a RecyclerView as a 4-column grid or a linear list. A tap goes to playStation,
 * which drives one static ExoPlayer, and a long press goes to FavouriteToggleTask. The stations,
 * categories and nativeAds lists are shared by the AsyncTasks, the search box, the menus and
 * addNativeAds, which inserts ads into whichever list it is given. onCreate binds every view
 * before starting the load, onResume and onPause register and unregister the countdown receiver as
 * a pair, and onDestroy releases the player only when it is not playing.
 */
package com.calvelin.radiofrance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.gson.reflect.TypeToken;

/**
 * Receives bandwidth-quality callbacks from ConnectionClassManager and purchase callbacks from the
 * billing library's BillingProcessor, both registered in onCreate.
 */
public class MainActivity extends Activity implements ConnectionClassManager.ConnectionClassStateChangeListener, com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler {
    /**
     * Whether a sleep countdown is running. The dialog, the countdown receiver and stopCountDown
     * write it, and updateTimerIcon and the dialog read it. Being static, it keeps its value when
     * the activity is recreated while the countdown service runs.
     */
    static boolean sleepTimerOn;

    /**
     * Set to true in onResume and to false only in onDestroy, so it stays true while the activity
     * is paused; isForeground exposes it.
     */
    private static boolean foreground;
    /**
     * The one player for the process, created lazily by getPlayer and cleared by releasePlayer.
     * Being static, it outlives an activity that onDestroy leaves playing, and the next onCreate
     * picks it up again.
     */
    private static SimpleExoPlayer player;
    /**
     * The listener of the latest tap. Each tap replaces it, so the player reports to one listener.
     */
    private static Player.EventListener playerListener;

    /**
     * 0 lays stations out in a 4-column grid and 1 in a single-column list; the mode button flips
     * it and showStations reads it each time it rebuilds the adapter.
     */
    private int gridMode = 0;
    /**
     * Passed through to every new RadioListAdapter; 0 and 1 are flipped by the night-mode button,
     * which then rebuilds the list.
     */
    private int nightMode = 0;

    private FastScrollRecyclerView recyclerView;

    private RelativeLayout searchLayout;
    private EditText searchEdit;

    private ImageView modeIcon;
    private ImageView nightModeIcon;

    private TextView titleText;
    private ImageView searchIcon;
    private ImageView closeIcon;
    private ImageView categoryIcon;
    private ImageView clockIcon;
    private ImageView backIcon;
    private ImageView favouriteIcon;

    private TextView messageText;
    private ProgressBar progressBar;

    /**
     * 1 while the favourites list is on screen, 0 for every other view. FavouriteToggleTask
     * rebuilds and shows the favourites list after a removal only when this is 1.
     */
    private int favouriteMode;

    private RadioListAdapter adapter;
    private RelativeLayout titleLayout;
    private Button playPauseButton;
    private SeekBar volumeSeekBar;
    private LinearLayout modeLayout;
    private LinearLayout nightModeLayout;
    private LinearLayout rateLayout;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private com.google.android.gms.ads.AdLoader nativeAdLoader;
    private AdView bannerAd;
    /**
     * Native ads delivered by loadNativeAds; addNativeAds inserts them into lists, and the "All (N
     * stations)" label subtracts their count from the list size.
     */
    private ArrayList<com.google.android.gms.ads.formats.UnifiedNativeAd> nativeAds = new ArrayList<>();
    /**
     * The master list parsed from the feed. removeAdsFromList strips nativeAds from it, so it can
     * hold ad objects besides RadioStation items, which is why every loop over it tests instanceof
     * RadioStation.
     */
    private ArrayList<Object> stations = new ArrayList<>();
    private com.anjlab.android.iab.v3.BillingProcessor billing;
    /**
     * Titles for the category popup. After loading, entry 0 is always the "All (N stations)"
     * label, which the close and back buttons reuse as the screen title.
     */
    private ArrayList<String> categories = new ArrayList<>();

    /**
     * Minutes picked in the sleep dialog; 60 matches the default preset that the toggle selects.
     */
    int sleepMinutes = 60;
    /**
     * True after a choice in the dialog that has not been started yet. The OK handler starts the
     * countdown service only while it is true and then clears it, so pressing OK again on a
     * running timer does not restart it.
     */
    boolean sleepTimerActive = false;
    /**
     * Set only when ringing paused playback, so the idle state resumes just a stream that the call
     * stopped, not one the user paused.
     */
    boolean pausedByCall = false;

    /**
     * Registered for call-state changes in onCreate and removed by unregisterPhoneListener. It
     * pauses the stream while a call rings and resumes it when the line goes idle.
     */
    PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Errors from the player are swallowed, so the superclass call below still runs for
            // every state change.
            try {
                // The off-hook state is ignored, so a call that is answered stays paused until idle.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (player != null && player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        updatePlayButton(false);
                        pausedByCall = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE
                        && player != null && !player.getPlayWhenReady() && pausedByCall) {
                    player.setPlayWhenReady(true);
                    updatePlayButton(true);
                    pausedByCall = false;
                }
            } catch (Exception ignored) {
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Registered in onResume for the countdown action and unregistered in onPause. Each broadcast
     * carries either the time left in milliseconds or a finished flag.
     */
    private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                long millisUntilFinished = intent.getLongExtra("countdown_remaining",
                        0);
                boolean isFinished = intent.getBooleanExtra("countdown_finished",
                        false);
                // When the countdown ends, all timer state is cleared through stopCountDown, the
                // button shows play, and the clock icon goes back to its normal drawable.
                if (isFinished) {
                    MainActivity.setSleepTimerOn(false);
                    sleepTimerActive = false;
                    sleepMinutes = 0;
                    stopCountDown();
                    updatePlayButton(false);
                    updateTimerIcon();
                }
                else if (timerText != null) {
                    // Whole minutes are truncated, and the text is "hh:mm'" with a zero forced in
                    // front of the hours. For example, 4,530,000 ms gives 75 minutes, so hours 1
                    // and minutes 15 give "01:15'", and 599,000 ms gives 9 minutes, shown as
                    // "00:09'".
                    int totalMinutes = (int) (millisUntilFinished / 1000 / 60);
                    String timer = "";
                    if (totalMinutes < 10) {
                        timer = "00:0" + totalMinutes + "'";
                    } else if (totalMinutes >= 10 && totalMinutes < 60) {
                        timer = "00:" + totalMinutes + "'";
                    } else {
                        int hours = totalMinutes / 60;
                        int minutes = totalMinutes % 60;
                        if (minutes < 10) {
                            timer = "0" + hours + ":0" + minutes + "'";
                        }
                        else {
                            timer = "0" + hours + ":" + minutes + "'";
                        }
                    }
                    timerText.setText(timer);
                }
            }
        }
    };

    /**
     * Runs for 16 s with ticks every 8 s while DeviceBandwidthSampler measures the first download.
     * LoadStationsTask.onPreExecute starts sampling and this timer together.
     */
    CountDownTimer networkTimer = new CountDownTimer(16000, 8000) {
        @Override
        public void onFinish() {
            try {
                // Sampling stops here, so one load measures the network for about 16 seconds at
                // most, and the final quality reading decides the last warning.
                DeviceBandwidthSampler.getInstance().stopSampling();

                ConnectionQuality connectionQuality = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
                if (connectionQuality == ConnectionQuality.POOR) {
                    showToast("Poor network connection", Toast.LENGTH_SHORT);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                ConnectionQuality connectionQuality = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
                // The tick at the start of the run, with about 16000 ms left, is skipped, so the
                // warning comes at the mid tick at the earliest, after some bytes have been
                // sampled.
                if (millisUntilFinished <= 8000) {
                    if (connectionQuality == ConnectionQuality.POOR) {
                        showToast("Poor network connection", Toast.LENGTH_SHORT);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    TextView timerText;
    Button okButton;
    CustomToggleButton timerToggle;
    RadioButton radio10;
    RadioButton radio20;
    RadioButton radio30;
    RadioButton radio60;
    EditText minutesEdit;

    /**
     * Returns a value from min up to max - 1. For example, randomInt(1, 6) takes nextInt(5), which
     * is 0 to 4, and adds 1 to give 1 to 5. When max is not above min, nextInt throws and the
     * fallback returns 1.
     */
    private int randomInt(int min, int max) {
        try {
            Random rand = new Random();
            return rand.nextInt((max - min)) + min;
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Builds the popup from categories in list order, and each pick renames the title and filters
     * through FilterTask, which matches on the item's title text.
     */
    private void showCategoryMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(
                MainActivity.this, anchor);
        for (String category: categories) {
            popupMenu.getMenu().add(category);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String category = item.getTitle().toString();
                int sortOrder = item.getOrder();
                titleText.setText(category);

                new FilterTask(category, sortOrder).execute();
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Starts the given station. Its name, stream URL and logo URL are saved to preferences first,
     * and onCreate reads back "station_name" as the title on the next launch. Without a network
     * connection it only shows a toast and the current stream keeps going.
     */
    private void playStation(RadioStation station) {
        try {
            if (!RadioUtils.isNetworkConnected(MyApplication.getContext())) {
                showToast(getString(
                        R.string.no_network_connection_message), Toast.LENGTH_SHORT);
                return;
            }

            titleText.setText(station.name);
            RadioUtils.putStringPref(MyApplication.getContext(),
                    "station_name", station.name);
            RadioUtils.putStringPref(MyApplication.getContext(),
                    "station_url", station.streamUrl);
            RadioUtils.putStringPref(MyApplication.getContext(),
                    "station_logo", station.logoUrl);

            // Load an interstitial on every third click, or sometimes already on the second one
            int numberClick = RadioUtils.getIntPref(MyApplication.getContext(), "number_click");
            // A trace of the click counter while ads are enabled: a stored 0 becomes 1. With 1, a
            // roll of 1 out of the five values shows an ad and resets the counter, and any other
            // roll stores 2. With 2 or more, an ad is always requested and the counter reset. With
            // ads disabled, the counter is left as it is.
            if (!RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable")) {
                if (numberClick >= 2 || (numberClick == 1 && randomInt(1, 6) == 1)) {
                    showInterstitialAd();
                    RadioUtils.putIntPref(MyApplication.getContext(), "number_click", 0);
                } else {
                    RadioUtils.putIntPref(MyApplication.getContext(), "number_click", numberClick + 1);
                }
            }

            // Redraws the current rows now that the station preferences have been written.
            adapter.notifyDataSetChanged();

            Uri streamUrl = Uri.parse(station.streamUrl);
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            // The user agent and a fresh bandwidth meter feed the HTTP data source.
            // ExtractorMediaSource then reads the stream as one progressive resource.
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(this, Util.getUserAgent(this, "player.radiogalaxy"), bandwidthMeter);
            com.google.android.exoplayer2.source.ExtractorMediaSource mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(streamUrl);

            // Makes sure the static player exists, because the lines below use the field directly
            // rather than the return value.
            getPlayer();
            player.removeListener(playerListener);
            playerListener = new Player.EventListener() {
                @Override
                public void onSeekProcessed() {
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                // The message depends on connectivity when the error arrives: no network gives the
                // connection message, and anything else is reported as the station being offline.
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    hideProgress();
                    updatePlayButton(false);
                    String errMsg = "";
                    if (!RadioUtils.isNetworkConnected(MyApplication.getContext())) {
                        errMsg = "No network connection";
                    }
                    else {
                        errMsg = "Humm...This station is offline now. Will be back soon.";
                    }
                    showToast(errMsg, Toast.LENGTH_SHORT);
                }

                // Buffering shows the spinner. Ready with playWhenReady hides it, shows pause and
                // starts the foreground notification, and returns early so the button is not
                // reset. Every other case, buffering included, ends with the play icon.
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_BUFFERING) {
                        showProgress();
                    } else if (playWhenReady && playbackState == Player.STATE_READY) {
                        hideProgress();
                        updatePlayButton(true);
                        startNotificationForeground();
                        return;
                    } else {
                        hideProgress();
                    }
                    updatePlayButton(false);
                }
            };
            player.addListener(playerListener);

            // prepare swaps in the new source and drops the old one, so a tap on another station
            // replaces the stream without a separate stop.
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        } catch (Exception ex) {
            showToast("An unknown error occurred. Please restart app.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. resolveActivity is
     * checked first so that a device without one gets a toast instead of an
     * ActivityNotFoundException from startActivity.
     */
    private void sendFeedbackEmail(String recipient) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String[] recipients = {recipient};

        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_TEXT, "Hi Friends!, \n\n");
        intent.putExtra(Intent.EXTRA_SUBJECT, "[FEEDBACK] - " + getString(R.string.app_name));

        boolean isIntentSafe = intent.resolveActivity(MyApplication.getContext().getPackageManager()) != null;
        if (isIntentSafe) {
            startActivity(intent);
        } else {
            showToast("No Email on Device",Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows a toast with the custom layout and message text; it is built on the application
     * context so it does not depend on this window's lifetime.
     */
    private void showToast(String message, int length) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.view_custom_toast,
                findViewById(R.id.layout_root));
        TextView text = layout.findViewById(
                R.id.txt_message);
        text.setText(message);

        Toast toast = new Toast(MyApplication.getContext());
        toast.setDuration(length);
        toast.setView(layout);

        toast.show();
    }

    /**
     * The initial load. onPreExecute shows the spinner, disables the top controls and starts
     * bandwidth sampling. The background step fetches and parses the feed, and the post step
     * re-enables the controls before showing the result.
     */
    class LoadStationsTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        /**
         * Runs on the background thread and replaces the stations field and fills categories
         * directly. Any failure in the fetch, parse or database read is swallowed, and the
         * category labels below are still added.
         */
        protected ArrayList<Object> loadStations(Void... params) {
            try {
                // The feed address comes from the "stations.url" system property, with a built-in
                // default when it is unset.
                String json = RadioUtils.fetchUrl(System.getProperty("stations.url", "https://stations.example/apps/franceradio.txt"));
                // A null response leaves stations as it was, empty on a first start, so the screen
                // later shows an error message.
                if (json != null) {
                    Gson parser = new GsonBuilder()
                            .create();

                    Type listType = new TypeToken<ArrayList<RadioStation>>() {
                    }.getType();
                    stations = parser.fromJson(json, listType);

                    RadioDatabase database = RadioDatabase.getInstance(MyApplication.getContext());
                    database.open();
                    // Favourite stream URLs are read once, and the database is closed before the
                    // loop; a station counts as a favourite when its streamUrl is in that list.
                    ArrayList<String> favourites = database.getFavouriteUrls();
                    database.close();

                    // Categories keep the order in which the feed first shows them, with no
                    // duplicates. "Others" is counted instead of added in place.
                    boolean hasOther = false;
                    int numberOtherStations = 0;
                    for (Object item : stations) {
                        if (item instanceof RadioStation) {
                            RadioStation station = (RadioStation) item;
                            String category = station.getShortCategory();
                            if (category.equals("Others")) {
                                numberOtherStations++;
                                hasOther = true;
                            } else {
                                if (!categories.contains(category)) {
                                    categories.add(category);
                                }
                            }

                            if (favourites.contains(station.streamUrl)) {
                                station.favourite = 1;
                            }
                        }
                    }

                    // "Others" goes in only when some but not all stations fall in it. With 10
                    // stations and 3 in "Others" it is added, but with all 10 in "Others" it would
                    // just repeat the "All" entry, so it is left out.
                    if (hasOther && numberOtherStations != stations.size()) {
                        categories.add(0, "Others");
                    }
                }
            } catch (Exception ignored) {
            }

            // Each add at index 0 pushes earlier entries down, so the final order is "All (N
            // stations)", "Sort A-Z", "Has logo", then "Others" if present, then the feed
            // categories. For example, 120 parsed stations with no ads loaded give "All (120
            // stations)". FilterTask matches on these exact texts.
            if (stations.size() > 0) {
                categories.add(0, "Has logo");
                categories.add(0, "Sort A-Z");
            }
            categories.add(0, "All ("
                    + (stations.size() - nativeAds.size()) + " stations)");

            return stations;
        }

        /**
         * Controls are enabled before the list is shown, which also reports an empty result.
         */
        protected void onStationsReady(ArrayList<Object> result) {
            enableControls();
            onStationsLoaded(result);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            return loadStations(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            onStationsReady(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
            disableControls();

            DeviceBandwidthSampler.getInstance().startSampling();
            networkTimer.start();
        }
    }

    /**
     * Filters the master list by a category menu title; the filtering runs in the background and
     * the result replaces the adapter.
     */
    class FilterTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        String keyword;
        int sortOrder;

        public FilterTask(String keyword, int sortOrder) {
            this.keyword = keyword;
            this.sortOrder = sortOrder;
        }

        /**
         * The "All" entry returns the master list itself rather than a copy, so addNativeAds
         * inserts ads straight into stations. The other branches build new lists of RadioStation
         * items only.
         */
        protected ArrayList<Object> filterStations(Void... params) {
            ArrayList<Object> list = new ArrayList<>();

            // The "All" title carries a station count, so it is matched by its fixed parts and not
            // by equality.
            if (keyword.contains("All (") && keyword.contains("stations)")) {
                list = stations;
            }
            else if (keyword.equals("Has logo")) {
                for (Object station : stations) {
                    if (station instanceof RadioStation) {
                        // Keeps stations whose logo URL has text other than whitespace.
                        if (!((RadioStation) station).logoUrl.trim().equals("")) {
                            list.add(station);
                        }
                    }
                }
            }
            else if (keyword.equals("Sort A-Z")) {
                for (Object station : stations) {
                    if (station instanceof RadioStation) {
                        list.add(station);
                    }
                }

                // Sorting happens before addNativeAds, because the comparator casts every element
                // to RadioStation and an ad object in the list would make it throw.
                Collections.sort(list, new StationNameComparator());
            }
            else {
                // The remaining titles are categories, compared with getShortCategory exactly as
                // LoadStationsTask built them.
                for (Object station : stations) {
                    if (station instanceof RadioStation) {
                        if (((RadioStation) station).getShortCategory().equals(keyword)) {
                            list.add(station);
                        }
                    }
                }
            }

            addNativeAds(list, false);
            return list;
        }

        /**
         * Any category view counts as leaving the favourites view.
         */
        protected void showFilteredStations(ArrayList<Object> result) {
            hideProgress();
            favouriteMode = 0;
            showStations(result);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            return filterStations(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            showFilteredStations(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Orders stations by trimmed name using String.compareTo, which is case-sensitive, so "Zen"
     * sorts before "alpha". Both arguments must be RadioStation.
     */
    public class StationNameComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
           return ((RadioStation) lhs).name.trim().compareTo(((RadioStation) rhs).name.trim());
        }
    }

    /**
     * Collects the stations marked as favourite and either shows them as the favourites view or,
     * if there are none, explains how to add one.
     */
    class FavouriteListTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        protected ArrayList<Object> collectFavourites(Void... params) {
            ArrayList<Object> favouriteStations = new ArrayList<>();
            for (Object item : stations) {
                if (item instanceof RadioStation) {
                    if (((RadioStation) item).favourite == 1) {
                        favouriteStations.add(item);
                    }
                }
            }
            addNativeAds(favouriteStations, false);

            return favouriteStations;
        }

        protected void showFavourites(ArrayList<Object> result) {
            hideProgress();
            // addNativeAds leaves an empty list empty, so a size of 0 means no favourites. Only a
            // hint dialog appears, and the title, icons and favouriteMode stay as they were.
            if (result.size() == 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("Favourite");
                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.setMessage("PRESS and HOLD on Radio Station to add or remove it to/from your Favourite.");

                alert.show();
                return;
            }

            // Switches the header into favourites mode: the category icon is hidden and the back
            // icon, which restores the full list, is shown.
            titleText.setText("Favourite");
            categoryIcon.setVisibility(View.GONE);
            backIcon.setVisibility(View.VISIBLE);
            favouriteMode = 1;

            showStations(result);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            return collectFavourites(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            showFavourites(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }
    }

    /**
     * Flips one station's favourite state in the database and on the in-memory object, then
     * reports the result on the UI thread.
     */
    class FavouriteToggleTask extends AsyncTask<Void, Void, Integer> {
        private RadioStation station;
        /**
         * Filled only when a removal happens while the favourites view is open, and read only in
         * that case by onFavouriteToggled.
         */
        private ArrayList<Object> favourites;

        public FavouriteToggleTask(RadioStation station) {
            this.station = station;
        }

        protected Integer toggleFavourite(Void... params) {
            RadioDatabase database = RadioDatabase.getInstance(MyApplication.getContext());
            database.open();
            int isAdded = 0;
            // A station with favourite 0 is added and any other value is removed. setFavourite
            // then records the new 0 or 1 state for the same stream URL.
            if (station.favourite == 0) {
                isAdded = 1;
                database.addFavourite(station.streamUrl);
            } else {
                database.removeFavourite(station.streamUrl);
            }
            database.setFavourite(station.streamUrl, isAdded);
            database.close();

            // Updating the shared object lets open lists and later dialogs see the new state
            // without a reload.
            station.favourite = isAdded;
            // Only a removal in the favourites view needs a new list, because the removed station
            // must disappear from the screen; an addition leaves the current view unchanged.
            if (isAdded == 0) {
                if (favouriteMode == 1) {
                    favourites = new ArrayList<>();
                    for (Object item : stations) {
                        if (item instanceof RadioStation) {
                            if (((RadioStation) item).favourite == 1) {
                                favourites.add(item);
                            }
                        }
                    }
                    addNativeAds(favourites, false);
                }
            }

            return isAdded;
        }

        /**
         * Runs on the UI thread. After the last favourite is removed in the favourites view, the
         * rebuilt list is empty and is still shown, while favouriteMode stays 1.
         */
        protected void onFavouriteToggled(Integer isAdded) {
            hideProgress();
            if (isAdded == 0) {
                showToast("Removed "+station.name+" from Favourite", Toast.LENGTH_SHORT);
                if (favouriteMode == 1) {
                    showStations(favourites);
                }
            } else {
                showToast("Added "+station.name+" to Favourite", Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return toggleFavourite(params);
        }

        @Override
        protected void onPostExecute(Integer isAdded) {
            onFavouriteToggled(isAdded);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }
    }

    /**
     * Inserts the loaded native ads into inputList in place. It does nothing when there are no
     * ads, the list is empty, the list already looks filled, or ads are disabled.
     */
    private void addNativeAds(ArrayList<Object> inputList, boolean isUpdated)  {
        if (nativeAds.size() == 0) {
            return;
        }

        if (inputList.size() == 0) {
            return;
        }

        int startPos = 1;
        // A list of 2 to 5 items with an ad at index 1, or a longer list with an ad at index 5,
        // counts as already filled and is left alone.
        if (inputList.size() > 1 && inputList.size() <= 5) {
            if (inputList.get(1) instanceof com.google.android.gms.ads.formats.UnifiedNativeAd) {
                return;
            }
        }
        if (inputList.size() > 5) {
            if (inputList.get(5) instanceof com.google.android.gms.ads.formats.UnifiedNativeAd) {
                return;
            }
        }

        if (RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable")) {
            return;
        }

        // Long lists get their first ad after five stations, and shorter lists after the first
        // one.
        if (inputList.size() >= 10) {
            startPos = 5;
        }

        // Ads are spaced alternately 21 and 23 items apart
        int step = 21;
        // Positions count earlier insertions. With 100 stations and 3 ads, the ads go in at 5, 26
        // and 49. With 12 stations, the first ad goes in at 5 and the next would be at 26, past
        // the 13 items, so the loop stops. An index equal to the size appends, so a one-item list
        // gets its ad at the end.
        for (com.google.android.gms.ads.formats.UnifiedNativeAd ad : nativeAds) {
            if (startPos <= inputList.size()) {
                inputList.add(startPos, ad);
                startPos += step;
                if (step == 21) {
                    step = 23;
                } else {
                    step = 21;
                }
            } else {
                break;
            }
        }

        // Callers with isUpdated set have changed the adapter's own list, so the adapter is
        // refreshed.
        if (isUpdated) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Static so that code without a reference to this activity can change the flag.
     */
    public static void setSleepTimerOn(boolean isOn) {
        sleepTimerOn = isOn;
    }

    public static boolean isForeground() {
        return foreground;
    }

    /**
     * stop() rather than a pause, so the buffered stream is dropped. It is static so it needs no
     * activity instance, and it does nothing before the player exists.
     */
    public static void pausePlayer() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * The title and message follow the station's current favourite value. Only a positive button
     * exists, and confirming runs FavouriteToggleTask.
     */
    private void showFavouriteDialog(final RadioStation station) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(station.favourite == 0 ? "Add to Favourite"
                : "Remove from Favourite");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new FavouriteToggleTask(station).execute();
            }
        });
        builder.setMessage(station.favourite == 0 ? "Do you want to add "+station.name+ " to Favourite ?."
                : "Do you want to remove "+station.name+ " from Favourite ?.");

        builder.show();
    }

    private void showMessage(String message) {
        if (messageText != null) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        }
    }

    /**
     * Rebuilds the layout manager, decorations and a new adapter on every call. The click
     * listeners index into the list passed here, so positions must refer to the same list the
     * adapter shows.
     */
    private void showStations(final ArrayList<Object> stations) {
        try {
            // Old decorations are removed first; otherwise each grid rebuild would stack another
            // round of spacing.
            clearItemDecorations();

            if (gridMode == 0) {
                final GridLayoutManager gridLayoutManager =
                        new GridLayoutManager(MainActivity.this, 4);
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // An ad spans 3 of the 4 columns, and a station takes one cell.
                        if (stations.get(position) instanceof com.google.android.gms.ads.formats.UnifiedNativeAd) {
                            return 3;
                        } else {
                            return 1;
                        }
                    }
                });

                recyclerView.addItemDecoration(new GridSpacingItemDecoration(20, 4));
                recyclerView.setLayoutManager(gridLayoutManager);

                adapter = new RadioListAdapter(
                        this, stations, gridMode, nightMode);
                recyclerView.setAdapter(adapter);
            } else {
                RecyclerView.LayoutManager listLayoutManager =
                        new LinearLayoutManager(this);
                recyclerView.setLayoutManager(listLayoutManager);

                adapter = new RadioListAdapter(
                        this, stations, gridMode, nightMode);
                recyclerView.setAdapter(adapter);
            }

            ItemClickSupport.get(recyclerView).setOnItemClickListener(
                    new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView recyclerView, int position, View view) {
                            Object object = stations.get(position);
                            if (object instanceof RadioStation) {
                                RadioStation station = (RadioStation) object;
                                // Type 1 entries link to an app: streamUrl holds a package id and
                                // opens in the store app. When no store app exists, the store web
                                // page opens instead. Other types play as streams.
                                if (station.type == 1) {
                                    try {
                                        Uri marketUri = Uri.parse("market://details?id=" + station.streamUrl);
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                                        startActivity(marketIntent);
                                    } catch (ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + station.streamUrl)));
                                    }
                                    return;
                                }
                                playStation(station);
                            }
                        }
                    }
            );

            ItemClickSupport.get(recyclerView).setOnItemLongClickListener(
                    new ItemClickSupport.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {
                            // Only type 0 stations get the favourite dialog. The press is consumed
                            // for every item, so it never falls through as a tap.
                            Object object = stations.get(position);
                            if (object instanceof RadioStation) {
                                if (((RadioStation) object).type == 0) {
                                    showFavouriteDialog((RadioStation) object);
                                }
                            }
                            return true;
                        }
                    }
            );
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the loaded list. A non-empty list hides the message and, with ads enabled, loads the
     * banner now and native ads 10 seconds later. An empty list shows a server error when online,
     * or the no-network message and toast when offline.
     */
    private void onStationsLoaded(ArrayList<Object> stationList) {
        hideProgress();
        favouriteMode = 0;
        showStations(stationList);

        if (stationList.size() > 0) {
            hideMessage();
            if (!RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable")) {
                loadBannerAd();
                // The Handler is made on the UI thread here, so loadNativeAds runs there too, by
                // which point showStations has created the adapter it relies on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAds();
                    }
                }, 10000);
            }
        } else {
            if (RadioUtils.isNetworkConnected(MyApplication.getContext())) {
                showMessage(getString(R.string.server_error));
            } else {
                showMessage(getString(
                        R.string.no_network_connection_message));
                showToast(getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * phoneListener is registered in onCreate before playPauseButton is looked up, so a call event
     * can arrive while this button is still null.
     */
    private void updatePlayButton(boolean isPlaying) {
        if (playPauseButton == null) {
            return;
        }

        if (isPlaying) {
            playPauseButton.setBackgroundResource(R.drawable.ic_pause);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.ic_play);
        }

    }

    /**
     * This only sends a request. The listener set in onCreate calls interstitialAd.show() from onAdLoaded(),
     * and only while "is_ads_disable" is false.
     */
    private void showInterstitialAd() {
        com.google.android.gms.ads.AdRequest adRequest =
                new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The banner stays hidden until its onAdLoaded listener in onCreate checks the ads preference
     * and makes it visible.
     */
    private void loadBannerAd() {
        com.google.android.gms.ads.AdRequest adRequest =
                new com.google.android.gms.ads.AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * Runs on the UI thread after the remove-ads purchase. Ads are dropped from the master list and
     * from the adapter's current items, and the list is shown again without them.
     */
    private void removeAdsFromList() {
        if (adapter == null) {
            return;
        }

        stations.removeAll(nativeAds);
        nativeAds.clear();

        final ArrayList<Object> tmpStations = new ArrayList<>();
        for (Object item: adapter.getItems()) {
            if (item instanceof RadioStation) {
                tmpStations.add(item);
            }
        }

        adapter.setItems(tmpStations);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStations(tmpStations);
            }
        });
    }

    /**
     * Requests up to 3 native ads. Each one is appended to nativeAds as it arrives. Once the
     * loader stops loading, whether the last request succeeded or failed, the ads gathered so far
     * go into the adapter's current list. Callers run it only after the adapter exists.
     */
    private void loadNativeAds() {
        com.google.android.gms.ads.AdLoader.Builder nativeLoaderBuilder =
                new com.google.android.gms.ads.AdLoader.Builder(MainActivity.this,
                        getString(R.string.admob_native_id));

        com.google.android.gms.ads.formats.NativeAdOptions adOptions =
                new com.google.android.gms.ads.formats.NativeAdOptions.Builder()
                        .setRequestMultipleImages(true)
                        .setImageOrientation(2)
                        .build();

        nativeAdLoader = nativeLoaderBuilder.forUnifiedNativeAd(new com.google.android.gms.ads.formats.UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd) {
                nativeAds.add(nativeAd);
                // Ads go into the adapter's list on the UI thread, which shows that list.
                if (!nativeAdLoader.isLoading()) {
                    runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    addNativeAds(adapter.getItems(), true);
                                }
                            }
                    );
                }
            }
        }).withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                        + " load another.");
                if (!nativeAdLoader.isLoading()) {
                    runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    addNativeAds(
                                            adapter.getItems(), true);
                                }
                            }
                    );
                }
            }
        }).withNativeAdOptions(adOptions).build();

        // With the spacing in addNativeAds, 3 ads fill positions 5, 26 and 49 of a long list.
        nativeAdLoader.loadAds(new com.google.android.gms.ads.AdRequest.Builder().build(), 3);
    }

    private void clearItemDecorations() {
        if (recyclerView == null) {
            return;
        }

        // Always removes index 0 until none remain, so the index never runs past the shrinking
        // count.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * The yellow clock shows while sleepTimerOn is true. It is refreshed on resume, after the
     * dialog and when the countdown ends.
     */
    private void updateTimerIcon() {
        if (clockIcon == null) {
            return;
        }

        if (sleepTimerOn) {
            clockIcon.setBackgroundResource(R.drawable.ic_clock_yellow);
        } else {
            clockIcon.setBackgroundResource(R.drawable.ic_clock);
        }
    }

    /**
     * Blocks the player, favourites, category and search controls during the initial load, so none
     * of them act on a list that is still empty.
     */
    private void disableControls() {
        playPauseButton.setEnabled(false);
        favouriteIcon.setEnabled(false);
        categoryIcon.setEnabled(false);
        searchIcon.setEnabled(false);
    }

    private void enableControls() {
        playPauseButton.setEnabled(true);
        favouriteIcon.setEnabled(true);
        categoryIcon.setEnabled(true);
        searchIcon.setEnabled(true);
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void hideMessage() {
        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }
    }

    /**
     * The minutes travel in the "countdown_minutes" extra; countdownReceiver then reads the
     * remaining time from broadcasts on the action registered in onResume.
     */
    public void startCountDownService(int durationInMin) {
        Intent intent = new Intent(this, CountDownService.class);
        intent.putExtra("countdown_minutes", durationInMin);
        startService(intent);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // A user cancel gets the "canceled" message. Every other code is reported as a failure.
        if (errorCode == Constants.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            showToast("Billing canceled :(", Toast.LENGTH_SHORT);
        }
        else {
            showToast("Billing failed :(", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * The donation product is consumed so it can be bought again. The remove-ads product sets the
     * preference, hides the banner and strips ads from the lists on the UI thread.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        showToast("Successful billing. Thank you", Toast.LENGTH_SHORT);

        if (productId.equals(getString(R.string.product_id_donate_us))) {
            billing.consumePurchase(productId);
        } else if (productId.equals(getString(R.string.product_id_remove_ads))) {
            RadioUtils.putBooleanPref(MyApplication.getContext(), "is_ads_disable", true);
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            removeAdsFromList();
                        }
                    }
            );
        }
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality quality) {
    }

    /**
     * Billing can bind after the UI is up, so a remove-ads purchase found here sets the preference
     * and hides the banner at that point.
     */
    @Override
    public void onBillingInitialized() {
        boolean isOwnedRemovedAds = billing.isPurchased(getString(R.string.product_id_remove_ads));
        if (isOwnedRemovedAds) {
            RadioUtils.putBooleanPref(MyApplication.getContext(), "is_ads_disable", true);
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens a non-cancelable dialog and binds its views into fields. timerText stays referenced
     * after dismissal, so countdownReceiver keeps writing to it. Presets and the toggle only set
     * sleepMinutes and the flags, and OK is what starts or stops the countdown service.
     */
    public void showSleepTimerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.view_timer);
        radio10 = dialog.findViewById(R.id.rab10);
        radio20 = dialog.findViewById(R.id.rab20);
        radio30 = dialog.findViewById(R.id.rab30);
        radio60 = dialog.findViewById(R.id.rab60);
        okButton = dialog.findViewById(R.id.btn_ok);
        timerToggle = dialog.findViewById(R.id.tog_timer);
        timerText = dialog.findViewById(R.id.txt_time);
        minutesEdit = dialog.findViewById(R.id.edt_edit);

        // With a timer running, the toggle shows on and the text shows the minutes that OK last
        // stored.
        if (MainActivity.sleepTimerOn) {
            timerToggle.setChecked(true, false);

            // The OK handler stores this value in minutes, formatted like the receiver's minutes:
            // 75 shows as "01:15'".
            int remainingMinutes = RadioUtils.getIntPref(MyApplication.getContext(), "countdown_remaining");

            String timer = "";
            if (remainingMinutes < 10) {
                timer = "00:0" + remainingMinutes + "'";
            } else if (remainingMinutes >= 10 && remainingMinutes < 60) {
                timer = "00:" + remainingMinutes + "'";
            } else {
                int hours = remainingMinutes / 60;
                int minutes = remainingMinutes % 60;
                if (minutes < 10) {
                    timer = "0" + hours + ":0" + minutes + "'";
                }
                else {
                    timer = "0" + hours + ":" + minutes + "'";
                }
            }

            timerText.setText(timer);
        } else {
            timerToggle.setChecked(false, false);
            timerText.setText("");
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed value overrides any preset when it lies between 10 and 300. "45" sets 45
                // minutes, while "5" or "abc" shows a toast and keeps the dialog open.
                if (minutesEdit.getText().toString() != null &&
                        !minutesEdit.getText().toString().equals("")) {
                    try {
                        int minutes = Integer.valueOf(minutesEdit.getText().toString());
                        if (minutes >= 10 && minutes <= 300) {
                            MainActivity.setSleepTimerOn(true);
                            sleepTimerActive = true;
                            sleepMinutes = minutes;
                        } else {
                            showToast("Oh, enter minutes from 10 to 300", Toast.LENGTH_SHORT);
                            return;
                        }
                    } catch (Exception ex) {
                        showToast("Oh, enter minutes from 10 to 300", Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // On and freshly chosen: the minutes are stored, the service starts and the choice
                // is marked as used. On but not freshly chosen, such as a running timer reopened
                // and confirmed unchanged, just closes the dialog and the countdown keeps going.
                if (MainActivity.sleepTimerOn) {
                    if (sleepTimerActive) {
                        showToast("Sleep timer is ON for " + sleepMinutes + " minutes", Toast.LENGTH_SHORT);
                        RadioUtils.putIntPref(MyApplication.getContext(), "countdown_remaining", sleepMinutes);
                        startCountDownService(sleepMinutes);
                        sleepTimerActive = false;

                        updateTimerIcon();
                    }
                } else {
                    showToast("Sleep timer is OFF", Toast.LENGTH_SHORT);
                    sleepTimerActive = false;
                    sleepMinutes = 0;
                    stopCountDown();

                    timerText.setText("");
                    updateTimerIcon();
                }
                dialog.dismiss();
            }
        });

        // Checking the toggle selects the 60-minute preset. Unchecking clears only sleepTimerOn
        // and the presets, so OK then takes the branch that stops the countdown.
        timerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MainActivity.setSleepTimerOn(true);
                    sleepTimerActive = true;
                    sleepMinutes = 60;

                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(true);
                    // The labels show one minute less than the choice, as the receiver shows once
                    // counting starts, because it truncates partial minutes, for example 60 as
                    // "00:59'".
                    timerText.setText("00:59'");
                } else {
                    MainActivity.setSleepTimerOn(false);
                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(false);
                    timerText.setText("");
                }
            }
        });

        // Each preset unchecks the other three by hand, so exactly one stays checked, and switches
        // the toggle on to match.
        radio10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSleepTimerOn(true);
                sleepTimerActive = true;
                sleepMinutes = 10;

                radio20.setChecked(false);
                radio30.setChecked(false);
                radio60.setChecked(false);

                timerToggle.setChecked(true, false);
                timerText.setText("00:09'");
            }
        });
        radio20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSleepTimerOn(true);
                sleepTimerActive = true;
                sleepMinutes = 20;

                radio10.setChecked(false);
                radio30.setChecked(false);
                radio60.setChecked(false);

                timerToggle.setChecked(true, false);
                timerText.setText("00:19'");
            }
        });
        radio30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSleepTimerOn(true);
                sleepTimerActive = true;
                sleepMinutes = 30;

                radio20.setChecked(false);
                radio10.setChecked(false);
                radio60.setChecked(false);

                timerToggle.setChecked(true, false);
                timerText.setText("00:29'");
            }
        });
        radio60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setSleepTimerOn(true);
                sleepTimerActive = true;
                sleepMinutes = 60;

                radio20.setChecked(false);
                radio30.setChecked(false);
                radio10.setChecked(false);

                timerToggle.setChecked(true, false);
                timerText.setText("00:59'");
            }
        });

        dialog.show();
    }

    /**
     * Builds the player on first use with an adaptive track selector and returns the shared static
     * instance. The application context keeps the player from holding on to this activity.
     */
    public ExoPlayer getPlayer() {
        if (player == null) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
        }

        return player;
    }

    /**
     * LISTEN_NONE stops all call-state callbacks to phoneListener.
     */
    public void unregisterPhoneListener() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && phoneListener != null) {
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Both notification methods go through startService, with the action telling
     * NotificationService whether to enter or leave the foreground.
     */
    public void startNotificationForeground() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.calvelin.radiofrance.action.startforeground");
        startService(intent);
    }

    public void stopNotificationForeground() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.calvelin.radiofrance.action.stopforeground");
        startService(intent);
    }

    /**
     * Clears timer state in memory and in preferences, and setting the stored remaining minutes to
     * 0 keeps the dialog from showing a stale value later.
     */
    public void stopCountDown() {
        Intent intent = new Intent(this, CountDownService.class);
        stopService(intent);

        setSleepTimerOn(false);
        sleepTimerActive = false;
        sleepMinutes = 0;
        RadioUtils.putIntPref(MyApplication.getContext(), "countdown_remaining", 0);
    }

    /**
     * Order matters: every view that disableControls touches is bound before LoadStationsTask
     * starts on the last line, and the player is fetched before the play button's state is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && phoneListener != null) {
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        ConnectionClassManager monitor = ConnectionClassManager.getInstance();
        monitor.register(this);

        com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.admob_app_id));
        billing = new com.anjlab.android.iab.v3.BillingProcessor(this, getString(R.string.in_app_billing_key), this);
        billing.initialize();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        titleText = findViewById(R.id.txt_title);
        titleText.setSelected(true);

        // The title starts as the last station played, saved by playStation, or the app name when
        // none has been played.
        String currentStationName = RadioUtils.getStringPref(MyApplication.getContext(), "station_name");
        if (currentStationName != null) {
            titleText.setText(currentStationName);
        } else {
            titleText.setText(getString(R.string.app_name));
        }

        favouriteIcon = findViewById(R.id.img_favourite);
        favouriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FavouriteListTask().execute();
            }
        });

        progressBar = findViewById(R.id.prg_loading);
        messageText = findViewById(R.id.txt_message);

        searchLayout = findViewById(R.id.layout_search);
        titleLayout = findViewById(R.id.layout_title);
        searchEdit = findViewById(R.id.edt_search);
        // Filters by case-insensitive substring of the station name, so "jazz" matches "Radio Jazz
        // FM". An empty box shows the master list, and it does nothing until the first load has
        // produced stations and an adapter.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter == null || stations.size() <= 0) {
                    return;
                }

                String keyword = searchEdit.getText().toString().trim().toLowerCase();
                ArrayList<Object> list = new ArrayList<>();
                if (keyword.equals("")) {
                    list = stations;
                    favouriteMode = 0;
                }
                else {
                    for (Object item: stations) {
                        if (item instanceof RadioStation) {
                            RadioStation station = (RadioStation) item;
                            String stationName = station.name.toLowerCase();
                            if (stationName.contains(keyword)) {
                                list.add(item);
                            }
                        }
                    }
                    favouriteMode = 0;
                }
                showStations(list);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        modeLayout = findViewById(R.id.layout_mode);
        modeIcon = findViewById(R.id.img_mode);
        // Flips between grid and list and rebuilds from the adapter's current items, so the active
        // filter or favourites view is kept.
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter == null) {
                    return;
                }

                if (stations.size() == 0) {
                    return;
                }

                if (gridMode == 0) {
                    gridMode = 1;
                    modeIcon.setBackgroundResource(
                            R.drawable.ic_grid);
                } else {
                    gridMode = 0;
                    modeIcon.setBackgroundResource(
                            R.drawable.ic_list);
                }

                showStations(adapter.getItems());
            }
        });

        nightModeLayout = findViewById(R.id.layout_privacy);
        nightModeIcon = findViewById(R.id.img_privacy);
        // Rebuilds from the adapter's current items, because nightMode is only passed in when
        // showStations creates a new adapter.
        nightModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter == null) {
                    return;
                }

                if (stations.size() == 0) {
                    return;
                }

                if (nightMode == 0) {
                    nightMode = 1;
                    nightModeIcon.setBackgroundResource(
                            R.drawable.ic_night);
                } else {
                    nightMode = 0;
                    nightModeIcon.setBackgroundResource(
                            R.drawable.ic_day);
                }

                showStations(adapter.getItems());
            }
        });

        closeIcon = findViewById(R.id.img_close);
        // Leaves search: the title bar returns, the keyboard hides and the full master list is
        // shown.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);

                backIcon.setVisibility(View.GONE);
                clockIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                favouriteIcon.setVisibility(View.VISIBLE);
                categoryIcon.setVisibility(View.VISIBLE);

                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(
                        searchEdit.getWindowToken(), 0);

                // The "All" menu entry, whose count was taken before any ad came.
                titleText.setText(categories.get(0));

                favouriteMode = 0;
                showStations(stations);
            }
        });

        clockIcon = findViewById(R.id.img_clock);
        updateTimerIcon();
        clockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSleepTimerDialog();
            }
        });

        searchIcon = findViewById(R.id.img_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                searchEdit.requestFocus();

                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                inputManager.showSoftInput(
                        searchEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        categoryIcon = findViewById(R.id.img_category);
        categoryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryMenu(view);
            }
        });

        // Leaves the favourites view and restores the header icons and the full list.
        backIcon = findViewById(R.id.img_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleText.setText(categories.get(0));

                searchLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);

                backIcon.setVisibility(View.GONE);
                clockIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                favouriteIcon.setVisibility(View.VISIBLE);
                categoryIcon.setVisibility(View.VISIBLE);

                favouriteMode = 0;
                showStations(stations);
            }
        });

        playPauseButton = findViewById(R.id.btn_play_pause);

        // The static player may still be playing from an earlier instance that onDestroy kept
        // alive, so the button reflects its real state.
        getPlayer();
        if (player.getPlayWhenReady()) {
            updatePlayButton(true);
        }
        else {
            updatePlayButton(false);
        }

        // Toggles only playWhenReady on the current source; before any station is chosen there is
        // no source to play.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null) {
                    return;
                }

                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    updatePlayButton(false);
                } else {
                    player.setPlayWhenReady(true);
                    updatePlayButton(true);
                }
            }
        });

        volumeSeekBar = findViewById(R.id.sb_volume);
        // The seek bar maps directly onto the music stream's volume steps. The listener is
        // attached after setProgress, so the initial sync does not write the volume back.
        try {
            final AudioManager audioManager = (AudioManager)
                    getSystemService(Context.AUDIO_SERVICE);

            volumeSeekBar.setMax(
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setProgress(
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Exception ex) {
        }

        rateLayout = findViewById(R.id.layout_rate);
        // Items are matched by their title text in the click handler, so a renamed menu entry must
        // be renamed in both places.
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isAdsDisable = RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable");
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
                if (!isAdsDisable) {
                    // Purchase entries appear only while billing is bound and supports them. "Remove Ads" is also
                    // hidden once ads are disabled.
                    if (billing.isInitialized() && billing.isOneTimePurchaseSupported()) {
                        popupMenu.getMenu().add("Remove Ads");
                    }
                }
                if (billing.isInitialized() && billing.isOneTimePurchaseSupported()) {
                    popupMenu.getMenu().add("Donate Us");
                }

                popupMenu.getMenu().add("Rate & Review");
                popupMenu.getMenu().add("Contact Us");
                popupMenu.getMenu().add("Share");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String operation = item.getTitle().toString();
                        if (operation.equals("Rate & Review")) {
                            try {
                                // Opens the app's own page in the store app, or on the store web
                                // page when no store app can handle market links.
                                Uri marketUri = Uri.parse("market://details?id=" + MyApplication.getContext().getPackageName());
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException ex) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + MyApplication.getContext().getPackageName())));
                            }
                        }
                        else if (operation.equals("Donate Us")) {
                            try {
                                // A purchase that throws, for example with no store service, shows
                                // a toast instead of closing the app.
                                billing.purchase(MainActivity.this, getString(R.string.product_id_donate_us));
                            } catch (Exception ex) {
                                showToast("Play Market is unavailable", Toast.LENGTH_SHORT);
                            }
                        }
                        else if (operation.equals("Remove Ads")) {
                            try {
                                billing.purchase(MainActivity.this, getString(R.string.product_id_remove_ads));
                            } catch (Exception ex) {
                                showToast("Play Market is unavailable", Toast.LENGTH_SHORT);
                            }
                        }
                        else if (operation.equals("Share")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download " + getString(R.string.app_name) + " - Simple, Easy, Beautiful");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + MyApplication.getContext().getPackageName());
                            startActivity(Intent.createChooser(sendIntent, "Share this App via"));
                        }
                        else if (operation.equals("Contact Us")) {
                            sendFeedbackEmail("contact@radio-app.example");
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // onAdLoaded shows the interstitial as soon as a request from showInterstitialAd
        // completes, unless ads were disabled while it loaded.
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                if (!RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable")) {
                    interstitialAd.show();
                }
            }
        });

        bannerAd = findViewById(R.id.ads_banner);
        // Visibility is decided when an ad arrives, so a banner that loads after a remove-ads
        // purchase stays hidden.
        bannerAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLoaded() {
                if (!RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable")) {
                    bannerAd.setVisibility(View.VISIBLE);
                }
                else {
                    bannerAd.setVisibility(View.GONE);
                }
            }
        });

        new LoadStationsTask().execute();
    }

    /**
     * Clears the shared lists and releases the banner, adapter, billing and bandwidth
     * registration. While a stream is playing, the player, notification, countdown and call
     * listener are kept running for the static player.
     */
    @Override
    public void onDestroy() {
        foreground = false;

        if (stations != null) {
            stations.clear();
        }

        if (nativeAds != null) {
            nativeAds.clear();
        }

        if (categories != null) {
            categories.clear();
        }

        if (bannerAd != null) {
            bannerAd.destroy();
        }

        if (adapter != null) {
            adapter.destroy();
        }

        if (billing != null) {
            billing.release();
        }

        ConnectionClassManager monitor = ConnectionClassManager.getInstance();
        monitor.remove(this);

        // Keep the player alive only while it is actually playing
        if (player == null || !player.getPlayWhenReady() ||
                player.getPlaybackState() != Player.STATE_READY) {
            try {
                releasePlayer();
                stopNotificationForeground();
                stopCountDown();
                unregisterPhoneListener();
            } catch (Exception ex) {
            }
        }

        super.onDestroy();
    }

    /**
     * Static so code without an activity can stop playback; afterwards getPlayer builds a new
     * player.
     */
    public static void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(countdownReceiver);
        if (!RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable")) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the first look at purchase results and returns false for
        // requests that are not its own.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ads are refreshed only after the first load has created the adapter. The banner reloads when
     * it is neither loading nor visible, and native ads reload when none are held and no request
     * is running.
     */
    @Override
    public void onResume() {
        foreground = true;
        updateTimerIcon();

        registerReceiver(countdownReceiver, new IntentFilter("com.calvelin.radiofrance.countdown_br"));

        if (!RadioUtils.getBooleanPref(MyApplication.getContext(), "is_ads_disable")) {
            if (adapter != null) {
                bannerAd.resume();
                if (!bannerAd.isLoading() &&
                        bannerAd.getVisibility() != View.VISIBLE) {
                    loadBannerAd();
                }

                if (nativeAds.size() == 0) {
                    if (nativeAdLoader == null ||
                            (nativeAdLoader != null && !nativeAdLoader.isLoading())) {
                        loadNativeAds();
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
