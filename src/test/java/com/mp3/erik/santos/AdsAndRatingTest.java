/*
 * Drives MainActivity under Robolectric to check the banner and interstitial ads and the
 * rate-this-app dialog. The ad tests start the whole app through Launch.startApp and read the
 * private interstitialAd field by reflection. The rating tests instead build bare MainActivity
 * instances one after another, each create counting as a session, and inspect the latest dialog
 * that ShadowDialog recorded. The dialog's private ratingBar and feedbackText fields are reached
 * by reflection, and its buttons are pressed by their visible text.
 */
package com.mp3.erik.santos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Jobs 15 and 16: the ads and the rate-this-app dialog, as MainActivity builds them. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRatingTest {
    @Test
    public void bannerIsShownAndTheInterstitialIsLoadedAgainAfterADismissal() throws Exception {
        MainActivity activity = Launch.startApp();
        LinearLayout adContainer = activity.findViewById(R.id.adView);
        assertEquals("Ad", ((TextView) adContainer.getChildAt(0)).getText().toString());

        InterstitialAd interstitialAd = ReflectionHelpers.getField(activity, "interstitialAd");
        assertTrue(interstitialAd.isAdLoaded());
        assertTrue(interstitialAd.show());
        // Still loaded right after show, so the test expects the dismissal handling to request a
        // fresh ad at once.
        assertTrue(interstitialAd.isAdLoaded());
    }

    @Test
    public void interstitialTimerEndsWithTheActivity() throws Exception {
        // Live threads before launch, so the thread the app starts for the interstitial timer can
        // be isolated by difference afterwards.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Launch.startApp();
        List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(threads);
        // Only executor threads, whose default names start with "pool-", count; threads the test
        // runner starts meanwhile are dropped.
        timers.removeIf(thread -> !thread.getName().startsWith("pool-"));
        assertEquals(1, timers.size());
        Launch.activity.pause().stop().destroy();
        // Waits at most two seconds after destroy; isAlive then tells whether the timer ended,
        // since join returns silently on timeout.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    /** Creates MainActivity for the given number of sessions and returns the dialog of the last. */
    private static Dialog dialogAfterSessions(int sessions) {
        // Sessions 1 to sessions-1 must show no dialog; for sessions 7 that is six silent creates,
        // and the seventh create returns the dialog.
        for (int session = 1; session < sessions; session++) {
            Robolectric.buildActivity(MainActivity.class).create();
            assertNull(ShadowDialog.getLatestDialog());
        }
        Robolectric.buildActivity(MainActivity.class).create();
        // Null if the last create showed no dialog either.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Searches the dialog window by visible text and clicks the first match, so the text must
        // be unique there; no match throws IndexOutOfBoundsException.
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    @Test
    public void lowRatingAsksForFeedbackAndTheDialogComesNoMore() {
        Dialog dialog = dialogAfterSessions(7);
        assertTrue(dialog.isShowing());
        ReflectionHelpers.<RatingBar>getField(dialog, "ratingBar").setRating(2);
        click(dialog, "Rate");
        click(dialog, "Send");
        EditText feedback = ReflectionHelpers.getField(dialog, "feedbackText");
        // Send with empty text sets the error on the field and leaves the dialog open.
        assertEquals("Your feedback", feedback.getError().toString());
        assertTrue(dialog.isShowing());

        feedback.setText("More songs, please");
        click(dialog, "Send");
        assertFalse(dialog.isShowing());
        // Cleared so the null check below sees only dialogs from the later sessions.
        ShadowDialog.reset();
        // Sessions 8 to 14, a second run of seven creates, must show no dialog once feedback was
        // sent.
        for (int session = 8; session <= 14; session++) {
            Robolectric.buildActivity(MainActivity.class).create();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void goodRatingOpensTheStorePage() {
        Dialog dialog = dialogAfterSessions(7);
        // Four stars counts as a good rating, so Rate goes to the store and skips the feedback
        // step.
        ReflectionHelpers.<RatingBar>getField(dialog, "ratingBar").setRating(4);
        click(dialog, "Rate");
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.mp3.erik.santos", store.getDataString());
    }
}
