/*
 * Keeps the icon order database matching the installed launcher activities. The constructor opens
 * the database and registers for package add, remove and change broadcasts. validate() runs once
 * at start-up: it either builds an empty database from apps sorted by priority, with shortcut
 * filters, or revalidates the existing one. onValidationFinished then lets broadcasts be applied
 * one package at a time; before that, a broadcast only reports an empty update list to the
 * activity. Each package change goes through a validator limited to that package, which collects
 * removals in an UninstallPayload, and the results go to the activity's callbacks.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.util.LongSparseArray;

import com.caldano.pagersnappyrecyclerview.MainLauncherActivity;
import com.caldano.pagersnappyrecyclerview.appmanager.iconorder.DbBuilder;
import com.caldano.pagersnappyrecyclerview.appmanager.iconorder.DbValidator;
import com.caldano.pagersnappyrecyclerview.appmanager.iconorder.IconOrderDatabase;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData.ContainerAppData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.BadgeRegistry;
import com.caldano.pagersnappyrecyclerview.recycler.drag.FolderData.StaticFolderData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the icon order database in step with the installed launcher apps: builds it on the
 * first start, revalidates it on later starts, and applies package changes while running.
 */
public class AppManager {

    private static final String TAG = "AppManager";

    private final MainLauncherActivity activity;
    private final IconOrderDatabase database;
    /**
     * Registered in the constructor and unregistered in destroy().
     */
    private final PackageChangeReceiver packageReceiver = new PackageChangeReceiver();
    /**
     * Null until setCacheConfig is called, and getIconLoader returns null before then.
     */
    private AppIconLoader iconLoader;
    /**
     * Stays false until onValidationFinished runs, and until then onPackageChanged does not touch
     * the database.
     */
    private boolean validated;

