/*
 * Holds static app tables built from string-resource package names and from apps found at runtime
 * through AppResolver. getIcons maps each AppName to a bundled drawable id for icon substitution,
 * and getDefaultApps lists the four default apps. Both are built on the first call and kept in
 * static fields, so the context passed in later calls is used only on a cache miss.
 * buildAppPriorities and getShortcuts build new objects on every call. The priority map also feeds
 * ResolveComparator's ordering.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.content.Context;

import com.caldano.pagersnappyrecyclerview.appmanager.iconorder.AppFilter;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AppIcons {

    /**
     * Null until the first getIcons call and then reused for the rest of the process.
     */
    private static HashMap<AppName, Integer> iconsByApp;

    private static ArrayList<AppName> defaultApps;

    public static HashMap<AppName, Integer> getIcons(Context context) {
        if (iconsByApp == null) {
            // Entries are either package names read from string resources or AppNames resolved
            // from intents. addAlias gives a second entry point of the quick search box package
            // its own voice icon.
            iconsByApp = new AppName.Builder.CountingBuilder(context)
                    .addResource(R.string.pkg_gmail, R.drawable.ic_app_mail)
                    .addResource(R.string.pkg_google_books, R.drawable.ic_app_books)
                    .addResource(R.string.pkg_chrome, R.drawable.ic_app_chrome)
                    .addResource(R.string.pkg_google_drive, R.drawable.ic_app_drive)
                    .addResource(R.string.pkg_google_docs, R.drawable.ic_app_docs)
                    .addResource(R.string.pkg_google_sheets, R.drawable.ic_app_sheets)
                    .addResource(R.string.pkg_google_slides, R.drawable.ic_app_slides)
                    .addResource(R.string.pkg_facebook, R.drawable.ic_app_fb)
                    .addResource(R.string.pkg_facebook_messenger, R.drawable.ic_app_messenger)
                    .addResource(R.string.pkg_google_fitness, R.drawable.ic_app_fit)
                    .addResource(R.string.pkg_google_play_games, R.drawable.ic_app_games)
                    .addResource(R.string.pkg_google_music, R.drawable.ic_app_music)
                    .addResource(R.string.pkg_google_quicksearchbox, R.drawable.ic_app_google)
                    .addResource(R.string.pkg_google_plus, R.drawable.ic_app_gplus)
                    .addResource(R.string.pkg_google_hangouts, R.drawable.ic_app_hangout)
                    .addResource(R.string.pkg_instagram, R.drawable.ic_app_instagram)
                    .addResource(R.string.pkg_google_maps, R.drawable.ic_app_maps)
                    .addResource(R.string.pkg_google_movies, R.drawable.ic_app_movies)
                    .addResource(R.string.pkg_google_geniewidget, R.drawable.ic_app_news)
                    .addResource(R.string.pkg_skype, R.drawable.ic_app_skype)
                    .addResource(R.string.pkg_google_keep, R.drawable.ic_app_notes)
                    .addResource(R.string.pkg_snapchat, R.drawable.ic_app_snapchat)
                    .addResource(R.string.pkg_spotify, R.drawable.ic_app_spotify)
                    .addResource(R.string.pkg_google_play_store, R.drawable.ic_app_store)
                    .addResource(R.string.pkg_twitter, R.drawable.ic_app_twitter)
                    .addResource(R.string.pkg_whatsapp, R.drawable.ic_app_whatsapp)
                    .addResource(R.string.pkg_youtube, R.drawable.ic_app_youtube_n)
                    .addResource(R.string.pkg_google_newsstand, R.drawable.ic_app_newstand)
                    .addResource(R.string.pkg_google_pay, R.drawable.ic_app_pay)
                    .addResource(R.string.pkg_sim_tools, R.drawable.ic_app_simtools)
                    .addAlias(R.string.pkg_google_quicksearchbox,
                            R.string.actalias_pkg_google_quicksearchbox_voice_search, R.drawable.ic_app_voice)
                    .put(AppResolver.getGallery(context), R.drawable.ic_app_gallery)
                    .put(AppResolver.getSettings(context), R.drawable.ic_app_settings)
                    .put(AppResolver.getPhone(context), R.drawable.ic_app_phone)
                    .put(AppResolver.getSms(context), R.drawable.ic_app_messages)
                    .put(AppResolver.getCalculator(context), R.drawable.ic_app_calculator)
                    .put(AppResolver.getCamera(context), R.drawable.ic_app_camera)
                    .put(AppResolver.getClock(context), R.drawable.ic_app_clock)
                    .put(AppResolver.getCalendar(context), R.drawable.ic_app_calendar)
                    .put(AppResolver.getContacts(context), R.drawable.ic_app_contacts)
                    .put(AppResolver.getFiles(context), R.drawable.ic_downloads)
                    .getEntries();
        }

        return iconsByApp;
    }

    public static ArrayList<AppName> getDefaultApps(Context context) {
        if (defaultApps == null) {
            // The cast requires build() to return an ArrayList at runtime; any other List type
            // would throw ClassCastException.
            defaultApps = (ArrayList<AppName>) new AppName
                    .ListBuilder(context)
                    .add(AppResolver.getPhone(context))
                    .add(AppResolver.getSms(context))
                    .addResource(R.string.pkg_chrome)
                    .addResource(R.string.pkg_gmail)
                    .build();
        }

        return defaultApps;
    }

    /**
     * ResolveComparator reads these values as ranks, where smaller values sort first and unlisted
     * apps get the map's size. The default apps are added first, and this launcher's own package
     * is included by name.
     */
    static HashMap<AppName, Integer> buildAppPriorities(Context context) {
        return new AppName.Builder.CountingBuilder(context)
                .addAll(getDefaultApps(context))
                .add(AppResolver.getCalendar(context))
                .add(AppResolver.getGallery(context))
                .add(AppResolver.getCamera(context))
                .addResource(R.string.pkg_google_maps)
                .add(AppResolver.getClock(context))
                .addResource(R.string.pkg_google_keep)
                .addResource(R.string.pkg_google_movies)
                .addResource(R.string.pkg_google_geniewidget)
                .addResource(R.string.pkg_google_play_store)
                .addResource(R.string.pkg_google_books)
                .add(AppResolver.getFiles(context))
                .addResource(R.string.pkg_google_fitness)
                .addPackage(context.getPackageName())
                .add(AppResolver.getSettings(context))
                .add(AppResolver.getContacts(context))
                .addResource(R.string.pkg_facebook)
                .add(AppResolver.getCalculator(context))
                .addResource(R.string.pkg_youtube)
                .getEntries();
    }

    /**
     * A new list holding a single filter for the package named by pkg_youtube is built on each
     * call.
     */
    static ArrayList<AppFilter> getShortcuts(Context context) {
        return new AppFilter.AppFilterBuilder(context)
                .addNameRes(R.string.pkg_youtube)
                .build();
    }
}
