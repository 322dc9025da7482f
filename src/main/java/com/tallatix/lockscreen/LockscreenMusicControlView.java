/*
 * Shows the current track's title and artist with play/pause, next and previous buttons, kept in
 * step with the shared MusicPlayback state through one PlaybackListener. The constructor inflates
 * the layout, registers the listener, fills the views from the current metadata and playback
 * state, and wires each button to send a media key through the notification listener service.
 * Metadata changes go through updateMetadata, which skips repeats. When the overlay lockscreen is
 * visible, it fades the text out, swaps it and fades it back in. Attaching to a window
 * re-registers the listener and refreshes the views; detaching unregisters it.
 */
package com.tallatix.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.session.PlaybackState;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.media.MusicPlayback;
import com.tallatix.media.MusicPlayback.TrackMetadata;
import com.tallatix.media.MusicPlayback.PlaybackListener;
import com.tallatix.media.MusicPlayback.PlayerState;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.util.AbstractAnimationListener;

@SuppressLint("NewApi")
public class LockscreenMusicControlView extends LinearLayout {

  /**
   * The metadata last applied to the text. It is null until the first change arrives, so the first
   * call to updateMetadata with non-null metadata always updates the text.
   */
  private TrackMetadata currentMetadata;
  private PlaybackListener mediaCallback;

  public LockscreenMusicControlView(Context context) {
    this(context, null);

    
  }

  public LockscreenMusicControlView(final Context context, AttributeSet attrs) {
    this(context, attrs, 0);

    
  }

  public LockscreenMusicControlView(final Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setOrientation(LinearLayout.HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.view_lockscreen_music_control, this, true);

    // One listener instance serves the whole life of the view, so removeListener in
    // onDetachedFromWindow and onAttachedToWindow finds the same object that was added.
    mediaCallback = new PlaybackListener() {
      @Override
      public void onPlaybackStateChanged(PlayerState arg0) {
        // STATE_PLAYING gets the pause icon and any other state gets play; the next and previous
        // buttons show only if the player allows them.
        if (arg0.getState() == PlaybackState.STATE_PLAYING)
          ((ImageView)findViewById(R.id.view_lockscreen_music_control_play_icon)).setImageResource(R.drawable.ic_media_pause);
        else
          ((ImageView)findViewById(R.id.view_lockscreen_music_control_play_icon)).setImageResource(R.drawable.ic_media_play);

        if (arg0.isNextAvailable())
          findViewById(R.id.view_lockscreen_music_control_next).setVisibility(View.VISIBLE);
        else
          findViewById(R.id.view_lockscreen_music_control_next).setVisibility(View.GONE);

        if (arg0.isPreviousAvailable())
          findViewById(R.id.view_lockscreen_music_control_previous).setVisibility(View.VISIBLE);
        else
          findViewById(R.id.view_lockscreen_music_control_previous).setVisibility(View.GONE);
      }

      @Override
      public void onMetadataChanged(final TrackMetadata metadata) {
        updateMetadata(metadata); 
        Log.d("LockscreenMusicControlView", "Updating metadata info");
      }
    };

    // The listener is removed when the view leaves the window and added again when it comes back.
    MusicPlayback.addListener(mediaCallback);

    TrackMetadata metadata = MusicPlayback.getMetadata();
    // With no track known, the text views keep the defaults from the layout.
    if (metadata != null) {
      setArtist(metadata.getTitle());
      setTitle(metadata.getArtist());
    }

    // Uses the same icon and button-visibility rules as onPlaybackStateChanged, applied once for
    // the state at construction time.
    PlayerState pbstate = MusicPlayback.getPlaybackState();
    if (pbstate.getState() == PlaybackState.STATE_PLAYING)
      ((ImageView)findViewById(R.id.view_lockscreen_music_control_play_icon)).setImageResource(R.drawable.ic_media_pause);
    else
      ((ImageView)findViewById(R.id.view_lockscreen_music_control_play_icon)).setImageResource(R.drawable.ic_media_play);

    if (pbstate.isNextAvailable())
      findViewById(R.id.view_lockscreen_music_control_next).setVisibility(View.VISIBLE);
    else
      findViewById(R.id.view_lockscreen_music_control_next).setVisibility(View.GONE);

    if (pbstate.isPreviousAvailable())
      findViewById(R.id.view_lockscreen_music_control_previous).setVisibility(View.VISIBLE);
    else
      findViewById(R.id.view_lockscreen_music_control_previous).setVisibility(View.GONE);

    // Each button sends a single media key code. The notification listener service is looked up on
    // every tap instead of being cached, so a service that connects later is used; while it is
    // absent, the tap does nothing.
    findViewById(R.id.view_lockscreen_music_control_next).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          NotificationListenerService notifListener = ServiceUtils.getNotificationListenerService();
          if (notifListener != null)
            notifListener.onMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }
      });

    findViewById(R.id.view_lockscreen_music_control_previous).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          NotificationListenerService notifListener = ServiceUtils.getNotificationListenerService();
          if (notifListener != null)
            notifListener.onMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
      });

    findViewById(R.id.view_lockscreen_music_control_play).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          NotificationListenerService notifListener = ServiceUtils.getNotificationListenerService();
          if (notifListener != null)
            notifListener.onMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
      });

  }

  private void updateMetadata(final TrackMetadata metadata) {
    // equals prevents identical metadata from causing a flicker. Null metadata also passes when
    // currentMetadata is set, which clears both lines. Example: if current is null and the new
    // value is null, the null check is true, so both texts become "" and currentMetadata stays
    // null.
    if (currentMetadata == null || !currentMetadata.equals(metadata)) {
      // Animates only when the overlay lockscreen is showing; otherwise the text changes at once
      // with no fade.
      if (OverlayLockscreen.isVisible()) {
        AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        alphaOut.setDuration(200);
        final AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
        alphaIn.setDuration(200);
        // The text is swapped only at the end of the 200 ms fade-out, so the new text never
        // appears at full opacity before fading. The 200 ms fade-in then starts, so a change takes
        // 400 ms in total.
        alphaOut.setAnimationListener(new AbstractAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
              if (metadata != null) {
                setArtist(metadata.getTitle());
                setTitle(metadata.getArtist());
              } else {
                setArtist("");
                setTitle("");
              }
              findViewById(R.id.lockscreen_music_control_text).startAnimation(alphaIn);
            }
          });
        findViewById(R.id.lockscreen_music_control_text).startAnimation(alphaOut);
      } else {
        if (metadata != null) {
          setArtist(metadata.getTitle());
          setTitle(metadata.getArtist());
        } else {
          setArtist("");
          setTitle("");
        }
      }
      // Recorded at once, not when the fade-out ends, so a second identical update that arrives
      // during the animation is skipped.
      currentMetadata = metadata;
    }
  }

  private void setTitle(String title) {
    ((TextView) findViewById(R.id.lockscreen_music_control_title)).setText(title);
  }

  private void setArtist(String artist) {
    ((TextView) findViewById(R.id.lockscreen_music_control_artist)).setText(artist);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Removed first so the constructor's registration is not doubled; then the changes missed
    // while detached are applied.
    MusicPlayback.removeListener(mediaCallback);
    MusicPlayback.addListener(mediaCallback);
    // Pushes the current metadata and state through the listener, which brings the views up to
    // date with changes missed while the view was detached.
    mediaCallback.onMetadataChanged(MusicPlayback.getMetadata());
    mediaCallback.onPlaybackStateChanged(MusicPlayback.getPlaybackState());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops playback updates from reaching a view that is no longer in a window.
    MusicPlayback.removeListener(mediaCallback);
  }
}
