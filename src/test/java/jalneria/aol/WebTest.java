/*
 * Robolectric tests for how MainActivity drives its WebView: the progress bar, cookie capture,
 * script injection and title during page loads, errors and alerts, the sign-out URL, the back key,
 * SSL prompts and JsBridge calls. A fresh activity is built before each test and its WebViewClient
 * and WebChromeClient are taken from the shadow, so tests invoke the callbacks directly as the
 * WebView would.
 */
package jalneria.aol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    MainActivity activity;
    ShadowWebView web;
    WebViewClient client;
    WebChromeClient chrome;
    /**
     * The app's start URL; pages under it count as the site, e.g. home + "inbox".
     */
    String home;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
        chrome = web.getWebChromeClient();
        home = activity.getString(R.string.url);
    }

    /**
     * Counts calls so a test can tell whether the app proceeded or cancelled, and how often.
     */
    static class Handler extends SslErrorHandler {
        int proceeded, cancelled;

        @Override
        public void proceed() {
            proceeded++;
        }

        @Override
        public void cancel() {
            cancelled++;
        }
    }

    @Test
    public void pageLoadingShowsProgressStoresCookiesInjectsScriptAndSetsTitle() {
        View bar = activity.progressBar;
        String page = home + "inbox";
        // Starting a page shows the bar, and chrome progress is copied into it; finishing hides it
        // again.
        client.onPageStarted(activity.webView, page, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());

        CookieManager.getInstance().setCookie(page, "session=abc");
        // On finish the page's cookie string is copied into AppUtils.cookies and the bridge's
        // injected script is evaluated in the page.
        client.onPageFinished(activity.webView, page);
        assertEquals("session=abc", AppUtils.cookies);
        assertEquals(activity.jsBridge.getInjectedScript(), web.getLastEvaluatedJavascript());
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // A title with a dash keeps only the part before it ('Inbox - Mail' becomes 'Inbox'); one
        // without a dash is used as it is.
        chrome.onReceivedTitle(activity.webView, "Inbox - Mail");
        assertEquals("Inbox", activity.getTitle().toString());
        chrome.onReceivedTitle(activity.webView, "Compose");
        assertEquals("Compose", activity.getTitle().toString());
    }

    @Test
    public void loadErrorAndAlertShowToastAndHideBar() {
        client.onPageStarted(activity.webView, home, null);
        // A load error and a JS alert each show their text as a toast and hide the bar that
        // onPageStarted showed.
        client.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", home);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        client.onPageStarted(activity.webView, home, null);
        // Returning true marks the alert as handled, so the WebView shows no dialog of its own.
        assertTrue(chrome.onJsAlert(activity.webView, home, "Saved", null));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void signOutPageEndsActivity() {
        client.onPageStarted(activity.webView, home, null);
        assertFalse(activity.isFinishing());
        // A URL ending in url_quit on another host still finishes the activity, so the check does
        // not need the app's own host.
        client.onPageStarted(activity.webView, "https://login.example.com" + activity.getString(R.string.url_quit), null);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a back key down and returns whether the activity consumed it.
     */
    boolean back() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackInHistoryElseEndsActivity() {
        // Off the home page with history, back goes back once and keeps the activity; without
        // history it finishes.
        client.onPageFinished(activity.webView, "https://www.aol.com/news");
        web.setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        assertTrue(back());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyOnHomeEndsActivity() {
        // On the home URL back finishes even though history exists, and goBack is never called.
        client.onPageFinished(activity.webView, home);
        web.setCanGoBack(true);
        assertTrue(back());
        assertEquals(0, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    SslError sslError(String url) {
        // Untrusted-certificate error for the given URL; only the URL's host matters to the
        // prompt.
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("mail", "self", "", ""), url);
    }

    @Test
    public void sslErrorAsksYesProceedsForThatHostOnlyAndNoCancels() {
        Handler first = new Handler();
        // The first error shows the ssl_error dialog; No cancels only that handler. Idling the
        // main looper runs the click's posted work before the counts are read.
        client.onReceivedSslError(activity.webView, first, sslError(home));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ssl_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.cancelled);
        assertEquals(0, first.proceeded);

        Handler second = new Handler();
        client.onReceivedSslError(activity.webView, second, sslError(home));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // Yes proceeds and remembers the host: a later error on another page of the same host
        // proceeds at once, and the latest dialog stays the old one.
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, second.proceeded);

        Handler third = new Handler();
        client.onReceivedSslError(activity.webView, third, sslError(home + "inbox"));
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, third.proceeded);

        Handler other = new Handler();
        // A different host is asked again with a new dialog and is not proceeded.
        client.onReceivedSslError(activity.webView, other, sslError("https://www.example.com/"));
        assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, other.proceeded);
    }

    @Test
    public void bridgeReloadsHomeOnlyOn413AndLogs() {
        // check413 reloads the home URL only for text reporting error 413; other text leaves
        // about:blank loaded. The reload is posted, so the looper is idled a second before
        // checking.
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("android");
        activity.webView.loadUrl("about:blank");
        bridge.check413("Inbox (3)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("about:blank", web.getLastLoadedUrl());

        bridge.check413("Error 413 Request-URI Too Long");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(home, web.getLastLoadedUrl());

        // log writes to tag aol, prefixed MainActivity.JavaScript.log:.
        bridge.log("removeFrame");
        assertTrue(ShadowLog.getLogsForTag("aol").stream().anyMatch(l -> l.msg.equals("MainActivity.JavaScript.log:removeFrame")));
    }
}
