/*
 * Builds test notifications that other parts of the app can display, taking their content from an
 * XML raw resource of sample entries. parseNotifications walks that XML with a pull parser and
 * hands each notification element to parseNotification, which collects its title, content and
 * picture. loadPicture then turns the picture name into a bitmap from the raw resources. The first
 * parsed entry is kept for createSampleNotification, and createRandomNotification removes it and
 * picks among the remaining entries. The welcome notification is built from string resources and
 * is passed straight to the controller rather than being returned.
 */
package com.tallatix.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;

import com.tallatix.BackgroundService;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.NotificationData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationFactory {

	/**
	 * Needs at least two parsed entries: with none, remove(0) throws IndexOutOfBoundsException,
	 * and with one, nextInt(0) on the emptied list throws IllegalArgumentException.
	 */
	public static NotificationData createRandomNotification(Context context,
			String packageName) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		List<NotificationItem> notifications = parseNotifications(context);
		// Drops the first entry, which createSampleNotification uses, so random notifications
		// never repeat the sample.
		notifications.remove(0);

		Random rand = new Random();
		NotificationItem item = notifications.get(rand.nextInt(notifications
				.size()));
		builder.setContentTitle(item.title);
		builder.setContentText(item.text);
		builder.setLargeIcon(loadPicture(context, item.picture));
		builder.setSmallIcon(R.drawable.ic_actionbar);

		// Each of the three extras below is decided independently with a one in three chance; the
		// badge number and the message count each fall in 1..10.
		if (rand.nextInt(3) == 0) {
			builder.setNumber(rand.nextInt(10) + 1);
		}
		if (rand.nextInt(3) == 0) {
			builder.setSubText((rand.nextInt(10) + 1) + " new messages");
		}
		if (rand.nextInt(3) == 0) {
			// Both actions only launch MainActivity, so they behave the same.
			builder.addAction(R.drawable.ic_like, "Like",
					PendingIntent.getActivity(context, 0, new Intent(context,
							MainActivity.class), 0));
			builder.addAction(
					R.drawable.ic_share,
					"Share",
					PendingIntent.getActivity(context, 0, new Intent(context,
							MainActivity.class), 0));
		}

		Notification notification = builder.build();

		NotificationData notificationData = null;

		// The one-argument overload passes null here, so those notifications are attributed to
		// this app's own package.
		if (packageName == null) {
			notificationData = new NotificationData(context.getPackageName(),
					notification);
		} else {
			notificationData = new NotificationData(packageName, notification);
		}
		notificationData.test = true;
		// The id is random in 0..99998, as in createSampleNotification.
		notificationData.id = rand.nextInt(99999);
		return notificationData;
	}

	public static NotificationData createRandomNotification(Context context) {
		return createRandomNotification(context, null);
	}

	/**
	 * Always uses the first XML entry, and sets no small icon or extras.
	 */
	public static NotificationData createSampleNotification(Context context) {
		List<NotificationItem> notifications = parseNotifications(context);
		NotificationItem item = notifications.get(0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentTitle(item.title);
		builder.setContentText(item.text);
		builder.setLargeIcon(loadPicture(context, item.picture));

		Notification notification = builder.build();
		NotificationData notificationData = new NotificationData(
				context.getPackageName(), notification);
		notificationData.test = true;
		Random rand = new Random();
		notificationData.id = rand.nextInt(99999);
		return notificationData;
	}

	/**
	 * The notification is handed to the controller directly instead of being returned, so
	 * BackgroundService.getInstance() must be non-null when this runs.
	 */
	public static void showWelcomeNotification(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentTitle(context
				.getString(R.string.welcome_notification_title));
		builder.setContentText(context
				.getString(R.string.welcome_notification_text));
		builder.setSmallIcon(R.drawable.ic_actionbar);
		Notification notification = builder.build();
		NotificationData notificationData = new NotificationData(
				context.getPackageName(), notification);
		notificationData.test = true;
		BackgroundService.getInstance().controller.handleNotification(context,
				notificationData);
	}

	/**
	 * On an XML or IO error the stack trace is printed and whatever entries were collected up to
	 * that point are returned, which may be an empty list.
	 */
	private static List<NotificationItem> parseNotifications(Context context) {
		List<NotificationItem> list = new ArrayList<NotificationItem>();
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			InputStream descIS = context.getResources().openRawResource(
					R.raw.random_notifications);
			Reader reader = new InputStreamReader(descIS);

			xpp.setInput(reader);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& xpp.getName().equals("notification")) {
					// The parser is handed over on the notification start tag and comes back on
					// its end tag, so the next() below resumes after that element.
					NotificationItem item = parseNotification(context, xpp);
					if (item != null) {
						list.add(item);
					}
				}
				eventType = xpp.next();
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads children until the matching notification end tag. Elements other than title, content
	 * and picture are skipped, and any that are missing leave their field null.
	 */
	private static NotificationItem parseNotification(Context context,
			XmlPullParser xpp) throws XmlPullParserException, IOException {
		NotificationItem item = new NotificationItem();

		int eventType = xpp.getEventType();

		while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals(
				"notification"))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("title")) {
					// nextText() leaves the parser on the child's end tag, so the loop's next()
					// moves on to the following sibling.
					item.title = xpp.nextText();
				} else if (xpp.getName().equals("content")) {
					item.text = xpp.nextText();
				} else if (xpp.getName().equals("picture")) {
					item.picture = xpp.nextText();
				}
			}
			eventType = xpp.next();
		}

		return item;

	}

	/**
	 * The picture value is looked up as the name of a raw resource in this app's package, and the
	 * decoded drawable is cast to BitmapDrawable, so that resource must hold a bitmap image.
	 */
	private static Bitmap loadPicture(Context context, String filename) {
		int resource = context.getResources().getIdentifier(filename, "raw",
				context.getPackageName());
		InputStream is = context.getResources().openRawResource(resource);
		BitmapDrawable drawable = (BitmapDrawable) Drawable.createFromStream(
				is, filename);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable.getBitmap();
	}

	/**
	 * Holds the text fields read from one notification element; picture is the raw resource name
	 * used by loadPicture.
	 */
	private static class NotificationItem {
		String title;
		String text;
		String picture;
	}

}
