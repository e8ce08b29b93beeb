/*
 * Shared helpers for the activity and dialogs: an external-storage check, debug logging under one
 * log tag, writing text to a file in an AOL folder on external storage, and modal alerts. Saving
 * flows from saveFile into writeFile, which reports every failure through showMessage and, when
 * asked, offers to open the written file through showConfirmDialog. The static cookies and started
 * fields are process-wide state that MainActivity writes.
 */
package jalneria.aol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class AppUtils {

	public enum MessageType { TOAST, INFO, ERROR }
	
	/**
	 * Overwritten by MainActivity with the cookie string of each finished page; it may become null
	 * when the page has no cookies.
	 */
	public static String cookies = "";
	public static boolean started = false;
	
	public static boolean isSdCardMounted() {
		String sdState = android.os.Environment.getExternalStorageState();
		return android.os.Environment.MEDIA_MOUNTED.equals(sdState);
	}

	public static void logDebug(String tag, String msg) {
		// Every message goes out under the single log tag "aol" with the caller's tag prefixed,
		// e.g. tag "MainActivity" and msg "onStart" log as "MainActivity.onStart".
		Log.d("aol", tag+"."+msg);
	}
	
	public static void saveFile(Activity activity, String fileName, String str, boolean open) {
		// No byte array is passed, so only the string branch of writeFile runs.
		AppUtils.writeFile(activity, fileName, str, null, open);
	}

	private static void writeFile(final Activity activity, final String fileName, String str, byte[] bytes, boolean open) {
		// Without mounted external storage nothing is written; the user sees an error alert and
		// the method returns.
		if (!AppUtils.isSdCardMounted()) {
			AppUtils.showMessage(activity, MessageType.ERROR, activity.getString(R.string.no_sdcard));
			return;
		}
		String sd = Environment.getExternalStorageDirectory() + File.separator + "AOL" + File.separator;
		File path = new File(sd);
		// The result of mkdirs is ignored; if the folder cannot be made, opening the stream below
		// fails and is reported as cannot_create_file.
		path.mkdirs();
		final File file = new File(sd, fileName);
		FileOutputStream os;
		try {
			// Rejects names that resolve outside the AOL folder, e.g. "../x.txt", which is thrown
			// as IllegalArgumentException and lands in the same error alert. Including the
			// separator in the prefix also keeps a sibling folder such as AOL2 from matching.
			if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
				throw new IllegalArgumentException(fileName);
			}
			os = new FileOutputStream(file);
		} catch (Exception e) {
			AppUtils.showMessage(activity, MessageType.ERROR, activity.getString(R.string.cannot_create_file));
			return;
		}
		PrintStream out = null;
		try {
			// PrintStream swallows IO exceptions, so checkError (which also flushes) is the only
			// point where a failed write is detected.
			out = new PrintStream(os);
			if (str != null) {
				out.print(str);
			}
			if (bytes != null) {
				out.write(bytes, 0, bytes.length);
			}
			if (out.checkError()) {
				AppUtils.showMessage(activity, MessageType.ERROR, activity.getString(R.string.cannot_create_file));
				return;
			}
			DialogInterface.OnClickListener yl = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
						String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if (mimetype == null) {
							mimetype = "*/*";
						}
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), mimetype);
						activity.startActivity(intent);
					} catch (Exception e) {
						AppUtils.showMessage(activity, MessageType.ERROR, activity.getString(R.string.file_no_open));
					}
				}
			};
			String msg = activity.getString(R.string.file_saved) + " \"" + file.getAbsolutePath() + "\"\n" + activity.getString(R.string.file_saved_q);
			// With open false no dialog appears, so a successful save is silent;
			// JsBridge.saveString always passes false.
			if (open) {
				showConfirmDialog(activity, msg, yl, null);
			}
		} finally {
			// Runs on every path, including the early return after checkError, so the stream is
			// always closed.
			if (out != null) {
				out.close();
			}
		}
	}
	

	/**
	 * Non-cancelable yes/no dialog; a null listener just closes the dialog when that button is
	 * pressed.
	 */
	public static void showConfirmDialog(Context context, String msg, DialogInterface.OnClickListener yl, DialogInterface.OnClickListener nl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(msg);
		builder.setPositiveButton(context.getString(R.string.yes), yl);
		builder.setNegativeButton(context.getString(R.string.no), nl);
		builder.setCancelable(false);
		builder.show();
	}


	public static void showMessage(Context context, MessageType type, String msg) {
		String title = "";
		// TOAST shows a short toast and returns at once. INFO and ERROR fall through to a modal
		// alert titled with the app name, with the error word appended for ERROR.
		switch (type) {
		case TOAST:
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			return ;
		case INFO:
			title = context.getString(R.string.app_name);
			break;
		case ERROR:
			title = context.getString(R.string.app_name) + " " + context.getString(R.string.error);
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(context.getString(R.string.ok), null);
		builder.setCancelable(false);
		builder.show();
	}


}
