/*
 * Runs the media bridge end to end under Robolectric. A player session is registered with the
 * session manager, and the notification listener service is created so it finds that session. The
 * lock-screen music view and the media broadcast actions are then checked against that session.
 * Media keys the player receives are caught by the PlayerController shadow into the shared static
 * keys list, which is cleared before every test. Session callbacks and broadcasts are posted to
 * the main looper, so each step that fires one calls idle() before asserting.
 */
package com.tallatix.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.lockscreen.LockscreenMusicControlView;
import com.tallatix.service.NotificationListenerKitKat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tallatix.view.StatusBarViewTest.iconOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The config puts PlayerController in as the MediaController shadow, so every controller in these
 * tests records its keys instead of sending them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicPlaybackTest.PlayerController.class)
public class MusicPlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static because Robolectric creates the shadow instances itself and they cannot reach a test
     * instance; the list therefore outlives each test.
     */
    private static final List<Integer> keys = new ArrayList<>();

    /** The player's side of its session: the media keys it gets. */
    @Implements(MediaController.class)
    public static class PlayerController extends ShadowMediaController {
        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            // Only ACTION_DOWN is recorded, so a press sent as a down and up pair shows up once in
            // keys; returning true reports the event as handled.
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
                keys.add(key.getKeyCode());
            }
            return true;
        }
    }
    /**
     * The player's controller; its shadow fires the playback, metadata and destroy callbacks at
     * the code under test.
     */
    private MediaController controller;

    /**
     * Runs every task queued on the paused main looper, which is where session callbacks and
     * broadcasts arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A player app's session, playing a track, known to the system before the listener starts. */
    @Before
    public void playTrack() {
        // keys is static, so entries from the previous test would otherwise remain.
        keys.clear();
        controller = new MediaSession(app, "player").getController();
        shadowOf(controller).setPackageName("org.example.player");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Train")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "John Coltrane").build());
        // A playing state with both skip actions; the paused states fired later list no actions,
        // and that is when the next button is expected to be hidden.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1)
                .setActions(PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).build());
        // The controller is added to the manager before the service is created, so the listener
        // must pick up a session that already exists rather than wait for a change.
        MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(sessions).addController(controller);
        Robolectric.buildService(NotificationListenerKitKat.class).create();
        idle();
    }

    @Test
    public void musicViewShowsTheSessionTrackAndItsButtonsReachThePlayer() {
        // Built on the application context and never attached, yet it must already show the
        // current track.
        LockscreenMusicControlView view = new LockscreenMusicControlView(app);
        // Title and artist are joined so that the assertion message shows both texts if either is
        // missing.
        String shown = ((TextView) view.findViewById(R.id.lockscreen_music_control_title)).getText() + " / "
                + ((TextView) view.findViewById(R.id.lockscreen_music_control_artist)).getText();
        assertTrue(shown, shown.contains("Blue Train") && shown.contains("John Coltrane"));
        // While the session plays, the play button shows the pause icon.
        assertEquals(R.drawable.ic_media_pause, iconOf(view.findViewById(R.id.view_lockscreen_music_control_play_icon)));

        view.findViewById(R.id.view_lockscreen_music_control_play).performClick();
        view.findViewById(R.id.view_lockscreen_music_control_next).performClick();
        idle();
        // The expected order is the click order: play/pause from the play button, then next.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT), keys);

        // A paused state with no actions turns the icon to play and hides the next button.
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1).build());
        idle();
        assertEquals(R.drawable.ic_media_play, iconOf(view.findViewById(R.id.view_lockscreen_music_control_play_icon)));
        assertEquals(android.view.View.GONE, view.findViewById(R.id.view_lockscreen_music_control_next).getVisibility());
    }

    @Test
    public void musicViewOffTheScreenLeavesThePlayerAndCatchesUpWhenBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockscreenMusicControlView view = new LockscreenMusicControlView(activity);
        activity.setContentView(view);
        ((ViewGroup) view.getParent()).removeView(view);
        // Attaching and then detaching the view must unregister its callback; MusicPlayback's
        // private static listeners field and the view's mediaCallback field are read by
        // reflection, so renaming either breaks this test.
        List<?> listeners = ReflectionHelpers.getStaticField(MusicPlayback.class, "listeners");
        assertFalse(listeners.contains(ReflectionHelpers.getField(view, "mediaCallback")));

        // The change happens while the view is detached, so the view cannot hear it.
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1).build());
        idle();
        // Reattaching must refresh the view from the stored state, which gives the play icon
        // without a new callback.
        activity.setContentView(view);
        assertEquals(R.drawable.ic_media_play, iconOf(view.findViewById(R.id.view_lockscreen_music_control_play_icon)));
    }

    @Test
    public void receiverTurnsEachActionIntoItsMediaKey() {
        // Each name is appended to the package prefix to form the broadcast action; idling after
        // each send keeps delivery in array order.
        for (String action : new String[] {"PREVIOUS", "PLAYPAUSE", "NEXT", "STOP"}) {
            app.sendBroadcast(new Intent("com.tallatix.media." + action));
            idle();
        }
        // The expected keys follow the array order one for one.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_STOP), keys);
    }

    @Test
    public void endedSessionClearsTrackAndState() {
        LockscreenMusicControlView view = new LockscreenMusicControlView(app);
        // Destroying the session must clear the stored metadata and the active flag, and must also
        // empty the title of a view built earlier.
        shadowOf(controller).executeOnSessionDestroyed();
        idle();
        assertNull(MusicPlayback.getMetadata());
        assertFalse(MusicPlayback.isActive());
        assertEquals("", ((TextView) view.findViewById(R.id.lockscreen_music_control_title)).getText().toString());
    }

    @Test
    public void aTrackArrivingWhileStoppedIsNeitherStoredNorShown() {
        LockscreenMusicControlView view = new LockscreenMusicControlView(app);
        // The session stops first and then a new track arrives: metadata that comes while stopped
        // must not be stored. Both texts end up empty, so stopping also drops the track set in
        // playTrack.
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1).build());
        shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Naima")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "John Coltrane").build());
        idle();
        assertNull(MusicPlayback.getMetadata());
        // With both texts empty, the joined string is just the separator.
        assertEquals(" / ", ((TextView) view.findViewById(R.id.lockscreen_music_control_title)).getText() + " / "
                + ((TextView) view.findViewById(R.id.lockscreen_music_control_artist)).getText());
    }
}
