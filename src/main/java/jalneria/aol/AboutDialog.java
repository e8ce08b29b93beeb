/*
 * Builds and shows the About dialog entirely in code, with no XML layout. A horizontal row holds
 * the launcher icon and the installed version name. Below it, stacked vertically, are an email
 * line, the privacy text and privacy link, and the Share and Rate buttons. All padding is given in
 * dp and converted to pixels with the display density. The Share and Rate buttons dismiss the
 * dialog only after their action has been started.
 */
package jalneria.aol;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutDialog {

	public static void showAboutDialog(final Context context) {

		// Density scale factor: multiplying a dp value by it gives pixels, e.g. 5 dp at density
		// 2.0 becomes 10 px of padding.
		float sf = context.getResources().getDisplayMetrics().density;
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(context.getText(R.string.app_about));
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llInner = new LinearLayout(context);
		llInner.setOrientation(LinearLayout.HORIZONTAL);
		
		// icon
		ImageView icon = new ImageView(context);
		int padding = (int) (5 * sf);
		icon.setPadding(padding, padding, padding, padding);
		icon.setImageResource(R.drawable.ic_launcher);
		llInner.addView(icon);

		// version
		String version = "N/A";
		// If the package lookup fails, the version stays "N/A" and the dialog still opens.
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();  // Ignore
		}
		TextView ver = new TextView(context);
		// The version text gets 15 dp of top padding; the privacy text below reuses the same
		// value.
		int paddingTop = (int) (15 * sf);
		ver.setPadding(padding, paddingTop, padding, 0);
		ver.setText(context.getString(R.string.about_version) + " " + version);
		ver.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		llInner.addView(ver);

		// open play store 
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RateDialog.openPlayStore(context);
			}
		});
		ll.addView(llInner);
		
		// email
		TextView email = new TextView(context);
		email.setPadding(padding, 0, padding, 0);
		email.setText(context.getString(R.string.about_email));
		email.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		int minHeight = (int) (30 * sf);
		email.setMinHeight(minHeight);
		// Linkify turns the email text into a tappable mail link; the privacy URL below gets the
		// same 30 dp minimum height and web-link treatment.
		Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
		ll.addView(email);

		// privacy policy text
		TextView privacy = new TextView(context);
		privacy.setPadding(padding, paddingTop, padding, 0);
		privacy.setText(context.getString(R.string.privacy_text));
		privacy.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		ll.addView(privacy);

		// privacy policy url
		TextView privacyUrl = new TextView(context);
		privacyUrl.setPadding(padding, 0, padding, 0);
		privacyUrl.setText(context.getString(R.string.privacy_url));
		privacyUrl.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		privacyUrl.setMinHeight(minHeight);
		Linkify.addLinks(privacyUrl, Linkify.WEB_URLS);
		ll.addView(privacyUrl);

		// share button
		Button share = new Button(context);
		share.setText(context.getString(R.string.share));
		share.setPadding(padding, padding, padding, padding);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Plain-text share: the subject is the app name, and the body is the share text
				// followed by a blank line and the store page address.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text)+"\n\nhttps://play.google.com/store/apps/details?id=jalneria.aol");
				// createChooser lets the user pick the target app. If no activity can take the
				// intent, startActivity throws and an error alert is shown instead of dismissing,
				// so the About dialog stays open.
				try {
					context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)));
					dialog.dismiss();
				} catch (Exception e) {
					AppUtils.showMessage(context, AppUtils.MessageType.ERROR, context.getString(R.string.no_share));
				}

			}
		});
		ll.addView(share);
		
		// rate button
		Button rate = new Button(context);
		rate.setText(context.getString(R.string.rate));
		rate.setPadding(padding, padding, padding, padding);
		rate.setOnClickListener(new View.OnClickListener() {
			// RateDialog.openPlayStore shows its own error alert when no store app exists; this
			// dialog is closed either way.
			public void onClick(View v) {
				RateDialog.openPlayStore(context);
				dialog.dismiss();
			}
		});
		ll.addView(rate);

		// dialog
		dialog.setContentView(ll);
		dialog.show();

	}

}
