/*
 * Describes one launcher grid item by a fixed id and a type code that is compared against layout
 * resource ids. It also supplies the view holder base that passes clicks, long clicks and drag
 * starts on to an AppGridAdapter. A holder is attached to its adapter by bind and detached by
 * unbind; while detached, click handlers do nothing and getIconLoader returns null. A drag carries
 * the item as ClipData whose description label isIconDrag later recognises, with extra items
 * appended by writeToClip.
 */
package com.caldano.pagersnappyrecyclerview.recycler.drag;

import android.content.ClipData;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.caldano.pagersnappyrecyclerview.appmanager.AppIconLoader;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator;
import com.caldano.pagersnappyrecyclerview.util.AppPreferences;
import com.nspace.launcher.os12.R;

public abstract class IconData {
    private final long itemId;

    public static abstract class IconViewHolder<ICONDATA extends IconData> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(0.2f);
        /**
         * Set by bind and cleared by unbind; null means the holder is unbound and click events are
         * ignored.
         */
        protected AppGridAdapter adapter;
        public boolean titleHidden = false;
        final View view;

        void onDragOffset(float offset) {
        }

        void onDragStarted() {
        }

        void onAttachRecycler(DragAnimator dragAnimator) {
        }

        abstract void onBind(ICONDATA icondata, int position);

        void onIconUpdate(AppGridAdapter.IconUpdate update, ICONDATA icondata) {
        }

        void onRecycled() {
        }

        IconViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.view.setOnClickListener(this);
            this.view.setOnLongClickListener(this);
        }

        /**
         * Acts only when the small-icon preference is on, and the view must sit in a
         * ConstraintLayout or the cast fails. setMargins also resets the top and bottom margins to
         * zero.
         */
        void applyIconMargins(View iconView) {
            if (AppPreferences.isSmallIconEnabled(iconView.getContext())) {
                int margin = (int) iconView.getContext().getResources().getDimension(R.dimen.icon_size_small);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
                params.setMarginStart(margin);
                params.setMarginEnd(margin);
                params.setMargins(margin, 0, margin, 0);
                iconView.setLayoutParams(params);
            }
        }

        /**
         * The default of -1 means the click targets the whole holder; a subclass with several
         * clickable children can return an index, which is then passed on to the adapter.
         */
        int findIndex(View view) {
            return -1;
        }

        int getPosition(View view) {
            return findIndex(view);
        }

        final void bind(AppGridAdapter appGridAdapter, ICONDATA icondata, int position) {
            this.adapter = appGridAdapter;
            onBind(icondata, position);
        }

        /**
         * Clears the background so a highlight does not carry over to the next bind, then lets the
         * subclass release its own state through onRecycled.
         */
        final void unbind() {
            this.adapter = null;
            this.itemView.setBackgroundColor(Color.TRANSPARENT);
            onRecycled();
        }

        @Override
        public final void onClick(View view) {
            if (this.adapter != null) {
                int index = findIndex(view);
                if (index < 0) {
                    this.adapter.onClickHolder(this);
                } else {
                    this.adapter.onClickHolder(this, index);
                }
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            if (this.adapter == null) {
                return false;
            }
            int index = getPosition(v);
            if (index < 0) {
                this.adapter.onLongClickHolder(this);
            } else {
                this.adapter.onLongClickHolder(this, index);
            }
            return true;
        }

        /**
         * Returns the clip on success and null when the platform refuses the drag. onDragStarted
         * runs before the attempt, so it runs even on failure. The holder's own view serves as
         * both the shadow source and the local state. startDragAndDrop is used on API 24 and
         * later, and startDrag before that.
         */
        final ClipData startDrag(IconData data) {
            ClipData clip = ClipData.newPlainText("IconDataDragAndDrop", String.valueOf(data.itemId));
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(this.itemView);
            data.writeToClip(clip);
            onDragStarted();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!this.itemView.startDragAndDrop(clip, shadow, this.itemView, 0)) {
                    return null;
                }
            } else if (!this.itemView.startDrag(clip, shadow, this.itemView, 0)) {
                return null;
            }
            return clip;
        }

        void showHighlight() {
            this.itemView.setBackgroundResource(0);
        }

        void hideHighlight() {
            this.itemView.setBackgroundResource(0);
        }

        final boolean isFillType() {
            return getItemViewType() == R.layout.recyclerview_fill;
        }

        final AppIconLoader getIconLoader() {
            if (adapter == null) {
                return null;
            }
            return adapter.appManager.getIconLoader();
        }

        void setTitleHidden(boolean titleHidden) {
            this.titleHidden = titleHidden;
        }

        /**
         * Checks horizontal overlap with the parent only. With a parent 1080 wide, a view whose
         * left is 1100 is off screen, and so is one whose right is 0. Vertical position is
         * ignored, and a holder without a view parent counts as off screen.
         */
        boolean isOnScreen() {
            if (hasParentView()) {
                return this.itemView.getLeft() < ((ViewGroup) this.itemView.getParent()).getWidth() && this.itemView.getRight() > 0;
            }
            return false;
        }

        private boolean hasParentView() {
            return this.itemView.getParent() instanceof View;
        }
    }

    interface IconInfo {
        int getPosition();

        long getItemId();

        long getContainerId();
    }

    public abstract int getItemType();

    /**
     * Recognises an icon drag by the clip label set in startDrag; a drag with no label is not one.
     */
    public static boolean isIconDrag(DragEvent event) {
        CharSequence label = event.getClipDescription().getLabel();
        if (label == null) {
            return false;
        }
        return label.equals("IconDataDragAndDrop");
    }

    IconData(long itemId) {
        this.itemId = itemId;
    }

    public final long getItemId() {
        return this.itemId;
    }

    public boolean matchesId(long id) {
        return getItemId() == id;
    }

    public boolean matchesKey(String key) {
        return false;
    }

    @Override
    public String toString() {
        return "IconData";
    }

    /**
     * Appends two items after the one newPlainText created in startDrag, so an icon clip holds
     * three items.
     */
    final void writeToClip(ClipData clip) {
        clip.addItem(new ClipData.Item("ItemId", String.valueOf(this.itemId)));
        clip.addItem(new ClipData.Item("ItemType", String.valueOf(getItemType())));
    }

    /**
     * Because type codes are layout ids, a fill item is one whose type is the fill layout;
     * isFillType makes the same check on the holder's view type.
     */
    public final boolean isFillItem() {
        return getItemType() == R.layout.recyclerview_fill;
    }
}
