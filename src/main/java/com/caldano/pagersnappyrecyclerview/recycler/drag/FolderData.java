/*
 * Represents folders in the app grid. FolderData holds a title and up to maxPreviewItems app
 * previews, built either from a list or from a sparse array of grid cells minus fill items and
 * excluded ids, and it matches its own id or any preview's id. StaticFolderData is a detached
 * snapshot carrying container id, position and the full child list; it can count, preview, unwrap
 * a lone child, remove a child or rebuild a position-keyed sparse array, but it ignores setItems
 * and throws from getItemType. FolderViewHolder draws the title and the thumbnail slots, refreshes
 * one slot when an icon update arrives for its id, and rotates the folder icon and all thumbnails
 * together while dragging.
 */
package com.caldano.pagersnappyrecyclerview.recycler.drag;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.appmanager.AppIconLoader;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData.ContainerAppData;
import com.caldano.pagersnappyrecyclerview.ui.view.BitmapImageView;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderData extends IconData {

    public static class StaticFolderData extends FolderData implements IconInfo {

        private final long containerId;
        private final int position;

        private List<ContainerAppData> items;

        public StaticFolderData(long id, String title, List<ContainerAppData> items, long containerId, int position) {
            // The parent constructor calls setItems, which here dispatches to the no-op override,
            // so the null list is never read and previewItems stays empty.
            super(id, title, null);
            this.containerId = containerId;
            this.position = position;
            // Keeps the caller's list itself, so removeItem changes that same list.
            this.items = items;
        }

        @Override
        void setItems(List<IconData> items) {
            // Don't allow this!
            // Adapter should never hold a StaticFolderData
        }

        @Override
        public int getItemType() {
            throw new NullPointerException("Static folder data cannot be put inside of an adapter");
        }

        @Override
        public long getContainerId() {
            return containerId;
        }

        @Override
        public int getPosition() {
            return position;
        }

        /**
         * Returns the number of items in this folder
         */
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the only item this folder holds, moved to this folder's container and position
         */
        public ContainerAppData getOnlyItem() {
            // Throws for both an empty folder and one with two or more children; the child list
            // itself is not changed.
            if (getItemCount() != 1)
                throw new IllegalStateException("This folder must have exactly 1 child before calling this");

            ContainerAppData single = items.get(0);
            // Keeps the child's id, title and details, but takes this folder's container id and
            // slot.
            return new ContainerAppData(single.getItemId(), containerId, position, single);
        }

        /**
         * Returns a list of preview items (maxPreviewItems at most)
         */
        public List<IconData> getPreviewItems() {
            List<IconData> preview = new ArrayList<>();
            // Builds a new list each call, in list order; with 12 children and the default cap of
            // 9, the first 9 are returned.
            for (int i = 0; i < items.size() && i < maxPreviewItems; i++) {
                preview.add(items.get(i));
            }
            return preview;
        }

        /**
         * Returns this data as a sparse array
         */
        public SparseArray<IconData> toSparseArray() {
            SparseArray<IconData> data = new SparseArray<>();
            for (int i = 0; i < items.size(); i++) {
                ContainerAppData app = items.get(i);
                // Keys each child by its own slot position, so if two children share a position
                // the later one replaces the earlier.
                data.put(app.getPosition(), app);
            }
            return data;
        }

        public void removeItem(ContainerAppData app) {
            for (int i = 0; i < items.size(); i++) {
                // Matches by item id rather than by reference, removes only the first match and
                // returns at once; no match throws.
                if (items.get(i).getItemId() == app.getItemId()) {
                    items.remove(i);
                    return;
                }
            }
            throw new IllegalArgumentException("Invalid app provided, does not exist in this folder!");
        }

    }

    /**
     * Caps preview lists and sets each holder's thumbnail array length when that holder is
     * created.
     */
    public static int maxPreviewItems = 9;

    private String title;
    private ArrayList<AppData> previewItems;


    public FolderData(long id, String title, SparseArray<IconData> items, long... exclude) {
        super(id);
        // previewItems has to exist before setItems runs, because setItems clears it first.
        this.previewItems = new ArrayList<>(maxPreviewItems);
        // Sorts the caller's exclude array in place as a side effect.
        setItems(getItemsExcluding(items, exclude));
        this.title = title;
    }

    public FolderData(long id, String title, List<IconData> items) {
        super(id);
        this.previewItems = new ArrayList<>(maxPreviewItems);
        setItems(items);
        this.title = title;
    }

    @Override
    public boolean matchesId(long id) {
        // Beyond the folder's own id, only the preview items are checked, so children past the
        // preview cap are not matched.
        if (super.matchesId(id)) return true;

        for (AppData app : previewItems) {
            if (app.getItemId() == id) {
                return true;
            }
        }
        return false;
    }

    void setItems(List<IconData> items) {
        previewItems.clear();
        if (items.size() < 1) return;
        // The cast means any non-AppData item among the first maxPreviewItems throws a
        // ClassCastException, and items beyond the cap are dropped.
        for (int i = 0; i < maxPreviewItems && i < items.size(); i++) {
            previewItems.add((AppData) items.get(i));
        }
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Swaps in the new entry at the slot holding the same id and returns false if no preview has
     * that id.
     */
    boolean replaceItem(AppData.ContainerAppData data) {
        for (int i = 0; i < previewItems.size(); i++) {
            if (previewItems.get(i).getItemId() == data.getItemId()) {
                previewItems.set(i, data);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no preview has the id.
     */
    private AppData findItem(long itemId) {
        for (AppData app : previewItems) {
            if (itemId == app.getItemId()) {
                return app;
            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "FolderData: " + title + previewItems;
    }

    public static List<IconData> getItemsExcluding(SparseArray<IconData> data, long... exclude) {
        ArrayList<IconData> items = new ArrayList<>();
        // Sorting is required for binarySearch; for example, an exclude list of {7, 3} becomes {3,
        // 7} before lookups.
        Arrays.sort(exclude);
        for (int i = 0; i < data.size(); i++) {
        IconData icon = data.valueAt(i);
            // A negative binarySearch result means the id is not excluded; fill items are skipped
            // no matter what their id is. Kept items follow the sparse array's ascending key
            // order.
            if (!icon.isFillItem() && Arrays.binarySearch(exclude, icon.getItemId()) < 0) {
                items.add(data.valueAt(i));
            }
        }
        return items;
    }

    @Override
    public int getItemType() {
        return R.layout.recyclerview_folder;
    }

    static class FolderViewHolder extends IconViewHolder<FolderData> {

        final TextView titleView;
        final BitmapImageView iconView;
        final ImageView[] thumbs = new ImageView[maxPreviewItems];
        /**
         * Records which item id each thumbnail slot shows; -1 marks an empty slot, so icon updates
         * are matched to slots by id.
         */
        final long[] thumbIds = new long[maxPreviewItems];

        FolderViewHolder(View itemView) {
            super(itemView);
            iconView = (BitmapImageView) itemView.findViewById(R.id.recyclerview_item_icon);
            thumbs[0] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_1);
            thumbs[1] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_2);
            thumbs[2] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_3);
            thumbs[3] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_4);
            thumbs[4] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_5);
            thumbs[5] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_6);
            thumbs[6] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_7);
            thumbs[7] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_8);
            thumbs[8] = (ImageView) itemView.findViewById(R.id.recyclerview_folder_thumb_9);
            titleView = (TextView) itemView.findViewById(R.id.recyclerview_folder_text);
            applyIconMargins(iconView);
            // Starts every slot as empty so no update can match a slot before the first bind.
            Arrays.fill(thumbIds, -1L);
            iconView.setDoIconPressAnimation(true);
            iconView.setAnimatedViews(thumbs);
        }

        @Override
        void onBind(FolderData item, int position) {
            titleView.setText(item.getTitle());

            for (int i = 0; i < maxPreviewItems; i++) {
                AppData app = null;
                // Slot i shows preview i; slots past the preview count are hidden with INVISIBLE,
                // which keeps their layout space, and their id is reset.
                if (i < item.previewItems.size()) {
                    app = item.previewItems.get(i);
                }

                if (app != null) {
                    thumbIds[i] = app.getItemId();
                    thumbs[i].setVisibility(View.VISIBLE);
                    final AppIconLoader iconLoader = getIconLoader();
                    // Without a loader, the thumbnail keeps its previous bitmap.
                    if (iconLoader != null) {
                        Bitmap image = iconLoader.getIcon(app, position);
                        thumbs[i].setImageBitmap(image);
                    }
                } else {
                    thumbs[i].setVisibility(View.INVISIBLE);
                    thumbIds[i] = -1;
                }
            }
        }

        @Override
        void onIconUpdate(AppGridAdapter.IconUpdate update, FolderData parentData) {


            boolean found = false;
            int myIndex = -1;

            // Finds the first slot showing the updated item; if none shows it, the update is
            // ignored.
            for (int i = 0; i < maxPreviewItems; i++) {
                if (thumbIds[i] == update.getItemId()) {
                    found = true;

                    myIndex = i;

                    break;
                }
            }


            if (found && myIndex > -1) {

                if (update.isVisible()) {

                    final AppIconLoader iconLoader = getIconLoader();

                    // An update with no bitmap reloads the icon through the loader from the
                    // parent's preview entry, using position 0. If there is also no loader, the
                    // else branch sets the null bitmap.
                    if (update.getIcon() == null && iconLoader != null) {


                        AppData app = parentData.findItem(update.getItemId());

                        Bitmap image = iconLoader.getIcon(app, 0);

                        thumbs[myIndex].setImageBitmap(image);
                    } else {
                        thumbs[myIndex].setImageBitmap(update.getIcon());
                    }


                } else {
                    // An invisible update clears the slot's image but keeps its id, so a later
                    // visible update still finds the slot.
                    thumbs[myIndex].setImageBitmap(null);
                }
            }


        }

        boolean pivotsSet = false;

        @Override
        void onAttachRecycler(DragAnimator helper) {
            // Attaching during a drag applies the current offset at once; otherwise on-screen
            // holders ease back to 0 and off-screen ones snap.
            if (helper.isAnimating()) {
                onDragOffset(helper.getOffset());
            } else if (isOnScreen()) {
                setThumbPivots();
                for (ImageView thumb : thumbs) {
                    thumb.animate()
                            .rotation(0)
                            .setInterpolator(overshootInterpolator);
                }
                iconView.animate()
                        .rotation(0)
                        .setInterpolator(overshootInterpolator);
            } else {
                resetAnimations();
            }
        }

        // Pivots each thumbnail around the center of the folder icon
        private void setThumbPivots() {
            // Returns early once pivotsSet is true.
            if (pivotsSet) return;
            for (ImageView thumb : thumbs) {
                // Pivots are relative to each thumbnail's own top-left corner, so the icon centre
                // minus the thumbnail's position is used. For example, an icon at x 0 with width
                // 100 has centre 50, and a thumbnail at x 20 gets pivot 30, so it swings around
                // the folder's centre.
                thumb.setPivotX(centerX(iconView) - thumb.getX());
                thumb.setPivotY(centerY(iconView) - thumb.getY());
            }
        }

        private float centerX(View v) {
            // Integer division halves the width before adding, so a width of 101 gives an offset
            // of 50.
            return v.getX() + (v.getWidth() / 2);
        }

        private float centerY(View v) {
            return v.getY() + (v.getHeight() / 2);
        }

        @Override
        void onDragOffset(float offset) {
            // Pivots are set before rotating so the thumbnails turn around the folder centre
            // rather than around their own centres.
            setThumbPivots();
            for (ImageView thumb : thumbs) {
                thumb.setRotation(offset);
            }
            iconView.setRotation(offset);
        }

        @Override
        void onDragStarted() {
            resetAnimations();
        }

        @Override
        void onRecycled() {
            resetAnimations();
        }

        /**
         * Cancels running animations before setting rotation directly, so no ongoing animation is
         * left running on a reused or newly dragged holder.
         */
        private void resetAnimations() {
            for (ImageView thumb : thumbs) {
                thumb.animate().cancel();
                thumb.setRotation(0);
            }
            iconView.animate().cancel();
            iconView.setRotation(0);
        }

    }

}
