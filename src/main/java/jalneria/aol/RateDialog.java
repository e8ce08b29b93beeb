/*
 * Decides on each launch whether to ask for a rating, and builds that prompt in code.
 * maybeShowRateDialog keeps a launch counter, the first-launch time and a don't-show flag in
 * shared preferences, and shows the dialog once there have been 20 launches and 8 days have
 * passed. The dialog's buttons write back through the same editor. openPlayStore is also used by
 * the About dialog.
 */
package jalneria.aol;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateDialog {

	// shows the rate dialog after enough launches and days
	public static void maybeShowRateDialog(Context context) {
		
        // Get the shared preferences
        SharedPreferences prefs = context.getSharedPreferences("jalneria.aol", 0);
        
        // maybe we already rated this app?
        Boolean dontShowAgain = prefs.getBoolean("rate_dontshowagain", false);
        // Once the Rate or No button has set the flag, the prompt never appears again.
        if (dontShowAgain) { return; }
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        Long launch_count = prefs.getLong("rate_launch_count", 0) + 1;
        editor.putLong("rate_launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("rate_launch_date", 0);
        // On the first run the current time is stored, but date_firstLaunch is still 0 in this
        // call, so the dialog cannot appear on the very first launch.
        if (date_firstLaunch == 0) {
            editor.putLong("rate_launch_date", System.currentTimeMillis());
        }

        // Wait at least 8 days as well as 20 launches before showing dialog
        if (date_firstLaunch != 0L && launch_count >= 20 &&
        	System.currentTimeMillis() >= date_firstLaunch + (8*24*60*60*1000)) {
        	// Eight days is 8*24*60*60*1000 = 691,200,000 ms, which fits in an int before it is
        	// added to the long time. Both the count and the elapsed time must meet their
        	// thresholds.
        	RateDialog.showRateDialog(context, editor);
        }
        
        // show() does not block, so the count and first date are committed before any button is
        // pressed; the button handlers later reuse this editor for their own commits.
        editor.commit();
    }
    

	// method called if user selects to rate app
	public static void openPlayStore(Context context) {
		try {
			// A market URI for this package; if no store app handles it, startActivity throws and
			// an error alert is shown.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (Exception e) {
			AppUtils.showMessage(context, AppUtils.MessageType.ERROR, context.getString(R.string.no_google_play));
		}
	}
	
	
	/**
	 * editor may be null, in which case the buttons only dismiss the dialog.
	 */
	public static void showRateDialog(Context context, final SharedPreferences.Editor editor) {

		// dialog
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(context.getString(R.string.rate));

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout linearInnerLayout = new LinearLayout(context);
		linearInnerLayout.setOrientation(LinearLayout.HORIZONTAL);

		float sf = context.getResources().getDisplayMetrics().density;
		
		// icon
		ImageView iconImageView = new ImageView(context);
		int padding = (int) (5 * sf);
		iconImageView.setPadding(padding, padding, padding, padding);
		iconImageView.setImageResource(R.drawable.ic_launcher);
		linearInnerLayout.addView(iconImageView);

		// text field
		TextView textView = new TextView(context);
		String s1 = context.getString(R.string.rate_text1) + " '" + context.getString(R.string.app_name) + "' " + context.getString(R.string.rate_text2);
		textView.setText(s1);
		textView.setPadding(padding, padding, padding, padding);
		linearInnerLayout.addView(textView);

		// rate button
		linearLayout.addView(linearInnerLayout);
		Button rateButton = new Button(context);
		rateButton.setText(context.getString(R.string.rate));
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RateDialog.openPlayStore(context);
				if (editor != null) {
					// Rating stops all future prompts.
					editor.putBoolean("rate_dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		linearLayout.addView(rateButton);

		// remind later button
		Button laterButton = new Button(context);
		laterButton.setText(context.getString(R.string.rate_remind));
		laterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
		        	// Restarts both conditions, so at least 20 more launches and 8 more days are
		        	// needed before the next prompt.
		        	editor.putLong("rate_launch_count", 0);  // Reset the counter
		            editor.putLong("rate_launch_date", System.currentTimeMillis());
		            editor.commit();
		        }
				dialog.dismiss();
			}
		});
		linearLayout.addView(laterButton);

		// do not remind button
		Button noButton = new Button(context);
		noButton.setText(context.getString(R.string.rate_noremind));
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
		        	// Sets the same flag as Rate, but without opening the store.
		        	editor.putBoolean("rate_dontshowagain", true);
		        	editor.commit();
		        }
				dialog.dismiss();
			}
		});
		linearLayout.addView(noButton);

		// dialog
		dialog.setContentView(linearLayout);
		dialog.show();

	}

}
