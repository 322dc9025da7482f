/*
 * Shared base for the flavour route tests. Before each test it grants overlay drawing, makes
 * AsyncTasks run on the calling thread, installs a chat package with a label and an icon, and
 * creates the background service and the notification listener. Subclasses then feed notifications
 * through post(), which calls the listener as the system would and drains the main looper, and
 * inspect the outcome through windows(), window() and texts(), which read the root views the
 * shadow window manager holds.
 */
package com.tallatix.flavours;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallatix.BackgroundService;
import com.tallatix.service.NotificationListenerKitKat;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the system runs it: its background service started, overlay permission granted, and
 * notifications posted to its listener service.
 */
abstract class PostedNotification {

    /**
     * Used as both the package and the op package of every posted StatusBarNotification; setup
     * installs it so the app can look up its label and icon.
     */
    protected static final String CHAT = "com.example.chat";
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by startServices; post() delivers through it, so setup must run before any post.
     */
    protected NotificationListenerKitKat listener;

    @Before
    public void startServices() {
        // Granted first, so the overlay windows the services add are accepted.
        ShadowSettings.setCanDrawOverlays(true);
        // With Runnable::run as the executor, an AsyncTask's background work runs during execute()
        // on the test thread, leaving idle() only the posted results to flush.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT, new ColorDrawable(Color.BLUE));
        // Only created, never started or bound; the controller is dropped and only the service's
        // side effects matter.
        Robolectric.buildService(BackgroundService.class).create();
        listener = Robolectric.buildService(NotificationListenerKitKat.class).create().get();
    }

    protected void post(int id, String title, String text) {
        post(id, notification(title, text));
    }

    protected Notification.Builder notification(String title, String text) {
        return new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text);
    }

    protected void post(int id, Notification.Builder notification) {
        // Uses id as the notification id, no tag, the test's own uid and user, and the current
        // time; the builder is built here, so changes made to it after post() have no effect.
        listener.onNotificationPosted(new StatusBarNotification(CHAT, CHAT, id, null,
                Process.myUid(), 0, notification.build(), Process.myUserHandle(), null, System.currentTimeMillis()));
        idle();
    }

    protected void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** Runs the posted main-thread work (the app's AsyncTasks run in place, see startServices). */
    protected void idle() {
        // Ten steps of 20 ms move the main looper clock 200 ms in all, running delayed messages
        // due in that span, and each step also runs what the earlier steps posted.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The overlay window that holds the given view. */
    protected View window(int id) {
        // Returns the first matching root in the order the window manager lists them.
        for (View root : windows()) {
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        throw new AssertionError("no window shows " + app.getResources().getResourceEntryName(id));
    }

    /** The texts of the shown text views under the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden TextView adds nothing; isShown() also looks at ancestors, so text inside a
        // hidden container is skipped even though the recursion enters it.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected List<View> windows() {
        // Shadow.extract yields the shadow behind the WindowManager, whose getViews() lists the
        // root views added and not yet removed.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }
}
