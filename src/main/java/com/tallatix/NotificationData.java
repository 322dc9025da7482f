package com.tallatix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.notification.NotificationTextExtractor;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.HtmlUtils;
import com.tallatix.util.JsonTextUtils;
import com.tallatix.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationData implements Serializable {

    private static final String LOG_TAG = "NotificationCompat";

    // Lollipop : Show this notification on all lockscreens
    public static final int VISIBILITY_PUBLIC = 1;

    // Lollipop : Do not reveal any part of this notification on a secure lockscreen.
    public static final int VISIBILITY_PRIVATE = 0;

    // Lollipop : Do not show this notification on lockscreens at all.
    public static final int VISIBILITY_SECRET = -1;


    /**
     * Notification title.
     */
    public CharSequence titleBigText;

    /**
     * Content title, which is displayed in this application
     */
    public CharSequence titleText;

    /**
     * Content text, which is displayed in this application
     */
    public CharSequence messageText;

    /**
     * Content text split to lines if available, which is displayed in this application
     */
    public CharSequence[] messageTextLines;

    /**
     * Additional info displayed to the right of the content view
     */
    public CharSequence infoText;

    /**
     * Small line when using the big content view.
     */
    public CharSequence subText;

    /**
     * Summary displayed in the big content view after the big text.
     */
    public CharSequence summaryText;

    /**
     * Content text, which is displayed in a big content view
     */
    public CharSequence bigText;

    /**
     * Resource id of the notification icon
     */
    public int icon;

    /**
     * The large icon bitmap displayed in the notification content view.
     */
    public transient Bitmap largeIcon;

    /**
     * Id of the notification that was posted
     */
    public int id = 1;

    /**
     * Tag of the notification that was posted
     */
    public String tag;

    /**
     * Sequence number of the notification
     */
    public int number;

    /**
     * Timestamp of the notification
     */
    public long when;

    /**
     * Unique key of the notification given by the system, if available
     */
    public String systemKey;

    /**
     * The intent to execute when the expanded status entry is clicked
     */
    public transient PendingIntent contentIntent;

    /**
     * The intent to execute when notification is dismissed
     */
    public transient PendingIntent deleteIntent;

    /**
     * A custom RemoteViews used for the collapsed status entry
     */
    public transient RemoteViews contentView;

    /**
     * A custom RemoteViews used for the expanded status entry, if available
     */
    public transient RemoteViews bigContentView;

    /**
     * Extra data present in the notification
     */
    public transient Bundle extras;

    /**
     * Contains actions supplied by the application
     */
    public transient ActionData[] actions;

    /**
     * Bitmask of flags
     */
    public int flags;

    /**
     * Relative priority for this notification
     */
    public int priority;

    /**
     * Package name of the notification
     */
    public String packageName;

    /**
     * Indicates if the notification is loaded
     */
    public boolean loaded = false;

    /**
     * Indicates if the notification is reminder
     */
    public boolean reminder = false;

    /**
     * Additional info of a reminder notification
     */
    public String reminderInfo;

    /**
     * Indicates if the notification is a music control
     */
    public boolean musicControl = false;

    /**
     * Indicates if the notification is a test one
     */
    public boolean test = false;

    /**
     * Indicates if the notification will be refreshed
     */
    public boolean refresh = false;

    /**
     * Lockscreen visibility of the notification
     */
    public int visibility = VISIBILITY_PRIVATE;

    /**
     * Indicates if the notification is the summary of its group
     */
    public boolean groupSummary = false;

    /**
     * Group key, for bundled notifications
     */
    public String group;

    /**
     * The action to respond in case of a quick response notification
     */
    public transient NotificationCompat.Action replyAction;

    /**
     * Notification category
     */
    public String category;

    /**
     * Indicates if the notification has email data
     */
    public boolean emailData;

    /**
     * The notification color
     */
    public int color;

    /**
     * Passing a null notification gives an object with only packageName and defaults set.
     * deserialize relies on this to build an empty instance.
     */
    public NotificationData(String packageName, Notification notification) {
        this.packageName = packageName;

        if (notification != null) {
            number = notification.number;
            when = notification.when;

            // The action loader is chosen by API level: M reads Icon objects, KitKat reads
            // resource ids directly, and older releases read the hidden field through reflection.
            if (DeviceHelper.isMarshmallowOrLater()) {
                loadActionsM(notification);
            } else {
                if (DeviceHelper.isKitKatOrLater()) {
                    loadActionsKK(notification);
                } else {
                    loadActionsJB(notification, packageName);
                }
            }

            extras = NotificationCompat.getExtras(notification);
            icon = notification.icon;
            contentIntent = notification.contentIntent;

            deleteIntent = notification.deleteIntent;
            flags = notification.flags;
            priority = notification.priority;
            contentView = notification.contentView;

            // Fields that only exist on newer releases are read behind version checks, so older
            // devices keep the defaults: null icons, VISIBILITY_PRIVATE and no group.
            if (DeviceHelper.isIceCreamSandwichOrLater()) {
                largeIcon = notification.largeIcon;
                bigContentView = notification.bigContentView;
            }

            if (DeviceHelper.isLollipopOrLater()) {
                visibility = notification.visibility;
                category = notification.category;
                // True only when the summary bit is set in flags. Other flag bits do not affect
                // the result.
                groupSummary = (Notification.FLAG_GROUP_SUMMARY == (notification.flags & Notification.FLAG_GROUP_SUMMARY));
                group = notification.getGroup();
            }
        }
    }

    public static NotificationData fromStatusBarNotification(StatusBarNotification statusBarNotification) {
        NotificationData notificationData = null;

        // verify if the notification has any data we want / can to parse etc
        if (statusBarNotification != null && statusBarNotification.getNotification() != null
                && !TextUtils.isEmpty(statusBarNotification.getPackageName())) {

            notificationData = new NotificationData(statusBarNotification.getPackageName(), statusBarNotification.getNotification());
            // The id defaults to 1 in the field initialiser. Here it is replaced by the posted id,
            // which getKey and equals depend on.
            notificationData.id = statusBarNotification.getId();

            if (statusBarNotification.getTag() != null) {
                notificationData.tag = statusBarNotification.getTag();
            }

            if (DeviceHelper.isLollipopOrLater()) {
                // unique key
                if (!TextUtils.isEmpty(statusBarNotification.getKey()))
                    notificationData.systemKey = statusBarNotification.getKey();

                notificationData.color = statusBarNotification.getNotification().color;

                // indicate whether email data is present
                // the check is made on different parameters to identify
                // the notifications we are looking for
                notificationData.emailData = NotificationFilterUtils.isSpecialCaseSuppressed(statusBarNotification.getId(), statusBarNotification.getPackageName(), statusBarNotification.getNotification());
            }

            // get quick reply action if present
            loadQuickReply(notificationData, statusBarNotification.getNotification());
        }
        return notificationData;
    }

    public static NotificationData fromAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        NotificationData notificationData = null;

        // verify if the notification has any data we want / can to parse etc
        if (accessibilityEvent != null && accessibilityEvent.getParcelableData() != null
                && !TextUtils.isEmpty(accessibilityEvent.getPackageName())) {

            // The parcelable data is cast without a type check, so an event that carries any other
            // parcelable throws ClassCastException.
            notificationData = new NotificationData(accessibilityEvent.getPackageName().toString(), (Notification) accessibilityEvent.getParcelableData());

            // get quick reply action if present
            loadQuickReply(notificationData, (Notification) accessibilityEvent.getParcelableData());
        }
        return notificationData;
    }

    /**
     * Extraction, icon loading and HTML conversion run only on the first call. Later calls return
     * this unchanged, even if preferences have changed since.
     */
    public NotificationData load(Context context) {
        // load the notification data, only once
        if (!loaded) {

            new NotificationTextExtractor().extract(context, this);

            // load actions icons for popup notifications
            if (AppFlavor.isPopupNotifier(context)) {
                loadActionIcons(context);
            }

            // after parsing the notification we obtain a text with html tags
            // if any. Create a html representation for later usage
            toHtml();

            loaded = true;

            // clear reply action if not enabled
            if (!PreferenceHelper.getBoolean2(context, "pref_notification_quick_reply")) {
                // The reply action is kept through parsing and dropped only at this point, so
                // turning the preference back on needs a fresh object before replies reappear.
                replyAction = null;
            }
        }
        return this;
    }

    private static NotificationData loadQuickReply(NotificationData notificationData, Notification notification) {
        // Only wearable-extender actions are searched. The first one with remote inputs becomes
        // the reply action, and any later ones are ignored.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
        if (wearableExtender != null) {
            for (NotificationCompat.Action action : wearableExtender.getActions()) {
                if (action.getRemoteInputs() != null) {
                    notificationData.replyAction = action;
                    break;
                }
            }
        }

        return notificationData;
    }

    /**
     * Returns whether the reply was sent. A reply the app no longer takes (its intent was
     * cancelled) is told to the user with a toast and leaves the notification in place.
     */
    public boolean sendQuickReply(Context context, CharSequence message) {
        if (replyAction != null) {
            // The reply text goes only to the first remote input. An action with an empty input
            // array sends nothing and leaves the notification in place.
            if (replyAction.getRemoteInputs().length != 0) {
                // get the remote input
                RemoteInput remoteInput = replyAction.getRemoteInputs()[0];

                // create a bundle using the remote input as a key
                Bundle results = new Bundle();
                results.putCharSequence(remoteInput.getResultKey(), message);

                // build a new intent
                Intent replyIntent = new Intent();
                RemoteInput.addResultsToIntent(new RemoteInput[]{remoteInput}, replyIntent, results);

                // send the intent trough a pending intent
                try {
                    replyAction.actionIntent.send(context, 0, replyIntent);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.quick_reply_send_error), Toast.LENGTH_LONG).show();
                    return false;
                }

                NotificationListenerService service = ServiceUtils.getNotificationListenerService();
                if (service != null) {
                    service.dismissNotification(this);
                }
                return true;
            }
        }
        return false;
    }

    public void open(Context context) {
        if (BackgroundService.getInstance() != null) {
            // dismiss notification
            BackgroundService.getInstance().controller.cancelRepeatFor(this);
        }

        // do nothing if is is an alarm notification
        List<String> alarmPackages = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.packages_alarm)));
        // Alarm packages are returned from before any intent is sent or the listener dismisses the
        // notification. The controller dismissal above has already happened.
        if (alarmPackages.contains(packageName)) {
            return;
        }

        // With no content intent, the app's launcher activity is started instead. Test
        // notifications do nothing in this case.
        if (contentIntent == null) {
            // if is a test, do not open, just show some feedback
            if (!test) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                } else {
                    Toast.makeText(context, context.getString(R.string.notification_open_error), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            try {
                if (contentIntent != null) {
                    if (PreferenceHelper.getBoolean2(context, "pref_display_halo")) {
                        Intent halo = new Intent();
                        // launch flag used for halo display
                        halo.addFlags(8192);
                        contentIntent.send(context, 0, halo);
                    } else {
                        contentIntent.send();
                    }
                }
                // The delete intent is sent after the content intent. If the content send throws,
                // the delete intent is skipped.
                if (deleteIntent != null) {
                    deleteIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        NotificationListenerService service = ServiceUtils.getNotificationListenerService();
        if (service != null) {
            service.dismissNotification(this);
        }
    }

    private void loadActionsKK(Notification n) {
        if (n != null && n.actions != null) {
            actions = new ActionData[n.actions.length];
            for (int actionIndex = 0; actionIndex < n.actions.length; actionIndex++) {
                ActionData actionData = new ActionData();
                actionData.title = n.actions[actionIndex].title;
                actionData.iconRes = n.actions[actionIndex].icon;
                actionData.actionIntent = n.actions[actionIndex].actionIntent;

                actions[actionIndex] = actionData;
            }
        }
    }

    private void loadActionsM(Notification n) {
        if (n != null && n.actions != null) {
            actions = new ActionData[n.actions.length];
            for (int actionIndex = 0; actionIndex < n.actions.length; actionIndex++) {
                ActionData actionData = new ActionData();
                actionData.title = n.actions[actionIndex].title;
                actionData.icon = n.actions[actionIndex].getIcon();
                actionData.actionIntent = n.actions[actionIndex].actionIntent;

                actions[actionIndex] = actionData;
            }
        }
    }

    /**
     * The JB path reads Notification.actions and its Action fields through reflection. Any failure
     * is logged and leaves an empty array rather than null.
     */
    private void loadActionsJB(Notification n, String packageName) {
        List<ActionData> result = new ArrayList<>();

        try {
            Field notificationActionsField = n.getClass().getDeclaredField("actions");
            Object[] actions = null;
            if (notificationActionsField != null) {
                notificationActionsField.setAccessible(true);
                actions = (Object[]) notificationActionsField.get(n);
            }

            if (actions != null) {
                for (int actionIndex = 0; actionIndex < actions.length; actionIndex++) {
                    ActionData actionData = new ActionData();

                    // retrieve data from the notification Action
                    Class<?> actionClass = Class.forName("android.app.Notification$Action");

                    Field icon = actionClass.getDeclaredField("icon");
                    actionData.iconRes = icon.getInt(actions[actionIndex]);

                    Field title = actionClass.getDeclaredField("title");
                    actionData.title = (CharSequence) title.get(actions[actionIndex]);

                    Field actionIntent = actionClass.getDeclaredField("actionIntent");
                    actionData.actionIntent = (PendingIntent) actionIntent.get(actions[actionIndex]);

                    result.add(actionData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Actions read before a failure are kept, so a partial list is possible.
        actions = result.toArray(new ActionData[result.size()]);
    }

    /**
     * On M and later, icons are Icon objects that must load against the posting package's context.
     * Before M, resource ids are resolved through BitmapUtils. Test notifications use this app's
     * own resources.
     */
    private void loadActionIcons(Context context) {
        if (actions != null) {
            for (ActionData action : actions) {

                if (DeviceHelper.isMarshmallowOrLater()) {
                    if (action.icon != null) {
                        if (test) {
                            action.drawable = action.icon.loadDrawable(context);
                        } else {
                            Context packageContext = null;
                            try {
                                packageContext = context.getApplicationContext().createPackageContext(packageName, 0);
                            } catch (PackageManager.NameNotFoundException e1) {
                                e1.printStackTrace();
                            }
                            // If the package is not found, the action keeps a null drawable.
                            if (packageContext != null) {
                                action.drawable = action.icon.loadDrawable(packageContext);
                            }
                        }
                    }
                } else {
                    if (action.iconRes != 0) {
                        if (test) {
                            action.drawable = BitmapUtils.loadDrawable(context, context.getPackageName(), action.iconRes);
                        } else {
                            action.drawable = BitmapUtils.loadDrawable(context, packageName, action.iconRes);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fields marked transient are left out, so intents, bitmaps, views and actions do not survive
     * serialize and deserialize.
     */
    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    // if the CharSequences contains html tags, will be stored as a spanned
    // retrieve html representation, so we can use for displaying in overlays
    private void toHtml() {
        if (titleBigText instanceof Spanned) {
            titleBigText = HtmlUtils.toHtml((Spanned) titleBigText);
        }
        if (titleText instanceof Spanned) {
            titleText = HtmlUtils.toHtml((Spanned) titleText);
        }
        if (messageText instanceof Spanned) {
            messageText = HtmlUtils.toHtml((Spanned) messageText);
        }
        if (messageTextLines != null) {
            List<CharSequence> lines = new ArrayList<>();
            for (CharSequence charSequence : messageTextLines) {
                if (charSequence instanceof Spanned) {
                    charSequence = HtmlUtils.toHtml((Spanned) charSequence);
                }
                lines.add(charSequence);
            }
            messageTextLines = lines.toArray(new CharSequence[lines.size()]);
        }
        if (infoText instanceof Spanned) {
            infoText = HtmlUtils.toHtml((Spanned) infoText);
        }
        if (subText instanceof Spanned) {
            subText = HtmlUtils.toHtml((Spanned) subText);
        }
        if (summaryText instanceof Spanned) {
            summaryText = HtmlUtils.toHtml((Spanned) summaryText);
        }
        if (bigText instanceof Spanned) {
            bigText = HtmlUtils.toHtml((Spanned) bigText);
        }
    }

    // creates a native notification for the current data, which will be used in popups natively
    public Notification toNotification(Context context) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        // titleText and messageText must be non-null here, because toString is called on them
        // directly.
        notification.setContentTitle(HtmlUtils.fromHtml(titleText.toString()));
        notification.setContentText(HtmlUtils.fromHtml(messageText.toString()));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(HtmlUtils.fromHtml(messageText.toString()));
        bigTextStyle.setBigContentTitle(HtmlUtils.fromHtml(titleText.toString()));
        notification.setStyle(bigTextStyle);
        notification.setSmallIcon(R.drawable.ic_action_clock);
        notification.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_action_actionbar)).getBitmap());

        Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (activityIntent != null) {

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares a
            // single PendingIntent, and the newest launch intent replaces the extras of the
            // earlier ones.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(contentIntent);
        }

        return notification.build();
    }

    public static NotificationData deserialize(String serializedData) {
        NotificationData notificationData = null;
        if (serializedData != null) {

            // Only the fields read below are restored. Others such as flags, priority, systemKey
            // and visibility keep their defaults, and loaded stays false.
            notificationData = new NotificationData(null, null);

            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(serializedData, JsonObject.class);

            // package name
            notificationData.packageName = JsonTextUtils.toStringValue(jsonObject.get("packageName"));

            // texts
            notificationData.titleBigText = JsonTextUtils.toCharSequence(jsonObject.get("titleBigText"));
            notificationData.titleText = JsonTextUtils.toCharSequence(jsonObject.get("titleText"));
            notificationData.messageText = JsonTextUtils.toCharSequence(jsonObject.get("messageText"));

            // reminderInfo is read only when a reminder key is present.
            if (jsonObject.get("reminder") != null) {
                notificationData.reminder = Boolean.valueOf(JsonTextUtils.toCharSequence(jsonObject.get("reminder")).toString());
                notificationData.reminderInfo = JsonTextUtils.toStringValue(jsonObject.get("reminderInfo"));
            }

            if (jsonObject.get("musicControl") != null) {
                notificationData.musicControl = Boolean.valueOf(JsonTextUtils.toCharSequence(jsonObject.get("musicControl")).toString());
            }

            if (jsonObject.get("messageTextLines") != null) {
                notificationData.messageTextLines = JsonTextUtils.toCharSequenceArray(jsonObject.get("messageTextLines"));
            }

            notificationData.infoText = JsonTextUtils.toCharSequence(jsonObject.get("infoText"));
            notificationData.subText = JsonTextUtils.toCharSequence(jsonObject.get("subText"));
            notificationData.summaryText = JsonTextUtils.toCharSequence(jsonObject.get("summaryText"));
            notificationData.bigText = JsonTextUtils.toCharSequence(jsonObject.get("bigText"));

            if (jsonObject.get("icon") != null) {
                notificationData.icon = jsonObject.get("icon").getAsInt();
            }

            if (jsonObject.get("largeIcon") != null) {
                notificationData.largeIcon = gson.fromJson(jsonObject.get("largeIcon"), Bitmap.class);
            }

            // If the id key is absent, the id stays at 1, which changes getKey for the restored
            // object.
            if (jsonObject.get("id") != null) {
                notificationData.id = jsonObject.get("id").getAsInt();
            }
            if (jsonObject.get("tag") != null) {
                notificationData.tag = jsonObject.get("tag").getAsString();
            }
            if (jsonObject.get("number") != null) {
                notificationData.number = jsonObject.get("number").getAsInt();
            }
            if (jsonObject.get("when") != null) {
                notificationData.when = jsonObject.get("when").getAsLong();
            }
        }

        return notificationData;
    }

    public boolean isOngoing() {
        return (flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT;
    }

    public boolean isForegroundService() {
        return (flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE;
    }

    public boolean isNoClear() {
        return (flags & Notification.FLAG_NO_CLEAR) == Notification.FLAG_NO_CLEAR;
    }

    public boolean isLowPriority() {
        // Below API 18 this always reports false, whatever the priority.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && this.priority < Notification.PRIORITY_DEFAULT;
    }

    public String getKey() {
        // The key joins package, id and tag. A null tag becomes the text "null", so for example
        // "com.x:5:null".
        return packageName + ":" + id + ":" + tag;
    }

    public String getUniqueKey() {
        // when is appended with no separator, for example "com.x:5:null" + 1400000000000.
        return getKey() + String.valueOf(when);
    }

    public String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // Returns "" when the package is not installed.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
    }

    /**
     * Obtain the bitmap for the small/status bar icon of the notification.
     *
     * @param context the context needed for retrieving the icon.
     * @return the bitmap of the small icon, for the notification.
     */
    public Bitmap getSmallIcon(Context context) {
        Bitmap icon = null;

        // An empty package name gives null. A resource id that does not decode also yields null
        // from decodeResource.
        if (!TextUtils.isEmpty(packageName)) {
            if (test) {
                icon = BitmapUtils.toBitmap(context.getResources().getDrawable(R.drawable.ic_actionbar));
            } else {

                try {
                    icon = BitmapFactory.decodeResource(context.getPackageManager().getResourcesForApplication(this.packageName), this.icon);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.verbose(LOG_TAG, "Unable to access notification icon for package : " + this.packageName);
                    e.printStackTrace();
                }
            }
        }

        return icon;
    }

    /**
     * Equality uses only getKey, so reposts with a different when are equal. hashCode follows
     * getKey to match.
     */
    @Override
    public boolean equals (Object other) {
        if (other instanceof NotificationData) {
            return ((NotificationData) other).getKey().equals(getKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        String returnString = "";
        returnString += "packageName : " + packageName + "\n";
        returnString += "titleBigText : " + titleBigText + "\n";
        returnString += "titleText : " + titleText + "\n";
        returnString += "messageText : " + messageText + "\n";
        returnString += "infoText : " + infoText + "\n";
        returnString += "subText : " + subText + "\n";
        returnString += "summaryText : " + summaryText + "\n";
        returnString += "bigText : " + bigText + "\n";
        returnString += "priority : " + priority + "\n";
        returnString += "messageLines : " + "\n";
        if (messageTextLines != null) {
            for (CharSequence charSequence : messageTextLines) {
                returnString += charSequence + "\n";
            }
        }
        returnString += "when : " + when + "\n";
        returnString += "number : " + number;

        return returnString;
    }

    /**
     * On M and later icon is set. On older releases iconRes is set. drawable is filled only by
     * load for popup builds.
     */
    public static class ActionData {
        public int iconRes;
        public Icon icon;
        public CharSequence title;
        public PendingIntent actionIntent;
        public Drawable drawable;
        public boolean enabled = false;
    }
}
