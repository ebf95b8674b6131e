package com.belvonex.controlcenter;

/** The control center's resource ids, under the names its code uses (values of {@link R}). */
public final class AppResources {

    public static final class AttrRes {
        public static final int colorAccent = R.attr.colorAccent;
    }

    public static final class ColorRes {
        public static final int white = R.color.white;
    }

    public static final class DimenRes {
        public static final int clock_left_margin = R.dimen.clock_left_margin;
        public static final int notification_swipe_threshold = R.dimen.notification_swipe_threshold;
    }

    public static final class DrawableRes {
        public static final int bg_notification_small = R.drawable.bg_notification_small;
        public static final int ic_add_circle = R.drawable.ic_add_circle;
        public static final int ic_info_blue = R.drawable.ic_info_blue;
        public static final int ic_info_primary = R.drawable.ic_info_primary;
        public static final int ic_remove_circle = R.drawable.ic_remove_circle;
        public static final int ic_toolbar_pause = R.drawable.ic_toolbar_pause;
        public static final int ic_toolbar_play = R.drawable.ic_toolbar_play;
        public static final int ic_toolbar_recording = R.drawable.ic_toolbar_recording;
        public static final int ic_toolbar_recording_active = R.drawable.ic_toolbar_recording_active;
        public static final int notificationios10_background = R.drawable.notificationios10_background;
        public static final int notificationios10_left = R.drawable.notificationios10_left;
    }

    public static final class Id {
        public static final int appName_text = R.id.appName_text;
        public static final int apps_recyclerView = R.id.apps_recyclerView;
        public static final int art_image = R.id.art_image;
        public static final int artist_name_text = R.id.artist_name_text;
        public static final int control_volume = R.id.control_volume;
        public static final int durationTextView = R.id.durationTextView;
        public static final int header_text = R.id.header_text;
        public static final int header_top = R.id.header_top;
        public static final int imageView2 = R.id.imageView2;
        public static final int nextButton = R.id.nextButton;
        public static final int otherAppsImage = R.id.otherAppsImage;
        public static final int otherApps_actionButton = R.id.otherApps_actionButton;
        public static final int playButton = R.id.playButton;
        public static final int positionSeekBar = R.id.positionSeekBar;
        public static final int positionTextView = R.id.positionTextView;
        public static final int prevButton = R.id.prevButton;
        public static final int song_name_text = R.id.song_name_text;
        public static final int v_calendar_e_color = R.id.v_calendar_e_color;
        public static final int v_calendar_e_time = R.id.v_calendar_e_time;
        public static final int v_calendar_e_title = R.id.v_calendar_e_title;
    }

    public static final class IdRes {
        public static final int btnVHSwipeClose = R.id.btnVHSwipeClose;
        public static final int btnVHSwipeOpen = R.id.btnVHSwipeOpen;
        public static final int control_alarm = R.id.control_alarm;
        public static final int control_brightness = R.id.control_brightness;
        public static final int control_calculator = R.id.control_calculator;
        public static final int control_calendar = R.id.control_calendar;
        public static final int control_camera = R.id.control_camera;
        public static final int control_disturb = R.id.control_disturb;
        public static final int control_flashlight = R.id.control_flashlight;
        public static final int control_navigation = R.id.control_navigation;
        public static final int control_next_song = R.id.control_next_song;
        public static final int control_play_pause = R.id.control_play_pause;
        public static final int control_previous_song = R.id.control_previous_song;
        public static final int control_rotate = R.id.control_rotate;
        public static final int control_round_airplane = R.id.control_round_airplane;
        public static final int control_round_autobrightness = R.id.control_round_autobrightness;
        public static final int control_round_bluetooth = R.id.control_round_bluetooth;
        public static final int control_round_wifi = R.id.control_round_wifi;
        public static final int control_settings = R.id.control_settings;
        public static final int control_song_artist = R.id.control_song_artist;
        public static final int control_song_name = R.id.control_song_name;
        public static final int control_stopwatch = R.id.control_stopwatch;
        public static final int expandableLayout = R.id.expandableLayout;
        public static final int imgVHNotificationIcon = R.id.imgVHNotificationIcon;
        public static final int layContentContainer = R.id.layContentContainer;
        public static final int layVHNotificationContent = R.id.layVHNotificationContent;
        public static final int music_background = R.id.music_background;
        public static final int nativeAdView = R.id.nativeAdView;
        public static final int place_ad = R.id.place_ad;
        public static final int place_premium_1 = R.id.place_premium_1;
        public static final int place_premium_2 = R.id.place_premium_2;
        public static final int place_premium_3 = R.id.place_premium_3;
        public static final int place_premium_4 = R.id.place_premium_4;
        public static final int premiumButton1 = R.id.premiumButton1;
        public static final int premiumButton2 = R.id.premiumButton2;
        public static final int premiumButton3 = R.id.premiumButton3;
        public static final int premiumButton4 = R.id.premiumButton4;
        public static final int prgVHNotificationProgress = R.id.prgVHNotificationProgress;
        public static final int settings_button = R.id.settings_button;
        public static final int spaceContentAd = R.id.spaceContentAd;
        public static final int spaceContentPremium1 = R.id.spaceContentPremium1;
        public static final int spaceContentPremium2 = R.id.spaceContentPremium2;
        public static final int txtVHClockDate = R.id.txtVHClockDate;
        public static final int txtVHClockHours = R.id.txtVHClockHours;
        public static final int txtVHNotificationAppName = R.id.txtVHNotificationAppName;
        public static final int txtVHNotificationMessage = R.id.txtVHNotificationMessage;
        public static final int txtVHNotificationNumber = R.id.txtVHNotificationNumber;
        public static final int txtVHNotificationTime = R.id.txtVHNotificationTime;
        public static final int txtVHNotificationTitle = R.id.txtVHNotificationTitle;
        public static final int viewContentDragView = R.id.viewContentDragView;
        public static final int viewDragThumb = R.id.viewDragThumb;
    }

