/*
 * Exposed to page JavaScript as the "android" object. After each page finishes, MainActivity runs
 * the script from getInjectedScript, which logs a message and passes the body text to check413. A
 * 413 error page triggers a delayed reload of the start URL, and saveString lets pages save text
 * files.
 */
package jalneria.aol;

import android.webkit.JavascriptInterface;

public class JsBridge {

	String tag = "";
	MainActivity activity;
	
	
	JsBridge(MainActivity activity) {
		super();
		this.tag = "MainActivity.JavaScript";
		this.activity = activity;
	}
	
	
	String getInjectedScript() {
		
		String js = "";

		js += "android.log('removeFrame');";
		// send the body text to check413() to detect a 413 error
		js += "body=document.getElementsByTagName('body');";
		// Assumes the page has a body element; without one, the script throws and check413 is
		// never called.
		js += "android.check413(body[0].innerText);";
		
		return js;
	}

	
	@JavascriptInterface
	public void check413 (String text) {
		if (text.contains("413 Request-URI Too Long")) {
			AppUtils.logDebug(tag, "413 detected");
			activity.reloadUrl();
		}
	}

	
	@JavascriptInterface
	public void log(String msg) {
		AppUtils.logDebug(tag, "log:" + msg);
	}

	
	@JavascriptInterface
	public void saveString(final String filename, final String data) {
		// only pages of the app's own site may write files
		if (!activity.currentUrl.startsWith(activity.getString(R.string.url))) {
			return;
		}
		// bridge calls come on a background thread; files and dialogs are handled on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.saveFile(activity, filename, data, false);
			}
		});
	}


}
