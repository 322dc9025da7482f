/*
 * End-to-end Robolectric tests of choosing a lock-screen wallpaper, from the feed grid through the
 * crop screen to the stored preference and the image the lock screen shows. They also cover
 * picking one's own picture and the fetcher's failure and local-file paths. Each test runs a local
 * HTTP feed server on a free port and points the wallpaper.feed.url system property at it,
 * clearing the property afterwards. Fetching and cropping finish on background threads, so await
 * alternates idling the main looper with real sleeps until a condition holds.
 */
package com.tallatix.wallpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.sun.net.httpserver.HttpServer;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.lockscreen.LockscreenTest;
import com.tallatix.preference.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import wallpaperfeed.WallpaperFeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The local feed server, started before each test and stopped after it.
     */
    private HttpServer feed;

    @Before
    public void startFeed() throws Exception {

        // Port 0 asks for any free port; the actual port is read back to build the URL the fetcher
        // uses.
        feed = WallpaperFeedServer.start(0, WallpaperFeedServer.DEFAULT_IMAGES);
        System.setProperty("wallpaper.feed.url", "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed");
    }

    @After
    public void stopFeed() {
        // Clearing the property keeps a later test from reaching this server after it stops.
        System.clearProperty("wallpaper.feed.url");
        feed.stop(0);
    }

    /**
     * Polls up to 200 times. Each pass runs main-looper tasks due within 50 ms of shadow time,
     * then sleeps 50 ms of real time so background threads can progress. That allows about 10 s in
     * all, after which the final assertion fails if the condition still does not hold.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void feedWallpaperIsPickedCroppedAndStoredForTheLockScreen() throws Exception {
        // wallpaper_pick set to true opens the main screen on the wallpaper picker fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("wallpaper_pick", true)).setup().get();
        Fragment pick = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // a picture of one's own is a pro feature
        View own = pick.getView().findViewById(R.id.button_floating_action);
        // Earlier starts are cleared so the check sees only this click: without pro, the click
        // must show the pro dialog and start nothing.
        shadowOf(main).clearNextStartedActivities();
        own.performClick();
        assertEquals(main.getString(R.string.message_pro_feature), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        PreferenceHelper.setBoolean(context, "pro", true); // as the app stores a purchase
        own.performClick();
        // With pro stored, the same button must start an ACTION_GET_CONTENT pick for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        RecyclerView grid = null;
        // The picker holds a local tab and a web tab; the grid of the tab whose localWallpapers
        // argument is false is the web feed.
        for (Fragment tab : pick.getChildFragmentManager().getFragments()) {
            if (!tab.getArguments().getBoolean("localWallpapers")) grid = (RecyclerView) tab.getView().findViewById(R.id.grid);
        }
        final RecyclerView web = grid;
        // The feed server's default images are expected to give two grid items.
        await(() -> web.getAdapter().getItemCount() == 2);

        // The grid is measured and laid out by hand at 1080x1920 so that view holders exist for
        // findViewHolderForAdapterPosition.
        web.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        web.layout(0, 0, 1080, 1920);
        web.findViewHolderForAdapterPosition(1).itemView.performClick();
        final ShadowActivity shadowMain = shadowOf(main);
        final ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        // Tapping item 1 leads, after background work, to the crop screen being started for a
        // result; the loop drains every started activity and keeps the one with Crop.REQUEST_CROP.
        await(() -> {
            for (ShadowActivity.IntentForResult r; (r = shadowMain.getNextStartedActivityForResult()) != null; ) {
                if (r.requestCode == Crop.REQUEST_CROP) crop[0] = r;
            }
            return crop[0] != null;
        });
        assertEquals(CropImageActivity.class.getName(), crop[0].intent.getComponent().getClassName());

        // The crop activity is built from the intent the app started, so it writes to the output
        // the app asked for.
        final Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop[0].intent).setup().get();
        final ShadowActivity shadowCrop = shadowOf(cropper);
        // Done is taken once the crop frame is up (the image loads in the background).
        await(() -> cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && cropper.isFinishing());
        // The crop's result code and intent are handed back to the main activity as the result of
        // that request.
        shadowMain.receiveResult(crop[0].intent, shadowCrop.getResultCode(), shadowCrop.getResultIntent());

        // The wallpaper chosen from item 1 is expected to be stored under the name "2".
        assertEquals("2", PreferenceHelper.getString2(context, "pref_lockscreen_wallpaper2"));
        // the screen goes off: the lock screen shows the stored wallpaper
        BufferedImage stored = ImageIO.read(new File(WallpaperFetcher.getWallpapersWebDir(context), "2"));
        // screenOff builds the lock screen; the bitmap it shows must have the stored file's size,
        // so the background is the cropped file.
        View lockscreen = LockscreenTest.screenOff(context);
        Bitmap shown = ((BitmapDrawable) ((ImageView) lockscreen.findViewById(R.id.lockscreen_background)).getDrawable()).getBitmap();
        assertEquals(stored.getWidth() + "x" + stored.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void ownPictureCroppedAfterTheScreenIsRecreatedIsStoredUnderItsFileName() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("wallpaper_pick", true)).setup();
        // A picked content URI is delivered as the pick result, which makes the app start the crop
        // screen; the crop output's file name is read from that intent.
        controller.get().onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked")));
        ShadowActivity.IntentForResult crop = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode == Crop.REQUEST_CROP) crop = r;
        }
        String file = Crop.getOutput(crop.intent).getLastPathSegment();
        // the system destroys and recreates the screen while the crop screen is in front
        controller.recreate();
        // The recreated activity gets the crop result with an empty intent, so the file name has
        // to outlive the old instance; it must be stored as the wallpaper and marked local.
        controller.get().onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent());
        assertEquals(file, PreferenceHelper.getString2(context, "pref_lockscreen_wallpaper2"));
        assertTrue(PreferenceHelper.getBoolean2(context, "pref_lockscreen_wallpaper_local"));
    }

    @Test
    public void feedErrorIsReportedAndLocalFilesListAfterTheHomeItem() throws Exception {
        // The feed server does not serve this path, so the fetcher must report onFailed.
        System.setProperty("wallpaper.feed.url", "http://127.0.0.1:" + feed.getAddress().getPort() + "/missing");
        final boolean[] failed = {false};
        new WallpaperFetcher().fetchWeb(new WallpaperFetcher.OnWallpapersFetchedListener() {
            public void onWallpapersFetched(List<WallpaperFetcher.Wallpaper> wallpapers) {
            }

            public void onFailed() {
                failed[0] = true;
            }
        });
        await(() -> failed[0]);

        // A local file named "-7" must be listed after the home item, with -7 as its photoId.
        new File(WallpaperFetcher.getWallpapersLocalDir(context), "-7").createNewFile();
        final List<WallpaperFetcher.Wallpaper> local = new ArrayList<>();
        new WallpaperFetcher().fetchLocal(context, new WallpaperFetcher.OnWallpapersFetchedListener() {
            public void onWallpapersFetched(List<WallpaperFetcher.Wallpaper> wallpapers) {
                local.addAll(wallpapers);
            }

            public void onFailed() {
            }
        });
        // No await here: fetchLocal is expected to deliver its list before it returns, with
        // WALLPAPER_HOME first and then the file.
        assertEquals(2, local.size());
        assertEquals(WallpaperFetcher.WALLPAPER_HOME, local.get(0).content.src);
        assertEquals(-7L, local.get(1).photoId);
    }
}
