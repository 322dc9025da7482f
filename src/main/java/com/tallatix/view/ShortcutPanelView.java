/*
 * Shows a lock-screen strip of app shortcut icons spread over pager pages, backed by a string
 * preference that maps absolute slot numbers to package names. The constructor reads the icon and
 * page counts from preferences before attaching the adapter, whose instantiateItem builds each
 * page through createPage. createPage reads the saved map via loadShortcuts and wires touch, click
 * and long-press handlers that report to the registered ShortcutSelectionListener. Touch-down dims
 * the other icons on that page, while touch-up and the pager coming to rest clear the dimming and
 * refresh notification badges from the attached BannerRecyclerView. setShortcut writes one slot
 * back through saveShortcuts and updates the pressed icon in place.
 */
package com.tallatix.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.sound.VibrationHelper;
import com.tallatix.system.DeviceHelper;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.HashMap;

/**
 * This class displays a panel with app shortcuts spread over swipeable pages.
 */
public class ShortcutPanelView extends LinearLayout {

    private Context context;
    private LoopViewPager pager;
    private ShortcutPagerAdapter pagerAdapter;
    private ShortcutSelectionListener shortcutListener;
    private BannerRecyclerView bannerRecyclerView;

    // total shortcuts panels
    private int pageCount = 3;
    /**
     * Icons per page; slots are numbered position * iconCount + i, so with 3 pages of 5 the
     * absolute slots run 0 to 14.
     */
    private int iconCount = 5;


