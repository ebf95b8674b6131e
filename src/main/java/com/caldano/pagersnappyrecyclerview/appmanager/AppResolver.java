/*
 * Finds which installed app fills common roles (calculator, camera, clock, contacts, dialer,
 * gallery, SMS, settings, calendar and downloads) by querying PackageManager with an implicit
 * intent and wrapping the match in an AppName. SMS instead uses the system's default SMS package,
 * and the calculator falls back to a name search when no app declares the calculator category.
 * Every getter except getCalendar logs its result under a label. sortByPriority orders ResolveInfo
 * lists by the rank table from AppIcons.buildAppPriorities.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public abstract class AppResolver {

    public static AppName getCalculator(Context context) {
        Intent calcIntent = new Intent();
        calcIntent.setAction(Intent.ACTION_MAIN);
        calcIntent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        calcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppName info = resolve(context, calcIntent);

        // Only an empty result triggers the fallback that searches package names.
        if (!info.isEmpty())
            info.log("Calc");
        else {

            String calculatorPackage = null;

            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packList = pm.getInstalledPackages(0);
            // The search is case-insensitive, and the last match in the installed list wins; for
            // example, if both a.calculator and b.calculator2 match, the one listed later is kept.
            for (int i = 0; i < packList.size(); i++) {
                PackageInfo packInfo = packList.get(i);
                if (packInfo.packageName.toLowerCase().contains("calculator")) {
                    calculatorPackage = packInfo.packageName;
                }
            }

            if (calculatorPackage != null && !calculatorPackage.isEmpty()) {
                // Packages without a launchable activity yield null, and info then stays the empty
                // resolve result.
                Intent intent = pm.getLaunchIntentForPackage(calculatorPackage);
                if (intent != null) {
                    info = AppName.of(intent.getPackage()).log("Calc (force)");
                }
            }
        }

        return info;
    }

    public static AppName getCamera(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        return resolve(context, intent).log("Camera");
    }

    public static AppName getClock(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);

        return resolve(context, intent).log("Clock");
    }

    public static AppName getContacts(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        return resolve(context, intent).log("Contacts");
    }

    public static AppName getPhone(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);

        return resolve(context, intent).log("Phone");
    }

    public static AppName getGallery(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        return resolve(context, intent).log("Gallery");
    }

    public static AppName getSms(Context context) {
        // No intent is resolved here; the package comes from the system's default SMS setting.
        return AppName.of(Telephony.Sms.getDefaultSmsPackage(context)).log("SMS");
    }

    public static AppName getSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        return resolve(context, intent).log("Settings");
    }

    public static AppName getCalendar(Context context) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

        return resolve(context, intent);
    }

    public static AppName getFiles(Context context) {
        Intent intent = new Intent();
        // Targets whichever app handles the system downloads screen.
        intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);

        return resolve(context, intent).log("Files");
    }

    /**
     * For each activity matching the intent, lists the launcher activities of its package. It
     * returns the first launcher activity whose class name equals the matched activity. Failing
     * that, it returns the first launcher activity seen in any matching package, and otherwise the
     * default resolveActivity result. For example, if a dial intent matches x.DialActivity but x's
     * launcher is x.Main, x.Main is returned through the witness.
     */
    private static AppName resolve(Context context, Intent intent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);

        // Prefer a launcher activity of a matching package, ideally the matching activity itself.
        ResolveInfo witness = null;
        for (ResolveInfo info : activities) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setPackage(info.activityInfo.packageName);

            List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(launcherIntent, 0);
            for (ResolveInfo launcher : launchables) {
                if (witness == null) witness = launcher;
                if (launcher.activityInfo.name.equals(info.activityInfo.name))
                    return AppName.fromResolveInfo(launcher);
            }
        }

        if (witness != null)
            return AppName.fromResolveInfo(witness);
        else
            return AppName.fromResolveInfo(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
    }

    /**
     * Sorts the list in place with lower ranks first; Collections.sort is stable, so apps of equal
     * rank keep their relative order.
     */
    static void sortByPriority(Context context, List<ResolveInfo> appList) {
        Collections.sort(appList, new ResolveComparator(context));
    }

    private static class ResolveComparator implements Comparator {

        private final HashMap<AppName, Integer> priorities;
        private Integer cachedPriority;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareInfos((ResolveInfo) lhs, (ResolveInfo) rhs);
        }

        ResolveComparator(Context context) {
            priorities = AppIcons.buildAppPriorities(context);
        }

        public int compareInfos(ResolveInfo lhs, ResolveInfo rhs) {
            // Subtraction is enough here because ranks are small non-negative map values.
            return priorityOf(lhs) - priorityOf(rhs);
        }

        private int priorityOf(ResolveInfo resolveInfo) {
            // Looks the app up under the key built with flag true and falls back to the key built
            // with flag false.
            cachedPriority = priorities.get(AppName.fromResolveInfo(resolveInfo, true));
            if (cachedPriority == null) {
                cachedPriority = priorities.get(AppName.fromResolveInfo(resolveInfo, false));
            }
            // Unlisted apps get the map's size as their rank; with 20 entries, an unknown app gets
            // 20 and sorts after every entry ranked below 20.
            return cachedPriority != null ? cachedPriority : priorities.size();
        }
    }
}
