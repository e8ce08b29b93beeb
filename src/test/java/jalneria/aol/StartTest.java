/*
 * Checks one launch end to end: the package's launch intent starts MainActivity, which loads the
 * app URL with the android bridge and a visible progress bar, sets title, action bar and menu,
 * counts the launch, and puts an AdView into adViewFB that reports loaded. Destroying the activity
 * must leave that container empty.
 */
package jalneria.aol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWithWebMailBannerAndMenu() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jalneria.aol");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        assertEquals(activity.getString(R.string.url), loaded);
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("android"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webprogress).getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertNotNull(activity.getActionBar());
        // A PopupMenu supplies an empty Menu for the activity to inflate into, since the test
        // calls onCreateOptionsMenu itself.
        Menu menu = new PopupMenu(activity, null).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_downloads));
        assertNotNull(menu.findItem(R.id.menu_about));
        assertEquals(1, activity.getSharedPreferences("jalneria.aol", 0).getLong("rate_launch_count", 0));

        LinearLayout ads = activity.findViewById(R.id.adViewFB);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // The stubbed AdView calls onAdLoaded inside loadAd, so the log line already exists once
        // setup returns.
        assertTrue(ShadowLog.getLogsForTag("aol").stream().anyMatch(l -> l.msg.equals("MainActivity.Facebook Ad Loaded")));

        controller.destroy();
        assertEquals(0, ads.getChildCount());
    }
}
