/*
 * Robolectric tests for MainActivity's file handling: WebView downloads handed to DownloadManager,
 * the downloads menu item, and the JsBridge saveString call that writes files. Each test starts
 * with external storage mounted and a fresh activity, then drives the WebView's download listener
 * or the bridge directly and inspects the requests recorded by ShadowDownloadManager, the latest
 * toast and the latest AlertDialog.
 */
package jalneria.aol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    MainActivity activity;
    ShadowDownloadManager downloads;

    @Before
    public void start() {
        // Storage is set mounted before each activity is built; the saveString test later switches
        // it to removed to reach the no-storage branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Calls the listener the activity registered on its WebView, as the page would, with a fixed
     * attachment URL, PDF type and length 10; only the Content-Disposition varies.
     */
    void download(String contentDisposition) {
        DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
        listener.onDownloadStart("https://mail.aol.com/att/1", "agent", contentDisposition, "application/pdf", 10);
    }

    String errorMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void downloadFromPageIsEnqueuedIntoAolFolderWithCookiesThenShown() {
        String url = activity.getString(R.string.url);
        CookieManager.getInstance().setCookie(url, "session=abc");
        // Finishing a page on the app URL is what captures the cookie, so the download below can
        // send it as a Cookie header.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);

        // The quoted filename becomes both the request title and the last path part under
        // Downloads/AOL, and the downloads view is opened afterwards.
        download("attachment; filename=\"report.pdf\"");

        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/AOL/report.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        // A request to another host carries no headers at all, so the captured cookie is not sent
        // with it.
        activity.startDownload("https://files.example.com/report.pdf", null, false);
        assertTrue(shadowOf(downloads.getRequest(1)).getRequestHeaders().isEmpty());
    }

    @Test
    public void downloadRefusesNamesLeavingAolAndReportsMissingDownloadsApp() {
        // A name with ../ would leave the AOL folder: nothing is queued and the toast shows the
        // tag of the failed destination step.
        download("attachment; filename=\"../x\"");
        assertEquals(0, downloads.getRequestCount());
        assertEquals("download.setDestinationInExternalPublicDir.Exception", ShadowToast.getTextOfLatestToast());

        // From here unresolvable intents throw; a null disposition still queues a request titled
        // unknown, and the failed downloads view shows message_no_download.
        shadowOf(activity.getApplication()).checkActivities(true);
        download(null);
        assertEquals("unknown", shadowOf(downloads.getRequest(0)).getTitle());
        assertEquals(activity.getString(R.string.message_no_download), errorMessage());
    }

    @Test
    public void downloadsMenuOpensDownloadsViewOrShowsWhyNot() {
        // The menu opens the downloads view; when that cannot resolve, the error message names the
        // ACTION_VIEW_DOWNLOADS action.
        shadowOf(activity).clickMenuItem(R.id.menu_downloads);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(errorMessage());

        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menu_downloads);
        assertTrue(errorMessage().contains(DownloadManager.ACTION_VIEW_DOWNLOADS));
    }

    @Test
    public void saveStringWritesIntoAolFolderOnlyFromTheSiteWithStorageMountedAndNameInside() throws Exception {
        // The object registered under the name android is what page scripts call.
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("android");
        File folder = new File(Environment.getExternalStorageDirectory(), "AOL");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // saveString only writes while the page last started is on the app's URL; from another
        // site nothing is written.
        client.onPageStarted(activity.webView, "https://www.example.com/", null);
        bridge.saveString("note.txt", "from elsewhere");
        assertFalse(new File(folder, "note.txt").exists());

        client.onPageStarted(activity.webView, activity.getString(R.string.url) + "inbox", null);
        bridge.saveString("note.txt", "hello");
        assertEquals("hello", Files.readString(new File(folder, "note.txt").toPath()));

        // A name escaping the folder writes nothing in its parent and shows cannot_create_file.
        bridge.saveString("../outside.txt", "x");
        assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
        assertEquals(activity.getString(R.string.cannot_create_file), errorMessage());

        // With storage removed even a valid name is not written and no_sdcard is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        bridge.saveString("other.txt", "x");
        assertFalse(new File(folder, "other.txt").exists());
        assertEquals(activity.getString(R.string.no_sdcard), errorMessage());
    }
}