    public static final class Layout {
        public static final int activity_select_apps = R.layout.activity_select_apps;
        public static final int item_header_apps = R.layout.item_header_apps;
        public static final int item_other_apps = R.layout.item_other_apps;
        public static final int v_calendar_event = R.layout.v_calendar_event;
        public static final int view_music_control = R.layout.view_music_control;
    }

    public static final class LayoutRes {
        public static final int layout_content_premium = R.layout.layout_content_premium;
        public static final int root_content_free = R.layout.root_content_free;
        public static final int root_content_premium = R.layout.root_content_premium;
        public static final int vh_notification_swipe_buttons = R.layout.vh_notification_swipe_buttons;
        public static final int view_content_premium = R.layout.view_content_premium;
    }

    public static final class StringRes {
        public static final int app_name = R.string.app_name;
        public static final int error_write_settings_missing = R.string.error_write_settings_missing;
        public static final int permission_calendar = R.string.permission_calendar;
        public static final int permission_calendar_text = R.string.permission_calendar_text;
        public static final int permission_contacts = R.string.permission_contacts;
        public static final int permission_contacts_text = R.string.permission_contacts_text;
        public static final int permission_location = R.string.permission_location;
        public static final int permission_location_text = R.string.permission_location_text;
        public static final int permission_missing_generic_text = R.string.permission_missing_generic_text;
        public static final int permission_missing_generic_title = R.string.permission_missing_generic_title;
        public static final int permission_notification = R.string.permission_notification;
        public static final int permission_notification_text = R.string.permission_notification_text;
        public static final int permission_overlay = R.string.permission_overlay;
        public static final int permission_overlay_text = R.string.permission_overlay_text;
        public static final int permission_phone = R.string.permission_phone;
        public static final int permission_phone_text = R.string.permission_phone_text;
        public static final int permission_storage = R.string.permission_storage;
        public static final int permission_storage_text = R.string.permission_storage_text;
        public static final int tag_free = R.string.tag_free;
    }

    public static final class StyleRes {
        public static final int DialogThemeBlue = R.style.DialogThemeBlue;
    }

    public static final class Styleable {
        public static final int[] ToolbarStateView = R.styleable.ToolbarStateView;
        public static final int ToolbarStateView_stateColor = R.styleable.ToolbarStateView_stateColor;
        public static final int[] VerticalSeekbar = R.styleable.VerticalSeekbar;
        public static final int VerticalSeekbar_iconSeekBar = R.styleable.VerticalSeekbar_iconSeekBar;
    }

    public static final class dimen {
        public static final int drag_handle_size_height = R.dimen.drag_handle_size_height;
    }

    public static final class id {
        public static final int control_alarm = R.id.control_alarm;
        public static final int control_music = R.id.control_music;
        public static final int control_ringtone = R.id.control_ringtone;
        public static final int home_ad_container_body_title = R.id.home_ad_container_body_title;
        public static final int home_ad_container_close = R.id.home_ad_container_close;
        public static final int home_ad_container_download = R.id.home_ad_container_download;
        public static final int home_ad_container_footer = R.id.home_ad_container_footer;
        public static final int home_ad_container_subtitle = R.id.home_ad_container_subtitle;
        public static final int home_ad_container_viewfliper = R.id.home_ad_container_viewfliper;
        public static final int icon_image_view = R.id.icon_image_view;
        public static final int viewDragThumb = R.id.viewDragThumb;
        public static final int viewThumb = R.id.viewThumb;
    }

    public static final class layout {
        public static final int home_ad_container = R.layout.home_ad_container;
        public static final int view_overlay = R.layout.view_overlay;
        public static final int view_sound_control = R.layout.view_sound_control;
    }
}
