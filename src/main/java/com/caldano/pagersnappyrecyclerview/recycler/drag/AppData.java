/*
 * Models one installed app entry in the grid: package name, title, version code, class name and an
 * optional icon details object, all writable to and rebuildable from a Parcel. ContainerAppData
 * adds the container id and slot position the app occupies. AppViewHolder binds an entry to the
 * app layout: it sets the icon from the shared icon loader, shows the title unless hidden, and
 * shows the badge text that a registry holds under the package name. While a drag animation runs,
 * it shows the uninstall button and tilts the icon by the drag helper's offset.
 */
package com.caldano.pagersnappyrecyclerview.recycler.drag;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.appmanager.AppIcon;
import com.caldano.pagersnappyrecyclerview.appmanager.AppIconLoader;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator;
import com.caldano.pagersnappyrecyclerview.ui.view.BadgeDrawable;
import com.caldano.pagersnappyrecyclerview.ui.view.BitmapImageView;
import com.caldano.pagersnappyrecyclerview.ui.view.press.PressFeedbackCallbacks;
import com.nspace.launcher.os12.R;

import java.io.File;
import java.util.Map;

public class AppData extends IconData implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, package, title, version,
     * class, details); changing either side alone shifts every later field.
     */
    protected AppData(Parcel in) {
        super(in.readLong());
        packageName = in.readString();
        title = in.readString();
        versionCode = in.readInt();
        className = in.readString();
        details = in.readParcelable(AppIcon.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getItemId());
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeInt(versionCode);
        dest.writeString(className);
        // The AppIcon details are nested as their own Parcelable and may be null if none were set.
        dest.writeParcelable(details, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel in) {
            return new AppData(in);
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };

    /**
     * An app pinned to a specific container and slot, for callers that need to know where the
     * entry lives.
     */
    public static class ContainerAppData extends AppData implements IconInfo {

        private final long containerId;
        private final int position;

        public ContainerAppData(long id, long containerId, int position, String packageName, String title, int versionCode, String className) {
            super(id, packageName, title, versionCode, className);
            this.containerId = containerId;
            this.position = position;
        }

        /**
         * Copies another entry's identity fields under a new id and location, and points at the
         * same details object instead of a copy.
         */
        public ContainerAppData(long id, long containerId, int position, AppData other) {
            super(id, other.getPackageName(), other.getTitle(), other.getVersionCode(), other.getClassName());
            this.containerId = containerId;
            this.position = position;
            setDetails(other.details);
        }

        @Override
        public long getContainerId() {
            return containerId;
        }

        @Override
        public int getPosition() {
            return position;
        }
    }

    private final String packageName, title;
    private final int versionCode;
    private final String className;
    private AppIcon details;

    public AppData(long id, String packageName, String title, int versionCode, String className) {
        super(id);
        this.packageName = packageName;
        this.title = title;
        this.versionCode = versionCode;
        this.className = className;
    }

    /**
     * Compares against the package name only, so every activity of one package matches the same
     * key; a null key throws a NullPointerException.
     */
    @Override
    public boolean matchesKey(String key) {
        return key.equals(packageName);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getClassName() {
        return className;
    }

    public AppIcon getDetails() {
        return details;
    }

    public AppData setDetails(AppIcon details) {
        this.details = details;
        return this;
    }

    @Override
    public String toString() {
        return "AppData: ["+packageName+" / "+className+" v."+versionCode+"]";
    }

    /**
     * Joins package and class with the platform file separator, e.g. "a.b" and "a.b.Main" give
     * "a.b/a.b.Main", so two activities of one package get distinct keys.
     */
    public final String getKey() {
        return packageName+File.separator+className;
    }

    @Override
    public int getItemType() {
        return R.layout.recyclerview_app;
    }

    public static class AppViewHolder extends IconData.IconViewHolder<AppData> implements PressFeedbackCallbacks.PressListener {

        final TextView titleView;
        final TextView badgeView;
        final BadgeDrawable badgeBackground;
        final BitmapImageView iconView;
        final ImageView uninstallButton;

        /**
         * The uninstall button's click and long-click go to this holder, and findIndex maps that
         * button to index 0.
         */
        AppViewHolder(View itemView) {
            super(itemView);
            badgeView = (TextView) itemView.findViewById(R.id.recyclerview_badge_gext);
            badgeBackground = new BadgeDrawable().withStyle(1);
            badgeView.setBackground(badgeBackground);
            iconView = (BitmapImageView) itemView.findViewById(R.id.recyclerview_item_icon);
            applyIconMargins(iconView);
            titleView = (TextView) itemView.findViewById(R.id.recyclerview_item_text);
            uninstallButton = (ImageView) itemView.findViewById(R.id.recyclerview_item_uninstall);
            iconView.setOnIconPressAnimationListener(this);
            uninstallButton.setOnClickListener(this);
            uninstallButton.setOnLongClickListener(this);
        }

        @Override
        int findIndex(View view) {
            // Any view other than the uninstall button falls back to the parent's index lookup.
            return view == uninstallButton ? 0 : super.findIndex(view);
        }

        @Override
        void onBind(AppData item, int position) {
            final AppIconLoader iconLoader = getIconLoader();
            // Without a loader, the icon view keeps whatever bitmap it had before, which may be
            // from a previously bound item.
            if (iconLoader != null) {
                Bitmap icon = iconLoader.getIcon(item, position);
                iconView.setImageBitmap(icon);
            }

            // A hidden title is cleared and set to GONE, which also frees its layout space.
            if (titleHidden) {
                titleView.setText(null);
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(item.title);
                titleView.setVisibility(View.VISIBLE);
            }

            // When the registry has no badge map, the badge view's visibility is left as it was.
            if(BadgeRegistry.instance.getBadges() != null ) {
                Map<String, ?> badges = BadgeRegistry.instance.getBadges();

                // String.valueOf turns a missing entry into the text "null", so a missing entry
                // and an empty value both hide the badge, while a value like 3 shows "3".
                String badge = String.valueOf(badges.get(item.getPackageName()));
                if(!badge.equals("null") && !badge.equals("")){
                    badgeView.setText(badge);
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        void onIconUpdate(AppGridAdapter.IconUpdate update, AppData parentData) {
            iconView.setImageBitmap(update.getIcon());
        }

        @Override
        void onAttachRecycler(DragAnimator helper) {
            // Attaching during a drag shows the uninstall button and applies the current offset at
            // once, so a freshly bound cell matches its neighbours.
            if (helper.isAnimating()) {
                uninstallButton.setVisibility(View.VISIBLE);
                onDragOffset(helper.getOffset());
            } else {
                uninstallButton.setVisibility(View.GONE);
                // On screen the icon eases back to 0 with a slight overshoot; off screen any
                // running animation is cancelled and the rotation snaps to 0.
                if (isOnScreen()) {
                    iconView.animate()
                            .rotation(0)
                            .setInterpolator(new OvershootInterpolator(0.2f));
                } else {
                    iconView.animate().cancel();
                    iconView.setRotation(0);
                }
            }
        }

        @Override
        void onDragOffset(float offset) {
            // Set rotation to offset of drag
            if (isOnScreen()) iconView.setRotation(offset);
        }

        @Override
        void onDragStarted() {
            resetDragState();
        }

        @Override
        void onRecycled() {
            resetDragState();
        }

        /**
         * Shared by drag start and recycling so a reused holder does not carry over a visible
         * uninstall button or a tilted icon.
         */
        private void resetDragState() {
            uninstallButton.setVisibility(View.GONE);
            iconView.setRotation(0);
        }

        @Override
        int getPosition(View view) {
            return -1;
        }

        @Override
        public void onPressed(View pressed) {

        }

        @Override
        public void onReleased(View pressed) {

        }
    }

}
