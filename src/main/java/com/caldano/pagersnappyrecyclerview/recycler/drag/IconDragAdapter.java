/*
 * Extends the icon grid adapter so icons can be dragged between cells. A long click lifts an item
 * and leaves an empty placeholder. The adapter then acts as the drag host that receives location,
 * drop and end callbacks from the shared drag state. As the finger moves, the inner helper finds
 * the cell under it; once the hover trigger reports a side, it shifts the empty slot beside that
 * cell or opens a folder on it. Holder references carry the state: pendingTarget is the gap the
 * item will fill and hoverTarget is the cell under the finger. On drop the item fills the gap and
 * animates in from the drop point. When the drag ends, the gap is pushed to the end of its page
 * and the layout is saved.
 */
package com.caldano.pagersnappyrecyclerview.recycler.drag;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.View;
import android.widget.Toast;

import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.hover.HoverTrigger;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator.DragSession;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator.DragSession.DragHost;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconData.IconViewHolder;
import com.caldano.pagersnappyrecyclerview.ui.view.FolderView;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IconDragAdapter extends AppGridAdapter implements View.OnDragListener, DragSession.DragHost {

    /**
     * Splits a cell into left and right halves only, so no center action can occur. Used by
     * default, and while a folder is being dragged.
     */
    private static class HalfSideDetector extends SideDetector {

        private HalfSideDetector() {
        }

        @Override
        int getSide(PointF point, Rect rect) {
            // With left 100 and width 200 the split is at x 200: x 150 gives left (1) and x 250
            // gives right (4).
            if (point.x < rect.left + (rect.width() / 2)) {
                return 1;
            }
            return 4;
        }
    }

    private static class ThirdSideDetector extends SideDetector {

        private ThirdSideDetector() {
        }

        /**
         * Adds a center band for folder actions. With left 0 and width 300 (width / 3 is 100), x
         * below 100 is left, x below 200 is center, and anything else is right. Integer division
         * puts any remainder into the center band: with width 301 the center spans 100 to 200.
         */
        @Override
        int getSide(PointF point, Rect rect) {
            if (point.x < rect.left + (rect.width() / 3)) {
                return 1;
            }
            if (point.x < rect.right - (rect.width() / 3)) {
                return 2;
            }
            return 4;
        }
    }

    // Maps a point inside a cell to a side code: 1 left, 2 center, 4 right.
    private static abstract class SideDetector {
        abstract int getSide(PointF pointF, Rect rect);
    }

    /**
     * Tracks which cell the drag is over and turns the side reported back through onSideChanged
     * into a move of the gap or a folder action.
     */
    private class DraggedOverHelper implements HoverTrigger.Listener {
        private final HoverTrigger hoverTrigger = new HoverTrigger(this);
        private SideDetector sideDetector = new HalfSideDetector();
        /**
         * The cell currently under the finger; also reported through collectHolders.
         */
        private HolderRef target;
        private PointF touchPoint = new PointF();

        DraggedOverHelper() {
        }

        /**
         * Stops at the first registered holder whose rect contains the point and returns true,
         * highlighting that cell if it is new. When no holder contains the point, all hover state
         * and the pending trigger are cleared.
         */
        boolean updateTouch(float x, float y) {
            this.touchPoint.set(x, y);
            Iterator<IconViewHolder> it = IconDragAdapter.this.holders.iterator();
            while (it.hasNext()) {
                IconViewHolder holder = it.next();
                if (trackHolder(holder, this.touchPoint)) {
                    if (IconDragAdapter.this.hoverTarget == null || !IconDragAdapter.this.hoverTarget.matchesHolder(holder)) {
                        IconDragAdapter.this.onDragEntered(holder);
                    }
                    return true;
                }
            }
            IconDragAdapter.this.clearDragState();
            return false;
        }

        /**
         * Switching to a different cell hides the old cell's highlight and cancels the trigger, so
         * a move fires only for the cell now under the finger. The side is recomputed and passed
         * on for every location event inside the cell.
         */
        boolean trackHolder(IconViewHolder holder, PointF point) {
            Rect rect = new Rect();
            holder.itemView.getHitRect(rect);
            if (!IconDragAdapter.containsPoint(rect, point)) {
                return false;
            }
            if (this.target == null) {
                this.target = new HolderRef(holder);
            } else if (!this.target.matchesHolder(holder)) {
                if (this.target.hasHolder()) {
                    this.target.getHolder().hideHighlight();
                }
                this.target = new HolderRef(holder);
                this.hoverTrigger.cancel();
            }
            this.hoverTrigger.trigger(this.sideDetector.getSide(point, rect));
            return true;
        }

        /**
         * Moves the gap beside the hovered cell on its left. The gap's current index comes from
         * pendingTarget, or else from the first empty slot on the current page. When the gap lies
         * before the cell, the destination steps back one (gap 2, cell 5 gives 4), unless the cell
         * is in the first column.
         */
        private void moveLeft() {
            if (this.target.hasHolder()) {
                int targetIndex;
                if (IconDragAdapter.this.pendingTarget != null) {
                    targetIndex = IconDragAdapter.this.pendingTarget.getPosition();
                } else {
                    targetIndex = IconDragAdapter.this.findEmptySlot(IconDragAdapter.this.getCurrentPage(), false);
                }
                int position = this.target.getHolder().getAdapterPosition();
                if (targetIndex < position && !IconDragAdapter.this.pageLayout.isFirstColumn(position)) {
                    position--;
                }
                if (IconDragAdapter.this.moveItem(position) && this.target.hasHolder()) {
                    this.target.getHolder().hideHighlight();
                }
            }
        }

        /**
         * A fill cell has nothing to open, so the center acts like a left move there; any other
         * cell goes to showFolder. Without a folder manager the error is logged, but the method
         * still continues.
         */
        private void doCenterDragAction() {
            if (IconDragAdapter.this.folderManager == null) {
                Log.e("IconAdapterDrag", "doCenterDragAction (" + IconDragAdapter.this.label + "): No folder manager - how did we manage to get here?");
            }
            IconViewHolder holder = this.target.getHolder();
            if (holder == null) {
                return;
            }
            if (holder.isFillType()) {
                moveLeft();
            } else {
                IconDragAdapter.this.showFolder(holder);
            }
        }

        /**
         * Mirror of moveLeft: when the gap lies after the cell, the destination steps forward one
         * (gap 9, cell 5 gives 6), unless the cell is in the last column.
         */
        private void moveRight() {
            if (!this.target.hasHolder()) {
                return;
            }
            int position = this.target.getHolder().getAdapterPosition();
            int targetPosition = IconDragAdapter.this.pendingTarget != null ? IconDragAdapter.this.pendingTarget.getPosition() : IconDragAdapter.this.findEmptySlot(IconDragAdapter.this.getCurrentPage(), false);
            if (targetPosition > position && !IconDragAdapter.this.pageLayout.isLastColumn(position)) {
                position++;
            }
            if (IconDragAdapter.this.moveItem(position) && this.target.hasHolder()) {
                this.target.getHolder().hideHighlight();
            }
        }

        /**
         * Called from clearDragState, so leaving every cell also drops any pending side action.
         */
        private void reset() {
            this.hoverTrigger.cancel();
            this.touchPoint.set(0.0f, 0.0f);
            this.target = null;
        }

        @Override
        public void onSideChanged(int side) {
            switch (side) {
                case 0:
                    Log.e("IconAdapterDrag", "DraggedOverHelper: drag run: runnable should not fire with SIDE_NONE");
                    return;
                case 1:
                    moveLeft();
                    return;
                case 2:
                    doCenterDragAction();
                    return;
                case 4:
                    moveRight();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Drop points, keyed by the adapter position where an item was placed. registerHolder consumes
     * an entry to animate the new view from that point.
     */
    private SparseArray<PointF> dragOffsets = new SparseArray<>();
    /**
     * Offset animations not yet run, keyed by view, so that unregisterHolder can remove them.
     */
    private final HashMap<View, Runnable> offsetAnimations = new HashMap<>();
    private final DraggedOverHelper dragHelper = new DraggedOverHelper();
    /**
     * Host handed to the shared drag state: this adapter, unless the first constructor supplies
     * another.
     */
    private DragHost dragListener = this;
    private HolderRef hoverTarget;
    /**
     * Position of the empty slot the dragged item will fill; null when no gap is known.
     */
    private HolderRef pendingTarget;
    private HolderRef folderTarget;
    private boolean titlesHidden;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((IconViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        this.bindHolderWithPayloads((IconViewHolder) holder, position, payloads);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        this.registerHolder((IconViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        this.unregisterHolder((IconViewHolder) holder);
    }

    /**
     * Edges are inclusive, so a point on the border between two adjacent cells lies in both, and
     * updateTouch takes whichever holder it meets first.
     */
    static boolean containsPoint(Rect rect, PointF p) {
        return rect.left <= p.x && rect.right >= p.x && rect.top <= p.y && rect.bottom >= p.y;
    }

    public IconDragAdapter(Context context, RecyclerGridParams params, int mode, DragHost dragListener) {
        super(context, params, mode);
        this.dragListener = dragListener;
    }

    public IconDragAdapter(Context context, RecyclerGridParams params, int mode, boolean titlesHidden) {
        super(context, params, mode);
        this.titlesHidden = titlesHidden;
    }

    /**
     * A view that attaches at the hovered position is highlighted again and becomes the hover
     * reference. If it is a fill cell, it also becomes the gap.
     */
    @Override
    public void registerHolder(IconViewHolder holder) {
        super.registerHolder(holder);
        if (this.hoverTarget != null && holder.getAdapterPosition() == this.hoverTarget.getPosition()) {
            onDragEntered(holder);
            this.hoverTarget = new HolderRef(holder);
            if (holder.isFillType()) {
                this.pendingTarget = this.hoverTarget;
            }
        }
        int adapterPosition = holder.getAdapterPosition();
        if (this.dragOffsets.indexOfKey(adapterPosition) > -1) {
            // Fill views get no offset animation; the stored point is discarded.
            if (holder.isFillType()) {
                this.dragOffsets.remove(adapterPosition);
                return;
            }
            // The view is first shifted so its center sits at the drop point, then animated back
            // to zero translation. A drop at x 500 on a view with left 300 and width 100 gives
            // translationX 500 - 300 - 50 = 150. The work is posted, so it runs after this call
            // returns.
            final PointF offset = this.dragOffsets.get(adapterPosition);
            this.dragOffsets.remove(adapterPosition);
            final View view = holder.itemView;
            Runnable offsetAnimation = new Runnable() {
                @Override
                public void run() {
                    view.setTranslationX(offset.x - view.getLeft() - view.getWidth() / 2);
                    view.setTranslationY(offset.y - view.getTop() - view.getHeight() / 2);
                    view.animate().translationX(0.0f).translationY(0.0f).setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
                }
            };
            this.offsetAnimations.put(view, offsetAnimation);
            view.post(offsetAnimation);
        }
    }

    /**
     * Keeps the hover reference but clears its view, so registerHolder can restore it. Also undoes
     * any offset animation, so a recycled view does not reappear displaced.
     */
    @Override
    public void unregisterHolder(IconViewHolder holder) {
        if (this.hoverTarget != null && this.hoverTarget.matchesHolder(holder)) {
            holder.hideHighlight();
            this.hoverTarget.clearHolder();
        }
        holder.itemView.removeCallbacks(this.offsetAnimations.remove(holder.itemView));
        holder.itemView.setTranslationX(0.0f);
        holder.itemView.setTranslationY(0.0f);
        holder.itemView.animate().cancel();
        super.unregisterHolder(holder);
    }

    /**
     * A bound folder view switches on the center band, which opens folders.
     */
    @Override
    public void bind(AppManager appManager, DragAnimator animator, FolderView folderView) {
        super.bind(appManager, animator, folderView);
        if (folderView != null) {
            this.dragHelper.sideDetector = new ThirdSideDetector();
        }
    }

    /**
     * The superclass handler runs only when the drag controller is not animating, but the drag
     * below starts either way. Fill cells cannot be dragged. If the platform refuses the drag,
     * nothing changes. Otherwise the cell is replaced by an EmptyData with the same id, becomes
     * both the hover cell and the gap, and the item is marked removed in the database.
     */
    @Override
    void onLongClickHolder(IconViewHolder holder, int... action) {
        if (!this.dragController.isAnimating()) {
            super.onLongClickHolder(holder, action);
        }
        int holderPosition = holder.getLayoutPosition();
        if (!holder.isFillType()) {
            IconData data = this.items.get(holderPosition);
            IconData removed = new EmptyData(data.getItemId());
            if (holder.startDrag(data) == null) {
                Log.w("IconAdapterDrag", "onLongClickViewHolder (" + this.label + "): Failed to start a drag!!");
                return;
            }
            this.dragController.dragState.startDrag(this.dragListener, data);
            this.items.set(holderPosition, removed);
            notifyItemChanged(holderPosition);
            this.hoverTarget = new HolderRef(holder);
            this.pendingTarget = this.hoverTarget;
            this.appManager.getDatabase().markRemoved(data.getItemId());
            // A dragged folder switches off the center band; persistLayout switches it back on.
            if (this.folderManager != null && data.getItemType() == R.layout.recyclerview_folder) {
                this.dragHelper.sideDetector = new HalfSideDetector();
            }
        }
    }

    @Override
    public void bindHolderWithPayloads(IconViewHolder holder, int position, List<Object> payloads) {
        holder.setTitleHidden(this.titlesHidden);
        super.bindHolderWithPayloads(holder, position, payloads);
    }

    @Override
    public void bindHolder(IconViewHolder holder, int position) {
        holder.setTitleHidden(this.titlesHidden);
        super.bindHolder(holder, position);
    }

    /**
     * Always accepts, whatever the superclass returns.
     */
    @Override
    public boolean acceptsFolder(long folderId, String folderName, List<IconData> list) {
        super.acceptsFolder(folderId, folderName, list);
        return true;
    }

    @Override
    public PointF getFolderAnchor(long folderId) {
        if (this.folderManager != null) {
            this.dragController.dragState.setReturnHost(this.dragListener);
        }
        return super.getFolderAnchor(folderId);
    }

    @Override
    public void onFolderChanged(long folderId, String folderName, List<IconData> list, ClipData clip) {
        if (this.folderTarget != null) {
            this.hoverTarget = this.folderTarget;
        }
        if (list != null) {
            super.onFolderChanged(folderId, folderName, list, clip);
        }
        // Once the folder update is applied, a drag state that is no longer dragging means the gap
        // will not be filled, so it is pushed to the end of its page.
        if (!this.dragController.dragState.isDragging()) {
            abandonLastSpace();
        }
    }

    private void finishDrag() {
        abandonLastSpace();
        persistLayout();
    }

    /**
     * Drops the item at a point. If no cell is hovered, the point is looked up first; failing
     * that, position 0 is used only when all items fit on one page. When there is no gap, or the
     * gap is on a different page from the hovered cell, a gap is made at the end of the hovered
     * cell's page. The point is kept for the landing animation unless it is (0, 0), which onDrop
     * passes when there is no event.
     */
    private boolean placeItem(IconData what, float x, float y) {
        if (this.folderManager != null && this.folderManager.isOpen()) {
            return false;
        }
        int targetIndex = this.pendingTarget != null ? this.pendingTarget.getPosition() : -1;
        if (this.hoverTarget == null) {
            this.dragHelper.updateTouch(x, y);
        }
        int position = this.hoverTarget != null ? this.hoverTarget.getPosition() : this.items.size() <= this.pageLayout.getCellsPerPage() ? 0 : -1;
        if (targetIndex < 0 && position < 0) {
            return false;
        }
        if (targetIndex < 0 || (position > -1 && !this.pageLayout.isSamePage(targetIndex, position))) {
            targetIndex = this.pageLayout.getPageEndOf(position);
            fillGap(targetIndex);
        }
        int placedPosition = placeItem(what, targetIndex);
        if (placedPosition > -1 && (x != 0.0f || y != 0.0f)) {
            this.dragOffsets.put(placedPosition, new PointF(x, y));
        }
        return placedPosition > -1;
    }

    /**
     * Writes the item into an empty slot near targetIndex and returns that slot. Returns -1 when
     * the index is out of range, no slot is found, a folder is dropped without a folder manager,
     * or the database refuses the item. A fill cell at the target makes the search look before it;
     * otherwise findEmptySlot searches from the target.
     */
    private int placeItem(IconData data, int targetIndex) {
        if (data == null || targetIndex < 0 || targetIndex >= this.items.size()) {
            return -1;
        }
        int emptyIndex;
        if (this.items.get(targetIndex).isFillItem()) {
            emptyIndex = findSlotBefore(targetIndex);
        } else {
            emptyIndex = findEmptySlot(targetIndex, true);
        }
        if (emptyIndex < 0) {
            return emptyIndex;
        }
        if (data.getItemType() != R.layout.recyclerview_folder || this.folderManager != null) {
            if (this.appManager.getDatabase().canDrag(data)) {
                this.items.set(emptyIndex, data);
                notifyItemChanged(emptyIndex);
                this.pendingTarget = null;
                return emptyIndex;
            }
            Toast.makeText(getContext(), "App was uninstalled during drag event.", Toast.LENGTH_SHORT).show();
            this.pendingTarget = null;
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Puts the item back when a drag ends; refused while a folder is open. The return slot is the
     * gap, else the hovered cell, else the end of the current page. Without a gap, one is first
     * made at the end of that slot's page. If placing there fails, the event's drop point is
     * tried.
     */
    private boolean onDragCancelled(IconData data, DragEvent event) {
        if (this.folderManager == null || !this.folderManager.isOpen()) {
            int returnIndex;
            if (this.pendingTarget != null) {
                returnIndex = this.pendingTarget.getPosition();
            } else if (this.hoverTarget != null) {
                returnIndex = this.hoverTarget.getPosition();
            } else {
                returnIndex = this.pageLayout.getPageEnd(getCurrentPage());
            }
            if (this.pendingTarget == null) {
                fillGap(returnIndex);
            }
            if (placeItem(data, returnIndex) > -1) {
                Log.d("IconAdapterDrag", "internalOnCancelDragEvent (" + this.label + "): restored drag in " + this.groupId);
                return true;
            } else if (event != null) {
                return placeItem(data, event.getX(), event.getY());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Pulls the gap to the last cell of the page that holds start.
     */
    private void fillGap(int start) {
        moveItem(this.pageLayout.getPageEndOf(start));
    }

    /**
     * Moves the highlight to a new cell; re-entering the same cell does nothing. A fill cell
     * becomes the gap when none is set yet.
     */
    private void onDragEntered(IconViewHolder holder) {
        if (holder == null) {
            Log.e("IconAdapterDrag", "onDragEnteredViewHolder (" + this.label + "): Missing viewholder on drag!");
            return;
        }
        if (this.hoverTarget != null) {
            if (this.hoverTarget.matchesHolder(holder)) {
                return;
            }
            if (this.hoverTarget.hasHolder()) {
                this.hoverTarget.getHolder().hideHighlight();
            }
        }
        if (this.pendingTarget == null && holder.isFillType()) {
            this.pendingTarget = new HolderRef(holder);
        }
        this.hoverTarget = new HolderRef(holder);
        holder.showHighlight();
    }

    /**
     * Moves the gap to position and returns false when nothing moved. The gap is taken from
     * pendingTarget, or else found by findEmptySlot searching from position.
     */
    private boolean moveItem(int position) {
        int fromPos;
        if (this.pendingTarget != null) {
            fromPos = this.pendingTarget.getPosition();
        } else {
            fromPos = findEmptySlot(position, true);
        }
        if (position < 0 || fromPos == position) {
            if (position < 0) {
                Log.w("IconAdapterDrag", "moveItem (" + this.label + "): Failed to move item: one of the positions is invalid: old:" + fromPos + " new:" + position);
            }
            return false;
        }
        // A gap is not carried across pages. The old gap is sent to the end of its own page, and a
        // free slot on the target page is used instead, with a page added if none is free. After a
        // page is added, fromPos is the first cell of the last page: with 20 cells per page and 60
        // items, that is 40.
        if (fromPos < 0 || !this.pageLayout.isSamePage(fromPos, position)) {
            if (this.pendingTarget != null && this.pendingTarget.getPosition() != position) {
                abandonLastSpace();
            }
            fromPos = findEmptySlot(position, false);
            if (fromPos < 0) {
                if (!tryAddPage()) {
                    this.pendingTarget = null;
                    return false;
                }
                fromPos = getItemCount() - this.pageLayout.getCellsPerPage();
            }
            this.pendingTarget = new HolderRef(fromPos);
        }
        moveItem(fromPos, position);
        if (this.pendingTarget != null) {
            if (this.pendingTarget.hasHolder()) {
                this.pendingTarget.getHolder().hideHighlight();
            }
        } else {
            this.pendingTarget = new HolderRef(position);
        }
        return true;
    }

    /**
     * The hover reference is dropped only while it still has a view; a detached one keeps its
     * position for registerHolder.
     */
    public void clearDragState() {
        if (this.hoverTarget != null && this.hoverTarget.hasHolder()) {
            this.hoverTarget.getHolder().hideHighlight();
            this.hoverTarget = null;
        }
        this.dragHelper.reset();
    }

    /**
     * Ends a drag by clearing every reference and restoring the center band when folders are
     * supported. Empty item lists are not saved.
     */
    private void persistLayout() {
        clearDragState();
        this.hoverTarget = null;
        this.pendingTarget = null;
        if (this.folderManager != null) {
            this.dragHelper.sideDetector = new ThirdSideDetector();
        }
        if (getItemCount() > 0 && this.groupId > -3) {
            this.appManager.getDatabase().saveContainerContent(this.groupId, this.items, null);
        }
    }

    /**
     * Sends a gap inside the item range to the last cell of its page, so empty space collects at
     * page ends; a gap outside the range is ignored.
     */
    private void abandonLastSpace() {
        if (this.pendingTarget == null || this.pendingTarget.getPosition() < 0 || this.pendingTarget.getPosition() >= getItemCount()) {
            return;
        }

        int pageEnd = this.pageLayout.getPageEndOf(this.pendingTarget.getPosition());
        if (pageEnd < getItemCount()) {
            moveItem(this.pendingTarget.getPosition(), pageEnd);
        } else {
            Log.e("IconAdapterDrag", "abandonLastSpace: cannot move last space? " + pageEnd + " >= " + getItemCount());
        }
    }

    /**
     * Passes the drag references on, together with the list the superclass builds.
     */
    @Override
    ArrayList<HolderRef> collectHolders(ArrayList<HolderRef> references) {
        if (this.pendingTarget != null) {
            references.add(this.pendingTarget);
        }
        if (this.hoverTarget != null) {
            references.add(this.hoverTarget);
        }
        if (this.dragHelper.target != null) {
            references.add(this.dragHelper.target);
        }
        return super.collectHolders(references);
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        return this.dragController.dragState.onDrag(this.dragListener, event);
    }

    @Override
    public void onDragEnter() {
    }

    @Override
    public void onDragLocation(float x, float y) {
        this.dragHelper.updateTouch(x, y);
    }

    @Override
    public void onDragExit() {
        clearDragState();
    }

    @Override
    public boolean onDrop(IconData what, DragEvent event) {
        Log.d("IconAdapterDrag", "onDropDragEventItem: " + this + " got the item dropped!");
        // A missing event gives (0, 0), which placeItem treats as having no drop point.
        float x = event == null ? 0.0f : event.getX();
        float y = event != null ? event.getY() : 0.0f;
        return placeItem(what, x, y);
    }

    @Override
    public boolean onDragEndAttempt(IconData what, DragEvent event) {
        if (this.items == null) {
            return false;
        }
        return onDragCancelled(what, event);
    }

    @Override
    public void onDragEnded() {
        finishDrag();
    }

    @Override
    public void setReturnHost(DragHost host) {
    }

    @Override
    public String toString() {
        return IconDragAdapter.class.getSimpleName() + " (" + this.label + ")";
    }
}
