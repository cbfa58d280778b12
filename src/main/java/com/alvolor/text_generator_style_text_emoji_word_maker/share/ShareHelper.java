/*
 * Builds and caches the list of share destinations shown in a menu, and sends an image or text to
 * the one picked. getTargets keeps only the listed app packages that AppUtils reports as
 * installed, then appends the custom "Copy" and "Other Apps" entries. The result is stored in a
 * static field that addTargetsToMenu and findTargetById both read, so getTargets (directly or
 * through addTargetsToMenu) has to run before findTargetById. A ShareTarget sends an explicit
 * ACTION_SEND intent to its package, while custom entries are matched by key to a general share or
 * the clipboard. The text appended to shares is kept in a string preference.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;

import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.ExceptionManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;

import java.io.File;
import java.util.ArrayList;

public class ShareHelper {

	/**
	 * Fallback returned by getShareMessage while no message is stored under the preference key.
	 */
	public static String defaultShareMessage = "Made using Text Generator | http://link.example/app";

	/**
	 * Returns defaultShareMessage until setShareMessage has written a value under the same key.
	 */
	public static String getShareMessage(Context context) {
		return AppUtils.getStringPref(context, "SHARE_MESSAGE_TO_APPEND", defaultShareMessage);
	}

	public static void setShareMessage(Context context, String message) {
		AppUtils.setStringPref(context, "SHARE_MESSAGE_TO_APPEND", message);
	}

	/**
	 * The menu group comes from the custom flag, not from ShareTarget.group: custom entries go in
	 * group 1 and app entries in group 0. Item ids are the target ids, which findTargetById later
	 * maps back to targets.
	 */
	public static void addTargetsToMenu(Context context, Menu menu, boolean copyLinkRequested) {
		for (ShareTarget target : getTargets(context, copyLinkRequested)) {
			if (target.custom) {
				menu.add(1, target.id, 0, target.label).setIcon(target.iconResId);
			} else {
				menu.add(0, target.id, 0, target.label).setIcon(target.iconResId);
			}
		}
	}

	/**
	 * Same as the three-argument form with copyLinkRequested false, so this call drops Copy from
	 * the cached list if it is there.
	 */
	public static void addTargetsToMenu(Context context, Menu menu) {
		addTargetsToMenu(context, menu, false);
	}

	/**
	 * Linear scan of the cached list. Returns null when no entry has the id, for example Copy's
	 * 2001 after a later getTargets call with copyLinkRequested false removed it.
	 */
	public static ShareTarget findTargetById(int id) {
		for (ShareTarget shareTarget : targets) {
			if (shareTarget.id == id) {
				return shareTarget;
			}
		}
		return null;
	}

	/**
	 * Null until the first getTargets call. After that the same list object is returned and edited
	 * in place, so the installed-app check runs only once per process.
	 */
	private static ArrayList<ShareTarget> targets;

	/**
	 * When the cache exists, only the Copy entry (id 2001) is added or removed to match
	 * copyLinkRequested, and the rest is returned unchanged.
	 */
	public static ArrayList<ShareTarget> getTargets(Context context, boolean copyLinkRequested) {
		if (targets != null) {
			// Add or drop the "Copy" entry on the cached list as requested
			boolean found = false;
			int index = -1;
			for (int i = 0; i < targets.size(); i++) {
				if (targets.get(i).id == 2001) {
					found = true;
					index = i;
					break;
				}
			}
			// Example: a first call with false builds [installed apps..., Other Apps]. A later
			// call with true finds no 2001 and appends Copy after Other Apps, giving [..., Other
			// Apps, Copy]. A first call with true puts Copy before Other Apps instead.
			if (!copyLinkRequested) {
				if (index != -1) {
					targets.remove(index);
				}
			} else if (!found) {
				targets.add(new ShareTarget(2001, "Copy", "com.whatstools.copyLinkWithDetails", R.drawable.ic_copy, 2, true));
			}
			return targets;
		}

		final ArrayList<ShareTarget> shareTargetList = new ArrayList<>();
		shareTargetList.add(new ShareTarget(1001, "WhatsApp", "com.whatsapp", R.drawable.ic_share_whatsapp, 0));
		shareTargetList.add(new ShareTarget(1002, "Messenger", "com.facebook.orca", R.drawable.ic_share_facebook, 3));
		shareTargetList.add(new ShareTarget(1003, "Hike", "com.bsb.hike", R.drawable.ic_share_hike, 1));
		shareTargetList.add(new ShareTarget(1004, "Gmail", "com.google.android.gm", R.drawable.ic_share_gmail, 1));
		shareTargetList.add(new ShareTarget(1005, "Hangouts", "com.google.android.talk", R.drawable.ic_share_hangouts, 1));
		shareTargetList.add(new ShareTarget(1006, "WeChat", "com.tencent.mm", R.drawable.ic_share_wechat, 1));
		shareTargetList.add(new ShareTarget(1007, "Skype", "com.skype.raider", R.drawable.ic_share_skype, 1));
		shareTargetList.add(new ShareTarget(1009, "Imo", "com.imo.android.imoim", R.drawable.ic_share_imo, 1));
		shareTargetList.add(new ShareTarget(10010, "Kik", "kik.android", R.drawable.ic_share_kik, 1));
		shareTargetList.add(new ShareTarget(10011, "Soma", "com.instanza.baba", R.drawable.ic_share_soma, 1));
		shareTargetList.add(new ShareTarget(10012, "Line", "jp.naver.line.android", R.drawable.ic_share_line, 1));
		shareTargetList.add(new ShareTarget(10013, "BBM", "com.bbm", R.drawable.ic_share_bbm, 1));
		shareTargetList.add(new ShareTarget(10014, "Viber", "com.viber.voip", R.drawable.ic_share_viber, 1));
		shareTargetList.add(new ShareTarget(10015, "Facebook", "com.facebook.katana", R.drawable.ic_share_facebook, 3));
		shareTargetList.add(new ShareTarget(10016, "Facebook Lite", "com.facebook.lite", R.drawable.ic_share_facebook, 3));
		shareTargetList.add(new ShareTarget(10017, "Twitter", "com.twitter.android", R.drawable.ic_twitter, 1));
		shareTargetList.add(new ShareTarget(10018, "Instagram", "com.instagram.android", R.drawable.ic_instagram, 1));
		shareTargetList.add(new ShareTarget(10019, "Snapchat", "com.snapchat.android", R.drawable.ic_snapchat, 1));
		shareTargetList.add(new ShareTarget(10020, "Telegram", "org.telegram.messenger", R.drawable.ic_telegram, 1));

		// A target is kept only when its package is installed, and the order above is the order
		// shown.
		targets = new ArrayList<>();
		for (ShareTarget shareTarget : shareTargetList) {
			if (AppUtils.isPackageInstalled(context, shareTarget.packageName)) {
				targets.add(shareTarget);
			}
		}

		if (copyLinkRequested) {
			targets.add(new ShareTarget(2001, "Copy", "com.whatstools.copyLinkWithDetails", R.drawable.ic_copy, 2, true));
		}
		// Other Apps is added on every build, so the list has at least one entry even when no
		// listed app is installed.
		targets.add(new ShareTarget(4005, "Other Apps", "com.whatstools.showOtherApps", R.drawable.ic_google_play, 2, true));

		return targets;
	}

	/**
	 * Sends the image at path as a file Uri with a JPEG type to the one package named. Caption
	 * text goes into both the text and subject extras, and only when it is non-empty.
	 */
	public static void openExternalAppForSharingImage(Context context, String packageName, String path, String text, boolean fromNotification) {
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			if (!TextUtils.isEmpty(text)) {
				i.putExtra(Intent.EXTRA_TEXT, text);
				i.putExtra(Intent.EXTRA_SUBJECT, text);
			}
			i.setType("image/jpeg");
			i.setPackage(packageName);
			// Starting an activity from a non-activity context, as from a notification, requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (fromNotification) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);
		} catch (Exception e) {
			ExceptionManager.handleException(context, e, "Error in openExternalAppForSharingImage :- " + fromNotification + " - " + packageName);
		}
	}

	/**
	 * Same pattern as the image version, except the text extra is put even when the text is empty
	 * or null.
	 */
	public static void openExternalAppForSharingText(Context context, String packageName, String text, boolean fromNotification) {
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, text);
			i.setType("text/plain");
			i.setPackage(packageName);
			if (fromNotification) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);
		} catch (Exception e) {
			ExceptionManager.handleException(context, e, "Error in openExternalAppForSharingText :- " + fromNotification);
		}
	}

	/**
	 * custom marks entries whose packageName is a key matched in shareImage and shareLink rather
	 * than an app package to launch.
	 */
	public static class ShareTarget {
		public final int group;
		public final int id;
		public String packageName;
		public String label;
		public final int iconResId;
		public boolean custom;

		public ShareTarget(int id, String label, String packageName, int iconResId, int group, boolean custom) {
			this.id = id;
			this.packageName = packageName;
			this.label = label;
			this.iconResId = iconResId;
			this.custom = custom;
			this.group = group;
		}

		/**
		 * Constructor for ordinary app targets, with custom set to false.
		 */
		public ShareTarget(int id, String label, String packageName, int iconResId, int group) {
			this.id = id;
			this.packageName = packageName;
			this.label = label;
			this.iconResId = iconResId;
			this.custom = false;
			this.group = group;
		}

		/**
		 * For custom targets, Other Apps opens a general image share through AppUtils, and any
		 * other custom key, such as Copy, does nothing here. App targets go to sendImage.
		 */
		public void shareImage(Context context, String absolutePath, String text, boolean fromNotification) {
			if (custom) {
				switch (packageName) {
					case "com.whatstools.showOtherApps":
						AppUtils.shareImage(context, absolutePath, "Share Image", fromNotification, false);
						break;
					default:
						break;
				}
			} else {
				sendImage(context, absolutePath, text, fromNotification);
			}
		}

		public void sendImage(Context context, String absolutePath, String text, boolean fromNotification) {
			openExternalAppForSharingImage(context, packageName, absolutePath, text, fromNotification);
		}

		/**
		 * Always sends to packageName directly, whether the target is custom or not.
		 */
		public void shareText(Context context, String text, boolean fromNotification) {
			openExternalAppForSharingText(context, packageName, text, fromNotification);
		}

		/**
		 * Only the two custom keys act here. Other Apps opens a general text share, and Copy puts
		 * the text on the clipboard and shows a toast. App targets do nothing.
		 */
		public void shareLink(final Context context, String text, boolean fromNotification) {
			switch (packageName) {
				case "com.whatstools.showOtherApps":
					AppUtils.shareText(context, text, "Share Content", fromNotification, false);
					break;
				case "com.whatstools.copyLinkWithDetails":
					AppUtils.copyToClipboard(context, text);
					AppUtils.showShortToast(context, "Copied to your clipboard");
					break;
				default:
					break;
			}
		}

		@Override
		public String toString() {
			return id + "";
		}
	}
}
