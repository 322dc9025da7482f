/*
 * Runs one screen-off against a lock screen set up with a status bar, weather, a playing track and
 * an app shortcut, then checks each panel and the shortcut's drag-to-launch. Weather comes from a
 * local HTTP server whose address reaches the app through the weather.server.url system property;
 * the track comes from a shadow media session reported through the enabled notification listener.
 * The after-hook stops the server and clears the property.
 */
package com.tallatix.lockscreen;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.NotificationListenerKitKat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import weatherserver.WeatherServer;

import static com.tallatix.lockscreen.LockscreenTest.idle;
import static com.tallatix.view.StatusBarViewTest.iconOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lockerpro lock screen as the screen goes off: status bar, weather, the playing track and a shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LockscreenPanelsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned inside the test and stopped after it; the after-hook expects it to be set.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("weather.server.url");
    }

    /**
     * Flattens the text of every TextView under the view, depth first, each followed by a bar, so
     * a group holding TextViews A and B gives A|B|; hidden views are included.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Depth-first search for the AppShortcutView tagged with the package name; returns its icon
     * view, or null when none matches.
     */
    private static View shortcut(View view, String packageName) {
        if (view instanceof com.tallatix.view.AppShortcutView && packageName.equals(view.getTag()))
            return ((com.tallatix.view.AppShortcutView) view).getIcon();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shortcut(((ViewGroup) view).getChildAt(i), packageName);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void lockscreenShowsStatusWeatherTrackAndStartsAShortcut() throws Exception {
        // Cleared here because this class has no before-hook of its own.
        ReflectionHelpers.setStaticField(OverlayLockscreen.class, "lockscreenView", null);
        // the local weather server, a place, and the permission the weather needs
        server = WeatherServer.start(0, WeatherServer.DEFAULT_DATA);
        // Port 0 lets the system choose a free port; the real one is read back to build the URL.
        System.setProperty("weather.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceHelper.setString(app, "pref_lockscreen_weather_location", "Berlin, Germany");
        PreferenceHelper.setBoolean(app, "pref_lockscreen_weather", true);
        PreferenceHelper.setString(app, "pref_lockscreen_battery", "on");
        // an installed music app as the first shortcut
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName("org.example.music", "org.example.music.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // The shortcut preference names the music package, the same one given a launcher activity
        // above.
        PreferenceHelper.setString(app, "pref_lockscreen_shortcuts", "org.example.music:0;");
        // a player's session playing a track, seen by the enabled notification listener
        MediaController controller = new MediaSession(app, "player").getController();
        shadowOf(controller).setPackageName("org.example.music");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Train")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "John Coltrane").build());
        // Playing state at position 0 and speed 1.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        // The app's listener is marked enabled in secure settings before the listener is created.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListenerKitKat.class.getName());
        Robolectric.buildService(NotificationListenerKitKat.class).create();

        SlidingLockscreenView view = LockscreenTest.screenOff(app);

        View bar = view.findViewById(R.id.lockscreen_status_bar_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The pattern needs only a digit, a colon and two digits somewhere, so the time of day and
        // 12- or 24-hour format don't matter.
        assertTrue(((TextView) bar.findViewById(R.id.statusbar_clock)).getText().toString().matches(".*\\d:\\d\\d.*"));
        // The 80% comes from the sticky battery broadcast that screenOff sends, level 80 of scale
        // 100.
        assertEquals("80%", ((TextView) bar.findViewById(R.id.battery_percentage)).getText().toString());

        // Berlin in the server's data: 17 degrees, cloudy (code 26)
        TextView weather = (TextView) view.findViewById(R.id.lockscreen_weather);
        // Polls up to 200 times, sleeping 25 ms of wall time and running 16 ms of frames each
        // round, because the answer travels over a real socket that the paused looper doesn't wait
        // for.
        for (int i = 0; i < 200 && !"17°".contentEquals(weather.getText()); i++) {
            Thread.sleep(25);
            LockscreenTest.idle(16);
        }
        assertEquals("17°", weather.getText().toString());
        assertEquals(View.VISIBLE, weather.getVisibility());
        assertEquals(R.drawable.ic_weather_cloudy_white_36dp, iconOf(view.findViewById(R.id.lockscreen_weather_icon)));

        String banners = texts(view.findViewById(R.id.swipeableBannerList));
        assertTrue(banners, banners.contains("Blue Train"));

        // a finger down on the shortcut and dragged up: the pager carries the lock screen to the launch page
        View icon = shortcut(view.findViewById(R.id.lockscreen_unlock_shortcut_panel), "org.example.music");
        // Converts the icon's window position to coordinates relative to the lock screen view and
        // aims at the icon's centre, since dispatchTouchEvent takes coordinates in the receiving
        // view's space.
        int[] at = new int[2], root = new int[2];
        icon.getLocationInWindow(at);
        view.getLocationInWindow(root);
        float x = at[0] - root[0] + icon.getWidth() / 2f, y = at[1] - root[1] + icon.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down alone already swaps the hint to the shortcut text.
        assertEquals(app.getString(R.string.lockscreen_unlock_text_lockerpro_shortcut),
                ((TextView) view.findViewById(R.id.lockscreen_unlock_text_lockerpro)).getText().toString());
        // Ten moves 16 ms apart, each 20 px higher, drag 200 px upward; the up lands at y - 200 at
        // 176 ms.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, 16 * i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 176, MotionEvent.ACTION_UP, x, y - 200, 0));
        LockscreenTest.drawFrames(view);
        // The started activity belongs to the shortcut's package, so the drag launched it, and the
        // overlay is hidden afterwards.
        assertEquals("org.example.music", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(OverlayLockscreen.isVisible());
    }
}
