/*
 * A full-width banner view with a title, a summary and two buttons, built by inflating a layout
 * into itself. It slides down when first drawn, using an animation attached in the constructor. It
 * slides up and disappears when either button or the bar itself is tapped, or when hide() is
 * called. The click handler and hide() share the hiding flag, so only one slide-up runs at a time.
 * The flag is set once the animation starts and cleared in its end callback, after the view is
 * GONE and the close listener has been told. A caller-assigned string id is stored but not used by
 * anything here.
 */
package com.tallatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.util.AbstractAnimationListener;

public class InfoBarView extends LinearLayout {
    private OnCloseListener closeListener;
    private Button button1;
    private Button button2;
    private boolean hiding = false;
    private String infoBarId;

    public InfoBarView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_info_bar, this);
        // Full width and only as tall as the inflated content; these are the params the view holds
        // until a parent assigns its own.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        button1 = (Button) findViewById(R.id.upgrade_banner_button_1);
        button2 = (Button) findViewById(R.id.upgrade_banner_button_2);

        // One listener is shared by both buttons and the bar itself, so a tap anywhere closes the
        // bar, and a tap during a running slide-up is ignored.
        OnClickListener buttonOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hiding) {
                    final Animation anim = AnimationUtils.loadAnimation(context,
                            R.anim.infobar_slide_up);
                    anim.setAnimationListener(new AbstractAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // The view is GONE before onClose runs, so the listener sees the bar
                            // already out of the layout; hiding is cleared last so a new close can
                            // start.
                            setVisibility(View.GONE);
                            if (closeListener != null)
                                closeListener.onClose();
                            hiding = false;
                        }
                    });
                    startAnimation(anim);
                    // Setting hiding here blocks further taps until the end callback clears it.
                    hiding = true;
                }
            }
        };
        button1.setOnClickListener(buttonOnClick);
        button2.setOnClickListener(buttonOnClick);
        setOnClickListener(buttonOnClick);

        // Attached rather than started, so the slide-down plays when the bar is first drawn.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.infobar_slide_down);
        setAnimation(anim);
    }

    public InfoBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoBarView(Context context) {
        this(context, null);
    }

    public void setTitle(String title) {
        TextView view = (TextView) findViewById(R.id.message_banner_title);
        view.setText(title);
    }

    public void setSummary(String summary) {
        TextView view = (TextView) findViewById(R.id.message_banner_summary);
        view.setText(summary);
    }

    public void setPosition(int pos) {
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colours the inner main layout instead of this LinearLayout, so the background follows
        // the inflated content.
        View view = findViewById(R.id.upgrade_banner_main);
        view.setBackgroundColor(color);
    }

    public void setPaddingTop(int paddingTop) {
        View view = findViewById(R.id.upgrade_banner_main);
        // Only the top padding changes; the other three sides are read back from the same view and
        // kept.
        view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
    }

    public void hide() {
        // Same slide-up as the click path, but it also skips a bar that is already GONE, so hiding
        // twice does not call onClose twice.
        if (getVisibility() != View.GONE && !hiding) {
            final Animation anim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.infobar_slide_up);
            anim.setAnimationListener(new AbstractAnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    setVisibility(View.GONE);
                    if (closeListener != null)
                        closeListener.onClose();
                    hiding = false;
                }
            });
            startAnimation(anim);
            hiding = true;
        }
    }

    public Button getButton1() {
        // Looks the view up by id on each call; it returns the same button the constructor wired
        // to close the bar.
        return (Button) findViewById(R.id.upgrade_banner_button_1);
    }

    public Button getButton2() {
        return (Button) findViewById(R.id.upgrade_banner_button_2);
    }

    public OnCloseListener getOnCloseListener() {
        return closeListener;
    }

    public void setOnCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public String getInfoBarId() {
        return infoBarId;
    }

    public void setInfoBarId(String infoBarId) {
        this.infoBarId = infoBarId;
    }

    /**
     * Called after a slide-up finishes, once the bar is GONE.
     */
    public interface OnCloseListener {
        void onClose();
    }
}
