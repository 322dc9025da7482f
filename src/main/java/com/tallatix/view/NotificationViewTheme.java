/*
 * Builds a notification theme from an XML resource, storing colors, pixel sizes, drawables and an
 * icon style in public fields. loadTheme, loadAltTheme and loadLockscreenTheme each read a theme
 * name from preferences, turn it into the xml resource name "theme_" plus that name, resolve it to
 * a resource id and pass it to loadThemeFromResource. That method walks the pull parser event by
 * event and fills the field matching each recognised tag. Drawable-valued tags go through
 * parseThemeDrawable, which accepts a color literal, a drawable name or a color resource name.
 * Unknown tags are ignored, a malformed size is logged and skipped, and XML or I/O errors make the
 * loader return null.
 */
package com.tallatix.view;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.DimensionParser;
import com.tallatix.util.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fields are filled directly by loadThemeFromResource; a tag absent from the XML leaves its field
 * at the Java default, 0 or null, except iconStyle.
 */
public class NotificationViewTheme {

    // Strings
    public String name;

    // Colors
    public int titleColor;
    public int textColor;
    public int actionColor;
    public int dividerColor;
    public int popupButtonTextColor;
    public int popupButtonSeparatorColor;

    // Sizes
    public int dividerHeight;
    public int verticalPadding;
    public int horizontalPadding;
    public int lockscreenVerticalPadding;
    public int lockscreenHorizontalPadding;
    public int popupButtonMargin;

    // Icon style: 1 for "circle", 0 otherwise
    public int iconStyle = 1;

    // Drawables
    public Drawable actionsDivider;
    public Drawable summaryDivider;
    public Drawable backgroundDrawable;
    public Drawable actionBackground;
    public Drawable popupButtonBackgroundPressed;
    public Drawable popupButtonBackground;
    public Drawable popupButtonLayoutBackground;

