/*
 * Finds installed launcher icon packs and looks up a themed icon for an app inside one of them.
 * Packs are found by querying activities for three launcher theme intent actions. To load an icon,
 * the code opens the pack's resources and takes the app's launch component as a string. It scans
 * the pack's appfilter XML, read from its xml resources or else its assets, for an item whose
 * component attribute matches, then resolves that item's drawable name in the pack's resources. A
 * missing pack, launch intent, appfilter or drawable is logged and gives null.
 */
package com.tallatix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackUtils {

    /**
     * Returns package names in first-seen order: results for the first action, then the second,
     * then the third. A package answering more than one action appears only once, because each
     * candidate is checked against the names already collected.
     */
    public static List<String> getIconPacks(Context context) {
        PackageManager pm = context.getPackageManager();
        final List<String> iconPacks = new ArrayList<>();

        List<ResolveInfo> adwLaunchList = pm.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
        List<ResolveInfo> goLaunchList = pm.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);
        List<ResolveInfo> nLauncherLaunchList = pm.queryIntentActivities(new Intent("com.anddoes.launcher.THEME"), PackageManager.GET_META_DATA);

        for (ResolveInfo app : adwLaunchList) {
            if (!iconPacks.contains(app.activityInfo.packageName)) {
                iconPacks.add(app.activityInfo.packageName);
                Logger.verbose("IconPackUtils", "New ADW icon pack found : " + app.activityInfo.packageName);
            }
        }
        for (ResolveInfo app : goLaunchList) {
            if (!iconPacks.contains(app.activityInfo.packageName)) {
                iconPacks.add(app.activityInfo.packageName);
                Logger.verbose("IconPackUtils", "New GO Launcher icon pack found : " + app.activityInfo.packageName);
            }
        }
        for (ResolveInfo app : nLauncherLaunchList) {
            if (!iconPacks.contains(app.activityInfo.packageName)) {
                iconPacks.add(app.activityInfo.packageName);
                Logger.verbose("IconPackUtils", "New APEX icon pack found : " + app.activityInfo.packageName);
            }
        }

        return iconPacks;
    }

    /**
     * Returns null when the pack's resources, the package's launch intent, the appfilter file or a
     * matching drawable cannot be found.
     */
    public static Drawable loadIconDrawable(Context context, String iconPack, String packageName) {
        PackageManager pm = context.getPackageManager();

        Resources iconPackResource = loadIconPackResources(context, iconPack);
        if (iconPackResource != null) {
            // getting package's launch intent
            Intent mIntent = pm.getLaunchIntentForPackage(packageName);
            if (mIntent == null) {
                Logger.error("IconPackUtils", "No launch intent for package : " + packageName);
                return null;
            }
            // The component is compared in ComponentName.toString() form, so appfilter component
            // attributes must use that same text, though case is ignored.
            String componentString = mIntent.getComponent().toString();
            // openAppFilter loads the pack's resources again on its own and returns a parser
            // already moved one event past the document start.
            XmlPullParser parser = openAppFilter(context, iconPack);

            if (parser != null) {
                try {
                    // Stays empty when no item matches; the loop keeps scanning after a match, so
                    // the last matching item in the file wins.
                    String drawableName = "";
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("item")) {
                                if (parser.getAttributeValue(null, "component") != null) {
                                    if (parser.getAttributeValue(null, "component").equalsIgnoreCase(componentString)) {
                                        drawableName = parser.getAttributeValue(null, "drawable");
                                        Logger.info("IconPackUtils", "Icon found for package : " + packageName + ", drawable : " + drawableName);
                                    }
                                }
                            }
                        }
                        eventType = parser.next();
                    }

                    // A zero id means the name does not resolve to a drawable in the pack, which
                    // leads to the log below and a null result.
                    int drawableId = iconPackResource.getIdentifier(drawableName, "drawable", iconPack);
                    if (drawableId != 0) {
                        return iconPackResource.getDrawable(drawableId);
                    } else {
                        Logger.info("IconPackUtils", "No icon found for package : " + packageName);
                    }
                } catch (XmlPullParserException e){
                    Logger.error("IconPackUtils", "Unable to parse appfilter file : " + e.getMessage());
                } catch (IOException e) {
                    Logger.error("IconPackUtils", "Unable to find appfilter file : " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Prefers the pack's xml resource named appfilter and falls back to assets/appfilter.xml,
     * which is parsed as UTF-8 with namespace awareness. Either parser is moved one event forward
     * before it is returned. Errors on the asset path are caught inside and leave the result null;
     * errors from the xml-resource path reach the outer handlers and return null.
     */
    private static XmlPullParser openAppFilter(Context context, String iconPack) {
        XmlPullParser parser = null;
        Resources res = loadIconPackResources(context, iconPack);
        if (res == null) { return null; }

        try {
            int resId = res.getIdentifier("appfilter", "xml", iconPack);
            if (resId != 0) {
                // appfilter.xml is in xml resources
                parser = res.getXml(resId);
                parser.next();
            } else {
                // appfilter.xml file is in assets
                try {
                    InputStream appfilterstream = res.getAssets().open("appfilter.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(appfilterstream, "utf-8");
                    parser.next();
                } catch (IOException e) {
                    Logger.verbose("IconPackUtils", "Unable to find appfilter file in assets : " + e.getMessage());
                } catch (XmlPullParserException e) {
                    Logger.error("IconPackUtils", "Unable to parse appfilter file : " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Logger.verbose("IconPackUtils", "Unable to find appfilter file in xml resources : " + e.getMessage());
            return null;
        } catch (XmlPullParserException e) {
            Logger.error("IconPackUtils", "Unable to parse appfilter file : " + e.getMessage());
            return null;
        }
        return parser;
    }

    /**
     * Returns null when no package with that name is installed, so every caller must check before
     * use.
     */
    private static Resources loadIconPackResources(Context context, String iconPack) {
        PackageManager pm = context.getPackageManager();
        Resources iconPackResource = null;
        try {
            iconPackResource = pm.getResourcesForApplication(iconPack);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("IconPackUtils", "Unable to load resources from icon pack : " + e);
        }
        return iconPackResource;
    }


}
