/*
 * Builds and posts status-bar notifications through the system NotificationManager, using only the
 * Context given to the constructor. The two plain overloads open whatever Intent the caller
 * passes. The big-text and big-picture methods always open SplashActivity in a fresh task with its
 * parent stack behind it. Every post draws a random id from 1000 to 9998, so a new notification
 * replaces an old one only when two draws collide. The big-picture method downloads its image on
 * the calling thread, which blocks until the read ends or fails.
 */
package com.rallaren.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.rallaren.electrician.R;
import com.rallaren.electrician.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MyNotificationManager {

	// notification id
	public static final int ID_BIG_NOTIFICATION = 234;
	public static final int ID_SMALL_NOTIFICATION = 235;

	/**
	 * Used for resources, pending intents and the notification service; every method reads it, so
	 * it must be set before any call.
	 */
	private Context mCtx;

	public MyNotificationManager(Context ctx) {
		mCtx = ctx;
	}

	// Showing notification with text only
	@SuppressWarnings("deprecation")
	public void showSmallNotification(String title, String message, String url, Intent intent) {

		// nextInt(8999) yields 0 to 8998, so adding 1000 gives 1000 to 9998; for example a draw of
		// 0 posts as id 1000.
		int notificationId = new Random().nextInt(8999) + 1000;
		// The id is also the request code, so with FLAG_UPDATE_CURRENT a later intent that matches
		// apart from its extras keeps its own pending intent instead of overwriting earlier ones.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mCtx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx);
		Notification notification;
		// setWhen(0) gives a timestamp of zero, auto-cancel removes the notification when it is
		// tapped, and the shared group key "VMM" lets the system bundle posts from both plain
		// overloads.
		notification = mBuilder.setSmallIcon(R.drawable.app_icon).setTicker(title).setWhen(0)
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.app_icon)
				.setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.app_icon))
				.setContentText(message)
				.setGroup("VMM")
				.build();

		mBuilder.setNumber(50);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the random id adds a new notification rather than updating an earlier one.
		notificationManager.notify(notificationId, notification);
	}

	// Showing notification with text only
	@SuppressWarnings("deprecation")
	public void showSmallNotification(String title, String message, Intent intent) {

		// Same random id range of 1000..9998 as the overload above, also used as request code.
		int notificationId = new Random().nextInt(8999) + 1000;
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mCtx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx);
		Notification notification;
		notification = mBuilder.setSmallIcon(R.drawable.app_icon).setTicker(title).setWhen(0)
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.app_icon)
				.setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.app_icon))
				.setContentText(message)
				.setGroup("VMM")
				.build();
		mBuilder.setNumber(50);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Opens an HTTP connection, decodes the body as a bitmap and closes the stream. Any
	 * IOException, including a malformed URL, is printed and turns into null, and BitmapFactory
	 * also returns null when the bytes are not an image.
	 */
	private Bitmap getBitmapFromURL(String strURL) {
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts an expandable notification whose collapsed text and expanded body are both bigText,
	 * with a fixed summary line, and which opens SplashActivity when tapped.
	 */
	public void setBigTextStyleNotification(String title, String bigText) {

		// BigTextStyle
		NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
		notiStyle.setBigContentTitle(title);
		notiStyle.setSummaryText("Dr.Electrician");
		notiStyle.bigText(bigText);

		Intent resultIntent = new Intent(mCtx, SplashActivity.class);
		// NEW_TASK together with CLEAR_TASK makes the tap start SplashActivity in a freshly
		// cleared task instead of on top of whatever the app had open.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mCtx);
		// addParentStack puts the parent activities declared for SplashActivity in the manifest
		// underneath it, so Back from it walks up that chain.
		stackBuilder.addParentStack(SplashActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 and an identical intent mean both rich-style methods share one
		// PendingIntent, and FLAG_UPDATE_CURRENT keeps it in step with the newest intent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new NotificationCompat.Builder(mCtx).setSmallIcon(R.drawable.ic_luncher)
				.setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_luncher))
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setContentTitle(title)
				.setContentText(bigText)
				.setGroup("Dr.Electrician")
				.setStyle(notiStyle)
				.build();
		noti.defaults |= Notification.DEFAULT_LIGHTS;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.defaults |= Notification.DEFAULT_SOUND;
		// ONLY_ALERT_ONCE silences re-posts under the same id, but each call draws a fresh id, so
		// sound, vibration and lights fire on every post.
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		int notificationId = new Random().nextInt(8999) + 1000;
		mNotificationManager.notify(notificationId, noti);
	}

	/**
	 * Works like the big-text variant, but the expanded view shows a picture fetched from url, and
	 * the same picture becomes the large icon.
	 */
	public void setBigPictureStyleNotification(String title, String bigText, String url) {
		Bitmap remote_picture = null;
		NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
		notiStyle.setBigContentTitle(title);
		notiStyle.setSummaryText("Dr.Electrician");
		try {
			InputStream input = (InputStream) new URL(url).getContent();
			remote_picture = BitmapFactory.decodeStream(input);
			input.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// A malformed URL or a failed read is an IOException, so remote_picture stays null and the
		// notification still posts, only without a picture.
		notiStyle.bigPicture(remote_picture);

		Intent resultIntent = new Intent(mCtx, SplashActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mCtx);
		stackBuilder.addParentStack(SplashActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new NotificationCompat.Builder(mCtx)
				.setSmallIcon(R.drawable.ic_luncher)
				.setAutoCancel(true)
				.setLargeIcon(remote_picture)
				.setContentIntent(resultPendingIntent)
				.setContentTitle(title)
				.setContentText(bigText)
				.setGroup("Dr.Electrician")
				.setStyle(notiStyle)
				.build();
		noti.defaults |= Notification.DEFAULT_LIGHTS;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		int notificationId = new Random().nextInt(8999) + 1000;
		mNotificationManager.notify(notificationId, noti);
	}
}
