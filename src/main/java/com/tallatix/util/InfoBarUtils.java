/*
 * Shows and hides dismissible info bars inside a container view, keyed by an id that doubles as a
 * preference key. Once that key is stored as true, a bar with that id is no longer shown, so
 * closing or hiding a bar makes it stay away. All overloads lead to showInfoBarWithActions. It
 * reuses a child bar with the same id when one exists and otherwise adds a new one. A single
 * static timer serves auto-dismissal for every bar.
 */
package com.tallatix.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.view.InfoBarView;

public class InfoBarUtils {

    /**
     * Shared by every bar, so showing any bar cancels a pending auto-hide started for another one.
     */
    private static IntervalTimer countDownTimer = null;

    public static InfoBarView showInfoBar(final Context context, final String infoBarId, final View anchor,
                                  String requestSummary, int dismissAfter) {
        // Uses position 0 and the dark primary color; with a nonzero dismissAfter the buttons are
        // hidden and the OK text is never shown.
        return showInfoBarWithActions(context, infoBarId, anchor, requestSummary, 0, context.getResources().getColor(R.color.app_color_primary_dark),
                dismissAfter, "OK", null, null, null);
    }

    public static InfoBarView showInfoBar(Context context, final String infoBarId, final View anchor,
                                  String requestSummary) {
        return showInfoBar(context, infoBarId, anchor, requestSummary, 0);
    }

    public static InfoBarView showInfoBar(Context context, final String infoBarId, final View anchor,
                                  String requestSummary, int position, int bgColor) {
        return showInfoBarWithActions(context, infoBarId, anchor, requestSummary, position, bgColor, 0,
                "OK", null, null, null);
    }

    public static InfoBarView showInfoBarWithActions(final Context context, final String infoBarId, final View anchor,
                                           String requestSummary, int position, int bgColor, int dismissAfter,
                                           String btn1Text, String btn2Text,
                                           View.OnClickListener btn1Listener, View.OnClickListener btn2Listener) {
        Logger.verbose("InfoBarUtils", "InfoBar show : " + infoBarId + ", " + requestSummary);

        // The anchor must be a ViewGroup, since it is cast to one below; a null anchor or an id
        // already stored as dismissed yields null.
        if (anchor == null)
            return null;
        if (infoBarId != null)
            if (PreferenceHelper.getBooleanOr(context, infoBarId, false))
                return null;

        boolean exists = false;
        InfoBarView infoBarView = null;

        // Searches direct children only. TextUtils.equals lets a null id match a bar whose id is
        // also null, and when several match the last one is kept.
        for (int i=0; i < ((ViewGroup) anchor).getChildCount(); i++) {
            View v = ((ViewGroup) anchor).getChildAt(i);
            if (v instanceof InfoBarView) {
                if (TextUtils.equals(((InfoBarView) v).getInfoBarId(), infoBarId)) {
                    infoBarView = (InfoBarView) v;
                    exists = true;
                }
            }
        }

        if (infoBarView == null)
            infoBarView = new InfoBarView(context);
        infoBarView.setSummary(requestSummary);
        infoBarView.setBackgroundColor(bgColor);
        infoBarView.setPosition(position);
        infoBarView.setInfoBarId(infoBarId);
        final InfoBarView finalInfoBar = infoBarView;
        // Removes the bar from the anchor when it closes; in the button branch below, this
        // listener is replaced.
        infoBarView.setOnCloseListener(new InfoBarView.OnCloseListener() {
            @Override
            public void onClose() {
                ((ViewGroup) anchor).removeView(finalInfoBar);
            }
        });

        if (countDownTimer != null)
            countDownTimer.cancel();

        // A nonzero dismissAfter starts a timer that hides the bar and shows no buttons; zero
        // shows a button for each non-empty text.
        if (dismissAfter != 0) {
            countDownTimer = new IntervalTimer(dismissAfter) {
                @Override
                protected void onTimeout() {
                    finalInfoBar.hide();
                }
            };
            countDownTimer.start();
            infoBarView.getButton1().setVisibility(View.GONE);
            infoBarView.getButton2().setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(btn1Text)) {
                infoBarView.getButton1().setVisibility(View.VISIBLE);
                infoBarView.getButton1().setText(btn1Text);
                // A null listener leaves whatever click listener a reused bar already had.
                if (btn1Listener != null)
                    infoBarView.getButton1().setOnClickListener(btn1Listener);
            } else {
                infoBarView.getButton1().setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(btn2Text)) {
                infoBarView.getButton2().setVisibility(View.VISIBLE);
                infoBarView.getButton2().setText(btn2Text);
                if (btn2Listener != null)
                    infoBarView.getButton2().setOnClickListener(btn2Listener);
            } else {
                infoBarView.getButton2().setVisibility(View.GONE);
            }
            // Stores the id as dismissed when the bar closes, so later show calls with this id
            // return null.
            infoBarView.setOnCloseListener(new InfoBarView.OnCloseListener() {
                @Override
                public void onClose() {
                    if (infoBarId != null)
                        PreferenceHelper.setBoolean(context, infoBarId, true);
                }
            });
        }

        // A reused bar is already attached, so it is not added again; clearing its animation stops
        // any animation running on it.
        if (!exists) {
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup) anchor).addView(infoBarView, param);
        } else {
            infoBarView.clearAnimation();
        }

        return infoBarView;
    }

    /**
     * Hides the matching bar among the direct children of the fragment's view, which must be a
     * ViewGroup. The id is then stored as dismissed even when no bar was found, so that bar is not
     * shown later.
     */
    public static void hideInfoBar(Fragment fragment, String infoBarId) {
        InfoBarView infoBarView = null;

        for (int i=0; i < ((ViewGroup) fragment.getView()).getChildCount(); i++) {
            View v = ((ViewGroup) fragment.getView()).getChildAt(i);
            if (v instanceof InfoBarView) {
                if (TextUtils.equals(((InfoBarView) v).getInfoBarId(), infoBarId)) {
                    infoBarView = (InfoBarView) v;
                }
            }
        }
        if (infoBarView != null)
            infoBarView.hide();
        if (!AppFlavor.getPreferences(fragment.getActivity()).getBoolean(infoBarId, false)) {
            PreferenceHelper.setBoolean(fragment.getActivity(), infoBarId, true);
        }
    }

}
