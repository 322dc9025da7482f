/*
 * Shows a full-screen quick-reply overlay for a notification, added straight to the WindowManager
 * rather than inside an activity. show inflates the layout, wires the back, send and open buttons,
 * colors the send button from the notification's accent color, adds the view with the params from
 * createOverlayParams, fades the container in and asks for the keyboard after a delay. Each button
 * that closes the overlay removes the view from the window manager itself and then tells the
 * optional listener which way it ended.
 */
package com.tallatix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.NotificationData;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.IntervalTimer;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.KeyguardHelper;

public class QuickReplyOverlay {

    /**
     * Back reports onCancelled, send reports onSent and open reports onOpened, each after the
     * overlay view has been removed.
     */
    public interface QuickReplyListener {
        public void onSent();

        public void onOpened();

        public void onCancelled();
    }

    /**
     * listener may be null. data.replyAction is read without a null check, so data must carry a
     * reply action. Only the three button handlers remove the view from the window manager.
     */
    public static void show(final Context context, final NotificationData data, final QuickReplyListener listener) {
        final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final View v = LayoutInflater.from(context).inflate(R.layout.view_quick_reply, null);
        final EditText replyField = (EditText) v.findViewById(R.id.quick_reply_field);
        final ImageView actionButton = (ImageView) v.findViewById(R.id.quick_reply_send);

        v.findViewById(R.id.quick_reply_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manager.removeView(v);
                if (listener != null)
                    listener.onCancelled();
            }
        });

        // Icon color
        int actionColor = NotificationFilterUtils.getAccentColor(context, data);
        // The pressed color is the accent brightened by adding 0.3 to its HSV value; for example a
        // value of 0.5 becomes 0.8 with hue and saturation unchanged.
        float[] hsv = new float[3];
        Color.colorToHSV(actionColor, hsv);
        hsv[2] = hsv[2] + 0.3f;
        int actionColorPressed = Color.HSVToColor(hsv);

        // Icon action button
        StateListDrawable actionDrawable = new StateListDrawable();
        // The pressed state is added before the wildcard because StateListDrawable uses the first
        // entry that matches; the other way round, the wildcard would match every state and the
        // pressed color would never show.
        actionDrawable.addState(new int[]{android.R.attr.state_pressed},
                BitmapUtils.createColorDrawable(actionColorPressed));
        actionDrawable.addState(StateSet.WILD_CARD,
                BitmapUtils.createColorDrawable(actionColor));
        actionDrawable.setExitFadeDuration(100);
        actionButton.setBackgroundDrawable(actionDrawable);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With empty text the click does nothing: the overlay stays open and the listener
                // is not called.
                if (!TextUtils.isEmpty(replyField.getText())) {
                    data.sendQuickReply(context, replyField.getText());
                    manager.removeView(v);
                    if (listener != null)
                        listener.onSent();
                }
            }
        });

        // Title
        TextView replyTitle = (TextView) v.findViewById(R.id.quick_reply_title);
        replyTitle.setText(data.replyAction.title);

        // Open button
        v.findViewById(R.id.quick_reply_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notification is opened before the overlay is removed and the listener is
                // told.
                data.open(context);
                manager.removeView(v);
                if (listener != null)
                    listener.onOpened();

                // Runs after the listener call; the keyguard is disabled only when DeviceHelper
                // reports that no user is present.
                if (!DeviceHelper.isUserPresent(context))
                    KeyguardHelper.disableKeyguard(context);
            }
        });

        WindowManager.LayoutParams layout = createOverlayParams(context);
        manager.addView(v, layout);

        // Animate appearing
        Animation a = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
        // Overrides the duration stored in the animation resource, giving a 500 ms fade of the
        // container.
        a.setDuration(500);
        v.findViewById(R.id.quick_reply_container).startAnimation(a);

        // Show keyboard
        new IntervalTimer(500) {
            @Override
            protected void onTimeout() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(replyField, InputMethodManager.SHOW_IMPLICIT);
            }
        }.start();
    }

    @SuppressLint("InlinedApi")
    private static WindowManager.LayoutParams createOverlayParams(Context c) {
        WindowManager.LayoutParams p;
        p = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                DeviceHelper.getScreenHeight(c) + DeviceHelper.getNavigationBarHeight(c),
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );
        p.gravity = Gravity.CENTER;
        return p;
    }
}
