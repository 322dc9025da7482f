// Stand-in for a ToxicBakery ViewPagerTransforms page transformer (not served; obfuscated name kept as PopupService calls it): a depth transform.
package com.a.a.a;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page leaving to the left slides away normally; the page underneath stays in place, fading
 * in and growing from 75% as it is uncovered.
 */
public class b_2 implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else if (position <= 0f) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
