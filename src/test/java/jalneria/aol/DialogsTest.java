/*
 * Robolectric tests for MainActivity's About dialog and its launch-counting rate prompt. Each test
 * builds a fresh activity through start(), takes the latest dialog from ShadowDialog and walks its
 * content view by child index, so the tests depend on the exact child order of those layouts. The
 * rate tests seed the preferences file jalneria.aol with a launch count and a stored launch time
 * before starting, then check how clicks rewrite those keys.
 */
package jalneria.aol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One day in milliseconds (86,400,000), used to back-date the stored launch time.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    MainActivity activity;

    /**
     * Same file name and private mode (0) that the activity uses, so values written here are what
     * it reads on its next start.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jalneria.aol", 0);
    }

    /**
     * Creates, starts and resumes a new MainActivity; each call is one more launch, which is what
     * advances the launch counter.
     */
    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * First child of the dialog's android.R.id.content frame, i.e. the root of the layout the
     * dialog was given, whose children the tests address by index.
     */
    ViewGroup content(Dialog dialog) {
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Null when no AlertDialog has been shown yet, so tests can also assert that no error
     * appeared.
     */
    String errorMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Pops one started intent, so each call must follow exactly one store launch or it checks the
     * wrong intent.
     */
    void assertStorePageOpened() {
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jalneria.aol", store.getDataString());
    }

    @Test
    public void aboutShowsVersionLinksAndSharesAndRates() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        ViewGroup about = content(ShadowDialog.getLatestDialog());

        // About layout by index: child 0 is a row whose second view holds the version, 1 and 3
        // hold one link each, 2 the privacy text, 4 share and 5 rate.
        assertEquals("Version 1.0", ((TextView) ((ViewGroup) about.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals(1, ((TextView) about.getChildAt(1)).getUrls().length);
        assertEquals(activity.getString(R.string.privacy_text), ((TextView) about.getChildAt(2)).getText().toString());
        assertEquals(1, ((TextView) about.getChildAt(3)).getUrls().length);

        about.getChildAt(4).performClick();
        // Sharing goes through a chooser, so the SEND intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_text)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=jalneria.aol"));

        about.getChildAt(5).performClick();
        assertStorePageOpened();
        // Clicking the dialog's root view opens the store page as well.
        about.performClick();
        assertStorePageOpened();
    }

    @Test
    public void aboutShowsErrorsWhenNothingCanShareOrOpenStore() {
        start();
        // With activity checks on, starting an intent that no registered activity handles throws,
        // so both share and rate take their error path.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        ViewGroup about = content(ShadowDialog.getLatestDialog());

        about.getChildAt(4).performClick();
        assertEquals(activity.getString(R.string.no_share), errorMessage());
        about.getChildAt(5).performClick();
        assertEquals(activity.getString(R.string.no_google_play), errorMessage());
    }

    /**
     * Seeds the rate state; commit writes synchronously so the next start sees it. For example
     * (19, 9) makes the next start launch 20, nine days after the stored time.
     */
    void setRateState(long launches, long daysAgo) {
        prefs().edit().putLong("rate_launch_count", launches)
                .putLong("rate_launch_date", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /**
     * A dialog that is no longer showing counts as none, so this returns null unless the new start
     * put up the prompt.
     */
    ViewGroup rateDialogAtStart() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return content(dialog);
    }

    @Test
    public void rateDialogShowsAfter20LaunchesAnd8DaysRemindLaterStartsAgainAndRatingEndsIt() {
        // The first launch shows no prompt but sets the count to 1 and stores a launch time.
        assertNull(rateDialogAtStart());
        assertEquals(1, prefs().getLong("rate_launch_count", 0));
        assertTrue(prefs().getLong("rate_launch_date", 0) > 0);

        // 19 stored launches nine days back: this start is launch 20 past eight days, so the
        // prompt shows, reading rate_text1, the quoted app name, then rate_text2.
        setRateState(19, 9);
        ViewGroup rate = rateDialogAtStart();
        assertNotNull(rate);
        String text = ((TextView) ((ViewGroup) rate.getChildAt(0)).getChildAt(1)).getText().toString();
        assertEquals(activity.getString(R.string.rate_text1) + " '" + activity.getString(R.string.app_name) + "' "
                + activity.getString(R.string.rate_text2), text);

        long before = System.currentTimeMillis();
        // Child 2 (remind later) resets the count to 0 and the launch time to now, so the wait
        // starts over.
        rate.getChildAt(2).performClick();
        assertEquals(0, prefs().getLong("rate_launch_count", -1));
        assertTrue(prefs().getLong("rate_launch_date", 0) >= before);

        setRateState(19, 9);
        // Child 1 opens the store; afterwards even 40 launches over 30 days show no prompt.
        rateDialogAtStart().getChildAt(1).performClick();
        assertStorePageOpened();
        setRateState(40, 30);
        assertNull(rateDialogAtStart());
    }

    @Test
    public void rateDialogWaitsFor20LaunchesAnd8Days() {
        // Each limit alone is not enough: 18 stored gives launch 19 after nine days, and 19 stored
        // seven days back passes the count but not the days.
        setRateState(18, 9);
        assertNull(rateDialogAtStart());
        setRateState(19, 7);
        assertNull(rateDialogAtStart());
    }

    @Test
    public void noThanksStopsRateDialogAndCountingForGood() {
        setRateState(19, 9);
        // Child 3 sets rate_dontshowagain; after that the count stays at the seeded 40, so starts
        // no longer increment it.
        rateDialogAtStart().getChildAt(3).performClick();
        assertTrue(prefs().getBoolean("rate_dontshowagain", false));

        setRateState(40, 30);
        assertNull(rateDialogAtStart());
        assertEquals(40, prefs().getLong("rate_launch_count", 0));
    }
}
