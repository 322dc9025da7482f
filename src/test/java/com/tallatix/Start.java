/*
 * Runs one app start end to end and reports what it shows instead of checking it. The test method
 * first asks activityClass for the class, which reads the system property or falls back to a
 * package-manager query. It then builds that activity through its whole start sequence and drains
 * the main looper. After that it hands the decor view, and then the decor view of each dialog
 * still showing, to printTexts, which recurses depth first. Finally it draws the same decor view
 * into a bitmap. The only state it writes outside the console is the PNG file, which is
 * overwritten on every run.
 */
package com.tallatix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the system would: the Application from the manifest, then an activity
 * (-Dactivity=<class>, else the manifest's launcher), prints the texts it and its open dialogs show
 * and writes target/screen.png. Asserts nothing; run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Class<? extends Activity> activityClass = activityClass();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity: " + activityClass.getName());
        // setup() takes the activity through create, start and resume, and the idle() after it
        // runs whatever those callbacks posted. Without the idle, views or dialogs added by posted
        // work would be missing from the printout and the picture.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // ShadowDialog keeps every dialog that was ever shown, including ones dismissed since, so
        // isShowing filters the list down to those still on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        // The decor view can still measure 0 x 0 when no layout pass has run. Bitmap.createBitmap
        // rejects a zero size, so 480 x 800 stands in for each missing dimension.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png (" + width + "x" + height + ")");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass() throws ClassNotFoundException {
        // An absent property arrives as the empty default. A value beginning with "$" is handled
        // the same way as no value, so both take the launcher lookup below.
        String name = System.getProperty("activity", "");
        if (name.isEmpty() || name.startsWith("$")) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("no launcher activity in the manifest: name one with -Dactivity=");
            }
            // The first match is used, so with several launcher activities the package manager's
            // order decides which one starts.
            name = found.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            name = "com.tallatix" + name;
        } else if (!name.contains(".")) {
            name = "com.tallatix." + name;
        }
        // The cast is unchecked, so a class that is not an Activity gets through here and fails
        // only once it is used.
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static void printTexts(View view) {
        // Anything not VISIBLE (INVISIBLE or GONE) is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button and EditText count as TextView and are tagged with their
        // simple class name. Empty or null texts print nothing.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
            }
        }
        // Children are visited in index order, so the printed order follows the view tree depth
        // first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
