/*
 * Downloads one wallpaper list on a new worker thread and reports start, result or failure to a
 * single listener through a main-looper Handler. setWallpaperDataLoadedListener must come before
 * getData, which reads the list url through the listener as a Context. Each getData call starts
 * its own thread and OkHttpClient.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.caldano.pagersnappyrecyclerview.ui.settings.WallpaperResource;
import com.caldano.pagersnappyrecyclerview.ui.settings.wallpaper.WallpaperData;
import com.google.gson.Gson;
import com.nspace.launcher.os12.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the list of wallpapers of one resource (a JSON array of {name, url, burl, turl}) from
 * {@code <wallpaper list url><resource>.json}. The list url is the setting "wallpaper_list_url", by default
 * the string resource of that name. Results are delivered on the main thread.
 */
public class GetWallpaperData {

    public interface WallpaperDataLoadedListener {
        void onWallpaperDataStartLoading();

        void onWallpaperDataLoaded(List<WallpaperData> list);

        void onWallpaperLoadFailure(Throwable e);
    }

    private final WallpaperResource resource;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WallpaperDataLoadedListener listener;

    public GetWallpaperData(WallpaperResource resource) {
        this.resource = resource;
    }

    /** The listener is the screen showing the list; its settings give the list url. */
    public void setWallpaperDataLoadedListener(WallpaperDataLoadedListener listener) {
        this.listener = listener;
    }

    public void getData() {
        Context context = (Context) listener;
        // The resource name is lower-cased with Locale.US, so the device locale cannot alter
        // letters such as I. No separator is inserted, so the list url has to end with one.
        final String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("wallpaper_list_url", context.getString(R.string.wallpaper_list_url))
                + resource.name().toLowerCase(Locale.US) + ".json";
        // Start is posted, not called, so it too runs on the main thread; it is queued before the
        // worker starts, so it always arrives ahead of the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWallpaperDataStartLoading();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    // A non-2xx status is turned into an IOException so it reaches
                    // onWallpaperLoadFailure the same way a network error does.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
                    // Arrays.asList gives a fixed-size list. An empty body makes Gson return null,
                    // and Arrays.asList then throws, which the catch reports as a failure.
                    final List<WallpaperData> list = Arrays.asList(new Gson().fromJson(response.body().string(), WallpaperData[].class));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWallpaperDataLoaded(list);
                        }
                    });
                } catch (final Exception e) {
                    // Catching Exception means parse and runtime errors also end in
                    // onWallpaperLoadFailure, not in a crash of the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWallpaperLoadFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
