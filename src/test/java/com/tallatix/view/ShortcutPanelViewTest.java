/*
 * Robolectric tests for the lock-screen shortcut panel: which apps it shows from the stored
 * shortcut preference, what it stores by default, and what starting a shortcut does. An app is
 * made launchable by registering a main activity with a launcher intent filter in the shadow
 * package manager. Shortcut views are found by their tag, which the tests expect to be the package
 * name. Launching goes through DeviceHelper.launchApp, and the started intents are read back from
 * the activity's shadow.
 */
package com.tallatix.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPanelViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers packageName.Main as an activity answering ACTION_MAIN with CATEGORY_LAUNCHER, the
     * query used to find launchable apps, so the package counts as an installed launchable app.
     */
    private void install(String packageName) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Depth-first search for the first AppShortcutView whose tag equals packageName, returning
     * null if none matches; an empty string finds a slot with no app. For a view that is not a
     * ViewGroup the loop condition fails at once.
     */
    private static AppShortcutView find(View view, String packageName) {
        if (view instanceof AppShortcutView && packageName.equals(view.getTag())) {
            return (AppShortcutView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AppShortcutView found = find(((ViewGroup) view).getChildAt(i), packageName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void chosenAppShowsAndItsShortcutStartsIt() {
        install("org.example.music");
        // The stored value is a list of packageName:position entries: "org.example.music:0;:1;"
        // puts the music app in slot 0 and leaves slot 1 empty.
        PreferenceHelper.setString(activity, "pref_lockscreen_shortcuts", "org.example.music:0;:1;");
        ShortcutPanelView panel = new ShortcutPanelView(activity);
        // as the slide-lock screen does with a tapped shortcut
        panel.setOnShortcutSelectedListener(new ShortcutPanelView.ShortcutSelectionListener() {
            // Only the click callback acts, launching the package as the lock screen does; the
            // test checks nothing the other callbacks would do.
            public void onShortcutTouchDown(String packageName) {}
            public void onPanelSettled() {}
            public void onShortcutLongPress(int position, ImageView icon) {}
            public void onShortcutClick(String packageName) {
                DeviceHelper.launchApp(activity, packageName);
            }
        });
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();

        AppShortcutView shortcut = find(panel, "org.example.music");
        // The empty slot must show the add icon rather than an app icon.
        assertEquals(R.drawable.lockscreen_shortcut_add, StatusBarViewTest.iconOf(find(panel, "").getIcon()));

        shortcut.getIcon().performClick();
        // The next started activity must belong to the chosen package, so the launch found the
        // launcher activity registered by install.
        assertEquals("org.example.music", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void defaultsAreTheInstalledAppsAndCameraDialerSendTheirIntents() {
        install("com.android.contacts");
        ShortcutPanelView panel = new ShortcutPanelView(activity);
        // With nothing stored, loadShortcuts fills slots from installed apps: contacts, the only
        // one installed here, lands in slot 0, and the result is written back as
        // "com.android.contacts:0;".
        HashMap<Integer, String> shortcuts = panel.loadShortcuts(activity);
        assertEquals("com.android.contacts", shortcuts.get(0));
        assertEquals("com.android.contacts:0;", PreferenceHelper.getStringOr(activity, "pref_lockscreen_shortcuts", null));

        // "camera" and "dialer" are names launchApp treats specially, starting the still-image
        // camera action and ACTION_DIAL instead of a package's launcher activity.
        DeviceHelper.launchApp(activity, "camera");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
        DeviceHelper.launchApp(activity, "dialer");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
    }
}
