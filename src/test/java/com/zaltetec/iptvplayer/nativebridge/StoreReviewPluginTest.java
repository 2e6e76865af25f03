/*
 * Tests the StoreReview plugin through the resolve and reject helpers of AppTestBase.
 * requestReview resolves with launched true, and once
 * ShadowReviewManagerFactory.withoutPlayStore() has run it resolves with launched false and a
 * ReviewException error. openListing rejects when nothing can show a listing, opens the web page
 * when only https is handled, and prefers the market link once that scheme is handled too.
 */
package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaltetec.iptvplayer.host.ShadowReviewManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class StoreReviewPluginTest extends AppTestBase {

    @Test
    public void requestReviewLaunchesTheFlowAndResolvesUnlaunchedWithoutPlayStore() throws Exception {
        assertTrue(resolve("StoreReview", "requestReview", null).getBoolean("launched"));

        ShadowReviewManagerFactory.withoutPlayStore();
        JSONObject out = resolve("StoreReview", "requestReview", null);
        assertFalse(out.getBoolean("launched"));
        assertEquals("ReviewException", out.getString("error"));
    }

    private void handle(String scheme) {
        ShadowPackageManager pm = shadowOf(app.get().getPackageManager());
        ComponentName c = new ComponentName("store." + scheme, "store." + scheme + ".View");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void openListingTriesTheStoreThenTheWebThenRejects() throws Exception {
        // With activity checking on, starting an intent that no registered activity handles
        // throws, so before any handler is added openListing rejects with "no store".
        shadowOf(app.get().getApplication()).checkActivities(true);
        assertEquals("no store", reject("StoreReview", "openListing", null));

        handle("https");
        resolve("StoreReview", "openListing", null);
        assertEquals("https://play.google.com/store/apps/details?id=com.zaltetec.iptvplayer",
                shadowOf(app.get()).getNextStartedActivity().getDataString());

        // The https handler is still registered here, so the market intent being the one started
        // shows that the store is tried before the web page.
        handle("market");
        resolve("StoreReview", "openListing", null);
        Intent market = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.zaltetec.iptvplayer", market.getDataString());
        // Masking keeps only the NEW_TASK bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
