/*
 * Checks browsing on MainActivity: category entries and search filtering the list, favourites
 * added and removed through long-press dialogs and stored in radio.db, the layout and day or night
 * toggles, promotion rows opening a store page, and fast-scroll section names. Where an action
 * reloads the list, tests wait until shown() equals the expected names. ALL is the unfiltered
 * order of the twelve served stations.
 */
package com.calvelin.radiofrance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BrowsingTest extends RadioTestBase {
    /**
     * Picks the entry from the category popup and waits for exactly these names in this order. The
     * title must then read the entry text.
     */
    private void showCategory(String entry, List<String> expected) throws Exception {
        activity.findViewById(R.id.img_category).performClick();
        choose(entry);
        waitFor(() -> shown().equals(expected));
        assertEquals(entry, title());
    }

    @Test
    public void eachCategoryEntryShowsExactlyItsStations() throws Exception {
        launch();
        // The lowercase "nuit blanche" sorts after every capitalised name, as in a case-sensitive
        // comparison.
        showCategory("Sort A-Z", Arrays.asList("Alpha Musique", "Bleu Provence", "Classique 24", "Info Continue",
                "Jazz Cote", "Onde Libre", "Podcast Player", "Radio Horizon", "Radio Lumiere", "Sport Direct",
                "Voix du Nord", "nuit blanche"));
        // Filtered entries keep the list's own order rather than alphabetical order.
        showCategory("Has logo", Arrays.asList("Info Continue", "Alpha Musique", "Jazz Cote", "Onde Libre",
                "Sport Direct", "Classique 24", "Podcast Player"));
        showCategory("Others", Arrays.asList("Onde Libre", "Voix du Nord"));
        showCategory("Regional and Local Radio..", Collections.singletonList("Bleu Provence"));
        showCategory("All (12 stations)", ALL);
    }

    @Test
    public void searchFiltersByNameAndCloseShowsAllAgain() throws Exception {
        launch();
        activity.findViewById(R.id.img_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_title).getVisibility());

        EditText search = activity.findViewById(R.id.edt_search);
        search.setText("RADIO");
        // Matching ignores case: "RADIO" finds both Radio names.
        assertEquals(Arrays.asList("Radio Lumiere", "Radio Horizon"), shown());
        search.setText("");
        assertEquals(ALL, shown());
        // A query still typed when close is pressed is dropped, and all twelve stations and the
        // title return.
        search.setText("jazz");
        activity.findViewById(R.id.img_close).performClick();
        assertEquals(ALL, shown());
        assertEquals("All (12 stations)", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_title).getVisibility());
        for (int id : new int[]{R.id.img_search, R.id.img_favourite, R.id.img_category, R.id.img_clock}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    private AlertDialog longPress(int position) throws Exception {
        row(position).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waits for the loading spinner to hide so the table and list reflect the answer.
     */
    private void answerYes(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        waitFor(() -> activity.findViewById(R.id.prg_loading).getVisibility() == View.GONE);
    }

    private List<String> favouriteTable() {
        // Reads the favourite rows straight from radio.db, apart from what the screen shows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("radio.db").getPath(), null, 0);
        List<String> urls = new ArrayList<>();
        android.database.Cursor cursor = db.rawQuery("SELECT stream_url FROM favourite", null);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return urls;
    }

    private void showFavourites(List<String> expected) throws Exception {
        activity.findViewById(R.id.img_favourite).performClick();
        waitFor(() -> shown().equals(expected));
    }

    @Test
    public void favouritesAreAddedShownAndRemoved() throws Exception {
        launch();
        AlertDialog dialog = longPress(1);
        assertEquals("Add to Favourite", shadowOf(dialog).getTitle().toString());
        answerYes(dialog);
        assertEquals("Added Alpha Musique to Favourite", toast());
        // Row 1 is Alpha Musique, and its stream URL, not its name, is stored.
        assertEquals(Collections.singletonList(server.url("/streams/live.wav?station=alpha")), favouriteTable());

        showFavourites(Collections.singletonList("Alpha Musique"));
        assertEquals("Favourite", title());
        // The favourites view hides the category button.
        assertEquals(View.GONE, activity.findViewById(R.id.img_category).getVisibility());

        // In favourites Alpha Musique is row 0, and the dialog now offers removal.
        dialog = longPress(0);
        assertEquals("Remove from Favourite", shadowOf(dialog).getTitle().toString());
        answerYes(dialog);
        assertEquals("Removed Alpha Musique from Favourite", toast());
        assertEquals(Collections.emptyList(), shown());
        assertEquals(Collections.emptyList(), favouriteTable());

        activity.findViewById(R.id.img_back).performClick();
        assertEquals("All (12 stations)", title());
        assertEquals(ALL, shown());
    }

    @Test
    public void withoutFavouritesAHintShowsAndTheListStays() throws Exception {
        launch();
        activity.findViewById(R.id.img_favourite).performClick();
        // With no favourites stored, the button shows a hint dialog and the list stays unfiltered.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("PRESS and HOLD on Radio Station to add or remove it to/from your Favourite.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(ALL, shown());
    }

    @Test
    public void favouritesSurviveANewLaunch() throws Exception {
        launch();
        // Row 3, Jazz Cote, is added before the activity is destroyed. A fresh launch still lists
        // it because it is kept in radio.db.
        answerYes(longPress(3));
        controller.pause().stop().destroy();

        launch();
        showFavourites(Collections.singletonList("Jazz Cote"));
    }

    @Test
    public void aPromotionEntryCannotBeMadeAFavourite() throws Exception {
        launch();
        // Row 11, the Podcast Player promotion, opens no dialog on long-press.
        row(11).performLongClick();

        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private int rowBackground(int position) throws Exception {
        return background(row(position).findViewById(R.id.layout_row));
    }

    @Test
    public void gridListAndDayNightTogglesKeepTheFilterAndMarkThePlayingStation() throws Exception {
        launch();
        play(1);
        showCategory("Music", Arrays.asList("Alpha Musique", "Jazz Cote", "nuit blanche"));
        // Playing row 1 marks Alpha Musique, row 0 under Music, green while the others stay black.
        // Each layout and theme has its own drawable pair.
        assertEquals(R.drawable.btn_green, rowBackground(0));
        assertEquals(R.drawable.btn_black_big, rowBackground(1));

        // The first mode click gives the list drawables and an ic_grid icon; the second returns
        // the big drawables and ic_list. The Music filter survives both.
        activity.findViewById(R.id.layout_mode).performClick();
        assertEquals(R.drawable.ic_grid, background(activity.findViewById(R.id.img_mode)));
        assertEquals(Arrays.asList("Alpha Musique", "Jazz Cote", "nuit blanche"), shown());
        assertEquals("Music", text(row(1), R.id.txt_category));
        assertEquals(R.drawable.btn_green_list, rowBackground(0));
        assertEquals(R.drawable.btn_black_list, rowBackground(1));

        // Night mode swaps black row drawables for white ones, and the swap holds across the next
        // mode switch.
        activity.findViewById(R.id.layout_privacy).performClick();
        assertEquals(R.drawable.ic_night, background(activity.findViewById(R.id.img_privacy)));
        assertEquals(R.drawable.btn_white_list, rowBackground(1));
        activity.findViewById(R.id.layout_mode).performClick();
        assertEquals(R.drawable.ic_list, background(activity.findViewById(R.id.img_mode)));
        assertEquals(R.drawable.btn_white_big, rowBackground(1));
        assertEquals(Arrays.asList("Alpha Musique", "Jazz Cote", "nuit blanche"), shown());
    }

    @Test
    public void aPromotionEntryOpensItsStorePageOrTheWebPage() throws Exception {
        launch();
        // The market link starts directly at first. Once activity checks are on and only a web
        // handler exists, the https store page opens instead.
        row(11).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.podcastplayer"), shadowOf(app()).getNextStartedActivity().getData());

        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.podcastplayer"));
        installAppFor(web);
        row(11).performClick();
        assertEquals(web.getData(), shadowOf(app()).getNextStartedActivity().getData());
    }

    @Test
    public void fastScrollLetterIsTheFirstCharacterOrNaOrAd() throws Exception {
        launch();
        RadioListAdapter adapter = (RadioListAdapter) list().getAdapter();
        // Section names take the first character unchanged, so row 6 "nuit blanche" gives
        // lowercase "n". A name of only spaces gives "N/A", and a native ad gives "Ad".
        assertEquals("I", adapter.getSectionName(0));
        assertEquals("n", adapter.getSectionName(6));

        RadioStation blank = new RadioStation();
        blank.name = "  ";
        ArrayList<Object> items = new ArrayList<Object>(Arrays.asList(blank, new UnifiedNativeAd("Ad", "", "")));
        adapter = new RadioListAdapter(activity, items, 0, 0);
        assertEquals("N/A", adapter.getSectionName(0));
        assertEquals("Ad", adapter.getSectionName(1));
    }
}