    public AppManager(MainLauncherActivity activity) {
        this.activity = activity;
        this.database = new IconOrderDatabase(activity.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI. Without this scheme the filter matches none of
        // them.
        filter.addDataScheme("package");
        activity.registerReceiver(packageReceiver, filter);
    }

    public void setCacheConfig(int cacheSize, int iconWidth, int iconHeight) {
        // Each call replaces the loader with a new one.
        iconLoader = new AppIconLoader(activity, cacheSize, iconWidth, iconHeight);
    }

    public IconOrderDatabase getDatabase() {
        return database;
    }

    public AppIconLoader getIconLoader() {
        return iconLoader;
    }

    /**
     * Builds or revalidates the database from the launcher activities. Runs off the UI thread.
     *
     * @return false when the installed apps changed meanwhile and the validation must be repeated
     */
    public boolean validate(AppManagerListener listener) {
        PackageManager pm = activity.getPackageManager();
        // A null package means every launcher activity is returned.
        List<ResolveInfo> apps = queryLauncherApps(null);
        // The count is reported before any app is added, so the listener's maximum equals the
        // number of activities found.
        listener.onValidationStarted(apps.size());

        DbBuilder builder;
        // An empty database means a first start, so apps are sorted by priority before being
        // written.
        if (database.isEmpty()) {
            AppResolver.sortByPriority(activity, apps);
            builder = database.createDbBuilder().setFilters(AppIcons.getShortcuts(activity));
        } else {
            // The existing database is initialized before its validator is created.
            database.initializeDatabase();
            builder = database.createValidator(new UninstallPayload());
        }
        builder.setListener(listener);
        try {
            addApps(pm, builder, apps);
            // Only a validator reports added apps here; a fresh build has no separate added list.
            if (builder instanceof DbValidator) {
                for (ContainerAppData added : ((DbValidator) builder).validate().getAddedApps())
                    listener.onAppValidated(added);
            }
            // commit runs only if adding and validating finished without an exception, while end()
            // runs either way.
            builder.commit();
        } finally {
            builder.end();
        }
        // If the listener reports changes made during the run, this returns false and the caller
        // repeats the validation.
        return !listener.isDataChanged();
    }

    /**
     * Called on the UI thread once the validation loader has finished.
     */
    public void onValidationFinished() {
        validated = true;
    }

    /**
     * Stores the notification counts per package, shown as badges on the icons.
     */
    public void applyIconChanges(HashMap<String, Integer> packages) {
        // Counts are merged into the shared registry, and zero counts remove a package's badge.
        // Packages missing from the map keep their earlier counts.
        BadgeRegistry.instance.setBadges(packages);
    }

    public void destroy() {
        activity.unregisterReceiver(packageReceiver);
        database.close();
    }

    private List<ResolveInfo> queryLauncherApps(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // With null there is no package restriction; with a name, only that package's activities
        // are returned.
        intent.setPackage(packageName);
        // Copied into an ArrayList so the list can be reordered by sortByPriority.
        return new ArrayList<>(activity.getPackageManager().queryIntentActivities(intent, 0));
    }

    private static void addApps(PackageManager pm, DbBuilder builder, List<ResolveInfo> apps) {
        for (ResolveInfo info : apps) {
            try {
                // An app uninstalled between the query and this call is skipped with a warning,
                // and the rest are still added.
                builder.addApp(pm, info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "app vanished while validating: " + info.activityInfo.packageName);
            }
        }
    }

    /**
     * Revalidates one package and hands the installed, removed and updated apps to the activity.
     */
    void onPackageChanged(String packageName, String action) {
        if (!validated) {
            // the start-up validation is still running: make it run again
            activity.onAppsUpdated(new ArrayList<ContainerAppData>());
            return;
        }
        UninstallPayload payload = new UninstallPayload();
        // The validator is limited to the changed package.
        DbValidator validator = database.createValidator(payload, packageName);
        List<ContainerAppData> added;
        List<ContainerAppData> existing;
        try {
            // For a removal, no activities are added, so the validator sees the package with none.
            if (!Intent.ACTION_PACKAGE_REMOVED.equals(action))
                addApps(activity.getPackageManager(), validator, queryLauncherApps(packageName));
            validator.validate().commit();
            // Copied while the validator is still open.
            added = new ArrayList<>(validator.getAddedApps());
            existing = validator.getExistingApps();
        } finally {
            validator.end();
        }

        // Callbacks run in a fixed order: uninstalled, installed, updated, then widgets.
        if (!payload.getRemovedApps().isEmpty())
            activity.onAppsUninstalled(payload);
        if (!added.isEmpty())
            activity.onAppsInstalled(added);
        // On a plain install, the package's existing entries are not reported as updates.
        if (!Intent.ACTION_PACKAGE_ADDED.equals(action) && !existing.isEmpty())
            activity.onAppsUpdated(existing);

        // A widget callback runs for every change, chosen by its action.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
            activity.onWidgetRemoved(packageName);
        else if (Intent.ACTION_PACKAGE_ADDED.equals(action))
            activity.onWidgetAdded(packageName);
        else
            activity.onWidgetUpdated(packageName);
    }

    private class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a data URI there is no package name to revalidate.
            if (intent.getData() == null)
                return;
            String action = intent.getAction();
            // After this step, onPackageChanged sees CHANGED and reports onAppsUpdated and
            // onWidgetUpdated.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // an update is removed and added again: handle it once, as an update
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
                    return;
                action = Intent.ACTION_PACKAGE_CHANGED;
            }
            // The scheme-specific part of a package: URI is the package name.
            onPackageChanged(intent.getData().getSchemeSpecificPart(), action);
        }
    }

    /**
     * Progress of a validation, reported from the loader thread.
     */
    public interface AppManagerListener {
        /**
         * max is the number of launcher activities to be validated.
         */
        void onValidationStarted(int max);

        void onValidationProgress(int progress, String label);

        void onAppValidated(AppData validData);

        /**
         * True when the installed apps changed during the run, which makes validate() return
         * false.
         */
        boolean isDataChanged();
    }

    /**
     * The apps removed by a validation and what that did to their folders.
     */
    public static class UninstallPayload {
        /**
         * The folders that hold removed apps, keyed by item id.
         */
        private final LongSparseArray<StaticFolderData> folders = new LongSparseArray<>();
        private final List<ContainerAppData> removedApps = new ArrayList<>();
        private final List<StaticFolderData> removedFolders = new ArrayList<>();
        private final List<StaticFolderData> updatedFolders = new ArrayList<>();
        private final List<ContainerAppData> revertedApps = new ArrayList<>();

        public boolean hasContainer(long containerId) {
            // A negative id means the app is not in a folder, so -1 always counts as present.
            return containerId < 0 || folders.get(containerId) != null;
        }

        public void addFolder(StaticFolderData folder) {
            folders.put(folder.getItemId(), folder);
        }

        public void addApp(ContainerAppData app) {
            removedApps.add(app);
        }

        /**
         * Takes the removed apps out of their folders. A folder left with one app or none is
         * removed and its app goes back to the folder's place; the others are updated.
         */
        public void finish() {
            // First pass: each removed app is taken out of its registered folder, if it has one.
            for (ContainerAppData app : removedApps) {
                StaticFolderData folder = folders.get(app.getContainerId());
                if (folder != null)
                    folder.removeItem(app);
            }
            for (int i = 0; i < folders.size(); i++) {
                StaticFolderData folder = folders.valueAt(i);
                // For example, a folder of 3 losing one app keeps 2 and is updated. A folder of 2
                // losing one keeps 1, is removed, and its app is reverted. A folder left with 0 is
                // removed with nothing reverted.
                if (folder.getItemCount() < 2) {
                    removedFolders.add(folder);
                    if (folder.getItemCount() == 1)
                        revertedApps.add(folder.getOnlyItem());
                } else {
                    updatedFolders.add(folder);
                }
            }
        }

        /**
         * The three folder lists are filled only by finish().
         */
        public List<ContainerAppData> getRemovedApps() {
            return removedApps;
        }

        public List<StaticFolderData> getRemovedFolders() {
            return removedFolders;
        }

        public List<StaticFolderData> getUpdatedFolders() {
            return updatedFolders;
        }

        public List<ContainerAppData> getRevertedApps() {
            return revertedApps;
        }
    }
}
