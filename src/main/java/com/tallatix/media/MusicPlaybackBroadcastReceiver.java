/*
 * Turns four custom broadcast actions (previous, play/pause, next and stop) into the matching
 * media key codes and passes each one to the notification listener service. The service is looked
 * up again for every broadcast. When no service is available the broadcast is dropped, and any
 * other action is ignored.
 */
package com.tallatix.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;

public class MusicPlaybackBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Each branch fetches the service itself rather than reusing a stored reference, so a
        // service that started or stopped between broadcasts is seen.
        if (intent.getAction().equals("com.tallatix.media.PREVIOUS")) {
            NotificationListenerService service = ServiceUtils.getNotificationListenerService();
            if (service != null) service.onMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if (intent.getAction().equals("com.tallatix.media.PLAYPAUSE")) {
            NotificationListenerService service = ServiceUtils.getNotificationListenerService();
            if (service != null) service.onMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (intent.getAction().equals("com.tallatix.media.NEXT")) {
            NotificationListenerService service = ServiceUtils.getNotificationListenerService();
            if (service != null) service.onMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        } else if (intent.getAction().equals("com.tallatix.media.STOP")) {
            NotificationListenerService service = ServiceUtils.getNotificationListenerService();
            if (service != null) service.onMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        }
    }

}
