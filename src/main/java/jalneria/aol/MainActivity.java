/*
 * Hosts a WebView that loads the site at R.string.url with JavaScript on and JsBridge registered
 * as "android", plus a banner ad below it. The WebViewClient tracks currentUrl, finishes the
 * activity when a URL contains the quit URL, injects the 413 check after every load, and asks
 * before accepting SSL errors, remembering the chosen host. Page downloads go through
 * startDownload to the system DownloadManager with the page cookies attached. The back key, the
 * options menu and the rate prompt on start complete the flow.
 */
package jalneria.aol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;


public class MainActivity extends Activity {
    // variables
    String tag = this.getClass().getSimpleName();
    Context context = this;
    ProgressBar progressBar;
    WebView webView;
    public Handler handler = new Handler();
    /**
     * Built along with this activity; the bridge reads currentUrl and calls reloadUrl, so it stays
     * bound to this instance.
     */
    final JsBridge jsBridge = new JsBridge(this);
    /**
     * The single host the user chose to continue with after an SSL error; later errors on that
     * host proceed without asking, and a new choice replaces it.
     */
    String sslProceededHost = null;
    private AdView adView;	// Facebook Ad
    private LinearLayout adContainer;
    /**
     * Set on both page start and page finish; JsBridge.saveString and the back key read it.
     */
    String currentUrl = "";