    /**
     * Throws IllegalArgumentException for id 0, which is what getIdentifier returns when the named
     * resource doesn't exist, and for an empty name tag. Returns null on XML or I/O errors,
     * otherwise a theme holding every recognised tag's value.
     */
    public static NotificationViewTheme loadThemeFromResource(Context context, int themeRes) {
        if (themeRes == 0)
            throw new IllegalArgumentException("Theme resource cannot be found");

        NotificationViewTheme theme = new NotificationViewTheme();

        XmlResourceParser parser = context.getResources().getXml(themeRes);

        try {
            int eventType;

            // next() runs before the first check, so the START_DOCUMENT event is skipped, and the
            // loop ends once END_DOCUMENT is returned. Tags are matched by name only, so their
            // nesting depth in the XML is ignored and a repeated tag overwrites the earlier value.
            do {
                eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();

                    if (tag.equals("name")) {
                        // nextText returns the element's text and moves the parser to its end tag,
                        // so the loop continues after this element.
                        theme.name = parser.nextText();
                        if (TextUtils.isEmpty(theme.name))
                            throw new IllegalArgumentException("Theme name cannot be empty");
                    } else if (tag.equals("titleColor")) {
                        // Color.parseColor throws IllegalArgumentException on a malformed color;
                        // it is not caught here, so it leaves the method, though the finally block
                        // still closes the parser.
                        theme.titleColor = Color.parseColor(parser.nextText());
                    } else if (tag.equals("textColor")) {
                        theme.textColor = Color.parseColor(parser.nextText());
                    } else if (tag.equals("background")) {
                        theme.backgroundDrawable = parseThemeDrawable(context, parser.nextText());
                    } else if (tag.equals("actionBackground")) {
                        theme.actionBackground = parseThemeDrawable(context, parser.nextText());
                    } else if (tag.equals("actionColor")) {
                        theme.actionColor = Color.parseColor(parser.nextText());
                    } else if (tag.equals("actionsDivider")) {
                        theme.actionsDivider = parseThemeDrawable(context, parser.nextText());
                    } else if (tag.equals("summaryDivider")) {
                        theme.summaryDivider = parseThemeDrawable(context, parser.nextText());
                    } else if (tag.equals("iconStyle")) {
                        String iconStyle = parser.nextText();
                        // Only the exact, case-sensitive text "circle" gives 1; for example
                        // "Circle", empty text or any other word gives 0.
                        if (TextUtils.isEmpty(iconStyle) || !iconStyle.equals("circle"))
                            theme.iconStyle = 0;
                        else
                            theme.iconStyle = 1;
                    } else if (tag.equals("dividerColor")) {
                        theme.dividerColor = Color.parseColor(parser.nextText());
                    } else if (tag.equals("dividerHeight")) {
                        // A NumberFormatException from the size text is logged and the field keeps
                        // its prior value, 0 unless an earlier tag of the same name set it, so one
                        // bad size does not stop the rest of the theme from loading.
                        try {
                            theme.dividerHeight = DimensionParser.parseDimension(parser.nextText(),
                                    context.getResources().getDisplayMetrics());
                        } catch (NumberFormatException e) {
                            Logger.warn("NotificationViewTheme", "Wrong format for dividerHeight");
                        }
                    } else if (tag.equals("verticalPadding")) {
                        try {
                            theme.verticalPadding = DimensionParser.parseDimension(parser.nextText(),
                                    context.getResources().getDisplayMetrics());
                        } catch (NumberFormatException e) {
                            Logger.warn("NotificationViewTheme", "Wrong format for verticalPadding");
                        }
                    } else if (tag.equals("horizontalPadding")) {
                        try {
                            theme.horizontalPadding = DimensionParser.parseDimension(parser.nextText(),
                                    context.getResources().getDisplayMetrics());
                        } catch (NumberFormatException e) {
                            Logger.warn("NotificationViewTheme", "Wrong format for horizontalPadding");
                        }
                    } else if (tag.equals("lockscreenVerticalPadding")) {
                        try {
                            theme.lockscreenVerticalPadding = DimensionParser.parseDimension(parser.nextText(),
                                    context.getResources().getDisplayMetrics());
                        } catch (NumberFormatException e) {
                            Logger.warn("NotificationViewTheme", "Wrong format for lockscreenVerticalPadding");
                        }
                    } else if (tag.equals("lockscreenHorizontalPadding")) {
                        try {
                            theme.lockscreenHorizontalPadding = DimensionParser.parseDimension(parser.nextText(),
                                    context.getResources().getDisplayMetrics());
                        } catch (NumberFormatException e) {
                            Logger.warn("NotificationViewTheme", "Wrong format for lockscreenHorizontalPadding");
                        }
                    } else if (tag.equals("popupButtonSeparatorColor")) {
                        theme.popupButtonSeparatorColor = Color.parseColor(parser.nextText());
                    } else if (tag.equals("popupButtonBackgroundPressed")) {
                        theme.popupButtonBackgroundPressed = parseThemeDrawable(context, parser.nextText());
                    } else if (tag.equals("popupButtonBackground")) {
                        theme.popupButtonBackground = parseThemeDrawable(context, parser.nextText());
                    } else if (tag.equals("popupButtonTextColor")) {
                        theme.popupButtonTextColor = Color.parseColor(parser.nextText());
                    } else if (tag.equals("popupButtonLayoutBackground")) {
                        theme.popupButtonLayoutBackground = parseThemeDrawable(context, parser.nextText());
                    } else if (tag.equals("popupButtonMargin")) {
                        try {
                            theme.popupButtonMargin = DimensionParser.parseDimension(parser.nextText(),
                                    context.getResources().getDisplayMetrics());
                        } catch (NumberFormatException e) {
                            Logger.warn("NotificationViewTheme", "Wrong format for popupButtonMargin");
                        }
                    }
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);

        } catch (XmlPullParserException e) {
            // Returning from inside the try still runs the finally block, so the parser is closed
            // on every exit path.
            Logger.error("NotificationViewTheme", "Error parsing theme : " + e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.error("NotificationViewTheme", "Error accessing theme : " + e.getMessage());
            return null;
        } finally {
            parser.close();
        }

        return theme;
    }

    /**
     * Reads the pref_theme2 preference through getString2; for example a value of "dark" looks up
     * the xml resource theme_dark. A name with no matching resource yields id 0, so
     * loadThemeFromResource throws.
     */
    public static NotificationViewTheme loadTheme(Context context) {
        String key = "pref_theme2";
        String themeName = PreferenceHelper.getString2(context, key);

        String resName = "theme_" + themeName;
        int themeRes = context.getResources().getIdentifier(resName, "xml", context.getPackageName());

        return loadThemeFromResource(context, themeRes);
    }

    /**
     * Same key and lookup as loadTheme, but the name comes from PreferenceHelper.getStringDefault
     * instead of getString2.
     */
    public static NotificationViewTheme loadAltTheme(Context context) {
        String key = "pref_theme2";
        String themeName = PreferenceHelper.getStringDefault(context, key);

        String resName = "theme_" + themeName;
        int themeRes = context.getResources().getIdentifier(resName, "xml", context.getPackageName());

        return loadThemeFromResource(context, themeRes);
    }

    /**
     * Same lookup as loadTheme, but it reads the pref_lockscreen_theme key.
     */
    public static NotificationViewTheme loadLockscreenTheme(Context context) {
        String key = "pref_lockscreen_theme";
        String themeName = PreferenceHelper.getString2(context, key);

        String resName = "theme_" + themeName;
        int themeRes = context.getResources().getIdentifier(resName, "xml", context.getPackageName());

        return loadThemeFromResource(context, themeRes);
    }

    /**
     * Tries three forms in order: text starting with "#" is parsed as a color literal, otherwise
     * the text is looked up as a drawable resource in this package, then as a color resource.
     * Returns null for empty text or when neither resource exists, leaving the theme field null;
     * for example "bg_card" tries drawable/bg_card first, then color/bg_card.
     */
    private static Drawable parseThemeDrawable(Context context, String drawable) {
        int resId;
        Drawable res = null;

        if (!TextUtils.isEmpty(drawable)) {
            if (drawable.startsWith("#")) {
                res = new ColorDrawable(Color.parseColor(drawable));
            } else {
                // The fully qualified "package:type/name" string, passed with null type and
                // package, lets getIdentifier take the type and package from the name itself.
                resId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + drawable, null, null);

                if (resId != 0) {
                    res = context.getResources().getDrawable(resId);
                } else {
                    // Reached only when no drawable of that name exists, so a drawable wins over a
                    // color resource with the same name.
                    resId = context.getResources().getIdentifier(context.getPackageName() + ":color/" + drawable, null, null);
                    if (resId != 0)
                        res = new ColorDrawable(context.getResources().getColor(resId));
                }
            }
        }

        return res;
    }
}
