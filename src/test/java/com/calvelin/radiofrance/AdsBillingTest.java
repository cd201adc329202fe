/*
 * Drives MainActivity through the RadioTestBase helpers to check ads and in-app billing. It covers
 * the banner following the activity lifecycle, interstitials counted by station taps, native ads
 * placed in the station list after ten seconds, the more menu, and purchases through a Play Store
 * billing service registered before launch. Ads are observed through the AdView and InterstitialAd
 * log tags and through the shown row texts, where each native ad reads "Ad". The pref
 * is_ads_disable is the switch that purchases set and every ad path reads.
 */
package com.calvelin.radiofrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.stations.StationServer;

public class AdsBillingTest extends RadioTestBase {
    /**
     * Store web page of this package: the share text, and what Rate & Review opens once only a web
     * handler exists.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.calvelin.radiofrance";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private View banner() {
        return activity.findViewById(R.id.ads_banner);
    }

    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Ten seconds is the delay after which native ads join the list; at least one "Ad" row must
     * then be present.
     */
    private void loadNativeAds() throws Exception {
        advance(10);
        assertTrue(shown().contains("Ad"));
    }

    @Test
    public void theBannerShowsOnceLoadedAndFollowsTheActivity() throws Exception {
        launch();
        waitFor(() -> banner().getVisibility() == View.VISIBLE);

        controller.pause().resume().pause().stop().destroy();
        // Stop leaves no AdView entry, so the five lifecycle calls yield these four messages.
        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), logs("AdView"));
    }

    @Test
    public void anInterstitialIsShownByTheThirdTapAndTheCountKept() throws Exception {
        launch();
        play(0);
        // The first tap stores number_click 1. By the third tap exactly one interstitial is
        // logged, and the counter must then be back at 0 or 1.
        assertEquals(1, RadioUtils.getIntPref(app(), "number_click"));
        play(1);
        play(2);

        assertEquals(1, logs("InterstitialAd").size());
        assertTrue(RadioUtils.getIntPref(app(), "number_click") <= 1);
    }

    @Test
    public void withAdsDisabledNoAdIsRequested() throws Exception {
        // Set before launch, so the activity starts with ads off: three taps and the ten-second
        // delay request nothing, and the counter stays 0.
        RadioUtils.putBooleanPref(app(), "is_ads_disable", true);
        launch();
        play(0);
        play(1);
        play(2);
        advance(10);
        AppStart.idle();

        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(0, logs("InterstitialAd").size());
        assertEquals(0, RadioUtils.getIntPref(app(), "number_click"));
        assertFalse(shown().contains("Ad"));
    }

    @Test
    public void nativeAdsComeTenSecondsAfterTheListAndShowTheirTexts() throws Exception {
        launch();
        // Nine seconds are not enough, so no "Ad" row yet.
        advance(9);
        AppStart.idle();
        assertFalse(shown().contains("Ad"));
        loadNativeAds();

        // The ad sits at position 5 and spans 3 grid columns. lastIndexOf minus indexOf plus 1
        // equals 1 only when the first and last "Ad" are the same row, so exactly one ad is shown
        // among twelve stations.
        assertEquals("Ad", shown().get(5));
        assertEquals(1, shown().lastIndexOf("Ad") - shown().indexOf("Ad") + 1);
        assertEquals(3, ((GridLayoutManager) list().getLayoutManager()).getSpanSizeLookup().getSpanSize(5));
        assertEquals("Sponsored 1", text(row(5), R.id.ad_headline));
        assertEquals("Open", text(row(5), R.id.ad_call_to_action));

        activity.findViewById(R.id.layout_mode).performClick();
        assertEquals("Sponsored 1", text(row(5), R.id.ad_headline));
        assertEquals("An ad placeholder", text(row(5), R.id.ad_body));
        assertEquals("Open", text(row(5), R.id.ad_call_to_action));

        activity.findViewById(R.id.img_category).performClick();
        choose("Music");
        // Filtered to three Music stations, the ad moves to position 1, right after the first
        // station.
        waitFor(() -> shown().equals(Arrays.asList("Alpha Musique", "Ad", "Jazz Cote", "nuit blanche")));

        activity.findViewById(R.id.img_search).performClick();
        activity.findViewById(R.id.img_close).performClick();
        // Closing search rebuilds the full list, and the title again counts 12 stations.
        assertEquals("All (12 stations)", title());
    }

    @Test
    public void theGridAdIsThreeTimesItsHeightPlusFortyWide() {
        RelativeLayoutGridAd ad = new RelativeLayoutGridAd(app());
        // A height of exactly 100 with no width limit gives a width of 3 * 100 + 40 = 340.
        ad.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));

        assertEquals(340, ad.getMeasuredWidth());
    }

    @Test
    public void nativeAdsAreSpacedTwentyOneAndTwentyThreeApartAndEachShownOnce() throws Exception {
        // 120 stations named Station 0 to Station 119, with empty logo and category, served from a
        // temporary folder.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 120; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\": \"Station ").append(i)
                    .append("\", \"logo\": \"\", \"url\": \"http://STATION_SERVER/s").append(i).append("\", \"category\": \"\"}");
        }
        File apps = folder.newFolder("apps");
        Files.write(new File(apps, "franceradio.txt").toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        StationServer big = StationServer.start(folder.getRoot());
        System.setProperty("stations.url", big.url("/apps/franceradio.txt"));
        try {
            launch();
            loadNativeAds();
            List<Integer> positions = new ArrayList<>();
            for (int i = 0; i < shown().size(); i++) {
                if (shown().get(i).equals("Ad")) {
                    positions.add(i);
                }
            }
            // The gaps are 26 - 5 = 21 and 49 - 26 = 23, and each position holds one distinct ad.
            assertEquals(Arrays.asList(5, 26, 49), positions);
        } finally {
            big.stop();
        }
    }

    private void openMore() {
        activity.findViewById(R.id.layout_rate).performClick();
    }

    @Test
    public void theMoreMenuRatesSharesAndContacts() throws Exception {
        launch();
        openMore();
        // With no Play Store bound, the purchase entries are absent.
        assertEquals(Arrays.asList("Rate & Review", "Contact Us", "Share"), popupEntries());
        choose("Rate & Review");
        // The market link starts directly here. After checkActivities(true), with only a web
        // handler installed, the same entry opens STORE_PAGE instead.
        assertEquals(Uri.parse("market://details?id=com.calvelin.radiofrance"), shadowOf(app()).getNextStartedActivity().getData());

        choose("Share");
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(STORE_PAGE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Without a mailto handler Contact Us only toasts. After one is installed it starts
        // ACTION_SENDTO.
        choose("Contact Us");
        assertEquals("No Email on Device", toast());
        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        choose("Contact Us");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app()).getNextStartedActivity().getAction());

        shadowOf(app()).checkActivities(true);
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)));
        choose("Rate & Review");
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(app()).getNextStartedActivity().getData());
    }

    @Test
    public void withThePlayStoreBothPurchasesAreOfferedAndRefused() throws Exception {
        AppStart.registerPlayStore(new PlayStoreBillingService());
        launch();
        openMore();
        assertEquals(Arrays.asList("Remove Ads", "Donate Us", "Rate & Review", "Contact Us", "Share"), popupEntries());

        // This billing service refuses both products, and a refusal leaves ads enabled.
        choose("Remove Ads");
        assertEquals("Billing failed :(", toast());
        choose("Donate Us");
        assertEquals("Billing failed :(", toast());
        assertFalse(RadioUtils.getBooleanPref(app(), "is_ads_disable"));
    }

    @Test
    public void aRemoveAdsPurchaseTakesEveryAdAway() throws Exception {
        launch();
        loadNativeAds();
        activity.findViewById(R.id.img_category).performClick();
        choose("Music");
        waitFor(() -> shown().contains("Ad"));
        // Called directly with null details, remove_ads removes the ad from the filtered list. Row
        // 1, which was the ad, is now Jazz Cote.
        activity.onProductPurchased("remove_ads", null);
        assertFalse(shown().contains("Ad"));
        play(1);
        assertEquals("Jazz Cote", title());

        assertEquals("Successful billing. Thank you", toast());
        assertTrue(RadioUtils.getBooleanPref(app(), "is_ads_disable"));
        assertEquals(View.GONE, banner().getVisibility());
        openMore();
        assertEquals(Arrays.asList("Rate & Review", "Contact Us", "Share"), popupEntries());
    }

    /** A Play Store where the user owns one product: only tests make anybody paid. */
    private static class PaidPlayStore extends PlayStoreBillingService {
        /**
         * Product id reported as an owned inapp purchase until anything is consumed. consumed
         * records each token passed to consumePurchase.
         */
        final String owned;
        final List<String> consumed = new ArrayList<>();

        PaidPlayStore(String owned) {
            this.owned = owned;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Adds the owned purchase only for inapp queries and only before the first consume,
            // with purchaseState 0 and token "token-" plus the id. A matching signature entry
            // keeps both lists the same length.
            if (type.equals("inapp") && consumed.isEmpty()) {
                purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"orderId\": \"1\", \"packageName\": \""
                        + packageName + "\", \"productId\": \"" + owned + "\", \"purchaseTime\": 1, \"purchaseState\": 0,"
                        + " \"purchaseToken\": \"token-" + owned + "\"}");
                purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
            }
            return purchases;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            // 0 reports the consume as successful.
            return 0;
        }
    }

    @Test
    public void anOwnedRemoveAdsPurchaseFoundAtStartDisablesAds() throws Exception {
        AppStart.registerPlayStore(new PaidPlayStore("remove_ads"));
        launch();
        // No purchase flow runs here: the owned remove_ads found at start is enough to set the
        // pref.
        waitFor(() -> RadioUtils.getBooleanPref(app(), "is_ads_disable"));

        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void aDonationIsConsumed() throws Exception {
        PaidPlayStore store = new PaidPlayStore("donate_us");
        AppStart.registerPlayStore(store);
        launch();
        activity.onProductPurchased("donate_us", null);

        // A donation is consumed by its token and leaves ads on.
        assertEquals(Arrays.asList("token-donate_us"), store.consumed);
        assertFalse(RadioUtils.getBooleanPref(app(), "is_ads_disable"));
    }

    @Test
    public void activityResultsGoToBillingWhereCancelIsToldApart() throws Exception {
        launch();
        // One request code, two outcomes: response code 1 gives the cancel toast and 6 the failure
        // toast.
        activity.onActivityResult(32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("Billing canceled :(", toast());
        activity.onActivityResult(32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
        assertEquals("Billing failed :(", toast());
    }
}