    public ShortcutPanelView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Both counts must be set before the adapter is attached, because getCount and createPage
        // read them; a stored value that is not an integer makes parseInt throw
        // NumberFormatException here.
        iconCount = Integer.parseInt(PreferenceHelper.getStringOr(context, "pref_lockscreen_shortcuts_count", "5"));
        pageCount = Integer.parseInt(PreferenceHelper.getStringOr(context, "pref_lockscreen_shortcuts_pages", "3"));

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_shortcut_panel, this);
        this.context = context;
        pagerAdapter = new ShortcutPagerAdapter();

        pager = (LoopViewPager) findViewById(R.id.shortcut_panel_pager);
        final UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.shortcut_panel_pager_indicator);

        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);

        if(pageCount == 1) {
            // disable swiping!
            pager.setEnabled(false);
        }

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            private int currentPosition = 0;

            @Override
            public void onPageSelected(int position) {
                this.currentPosition = position;
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) { }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once scrolling stops, any dimming left from a touch-down is cleared, badges are
                // recounted for the pages now attached, and the listener is told the panel
                // settled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    clearDimming();
                    updateCounts();
                    if(shortcutListener != null) {
                        shortcutListener.onPanelSettled();
                    }
                }
            }
        });
    }

    /**
     * API to attach this panel to get notification counts.
     */
    public void setBannerRecyclerView(BannerRecyclerView bannerRecyclerView) {
        // updateCounts only logs a warning until both the pager and this view are set, so
        // attaching triggers the first badge pass.
        this.bannerRecyclerView = bannerRecyclerView;
        updateCounts();
    }
    public void resetDimming() {
        clearDimming();
    }

    public void showFirstPage() {
        pager.setCurrentItem(0);
    }

    /**
     *
     * @param position page index starting with 0.
     */
    private LinearLayout createPage(final int position) {
        // Read from preferences on every page build; if the preference is empty, loadShortcuts
        // also writes the default set as a side effect.
        final HashMap<Integer, String> shortcuts =
                loadShortcuts(context);

        final LinearLayout page = new LinearLayout(context);
        page.setGravity(Gravity.CENTER);
        // 10dp converted to pixels for the current screen, e.g. 20px at a density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        page.setPadding(padding, padding, padding, padding);

        /**
         * For each icon position create the icon layout, and place it in the previously
         * created layout.
         */
        for (int i = 0; i < iconCount; i++) {

            final AppShortcutView view = new AppShortcutView(context);
            String packageName = "";
            boolean appFoundOnThisPosition = false;
            // Scans every saved key for the one equal to this icon's absolute slot; e.g. with
            // iconCount 5, page 1 icon 2 matches key 7. A slot saved with an empty package shows
            // the add drawable.
            for (int index : shortcuts.keySet()) {
                if ((position * iconCount + i) == index) {
                    // there is an app on this position
                    if(TextUtils.isEmpty(shortcuts.get(index))) {
                        // add app
                        view.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.lockscreen_shortcut_add));
                    } else {
                        // show existing app
                        view.getIcon().setImageDrawable(DeviceHelper.getAppIcon(context, shortcuts.get(index)));
                    }
                    packageName = shortcuts.get(index);
                    appFoundOnThisPosition = true;
                }
            }

            // absolute slot
            final int slot = (position * iconCount + i);

            // Slots with no saved entry also show the add drawable and keep an empty package tag.
            if(!appFoundOnThisPosition) {
                view.getIcon().setImageResource(R.drawable.lockscreen_shortcut_add);
            }

            view.getIcon().setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    VibrationHelper.vibrate(context, String.valueOf(20));
                    if(shortcutListener != null) {
                        shortcutListener.onShortcutLongPress(slot, view.getIcon());
                    }
                    // When this returns false the long press is not consumed, so a click can still
                    // fire on release.
                    return AppFlavor.isSlideLock(context);
                }
            });
            view.getIcon().setLongClickable(true);
            // The tag carries the package name that updateCounts uses for the notification lookup;
            // it is "" for empty slots.
            view.setTag(packageName);


            view.getIcon().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(shortcutListener != null) {
                        // Re-reads preferences at click time, so a slot changed through
                        // setShortcut after the page was built reports its new package; get
                        // returns null for a slot with no entry.
                        shortcutListener.onShortcutClick(loadShortcuts(context).get(slot));
                    }
                }
            });

            // for immediate reaction to a touch press
            view.getIcon().setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            // Every icon on this page except the touched one is dimmed; the
                            // listener is notified once per touch, after this loop.
                            for (int j = 0; j < page.getChildCount(); j++) {
                                // The cast holds because createPage adds only AppShortcutView
                                // children to a page.
                                AppShortcutView shortcutView = (AppShortcutView) page.getChildAt(j);
                                if (!shortcutView.getIcon().equals(v)) {
                                    shortcutView.setDimmed(true);
                                }
                            }
                            HashMap<Integer, String> shortcuts =
                                    loadShortcuts(context);
                            if(shortcutListener != null) {
                                shortcutListener.onShortcutTouchDown(shortcuts.get(slot));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            clearDimming();
                            if(shortcutListener != null) {
                                shortcutListener.onPanelSettled();
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click and long-click
                    // listeners still receive it.
                    return false;
                }
            });
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.weight = 1;

            iconParams.gravity = Gravity.CENTER;
            page.addView(view, iconParams);
        }
        return page;
    }

    private void clearDimming() {
        // Only pages currently attached to the pager are visited; a page created later starts from
        // freshly built views.
        for (int i = 0; i < pager.getChildCount(); i++) {
            LinearLayout page = (LinearLayout) pager.getChildAt(i);
            if(page != null) {
                for (int j = 0; j < page.getChildCount(); j++) {
                    AppShortcutView shortcutView = (AppShortcutView) page.getChildAt(j);
                    shortcutView.setDimmed(false);
                }
            }
        }
    }

    private boolean isPackageInstalled(String packageName) {
        PackageManager mPm = context.getPackageManager();
        // Result is false only when the package manager throws NameNotFoundException for the name.
        boolean found = true;
        try {
            mPm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    public HashMap<Integer, String> loadShortcuts(Context context) {

        HashMap<Integer, String> shortcuts = new HashMap<Integer, String>();
        // Parses "pkg:index;" entries, e.g. "a.b:0;c.d:1;" gives {0="a.b", 1="c.d"}; an entry
        // saved with an empty package reads back as ":3" and maps slot 3 to "". An entry without
        // ':' throws ArrayIndexOutOfBoundsException, and a non-numeric index throws
        // NumberFormatException.
        String shortcutString = PreferenceHelper.getStringOr(context, "pref_lockscreen_shortcuts", "");
        if (!TextUtils.isEmpty(shortcutString)) {
            // format pkg:index;pkg:index;
            String[] savedApps = shortcutString.split(";");
            for (String s : savedApps) {
                String pkgAndIndex[] = s.split(":");
                int index = Integer.parseInt(pkgAndIndex[1]);
                String pkg = pkgAndIndex[0];
                shortcuts.put(index, pkg);
            }
        } else {
            // get default apps
            int i = 0;
            // Installed defaults are packed into consecutive slots from 0 in array order, skipping
            // uninstalled ones, and then saved so later calls read the preference; if none are
            // installed the saved string stays empty and this branch runs again next time.
            String[] defaultApps = getResources().getStringArray(R.array.lockscreen_unlock_lockerpro_shortcuts_default);
            for (String s : defaultApps) {
                if (isPackageInstalled(s)) {
                    shortcuts.put(i, s);
                    i++;
                }
            }
            saveShortcuts(shortcuts);
        }
        return shortcuts;
    }

    public void saveShortcuts(HashMap<Integer, String> shortcuts) {
        // format pkg:index;pkg:index;

        String saveString = "";
        for (int i : shortcuts.keySet()) {
            // HashMap key order is unspecified, so entry order in the string can vary;
            // loadShortcuts does not depend on it.
            saveString += shortcuts.get(i) + ":" + i + ";";
        }
        PreferenceHelper.setString(context, "pref_lockscreen_shortcuts", saveString);
    }

    public ShortcutPanelView(Context context) {
        this(context, null);
    }

    public ShortcutPanelView(Context context, AttributeSet attrSet) {
        this(context, attrSet, 0);
    }

    public void setOnShortcutSelectedListener(
            ShortcutSelectionListener shortcutListener) {
        this.shortcutListener = shortcutListener;
    }

    public void setShortcut(int position, String packageName, ImageView icon) {
        // Read-modify-write of the whole map; position is the absolute slot number, not the index
        // within a page.
        HashMap<Integer, String> shortcuts = loadShortcuts(context);
        shortcuts.put(position, packageName);
        saveShortcuts(shortcuts);
        // The icon's AppShortcutView holds the package that updateCounts reads.
        ((View) icon.getParent()).setTag(packageName);
        // An empty package name turns the slot back into an add button.
        if (TextUtils.isEmpty(packageName)) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.lockscreen_shortcut_add));
        } else {
            icon.setImageDrawable(DeviceHelper.getAppIcon(context, packageName));
        }
    }

    /**
     * Set number of icons to display per page.
     */
    public void setIconCount(int count) {
        // Does not call refreshPages, so already built pages keep their old icon count until pages
        // are rebuilt.
        if(count != getIconCount()) {
            iconCount = count;
        }
    }

    public int getIconCount() {
        return iconCount;
    }

    /**
     *
     * @return page count for all pages
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Set number of pages.
     */
    public void setPageCount(int count) {
        if(count != getPageCount()) {
            pageCount = count;
            refreshPages();
        }
    }

    public void refreshPages() {
        // A new adapter makes the pager discard its pages and rebuild them through createPage with
        // the current counts and saved shortcuts; the swipe setting mirrors the constructor's
        // single-page check.
        ShortcutPagerAdapter pagerAdapter = new ShortcutPagerAdapter();
        pager.setAdapter(pagerAdapter);
        if(pageCount == 1) {
            // disable swiping!
            pager.setEnabled(false);
        } else {
            pager.setEnabled(true);
        }
    }

    private class ShortcutPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key object, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View view = createPage(position);
            // Inserted at child index 0 of the container.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    public interface ShortcutSelectionListener {
        public void onShortcutTouchDown(String packageName);
        public void onPanelSettled();
        public void onShortcutLongPress(int position, ImageView icon);
        public void onShortcutClick(String packageName);
    }

    public void updateCounts() {
        // Both references are needed: pages supply the views and the banner view supplies the
        // counts.
        if (pager != null && bannerRecyclerView != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                LinearLayout page = (LinearLayout) pager.getChildAt(i);
                for (int j = 0; j < page.getChildCount(); j++) {
                    AppShortcutView shortcutView = (AppShortcutView) page.getChildAt(j);
                    // The count is looked up by the view's package tag; an untagged view would be
                    // looked up as "null" through String.valueOf.
                    int count = bannerRecyclerView.countNotifications(String.valueOf(shortcutView.getTag()));
                    shortcutView.setCount(count);
                    // A new red oval is created for each badge on every pass.
                    ShapeDrawable background = createDotDrawable(Color.RED);
                    shortcutView.getCountView().setBackground(background);
                }
            }
        } else {
            Log.w("ShortcutPanelView", "Pager is not yet set up");
        }
    }

    private ShapeDrawable createDotDrawable(int color) {
        ShapeDrawable oval = new ShapeDrawable();
        oval.setShape(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }
}
