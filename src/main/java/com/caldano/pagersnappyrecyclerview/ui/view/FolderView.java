/*
 * Runs the single folder overlay. Opening loads a folder's stored contents into a paging grid,
 * fades in a blurred backdrop and the title, and grows the floating panel out of the touch point.
 * Closing shrinks the panel toward an anchor supplied by a FolderListener; when that animation
 * ends, the folder is saved or deleted and all state is reset. The opening and closing flags block
 * overlapping transitions, and folderId holds -3 while nothing is open. During drags,
 * DragHostAdapter forwards events to the folder's adapter. Leaving the panel starts an
 * EdgeAutoScroller whose callback closes the folder. bind must run before any open, since it
 * supplies the database and the drag animator.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.util.EdgeAutoScroller;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.appmanager.iconorder.IconOrderDatabase;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.FolderData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconDragAdapter;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.List;

public class FolderView implements View.OnDragListener, EdgeAutoScroller.Listener {

    private static final String TAG = "FolderView";

    private IconDragAdapter folderAdapter;
    private RecyclerGridParams gridParams;
    private PagingRecyclerView folderRecycler;
    private RealtimeBlurView backgroundDim;
    private View folderFloat;
    private EditText titleEdit;
    private DragAnimator dragAnimator;
    private IconOrderDatabase folderManager;
    /**
     * Its dragInside flag lets the backdrop start auto-scrolling only for a drag that has already
     * been over the folder grid.
     */
    private final FolderDragListener containerDragListener = new FolderDragListener();
    private final ArraySet<FolderListener> listeners = new ArraySet<>();

    /**
     * Registered as the return host on every open, so drags started in the folder report back
     * here.
     */
    private final DragHostAdapter dragHost = new DragHostAdapter();

    /**
     * Top-left position of the floating panel, computed so that its center sits on a touch or
     * anchor point.
     */
    private float folderX;
    private float folderY;
    // -3 means that no folder is currently open
    private long folderId = -3;
    private View folderContainer;
    /**
     * opening is true from the start of the open animation until its end action runs. closing is
     * true from hideFolder until onFolderClosed.
     */
    private boolean opening = false;
    private boolean closing = false;
    /**
     * Set when a close comes from an uninstall; onFolderClosed then skips saving the folder's
     * contents.
     */
    private boolean clipDataSent = false;

    /**
     * The last listener, in set order, that accepted the open folder; cleared on close.
     */
    private FolderListener activeListener;
    /**
     * Its only callback, onAutoScroll, closes the folder, so a drag that lingers outside the panel
     * dismisses it.
     */
    private EdgeAutoScroller autoScroller = new EdgeAutoScroller(this, 800, false, false);

    public FolderView(View root) {
        folderContainer = root.findViewById(R.id.layFolderContainer);
        backgroundDim = (RealtimeBlurView) root.findViewById(R.id.folderBackgroundDim);
        folderFloat = root.findViewById(R.id.folderFloat);
        titleEdit = (EditText) root.findViewById(R.id.folderTitle);
        folderRecycler = (PagingRecyclerView) root.findViewById(R.id.folderRecyclerView);
        // gridParams is assigned inline here and must be set before the adapter below is built
        // from it.
        folderRecycler.setupGridLite(gridParams = RecyclerGridParams.fromArray(root.getContext(), R.array.app_folder_params));
        backgroundDim.setOnDragListener(this);
        backgroundDim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during either animation are ignored, so a close can't start mid-open.
                if (!closing && !opening) {
                    closeFolder();
                }
            }
        });
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears focus and hides the keyboard; the title is only read when the folder
                // is saved. Returning false for other actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "onEditorAction: done");
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });
        // Kept disabled and re-enabled only while a folder is open.
        folderContainer.setEnabled(false);
        folderAdapter = new IconDragAdapter(folderContainer.getContext(), gridParams, 1, dragHost);
        folderAdapter.setLabel("");
        folderRecycler.setAdapter(folderAdapter);
        folderRecycler.setOnDragListener(containerDragListener);
    }

    public void setFolderWidth(int width) {
        ((RelativeLayout.LayoutParams) folderContainer.getLayoutParams()).width = width;
    }

    /**
     * cellsX and cellsY are per-cell pixel sizes, e.g. 200 px cells across 4 columns give an 800
     * px wide grid.
     */
    public void changeRecyclerSize(int cellsX, int cellsY){
        Log.e(TAG, "changeRecyclerSize: "+gridParams.getRows());
        folderRecycler.getLayoutParams().width = cellsX * gridParams.getColumns();
        folderRecycler.getLayoutParams().height = cellsY * gridParams.getRows();
    }

    /**
     * Must be called before any open: openFolder and saveFolder use folderManager and
     * dragAnimator, which are null until then.
     */
    public void bind(RecyclerView.RecycledViewPool recycledViewPool, AppManager appManager, DragAnimator animator) {
        dragAnimator = animator;
        folderRecycler.setRecycledViewPool(recycledViewPool);
        folderAdapter.bind(appManager, animator, null);
        folderManager = appManager.getDatabase();
    }

    public void addListener(FolderListener listener) {
        listeners.add(listener);
    }

    public void showFolderForApp(AppData fakeContainer, PointF touchPoint) {
        if (opening || closing) {
            return;
        }
        // Turns the app into a new container; an id of -3 or lower is treated as failure, and the
        // folder stays closed.
        long id = folderManager.createContainer(fakeContainer.getItemId());

        if (id <= -3) {
            Log.e(TAG, "showFolder: FAILED TO CREATE FOLDER FOR " + fakeContainer.getItemId());
        } else {
            openFolder(id, touchPoint.x, touchPoint.y);
        }
    }

    public void showFolderForContainer(FolderData container, PointF touchPoint) {
        // Opens an existing folder by id; openFolder's transition guard still applies.
        openFolder(container.getItemId(), touchPoint.x, touchPoint.y);
    }

    private void openFolder(long folderId, final float touchX, final float touchY) {
        if (opening || closing) {
            return;
        }
        FolderData.StaticFolderData staticData = folderManager.loadFolder(folderId);
        folderAdapter.updateItems(staticData.toSparseArray(), folderId);
        titleEdit.setText(staticData.getTitle());
        // Set before the listener loop, so listeners and later saves see the new id.
        this.folderId = folderId;
        folderContainer.setVisibility(View.VISIBLE);
        folderContainer.setEnabled(true);
        folderContainer.setTranslationY(0);
        backgroundDim.setAlpha(0);
        backgroundDim.setBlurEnabled(true);
        backgroundDim.animate().setDuration(250).alpha(1);
        titleEdit.setAlpha(0);
        titleEdit.animate().setDuration(250).alpha(1);
        List<IconData> items = staticData.getPreviewItems();
        // Every accepting listener overwrites activeListener, so the last one to accept wins.
        for (FolderListener listener : listeners) {
            if (listener.acceptsFolder(folderId, staticData.getTitle(), items)) {
                activeListener = listener;
            }
        }
        dragAnimator.dragState.setReturnHost(dragHost);
        // the floating panel has not been laid out yet, so wait for its size
        if (folderFloat.getWidth() == 0) {
            // Hidden so the panel doesn't flash at its unscaled layout position before the posted
            // animation sets its scale to 0.
            folderFloat.setVisibility(View.INVISIBLE);
            folderFloat.post(new Runnable() {
                @Override
                public void run() {
                    folderFloat.setVisibility(View.VISIBLE);
                    animateOpen(touchX, touchY);
                }
            });
        } else {
            animateOpen(touchX, touchY);
        }
    }

    private void animateOpen(float touchX, float touchY) {
        // Centers the panel on the touch point, e.g. touch (540, 900) with a 600×700 panel gives
        // (240, 550). Animating translation back to 0 then grows the panel from there to its
        // laid-out spot.
        folderX = touchX - folderFloat.getWidth() / 2;
        folderY = touchY - folderFloat.getHeight() / 2;
        folderFloat.setScaleX(0);
        folderFloat.setScaleY(0);
        folderFloat.setAlpha(1);
        folderFloat.setX(folderX);
        folderFloat.setY(folderY);
        folderFloat.animate().withEndAction(new Runnable() {
            @Override
            public void run() {
                opening = false;
            }
        }).scaleX(1).scaleY(1).setDuration(250).translationX(0).translationY(0).setInterpolator(new OvershootInterpolator());
        // Set after the animation is queued; the end action clears it.
        opening = true;
    }

    public void closeFolder() {
        hideFolder(false);
    }

    /**
     * Every listener is queried, but only the first non-null anchor is used. If none returns one,
     * the panel shrinks toward the container's center.
     */
    private void hideFolder(boolean sendClipData) {
        if (closing) {
            return;
        }
        PointF point = null;
        for (FolderListener listener : listeners) {
            PointF listenerPoint = listener.getFolderAnchor(folderId);
            if (point == null) {
                point = listenerPoint;
            }
        }

        if (point == null) {
            Log.w(TAG, "hideFolder: no listener returned a valid point while closing the folder");
            point = new PointF(folderContainer.getWidth() / 2, folderContainer.getHeight() / 2);
        }
        // Target top-left that puts the shrunken panel's center on the anchor point.
        folderX = point.x - folderFloat.getWidth() / 2;
        folderY = point.y - folderFloat.getHeight() / 2;
        folderFloat.animate().scaleX(0.15f).scaleY(0.15f).alpha(0).x(folderX).y(folderY)
                .setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator()).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                onFolderClosed();
            }
        });
        backgroundDim.animate().setDuration(250).alpha(0);
        titleEdit.animate().setDuration(250).alpha(0);

        closing = true;
        clipDataSent = sendClipData;
    }

    /**
     * Runs after the close animation. A close caused by an uninstall skips the save; otherwise the
     * adapter's items are saved. folderId is reset last, because saveFolder still needs the real
     * id.
     */
    private void onFolderClosed() {
        if (clipDataSent) {
            if (activeListener != null) {
                Log.e(TAG, "onFolderClosed: this used to send clipdata to "+activeListener);
            }
        } else {
            saveFolder(folderAdapter.getItems());
        }
        clipDataSent = false;
        closing = false;
        folderContainer.setVisibility(View.GONE);
        folderContainer.setEnabled(false);
        folderContainer.setTranslationY(folderContainer.getHeight());
        folderAdapter.clearDragState();
        folderAdapter.updateItems(null, -3);
        folderRecycler.resetToFirstPage();
        activeListener = null;
        titleEdit.setText("");
        folderId = -3;
    }

    /**
     * Fill items are dropped before counting; fewer than two real icons destroys the container.
     * Example: one app plus fill cells deletes the folder. Otherwise the title and the unfiltered
     * list are stored.
     */
    private void saveFolder(List<IconData> iconDatas) {
        List<IconData> finalBuffer = new ArrayList<>();
        for (int i = 0; i < iconDatas.size(); i++) {
            if (!iconDatas.get(i).isFillItem()) {
                finalBuffer.add(iconDatas.get(i));
            }
        }

        if (finalBuffer.size() < 2) {
            if (!folderManager.destroyContainer(folderId)) {
                Log.e(TAG, "saveFolderAndNotifyListener: Failed to destroy container " + folderId);
            } else {
                Log.d(TAG, "saveFolderAndNotifyListener: destroyed container " + folderId);
            }
        } else if (folderId > -3) {
            String title = titleEdit.getText().toString();
            folderManager.saveContainerContent(folderId, iconDatas, title);
        }
        // Listeners always get the filtered list and a null ClipData, even when the container was
        // just destroyed.
        for (FolderListener listener : listeners) {
            listener.onFolderChanged(folderId, titleEdit.getText().toString(), finalBuffer, null);
        }
    }

    /**
     * The backdrop accepts only icon drags. Entering it after the drag has been over the grid
     * starts auto-scrolling, and leaving it stops scrolling. Every other event returns false.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            return IconData.isIconDrag(event);
        }
        if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED && containerDragListener.dragInside) {
            autoScroller.start(2);
        }
        if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
            autoScroller.stop();
        }
        return false;
    }

    private void stopAutoScroll() {
        autoScroller.stop();
    }

    public boolean isOpen() {
        // Any id of -1 or below counts as closed, and so does a folder that is in the middle of
        // closing.
        return folderId > -1 && !closing;
    }


    @Override
    public void onAutoScroll(int direction) {
        closeFolder();
    }

    @Override
    public String toString() {
        return FolderView.class.getSimpleName();
    }

    private class DragHostAdapter implements DragAnimator.DragSession.DragHost {

        @Override
        public void setReturnHost(DragAnimator.DragSession.DragHost currentHost) {
            folderAdapter.setReturnHost(currentHost);
        }

        @Override
        public void onDragLocation(float x, float y) {
            folderAdapter.onDragLocation(x, y);
        }

        @Override
        public void onDragEnter() {
            autoScroller.stop();
            folderAdapter.onDragEnter();
        }

        @Override
        public void onDragExit() {
            autoScroller.start(2);
            folderAdapter.onDragExit();
        }

        @Override
        public boolean onDrop(IconData redirectedItem, DragEvent dragEvent) {
            return folderAdapter.onDrop(redirectedItem, dragEvent);
        }

        @Override
        public boolean onDragEndAttempt(IconData item, DragEvent event) {
            // When no folder is open, drag ends are refused without consulting the adapter.
            return isOpen() && folderAdapter.onDragEndAttempt(item, event);
        }

        @Override
        public void onDragEnded() {
            stopAutoScroll();
            folderAdapter.onDragEnded();
        }

        @Override
        public String toString() {
            return "DragHost for " + folderAdapter;
        }

    }

    /**
     * dragInside is cleared only on ACTION_DRAG_ENDED, not on exit, so it stays true after the
     * drag leaves the grid. All events are still handled by folderRecycler.
     */
    private class FolderDragListener implements View.OnDragListener {
        boolean dragInside = false;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                dragInside = true;
            }
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                dragInside = false;
            }
            return folderRecycler.handleDragEvent(v, event);
        }
    }

    public interface FolderListener {
        void onFolderChanged(long folderId, String title, List<IconData> iconDatas, ClipData clipData);

        boolean acceptsFolder(long folderId, String title, List<IconData> iconDatas);

        PointF getFolderAnchor(long folderId);
    }

    /**
     * If the open folder was removed, it closes with sendClipData set, so its stale contents
     * aren't saved. If it was only updated, the adapter prunes the uninstalled apps and the folder
     * stays open.
     */
    public void onPackagesUninstalled(final AppManager.UninstallPayload payload) {
        for (FolderData.StaticFolderData folderData : payload.getRemovedFolders()) {
            if(folderData.getItemId()==folderId){
                hideFolder(true);
                return;
            }
        }
        for (FolderData.StaticFolderData folderData : payload.getUpdatedFolders()) {
            if(folderData.getItemId()==folderId){
                folderAdapter.onPackagesUninstalled(payload);
            }
        }
    }

    /**
     * Forwards app changes to the folder adapter whether or not a folder is open.
     */
    public void updateItems(List<AppData.ContainerAppData> updated) {
        folderAdapter.onAppUpdated(updated);
    }
}
