/*
 * Plays one raw resource at a time through a single MediaPlayer kept in a field. Each
 * playRawResource call first releases the previous player, then opens the resource descriptor and
 * prepares synchronously on the alarm stream. The completion callback then releases the player
 * again.
 */
package com.tallatix.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class RawSoundPlayer {

    private MediaPlayer player;

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void playRawResource(Context context, int resourceId) {
        // Frees any sound still playing, so sounds started from the same instance never overlap.
        release();

        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId);

        player = new MediaPlayer();
        player.reset();

        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setAudioStreamType(android.media.AudioManager.STREAM_ALARM);
            player.prepare();

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Also clears the field, so a later release call does nothing.
                    release();
                }
            });
            player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
