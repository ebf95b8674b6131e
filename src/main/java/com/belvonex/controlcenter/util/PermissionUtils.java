/*
 * Checks permission states and builds explanation dialogs that send the user to the matching
 * settings screen. Runtime permissions are checked through ContextCompat. Overlay and
 * write-settings access are checked through Settings on API 23 and later and count as granted
 * below it. PermissionDialogs maps a permission to an integer preset code, and PermissionPreset
 * turns that code into a title, message, settings intent and optional system icon. buildDialog
 * shows these in an AlertDialog whose OK button starts the intent for a result, using the preset
 * code as the request code.
 */
package com.belvonex.controlcenter.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {

    /**
     * Used by every dialog here and also read for the accent color that tints permission icons.
     */
    private final static int dialogTheme = R.style.DialogThemeBlue;
    /**
     * The fallback dialog icon when no permission-specific icon could be loaded.
     */
    public final static int infoIcon = R.drawable.ic_info_blue;

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install time, so it counts as
        // granted.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return Settings.canDrawOverlays(context);
    }

    public static boolean hasStoragePermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The context must be an Activity or the cast throws. True means the permission is already
     * granted. False means a request was sent, and its result arrives later through
     * onRequestPermissionsResult with requestCode.
     */
    public static boolean requestCameraPermission(final Context context, final int requestCode) {
        if (!hasCameraPermission(context)) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, requestCode);
            return false;
        }
        return true;
    }

    public static boolean canWriteSettings(final Context context) {
        // Before API 23 no special write-settings grant exists, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    public static boolean isNotificationListenerEnabled(Context context, Class classType) {
        ComponentName cn = new ComponentName(context, classType);
        // The secure setting holds the flattened component names of enabled listeners, and this
        // does a substring search on it. A null value, when nothing is enabled, gives false.
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(cn.flattenToString());
    }

    public static boolean hasNotificationAccess(Context context) {
        // Notification access also needs hasAllPermissions: write settings, camera and overlay
        // must all pass besides the listener being enabled.
        return hasAllPermissions(context) && isNotificationListenerEnabled(context, MusicNotificationService.class);
    }

    public static boolean hasCalendarPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(final Context context) {
        // Only write-settings, camera and overlay access are combined here. Calendar, contacts,
        // location and storage are checked separately.
        return canWriteSettings(context) && hasCameraPermission(context) && canDrawOverlays(context);
    }

    /**
     * Returns the permissions not yet granted, in the order given. The array is empty when all are
     * granted or none are passed.
     */
    public static String[] getMissingPermissions(final Context context, final String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    public static Intent appSettingsIntent(final Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI selects this app's own details page in system settings.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    public static final class PermissionDialogs {

        /**
         * When no rationale is expected, which Android also reports before the first request and
         * after "don't ask again", the explanatory dialog is shown and true is returned. Otherwise
         * false is returned and the caller handles the request. A permission missing from
         * presetForPermission maps to 0, and the PermissionPreset constructor throws
         * IllegalArgumentException for it.
         */
        public static boolean requestPermission(final Activity activity, final String permission) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                buildPermissionDialog(activity, presetForPermission(permission)).show();
                return true;
            }
            return false;
        }

        @SuppressLint("InlinedApi")
        public static AlertDialog buildPermissionDialog(final Activity activity, final int presetCode) {
            // The preset code doubles as the startActivityForResult request code, so
            // onActivityResult can tell which settings screen returned.
            return buildPresetDialog(activity, new PermissionPreset(activity, presetCode), presetCode);
        }

        private static AlertDialog buildPresetDialog(final Activity activity, final PermissionPreset preset, final int requestCode) {
            final Intent intent = preset.intent;
            return buildDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // A device with no activity for the settings intent gets an error dialog
                        // instead of a crash.
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        buildNoActivityDialog(activity).show();
                    }
                }
            }, preset);
        }

        private static AlertDialog buildNoActivityDialog(final Activity activity) {
            return new AlertDialog.Builder(activity, dialogTheme)
                    .setIcon(infoIcon)
                    .setTitle("Error")
                    .setMessage("No Activity found to handle this permission, please enable it manualy.")
                    .setNegativeButton("OK", null)
                    .create();
        }

        public static AlertDialog buildAndroidVersionDialog(final Activity activity) {
            return new AlertDialog.Builder(activity, dialogTheme)
                    .setIcon(infoIcon)
                    .setTitle("Android Version")
                    .setMessage("Sorry but Android Lolipop is required to use this feature.")
                    .setNegativeButton("OK", null)
                    .create();
        }

        private static AlertDialog buildDialog(final Context context,
                                               final DialogInterface.OnClickListener clickListener, final PermissionPreset preset) {
            // A loaded permission-group icon wins. Otherwise iconRes is used, or infoIcon when it
            // is 0. The only constructor sets iconRes to 0, so in practice the fallback is
            // infoIcon.
            Drawable icon = preset.icon;
            if (icon == null) {
                icon = ContextCompat.getDrawable(context, preset.iconRes == 0 ? infoIcon : preset.iconRes);
            }
            return new AlertDialog.Builder(context, dialogTheme)
                    .setIcon(icon)
                    .setTitle(preset.title)
                    .setMessage(preset.message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .create();
        }

        // Maps a runtime permission to the preset code used for its dialog.
        private static int presetForPermission(final String permission) {
            // Maps each permission to its preset code, for example READ_CALENDAR to 447, which
            // selects the calendar texts. Read and write variants share one code. Codes 440, 441,
            // 442 and 446 are reached only by calling buildPermissionDialog directly.
            switch (permission) {
                case Manifest.permission.RECORD_AUDIO:
                    return 443;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    return 444;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    return 445;

                case Manifest.permission.CALL_PHONE:
                    return 448;

                case Manifest.permission.READ_CONTACTS:
                case Manifest.permission.WRITE_CONTACTS:
                    return 449;

                case Manifest.permission.READ_CALENDAR:
                case Manifest.permission.WRITE_CALENDAR:
                    return 447;
                default:
                    return 0;
            }
        }

        /**
         * Holds the texts, settings intent and icon for one dialog, all fixed when it is built.
         */
        private static class PermissionPreset {
            final String title, message;
            final Intent intent;
            final int iconRes;
            /**
             * Stays null unless useIconOfPermission manages to load a system icon.
             */
            private Drawable icon = null;

            @SuppressLint("InlinedApi")
            private PermissionPreset(final Context context, final int preset) {
                // Generic texts are the defaults. They are kept by 442 and 443, which set only the
                // intent (443 also sets the icon).
                int title = R.string.permission_missing_generic_title;
                int text = R.string.permission_missing_generic_text;

                // The preset code selects the dialog texts and the settings screen to open.
                switch (preset) {
                    case 440:
                    case 441:
                        title = R.string.permission_overlay;
                        text = R.string.permission_overlay_text;
                        // The "package:" URI opens this app's own entry on the overlay permission
                        // screen.
                        this.intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName()));
                        break;
                    case 442:
                        this.intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        break;
                    case 443:
                        intent = PermissionUtils.appSettingsIntent(context);
                        useIconOfPermission(context, Manifest.permission.RECORD_AUDIO);
                        break;
                    case 446:
                        this.intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        title = R.string.permission_notification;
                        text = R.string.permission_notification_text;
                        break;
                    case 444:
                        title = R.string.permission_storage;
                        text = R.string.permission_storage_text;
                        this.intent = PermissionUtils.appSettingsIntent(context);
                        useIconOfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                        break;

                    case 445:
                        this.intent = PermissionUtils.appSettingsIntent(context);
                        title = R.string.permission_location;
                        text = R.string.permission_location_text;
                        useIconOfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                        break;

                    case 448:
                        this.intent = PermissionUtils.appSettingsIntent(context);
                        title = R.string.permission_phone;
                        text = R.string.permission_phone_text;
                        useIconOfPermission(context, Manifest.permission.CALL_PHONE);
                        break;
                    case 449:
                        this.intent = PermissionUtils.appSettingsIntent(context);
                        title = R.string.permission_contacts;
                        text = R.string.permission_contacts_text;
                        useIconOfPermission(context, Manifest.permission.READ_CONTACTS);
                        break;

                    case 447:
                        this.intent = PermissionUtils.appSettingsIntent(context);
                        title = R.string.permission_calendar;
                        text = R.string.permission_calendar_text;
                        useIconOfPermission(context, Manifest.permission.READ_CALENDAR);
                        break;

                    default:
                        // Any code outside the listed cases, including the 0 that
                        // presetForPermission returns for unmapped permissions, throws.
                        throw new IllegalArgumentException("Preset value out of range: " + preset);
                }

                // The resource ids chosen in the switch are resolved to strings here.
                this.title = context.getString(title);
                this.message = context.getString(text);
                this.iconRes = 0;
            }

            private void useIconOfPermission(final Context context, final String permission) {
                try {
                    PackageManager pm = context.getPackageManager();
                    // Looks up the permission's group, then loads that group's icon from the
                    // system "android" package resources.
                    PermissionInfo info = pm.getPermissionInfo(permission, 0);
                    PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(info.group, 0);
                    Resources resources = pm.getResourcesForApplication("android");
                    icon = resources.getDrawable(groupInfo.icon);
                    if (icon != null) {
                        // The icon is tinted with the dialog theme's colorAccent. SRC_IN recolors
                        // every opaque pixel, and the default of 0 applies if the attribute is
                        // missing.
                        TypedArray typedArray = context.obtainStyledAttributes(dialogTheme,
                                new int[]{R.attr.colorAccent});
                        icon.setColorFilter(typedArray.getColor(0, 0),
                                PorterDuff.Mode.SRC_IN);
                        // recycle() returns the TypedArray to its pool, so it must not be read
                        // after this line.
                        typedArray.recycle();
                    }
                } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                    // On failure icon stays null, so buildDialog falls back to the default info
                    // icon.
                    Log.e("PermissionUtils", "useIconOfPermission: failed to obtain icon for " + permission);
                    e.printStackTrace();
                }
            }
        }
    }
}