    /**
     * Queues url with DownloadManager, naming the file from the Content-Disposition header. On any
     * failure it shows a message and returns false; it returns true once the download is enqueued
     * and, when viewAfter is set, the downloads screen has opened.
     */
    public boolean startDownload(String url, String contentDisposition, boolean viewAfter) {
        // A missing header falls back to the file name "unknown".
        if (contentDisposition == null)
            contentDisposition = "attachment; filename=\"unknown\"";

        AppUtils.logDebug(tag, "download.url:"+url);
        AppUtils.logDebug(tag, "download.contentDisposition:"+contentDisposition);

        DownloadManager.Request request;
        DownloadManager manager;
        manager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

        try {
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (Exception e) {
            AppUtils.logDebug(tag, "download.Request.Exception:trying http://");
            try {
                request = new DownloadManager.Request(Uri.parse(url.replace("https://", "http://")));
            } catch (Exception f) {
                AppUtils.showMessage(context, AppUtils.MessageType.TOAST, "download.Request.Exception");
                AppUtils.logDebug(tag, "download.Request.Exception");
                return false;
            }
        }

        String filenameKey = "filename=";
        int i1 = contentDisposition.indexOf(filenameKey);
        // For attachment; filename="report.pdf", i1 lands past the equals sign and the quote, s
        // becomes report.pdf" and i2 finds the closing quote, giving report.pdf. An unquoted
        // filename=report.pdf loses its first character and has no closing quote, so no title or
        // destination is set.
        if (i1 > -1) {
            // skip the opening quote as well
            i1 += filenameKey.length() + 1;
            String s = contentDisposition.substring(i1);
            int i2 = s.indexOf("\"");
            if (i2 > -1) {
                String fn = s.substring(0, i2);
                request.setTitle(fn);
                // The destination Downloads/AOL/fn is set only when external storage is mounted;
                // otherwise DownloadManager keeps its default location.
                if (AppUtils.isSdCardMounted()) {
                    try {
                        File base = new File(File.separator + "AOL");
                        // The name is resolved under a fixed AOL base; a name such as "../x" falls
                        // outside it and aborts the download with a toast.
                        if (!new File(base, fn).getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                            throw new IllegalArgumentException(fn);
                        }
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AOL" + File.separator + fn);
                    } catch (Exception e) {
                        AppUtils.showMessage(context, AppUtils.MessageType.TOAST, "download.setDestinationInExternalPublicDir.Exception");
                        AppUtils.logDebug(tag, "download.setDestinationInExternalPublicDir.Exception");
                        return false;
                    }
                }
            }
        }

        // DownloadManager fetches the file on its own, so the WebView cookies for this URL are
        // passed as a header.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }

        try {
            manager.enqueue(request);
        } catch (Exception e) {
            AppUtils.showMessage(context, AppUtils.MessageType.TOAST, "onDownloadStart.enqueue.Exception");
            AppUtils.logDebug(tag, "download.enqueue.Exception");
            return false;
        }

        // A failure to open the downloads list returns false even though the download is already
        // queued.
        if (viewAfter) {
            try {
                Intent startIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(startIntent);
            } catch (Exception e) {
                AppUtils.showMessage(context, AppUtils.MessageType.ERROR, getString(R.string.message_no_download));
                AppUtils.logDebug(tag, "download.startActivity.Exception");
                return false;
            }
        }

        return true;
    }

    /**
     * The reload is posted with a 100 ms delay on handler, which is created with the activity.
     * Calls from JavaScript, such as JsBridge.check413, therefore reach the WebView through the UI
     * thread.
     */
    public void reloadUrl() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppUtils.logDebug(tag, "runReloadUrl");
                webView.loadUrl(getString(R.string.url));
            }
        };
        handler.postDelayed(runnable, 100);
    }


    void stopActivity(String reason) {
        AppUtils.logDebug(tag, "stopActivity:" + reason);
        finish();
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logDebug(tag, "onCreate");
        // started is reset to false each time the activity is created.
        AppUtils.started = false;
        setContentView(R.layout.activity_main);
        AppUtils.logDebug("", "---------- START-UP ----------");

        progressBar = findViewById(R.id.webprogress);
        webView = findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // The name "android" must match the object that the injected script and the page call.
        webView.addJavascriptInterface(jsBridge, "android");
        CookieSyncManager.createInstance(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AppUtils.logDebug(tag, "onPageFinished:" + url);
                currentUrl = url;

                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);
                // getCookie returns null when the page has no cookies, and that null is stored as
                // is.
                AppUtils.cookies = cookies;

                // inject js to check the page for a 413 error
                String js = jsBridge.getInjectedScript();
                // Runs after every finished load, including the reloaded start page, so each page
                // is checked for the 413 text.
                webView.evaluateJavascript(js, null);

                // hide progress bar
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppUtils.logDebug(tag, "onPageStarted:" + url);
                currentUrl = url;
                // Any URL containing the quit URL finishes the activity as soon as it starts
                // loading.
                if (url.contains(getString(R.string.url_quit))) {
                    stopActivity("SIGNOUT_DETECTED");
                }
                // show progress bar
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,  String description,  String failingUrl) {
                AppUtils.logDebug(tag, "onReceivedError:" + description);
                AppUtils.showMessage(context, AppUtils.MessageType.TOAST, description);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                AppUtils.logDebug(tag, "onReceivedHttpAuthRequest.host:" + host + ",realm:" + realm);
                // HTTP authentication challenges are always cancelled; the user is never asked for
                // credentials.
                handler.cancel();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AppUtils.logDebug(tag, "onReceivedSslError.proceed");
                // Only the host is compared, so one remembered choice covers every URL on that
                // host.
                final String host = Uri.parse(error.getUrl()).getHost();
                DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        sslProceededHost = host;
                        handler.proceed();
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        handler.cancel();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.app_name));
                builder.setMessage(context.getString(R.string.ssl_error));
                builder.setPositiveButton(context.getString(R.string.yes), proceedListener);
                builder.setNegativeButton(context.getString(R.string.no), cancelListener);
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                // The dialog is built first but shown only for a host other than the remembered
                // one. Because it is non-cancelable, the handler always receives either proceed or
                // cancel.
                if (sslProceededHost != null && sslProceededHost.equals(host)) {
                    handler.proceed();
                    return ;
                }
                alertDialog.show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = consoleMessage.message();
                if (msg == null)
                    return true;
                AppUtils.logDebug(tag, "onConsoleMessage:" + msg);
                if (msg.contains("Uncaught")) {
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String msg, JsResult result) {
                AppUtils.logDebug(tag, "onJsAlert:" + msg);
                AppUtils.showMessage(context, AppUtils.MessageType.TOAST, msg);
                progressBar.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (title == null)
                    return ;
                if (title.length() == 0)
                    return ;
                AppUtils.logDebug(tag, "onReceivedTitle:"+title);
                // Titles are cut at the first " - ", e.g. "Inbox - Site" becomes "Inbox". A
                // separator at index 0 or no separator leaves the whole title.
                int i = title.indexOf(" - ");
                if (i > 0) {
                    title = title.substring(0, i);
                    setTitle(title);
                } else {
                    setTitle(title);
                }
            }

        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every page download opens the downloads list afterwards; the boolean result is
                // ignored.
                startDownload(url, contentDisposition, true);
            }
        });

        // show rate dialog
        RateDialog.maybeShowRateDialog(this);

        // start; load home page
        webView.loadUrl(getString(R.string.url));

        // Facebook Ad
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // The banner is added to the layout container before its load request, so there is a place
        // for it when it arrives.
        adContainer = findViewById(R.id.adViewFB);
        adContainer.addView(adView);
        // Create an AdListener to listen to Ad Loading events.
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Ad load errors are only logged; the page keeps working without a banner.
                String msg = "Facebook Ad Error: " + error.getErrorMessage();
                AppUtils.logDebug (tag, msg);
            }
            @Override
            public void onAdLoaded(Ad ad) {
                String msg = "Facebook Ad Loaded";
                AppUtils.logDebug(tag, msg);
            }
            @Override
            public void onAdClicked(Ad ad) {
            }
            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        // Initiate a request to load an ad.
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public void onDestroy() {
        // The ad view is released before super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order. On a URL containing the start URL, the activity finishes.
        // Otherwise WebView history is used, and with no history left the activity also finishes.
        // Because the check uses contains, any page whose URL includes the start URL string counts
        // as the main page.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (this.currentUrl.contains(getString(R.string.url))) {
                stopActivity("KEYCODE_BACK_MAIN");
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            stopActivity("KEYCODE_BACK");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true as handled, including unknown ones.
        switch (item.getItemId()) {
            case R.id.menu_downloads:
                try {
                    Intent startIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    startActivity(startIntent);
                } catch (Exception e) {
                    AppUtils.logDebug(tag, "ACTION_VIEW_DOWNLOADS:" + e.getMessage());
                    // The exception message is shown as is in an error alert.
                    AppUtils.showMessage(context, AppUtils.MessageType.ERROR, e.getMessage());
                }
                break;
            case R.id.menu_about:
                AboutDialog.showAboutDialog(this);
                break;
            default:
                break;  // do nothing
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.logDebug(tag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logDebug(tag, "onStop");
    }

}
