/*
 * Gives listeners app icon bitmaps, taking them from an AppIconCache when possible and otherwise
 * from one support-library AsyncTaskLoader per app, keyed by the app's item id cast to int.
 * getIcon returns a cached bitmap at once. Otherwise initOrRestartLoader starts or reuses a
 * loader, and background results travel onLoadFinished → deliverIcon → each IconListener's
 * onIconLoaded with the loader id and list position. The isLoading flag and pendingBitmap let a
 * result delivered inside initLoader be returned to the caller directly instead of being
 * broadcast.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData;

import java.util.Objects;
import java.util.Set;

public class AppIconLoader implements LoaderManager.LoaderCallbacks<Bitmap> {

    private static final String TAG = "AppIconLoader";
    private final android.support.v7.app.AppCompatActivity activity;
    private final AppIconCache cache;
    private final Set<IconListener> listeners;
    /**
     * True only while initOrRestartLoader runs; during that time deliverIcon parks results in
     * pendingBitmap instead of notifying listeners.
     */
    private boolean isLoading = false;
    private Bitmap pendingBitmap;

    AppIconLoader(android.support.v7.app.AppCompatActivity activity, int cacheSize,
                  int iconWidth,
                  int iconHeight) {
        this.activity = activity;
        // The cache size is clamped to at least 1; for example, a requested 0 or -5 becomes 1.
        this.cache = new AppIconCache(activity,
                cacheSize < 1 ? 1 : cacheSize, iconWidth,
                iconHeight);
        // Being a set, it keeps a listener added twice only once, so it is notified once.
        this.listeners = new android.support.v4.util.ArraySet<>();
    }

    public void addListener(IconListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null when there is no usable cached bitmap and the loader delivers nothing
     * synchronously; the icon then arrives later through onIconLoaded.
     */
    public Bitmap getIcon(AppData appItem, int position) {
        AppIconCache.CacheEntry entry = cache.get(appItem.getKey());
        // A recycled bitmap counts as a miss, because drawing it would fail.
        if (entry != null && entry.getBitmap() != null && !entry.getBitmap().isRecycled()) {
            return entry.getBitmap();
        }
        // Not cached, load it through a loader.
        return initOrRestartLoader(appItem, position);
    }

    private Bitmap initOrRestartLoader(AppData drawerApp, int position) {
        // initLoader may deliver an existing result synchronously; deliverIcon keeps it in pendingBitmap while isLoading is set.
        isLoading = true;
        Bundle args = new Bundle(2);
        args.putParcelable("APP", drawerApp);
        args.putInt("POS", position);
        // For an id that already has a loader, initLoader returns that loader without calling
        // onCreateLoader, so the args only matter on first creation and the old loader keeps its
        // old appItem.
        IconLoader iconLoader = (IconLoader)
                activity.getSupportLoaderManager().initLoader((int) drawerApp.getItemId(), args, this);

        Bitmap intermediateResult = pendingBitmap;

        // The loader delivered a result synchronously, so hand it the cache.
        if (intermediateResult != null) {
            iconLoader.cache = cache;
        }

        // Restart the loader when the app's version or details changed.
        if (iconLoader.getVersionCode() != drawerApp.getVersionCode() || !Objects.equals(iconLoader.appItem.getDetails(), drawerApp.getDetails())) {
            Log.d(TAG, "initOrRestartLoader: restart loader for " + iconLoader.appItem);
            // Drops the stale bitmap so getIcon cannot return the old icon while the restarted
            // loader works.
            cache.remove(drawerApp.getKey());
            activity.getSupportLoaderManager().restartLoader((int) drawerApp.getItemId(), args, this);
            // The synchronous result belonged to the old app data, so the caller gets null and
            // waits for the listener callback.
            intermediateResult = null;
        }

        isLoading = false;
        // Clearing pendingBitmap keeps a result from this call from leaking into the next one.
        pendingBitmap = null;
        return intermediateResult;
    }

    public void removeIcon(AppData drawerApp) {
        cache.remove(drawerApp.getKey());

        for (IconListener listener : listeners) {
            listener.onIconRemoved(drawerApp.getItemId());
        }
    }

    @Override
    public android.support.v4.content.Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        return new IconLoader(activity, cache, (AppData) args.getParcelable("APP"),
                args.getInt("POS"));
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Bitmap> loader, Bitmap data) {
        deliverIcon(loader, data);
    }

    /**
     * Data can be null, for example when the cache is disabled and loadBitmap returns null.
     */
    public void deliverIcon(android.support.v4.content.Loader<Bitmap> loader, Bitmap data) {
        if (isLoading) {
            pendingBitmap = data;
            return;
        }
        IconLoader iconLoader = (IconLoader) loader;
        for (IconListener listener : listeners) {
            // The loader id is the item id truncated to int, widened back to long for listeners.
            listener.onIconLoaded(iconLoader.getId(), iconLoader.position, data);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Bitmap> loader) {
    }

    public static class IconLoader extends android.support.v4.content.AsyncTaskLoader<Bitmap> {

        /**
         * Not final, because initOrRestartLoader may reassign it.
         */
        AppIconCache cache;
        final AppData appItem;
        final int position;

        public IconLoader(Context context, AppIconCache cache, AppData appItem, int position) {
            super(context);
            this.cache = cache;
            this.appItem = appItem;
            this.position = position;
            // Marking the content changed makes the first onStartLoading see takeContentChanged()
            // as true and force a background load.
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            // Later starts with no pending change fall through and deliver from the cache without
            // background work.
            if (takeContentChanged()) {
                forceLoad();
                return;
            }
            // Without a usable cache there is nothing to deliver yet.
            if (cache == null || cache.disabled)
                return;
            AppIconCache.CacheEntry entry = cache.get(appItem.getKey());
            if (entry != null && entry.getBitmap() != null && !entry.getBitmap().isRecycled()) {
                deliverResult(entry.getBitmap());
            }
        }

        private int getVersionCode() {
            return appItem.getVersionCode();
        }

        @Override
        public Bitmap loadInBackground() {
            // Runs on the loader's background thread, so the cache's loadIcon is called off the
            // main thread.
            return loadBitmap();
        }

        public Bitmap loadBitmap() {
            if (cache == null || cache.disabled)
                return null;
            return cache.loadIcon(appItem);
        }

    }

    public interface IconListener {
        void onIconRemoved(long itemId);

        void onIconLoaded(long itemId, int position, Bitmap icon);
    }
}
