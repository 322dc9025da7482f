/*
 * Mirrors the current music player into MusicPlayback and forwards media keys to it. On Lollipop
 * and later it tracks the active media sessions, treats the first one in the list as active, and
 * attaches one SessionCallback to it. On KitKat it registers a RemoteController and receives its
 * client callbacks instead. Either path is set up in onCreate only when the flavor check passes,
 * and onDestroy removes whichever one was registered. Both paths end in
 * MusicPlayback.updatePlaybackState and updateMetadata calls, with legacy RemoteControlClient
 * states mapped to PlaybackState values.
 */
package com.tallatix.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.tallatix.AppFlavor;
import com.tallatix.media.MusicPlayback;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.Logger;

import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationListenerKitKat extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
	/**
	 * Set in onCreate and returned by getKitKatInstance; onDestroy does not clear it.
	 */
	protected static NotificationListenerKitKat	kitKatInstance		= null;

	private Context								applicationContext;
	private RemoteController					remoteController;

    /**
     * Ordered list from MediaSessionManager; element 0 is the controller treated as active
     * everywhere below.
     */
    private List<MediaController> sessions;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionListener;

	@Override
	public void onCreate() {
		super.onCreate();
		kitKatInstance = this;
		applicationContext = getApplicationContext();

		// Music controls are set up only when the locker check passes and neither of the other two
		// flavors applies; otherwise sessions, sessionListener and remoteController all stay null.
		if (AppFlavor.isLockerOrSlideLock(applicationContext) && !AppFlavor.isNotifierPro(applicationContext) && !AppFlavor.isWp7Notifications(applicationContext)){
			if(DeviceHelper.isLollipopOrLater()){
				initSessionControls();
			}
			else if (DeviceHelper.isKitKatOrLater()) {
				initRemoteControl();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void initRemoteControl() {
		Logger.verbose("NotificationListenerKitKat", "Init KitKat music controls");
		remoteController = new RemoteController(applicationContext, this);
		if (!((AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE)).registerRemoteController(remoteController)) {
			Logger.error("NotificationListenerKitKat", "Error while registering the remote controller");
		} else {
			// Artwork is requested as bitmaps of at most 512 by 512 pixels, and only after
			// registration succeeded.
			remoteController.setArtworkConfiguration(512, 512);
		}
	}

    private void initSessionControls(){
        Logger.verbose("NotificationListenerKitKat", "Init Lollipop music controls");

        // The listener's own ComponentName is passed below because the system grants
        // active-session access to enabled notification listeners.
        final MediaSessionManager systemService = (MediaSessionManager) applicationContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
        sessionListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> controllers){
                String message = "";
                for(MediaController c : controllers){
                    message += c.getPackageName() + ", ";
                }
                Logger.info("NotificationListenerKitKat", "Media controller list changed : " + message);
                // Replacing the list changes which controller getActiveController returns, so the
                // callback leaves the old controller first and is rebound right away.
                if (callback != null && getActiveController() != null) {
                    getActiveController().unregisterCallback(callback);
                }
                sessions = controllers;
                rebindCallback();
				refreshPlayback();
            }
        };
        // The change listener is added before the first snapshot is read; the snapshot is then
        // bound and pushed to MusicPlayback the same way a change would be.
        systemService.addOnActiveSessionsChangedListener(sessionListener, new ComponentName(applicationContext, getClass()));
        sessions = systemService.getActiveSessions(new ComponentName(applicationContext, getClass()));
        rebindCallback();
		refreshPlayback();
    }

    /**
     * Pulls the current state from the active controller once, because the callbacks only report
     * later changes. With no controller or no playback state nothing is sent, and MusicPlayback
     * keeps its previous values.
     */
    private void refreshPlayback(){
        MediaController controller = getActiveController();
        if(controller != null){
            PlaybackState playbackState = controller.getPlaybackState();
            if(playbackState != null) {
                // Skip availability comes from the action bitmask: for example, actions 48 (16 for
                // previous plus 32 for next) enable both buttons, while 32 alone enables only
                // next.
                boolean isPreviousAvailable = (playbackState.getActions() & PlaybackState.ACTION_SKIP_TO_PREVIOUS) == PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                boolean isNextAvailable = (playbackState.getActions() & PlaybackState.ACTION_SKIP_TO_NEXT) == PlaybackState.ACTION_SKIP_TO_NEXT;
                MusicPlayback.updatePlaybackState(playbackState.getState(), isPreviousAvailable, isNextAvailable);
                Logger.info("NotificationListenerKitKat", "Original playback state : " + playbackState.getState());
				if(controller.getMetadata() != null) {
					Logger.info("NotificationListenerKitKat", "Metadata already set : " + controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
					// Prefers METADATA_KEY_ART and falls back to album art; the artwork may still
					// be null.
					Bitmap artwork = controller.getMetadata().getBitmap(android.media.MediaMetadata.METADATA_KEY_ART);
					if (artwork == null) {
						artwork = controller.getMetadata().getBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART);
					}
					MusicPlayback.TrackMetadata metadata = new MusicPlayback.TrackMetadata(controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE), controller.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST), artwork);
					MusicPlayback.updateMetadata(metadata);
				}
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown follows the same version split as onCreate, removing the session listener or
		// unregistering the remote controller.
		if(DeviceHelper.isLollipopOrLater()) {
            final MediaSessionManager systemService = (MediaSessionManager) applicationContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if(sessionListener != null) {
                systemService.removeOnActiveSessionsChangedListener(sessionListener);
            }
        }
        else if (remoteController != null) ((AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE)).unregisterRemoteController(remoteController);
	}

    /**
     * The single callback currently registered; each rebind replaces it with a new one tied to the
     * active controller's package.
     */
    private SessionCallback callback;
    /**
     * Unregisters the old callback from every controller in the current list, then registers a
     * fresh one on element 0. A controller that has already left the list is handled by the
     * unregister in onActiveSessionsChanged, which runs before sessions is replaced.
     */
    private void rebindCallback(){
        if(callback != null && sessions != null && !sessions.isEmpty()) {
            for (MediaController c : sessions) {
                c.unregisterCallback(callback);
            }
        }

        MediaController controller = getActiveController();
        if(controller != null) {
            callback = new SessionCallback(controller);
            controller.registerCallback(callback);
        }
    }

    /**
     * Returns null for a null or empty list.
     */
    private MediaController getActiveController(){
        MediaController controller = null;
        if(sessions != null && !sessions.isEmpty()) {
            controller = sessions.get(0);
        }
        return controller;
    }

	/**
	 * On Lollipop and later, a press is sent as a down and then an up KeyEvent to the active
	 * controller; the result is false when there is no controller. Before Lollipop, both events go
	 * through remoteController.
	 */
	@Override
	public boolean onMediaKey(int keyCode) {
		// Starts true so the &= chain turns false if either dispatch fails.
		boolean success = true;
        if(DeviceHelper.isLollipopOrLater()){
            MediaController controller = getActiveController();
            if(controller != null) {
                success &= controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                success &= controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
            else{
                success = false;
            }
        }
        else{
            success &= remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            success &= remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

		return success;
	}


	@Override
	public void onClientTransportControlUpdate(int flags) {

	}

	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed){
		// Both skip buttons are reported as available, whatever the client supports.
		MusicPlayback.updatePlaybackState(toPlaybackState(state), true, true);
	}

	@Override
	public void onClientPlaybackStateUpdate(int state){
		MusicPlayback.updatePlaybackState(toPlaybackState(state), true, true);
	}

	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
		// Artist falls back to album artist and then to "Unknown"; title falls back to "Unknown";
		// artwork defaults to null.
		String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Unknown"));
		String title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Unknown");
		Bitmap artwork = metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null);
		MusicPlayback.TrackMetadata metadata = new MusicPlayback.TrackMetadata(title, artist, artwork);
		MusicPlayback.updateMetadata(metadata);
	}

	@Override
	public void onClientChange(boolean clearing) {
		Logger.info("NotificationListenerKitKat", "Client changed");
		// A clearing change resets both the track and the state; a non-clearing change waits for
		// the next metadata and state callbacks.
		if(clearing){
			MusicPlayback.updateMetadata(null);
			MusicPlayback.updatePlaybackState(PlaybackState.STATE_NONE, true, true);
		}
	}

	/**
	 * Maps the four legacy states listed here to their PlaybackState counterparts and returns
	 * every other value unchanged.
	 */
	private int toPlaybackState(int state){
		if(state == RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS) {
			state = PlaybackState.STATE_SKIPPING_TO_NEXT;
		}
		else if(state == RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS) {
			state = PlaybackState.STATE_SKIPPING_TO_PREVIOUS;
		}
		else if(state == RemoteControlClient.PLAYSTATE_BUFFERING) {
			state = PlaybackState.STATE_BUFFERING;
		}
		else if(state == RemoteControlClient.PLAYSTATE_ERROR) {
			state = PlaybackState.STATE_ERROR;
		}

		return state;
	}

    private class SessionCallback extends MediaController.Callback {

        /**
         * Package of the controller this callback was created for; matching is by package, so a
         * new session from the same package still counts as active.
         */
        private String packageName;

        public SessionCallback(MediaController c){
            this.packageName = c.getPackageName();
        }

        /**
         * Events from a controller that is no longer element 0 are ignored, so a callback left on
         * a replaced controller cannot overwrite MusicPlayback.
         */
        private boolean isActiveSession(){
            MediaController controller = getActiveController();
            return controller != null && packageName.equals(controller.getPackageName());
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            if(isActiveSession()) {
                Logger.info("NotificationListenerKitKat", "Session destroyed");
                MusicPlayback.updateMetadata(null);
                MusicPlayback.updatePlaybackState(PlaybackState.STATE_NONE, true, true);
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
            if(isActiveSession()) {
                Logger.verbose("NotificationListenerKitKat", "Session event : " + event + ", " + extras);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            super.onPlaybackStateChanged(state);
            if(isActiveSession()) {
                Logger.verbose("NotificationListenerKitKat", "Playback state changed " + state);
                boolean isPreviousAvailable = (state.getActions() & PlaybackState.ACTION_SKIP_TO_PREVIOUS) == PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                boolean isNextAvailable = (state.getActions() & PlaybackState.ACTION_SKIP_TO_NEXT) == PlaybackState.ACTION_SKIP_TO_NEXT;
                MusicPlayback.updatePlaybackState(state.getState(), isPreviousAvailable, isNextAvailable);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            super.onMetadataChanged(metadata);
            if(isActiveSession()) {
				try {
					if (metadata != null) {
						Logger.verbose("NotificationListenerKitKat", "Metadata changed : " + metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
						Bitmap artwork = metadata.getBitmap(android.media.MediaMetadata.METADATA_KEY_ART);
						if (artwork == null) {
							artwork = metadata.getBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART);
						}
						MusicPlayback.TrackMetadata md = new MusicPlayback.TrackMetadata(metadata.getString(MediaMetadata.METADATA_KEY_TITLE), metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), artwork);
						MusicPlayback.updateMetadata(md);
					} else {
						MusicPlayback.updateMetadata(null);
					}
				} catch (OutOfMemoryError e) {
					MusicPlayback.updateMetadata(null);
					Crashlytics.getInstance().core.logException(e);
				}
            }
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);
            if(isActiveSession()) {
                Logger.verbose("NotificationListenerKitKat", "Extras changed : " + extras);
            }
        }

        @Override
        public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
            super.onAudioInfoChanged(info);
            if(isActiveSession()) {
                Logger.verbose("NotificationListenerKitKat", "Audio info changed : " + info);
            }
        }

        @Override
        public void onQueueChanged(List<MediaSession.QueueItem> queue) {
            super.onQueueChanged(queue);
            if(isActiveSession()) {
                Logger.verbose("NotificationListenerKitKat", "Queue changed : " + queue);
            }
        }

        @Override
        public void onQueueTitleChanged(CharSequence title) {
            super.onQueueTitleChanged(title);
            if(isActiveSession()) {
                Logger.verbose("NotificationListenerKitKat", "Queue title changed : " + title);
            }
        }
    }

	/**
	 * Null until the service has been created.
	 */
	public static NotificationListenerKitKat getKitKatInstance() {
		return kitKatInstance;
	}
}
