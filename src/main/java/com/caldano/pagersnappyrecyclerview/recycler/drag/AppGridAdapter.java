/*
 * Drives a paged grid of app icons, folders and empty cells for a RecyclerView. One flat list
 * holds every cell, page after page of pageLayout's cells-per-page, with empty placeholders
 * padding the gaps. updateItems builds that list from a sparse position map, and whole pages can
 * be appended or trimmed at the end. bind stores the AppManager, DragAnimator and optional
 * FolderView and registers the adapter with each, and clicks, drags and icon callbacks rely on
 * what it stores. The slot of the folder being shown is tracked by a HolderRef that moveItem keeps
 * in step and the FolderView callbacks read. Icon loads and package events arrive as targeted item
 * changes, with icon-only changes sent as IconUpdate payloads.
 */
package com.caldano.pagersnappyrecyclerview.recycler.drag;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.caldano.pagersnappyrecyclerview.ads.DialerAdActivity;
import com.caldano.pagersnappyrecyclerview.appmanager.AppIconLoader;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.recycler.DragAnimator;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconData.IconViewHolder;
import com.caldano.pagersnappyrecyclerview.ui.view.EditBubbleView;
import com.caldano.pagersnappyrecyclerview.ui.view.FolderView;
import com.caldano.pagersnappyrecyclerview.util.SyncArrayList;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Listens to the icon loader for loaded and removed icons, and to the FolderView for folder
 * creation, anchoring and changes to the folder's contents.
 */
public class AppGridAdapter extends RecyclerView.Adapter implements AppIconLoader.IconListener, FolderView.FolderListener {
    private final Context context;
    /**
     * Every cell of every page in display order, empty cells included; stays null until
     * updateItems runs, and getItemCount reads that as zero.
     */
    SyncArrayList<IconData> items;
    final RecyclerGridParams pageLayout;
    /**
     * Only holders whose views are currently attached, added and removed by the attach and detach
     * callbacks; setDragOffset, refreshHolders and HolderRef lookups iterate it.
     */
    List<IconData.IconViewHolder> holders = new ArrayList<>();
    DragAnimator dragController;
    AppManager appManager;
    PagingRecyclerView pagingView;
    public String label = "";
    /**
     * Set by updateItems; onAppInstalled throws unless it is -1, and findItemIndex, when no
     * FolderView is bound, rejects items with a container id of zero or more while this is
     * negative.
     */
    long groupId = -3L;
    /**
     * Non-null only between showFolder and a completed onFolderChanged; positions here follow
     * moveItem.
     */
    HolderRef openFolder;
    FolderView folderManager;
    /**
     * tryAddPage works only in modes 2 and 3 and tryAddPageAtEnd only in modes 1 and 3; in any
     * other mode neither adds a page.
     */
    private int mode = 0;
    private static final String logTag = "AppGridAdapter";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((IconData.IconViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolderWithPayloads((IconData.IconViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        registerHolder((IconData.IconViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        unregisterHolder((IconData.IconViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((IconData.IconViewHolder) holder);
    }

    public AppGridAdapter(Context context, RecyclerGridParams pageLayout, int mode) {
        this.context = context;
        this.pageLayout = pageLayout;
        this.mode = mode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void updateItems(SparseArray<IconData> items, long groupId) {
        // groupId is stored before the rebuild so the full refresh that follows already sees it.
        this.groupId = groupId;
        rebuildItems(items);
        notifyDataSetChanged();
    }

    public void bind(AppManager appManager, DragAnimator dragController, FolderView folderManager) {
        this.appManager = appManager;
        appManager.getIconLoader().addListener(this);
        this.dragController = dragController;
        dragController.addListener(this);
        this.folderManager = folderManager;
        // With no FolderView, showFolder refuses to open and findItemIndex locates items by their
        // stored position instead of by id.
        if (folderManager != null)
            folderManager.addListener(this);
    }

    public ArrayList<IconData> getItems() {
        // Hands out the live list, so callers' changes bypass the notify calls.
        return items;
    }

    public boolean tryAddPage() {
        if (mode != 2 && mode != 3)
            return false;
        return createPage();
    }

    protected boolean tryAddPageAtEnd() {
        if (mode != 1 && mode != 3)
            return false;
        return createPage();
    }

    private boolean createPage() {
        // Refusing while the last page is blank keeps at most one trailing empty page.
        if (isLastPageEmpty())
            return false;
        int totalItems = getItemCount();
        // The new page starts where the next cell would go; with 20 cells per page and 40 items,
        // getPage(40) gives the third page and cells 40 to 59 are appended.
        int nextPageNumber = pageLayout.getPage(totalItems);

        int startPosition = pageLayout.getPageStart(nextPageNumber);

        for (int i = 0; i < pageLayout.getCellsPerPage(); i++) {
            items.add(new EmptyData(startPosition + i));
        }

        notifyItemRangeInserted(startPosition, pageLayout.getCellsPerPage());
        Log.d(logTag, "doCreateNewPage: " + nextPageNumber);
        return true;
    }

    public boolean removePage() {
        if (!isLastPageEmpty())
            return false;

        // With 20 cells per page and 40 items this is 19, so the loop removes indexes 39 down to
        // 20 and the notification covers 20 cells starting at 20.
        int firstPositionToRemove = getItemCount() - 1 - pageLayout.getCellsPerPage();
        int lastPositionToRemove = firstPositionToRemove + pageLayout.getCellsPerPage();

        for (int p = lastPositionToRemove; p > firstPositionToRemove; p--) {
            items.remove(p);
        }
        notifyItemRangeRemoved(firstPositionToRemove + 1, pageLayout.getCellsPerPage());

        // Only the open-folder ref is collected; if its position falls in the checked range its
        // cached holder is dropped so the next lookup searches by position.
        ArrayList<HolderRef> refs = collectHolders(new ArrayList<HolderRef>());

        for (HolderRef ref : refs) {
            if (ref.getPosition() >= firstPositionToRemove && ref.getPosition() < lastPositionToRemove)
                ref.clearHolder();
        }

        return true;
    }

    private boolean isLastPageEmpty() {
        // A single page is never reported empty, so removePage always leaves at least one page.
        if (getItemCount() <= pageLayout.getCellsPerPage())
            return false;

        int firstPositionToCheck = getItemCount() - 1 - pageLayout.getCellsPerPage();
        int lastPositionToCheck = firstPositionToCheck + pageLayout.getCellsPerPage();

        // Walks the last cellsPerPage cells from the end; any non-fill cell means the page is in
        // use.
        for (int p = lastPositionToCheck; p > firstPositionToCheck; p--) {
            if (!items.get(p).isFillItem())
                return false;
        }

        return true;
    }

    private void rebuildItems(SparseArray<IconData> associativeItems) {
        if (items == null)
            items = new SyncArrayList<>();
        else
            items.clear();

        // A null map leaves zero items, while an empty map gives one blank page.
        if (associativeItems == null)
            return;

        if (associativeItems.size() < 1) {
            for (int i = 0; i < pageLayout.getCellsPerPage(); i++) {
                items.add(new EmptyData(i));
            }
            return;
        }

        int p = 0;
        // SparseArray keys come back in ascending order, so each item lands at its key after empty
        // cells pad the list up to it; keys 0 and 3 give item, empty, empty, item.
        for (int m = 0; m < associativeItems.size(); m++) {
            int currentIndex = associativeItems.keyAt(m);

            while (items.size() < currentIndex) {
                items.add(new EmptyData(items.size()));
            }


            items.add(associativeItems.valueAt(m));

            p = currentIndex;

        }

        // p is the last key, so only the page holding the last item is padded; with 20 cells and p
        // = 3, 16 empties follow.
        fillGap(p);
    }

    // Pads the rest of the page containing position p with empty slots.
    private void fillGap(int p) {
        // For non-negative p this lies between 0 and cellsPerPage - 1; it reaches cellsPerPage
        // only when p % cellsPerPage is -1, e.g. p = -1, and the check turns that into no padding.
        int itemsRemaining = pageLayout.getCellsPerPage() - 1 - (p % pageLayout.getCellsPerPage());
        if (itemsRemaining == pageLayout.getCellsPerPage()) {
            itemsRemaining = 0;
        }

        for (int k = 0; k < itemsRemaining; k++) {
            // Each padding cell gets k, its offset within the padding, rather than its list index.
            items.add(new EmptyData(k));
        }
    }

    public IconData.IconViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the layout resource id returned by getItemType, so it is inflated
        // directly.
        View v = LayoutInflater.from(context).inflate(viewType, parent, false);
        return createHolder(v, viewType);
    }

    private IconData.IconViewHolder createHolder(View v, int viewType) {
        switch (viewType) {
            case R.layout.recyclerview_app: {
                return new AppData.AppViewHolder(v);
            }
            case R.layout.recyclerview_folder: {
                return new FolderData.FolderViewHolder(v);
            }
            // Any layout other than the app or folder cell gets an empty-cell holder.
            default: {
                return new EmptyData.EmptyViewHolder(v);
            }
        }
    }

    public void bindHolder(IconData.IconViewHolder holder, int position) {
        holder.bind(this, items.get(position), position);
        // Reattaching the drag controller on every bind lets a recycled holder pick up the current
        // drag state.
        holder.onAttachRecycler(dragController);
    }

    public void bindHolderWithPayloads(IconData.IconViewHolder holder, int position, List<Object> payloads) {
        // Without payloads this is a full rebind; with payloads only IconUpdate entries are
        // applied and any other payload type is ignored.
        if (payloads.isEmpty()) {
            bindHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof IconUpdate) {
                    holder.onIconUpdate((IconUpdate) payload, items.get(position));
                }
            }
        }
    }

    public void registerHolder(IconData.IconViewHolder holder) {
        holders.add(holder);
    }

    public void unregisterHolder(IconData.IconViewHolder holder) {
        holders.remove(holder);
    }

    public void recycleHolder(IconData.IconViewHolder holder) {
        holder.onRecycled();
    }

    Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    /**
     * The optional action distinguishes a plain tap (none) from a menu action, where 0 means
     * uninstall and other values do nothing for apps.
     */
    void onClickHolder(IconViewHolder holder, int... action) {
        IconData data = items.get(holder.getAdapterPosition());
        // A plain tap while the drag animator runs only ends that mode, adding an EditBubbleView
        // on the root view when an app was tapped; taps with an action skip this branch even while
        // animating.
        if (dragController.isAnimating() && action.length < 1) {
            dragController.stop();
            if (!holder.isFillType() && data.getItemType() == R.layout.recyclerview_app) {
                AppData appData = (AppData) data;
                ((ViewGroup) holder.itemView.getRootView()).
                        addView(new EditBubbleView(getContext(), holder, pageLayout,
                                appData.getItemId(), appData.getPackageName(), appData.getClassName()));

            }
        } else {
            // Folder cells open whatever the action; fill cells fall through both checks and do
            // nothing.
            if (data.getItemType() == R.layout.recyclerview_folder) {
                showFolder(holder);
            } else if (data.getItemType() == R.layout.recyclerview_app) {
                AppData appData = (AppData) data;
                if (action.length < 1) {
                    openApp(appData);
                } else {
                    if (action[0] == 0)
                        uninstallApp(appData);
                }
            }
        }
    }

    private void openApp(AppData data) {
        Answers.getInstance().logCustom(new CustomEvent("App Open")
                .putCustomAttribute("package name", data.getPackageName()));
        // When this check fails the method returns before the finally block, so a running drag
        // animation is left alone.
        if (!DialerAdActivity.canOpenApp(context, data))
            return;
        Log.e(logTag, "open app: " + data.getPackageName());
        ComponentName name = new ComponentName(data.getPackageName(), data.getClassName());
        Intent intent = Intent.makeMainActivity(name);
        // The flag lets startActivity launch from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Crashlytics.log(data.getPackageName());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "App is not installed.", Toast.LENGTH_SHORT).show();
        } finally {
            // Runs after both a successful launch and the not-installed toast.
            if (dragController.isAnimating())
                dragController.stop();
        }
    }

    private void uninstallApp(AppData appData) {
        // ACTION_DELETE with a package: URI asks the system to uninstall that package; a missing
        // handler is only printed.
        Uri packageUri = Uri.parse("package:" + appData.getPackageName());
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        try {
            context.startActivity(uninstallIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    void onLongClickHolder(IconViewHolder holder, int... action) {
        // Any long press starts drag mode, whatever the holder or action.
        dragController.start();
    }

    /**
     * Repeated adjacent swaps shift every cell between the two positions by one; moving 2 to 5 in
     * a b c d e f gives a b d e f c.
     */
    void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition)
            return;

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);

        ArrayList<HolderRef> refs = collectHolders(new ArrayList<HolderRef>());

        // Keeps the open-folder ref on the same cell: for an upward move the cells from toPosition
        // to fromPosition - 1 shift up one, for a downward move those from fromPosition + 1 to
        // toPosition shift down one, and the moved cell goes to toPosition, each time dropping the
        // cached holder.
        for (HolderRef ref : refs) {
            if (ref.getPosition() < fromPosition && ref.getPosition() >= toPosition) {
                ref.position++;
                ref.clearHolder();
            } else if (ref.getPosition() > fromPosition && ref.getPosition() <= toPosition) {
                ref.position--;
                ref.clearHolder();
            } else if (ref.getPosition() == fromPosition) {
                ref.position = toPosition;
                ref.clearHolder();
            }
        }

    }

    /**
     * Appends into and returns the caller's list, currently adding only the open-folder ref.
     */
    ArrayList<HolderRef> collectHolders(ArrayList<HolderRef> refs) {
        if (openFolder != null) {
            refs.add(openFolder);
        }

        return refs;
    }

    void showFolder(IconViewHolder holder) {
        if (folderManager == null || holder.isFillType()) {
            Log.e(logTag, "showFolder (" + label + "): No folder manager attached or we're trying to open folder on blank space");
            return;
        }


        IconData data = items.get(holder.getAdapterPosition());
        // The ref stores just the position; its holder is looked up from the attached holders when
        // needed.
        openFolder = new HolderRef(holder.getAdapterPosition());

        // An app cell can also be opened as a folder, with FolderView receiving the app itself.
        if (data.getItemType() == R.layout.recyclerview_app) {
            folderManager.showFolderForApp((AppData) data, holderCenter(holder));
        } else if (data.getItemType() == R.layout.recyclerview_folder) {
            folderManager.showFolderForContainer((FolderData) data, holderCenter(holder));
        }
    }

    /**
     * Uses the view's position within its parent; a null holder gives (0, 0).
     */
    private PointF holderCenter(IconViewHolder holder) {
        if (holder != null)
            return new PointF(holder.itemView.getX() + holder.itemView.getWidth() / 2,
                    holder.itemView.getY() + holder.itemView.getHeight() / 2);
        else
            return new PointF(0, 0);
    }

    /**
     * Searches from the start of fromPosition's page, not from fromPosition, either within that
     * page or on to the end of the list.
     */
    int findEmptySlot(int fromPosition, boolean pageOnly) {
        try {
            synchronized (items) {
                int pageStart = pageLayout.getPageStartOf(fromPosition);
                // With 20 cells per page and fromPosition 25, pageOnly scans 20 to 39; otherwise
                // it scans from 20 to the last item.
                int firstRemote = pageOnly ? pageStart + pageLayout.getCellsPerPage() : getItemCount();

                for (int i = pageStart; i < firstRemote; i++) {
                    if (items.get(i).isFillItem())
                        return i;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // A page running past the end of the list throws here, which is logged and reported as
            // no slot.
            Crashlytics.log(Log.ERROR, logTag, "findFirstEmptySlot in (" + label + ") failed: pos: " + fromPosition + " limit: " + pageOnly);
            Crashlytics.logException(e);
            return -1;
        }
        return -1;
    }

    /**
     * Gives the cell just after the nearest occupied one at or before fromPosition, staying within
     * its page; with cells 20 to 23 filled and fromPosition 27 empty, it returns 24, and with all
     * of 20 to 27 empty it returns 20.
     */
    int findSlotBefore(int fromPosition) {
        synchronized (items) {
            int firstToCheck = pageLayout.getPageStartOf(fromPosition);

            for (int i = fromPosition; i >= firstToCheck; i--) {
                if (!items.get(i).isFillItem())
                    return i + 1;
            }
            return firstToCheck;
        }
    }

    @Override
    public boolean acceptsFolder(long folderId, String containerName, List<IconData> data) {
        if (openFolder == null)
            return false;

        try {

            int openFolderPosition = openFolder.getPosition();
            if (items.get(openFolderPosition).getItemType() != R.layout.recyclerview_folder) {
                FolderData f = new FolderData(folderId, containerName, data);
                items.set(openFolderPosition, f);
                notifyItemChanged(openFolderPosition);
                openFolder.clearHolder();
            }
        } catch (Exception e) {
            Log.e(logTag, "onFolderOpened(" + label + "): error opening the folder " + folderId);
        }

        // Returns true even when the replacement threw and was only logged.
        return true;
    }

    @Override
    public PointF getFolderAnchor(long id) {
        if (openFolder == null)
            return null;
        // A ref whose holder cannot be found yields (0, 0) through holderCenter.
        return holderCenter(openFolder.getHolder());
    }

    @Override
    public void onFolderChanged(long folderId, String containerName, List<IconData> data, ClipData clipData) {
        if (openFolder == null)
            return;

        int openFolderPosition = openFolder.getPosition();
        FolderData folderData;
        try {
            folderData = (FolderData) items.get(openFolderPosition);
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
            return;
        }

        // A mismatched id is only logged; the folder at the recorded slot is updated anyway.
        if (folderData.getItemId() != folderId) {
            Log.w(logTag, "onFolderClosed: (" + label + "): Folder manager closed folder we don't have open!!?? we have " + folderData.getItemId() + " folder manger returned " + folderId);
        }

        // Two or more items keep the folder and refresh its contents and title.
        if (data.size() > 1) {
            folderData.setItems(data);
            folderData.setTitle(containerName);
            notifyItemChanged(openFolderPosition);
        }

        // A single item replaces the folder with that app; a null or non-app item is caught and
        // logged, and the method returns with openFolder still set.
        if (data.size() == 1) {
            try {
                AppData app = (AppData) data.get(0);
                if (app != null) {
                    items.set(openFolderPosition, app);
                    notifyItemChanged(openFolderPosition);

                } else {
                    throw new NullPointerException("revertFolderToApp(" + label + "): folder " + openFolderPosition + "is empty or has more than 1 app!!");
                }
            } catch (Exception e) {
                Log.e(logTag, "revertFolderToApp (" + label + "): Failed to revert folder to app");
                return;
            }
        }

        // An emptied folder becomes an empty cell that is then moved to the end of its page, so
        // the following icons close up.
        if (data.size() == 0) {
            items.set(openFolderPosition, new EmptyData(getItemCount()));
            notifyItemChanged(openFolderPosition);
            // Push the freed slot to the end of its page
            moveItem(openFolderPosition, pageLayout.getPageEndOf(openFolderPosition));
            Log.w(logTag, "onFolderClosed(" + label + "): No items in the folder!");
        }

        // Reached only after a successful update, which ends the folder session.
        openFolder = null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only a PagingRecyclerView is remembered, so getCurrentPage reports 0 for any other view.
        if (recyclerView instanceof PagingRecyclerView) {
            pagingView = (PagingRecyclerView) recyclerView;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        pagingView = null;
    }

    @Override
    public void onIconLoaded(long itemId, int knownIndex, Bitmap icon) {
        if (items == null)
            return;

        int foundPosition = knownIndex;
        // knownIndex is only a hint; when it is out of range or holds another item, a linear
        // search by id finds the cell, e.g. an icon for index 5 whose app has moved to 7.
        if (knownIndex < 0 || knownIndex >= getItemCount() || !items.get(knownIndex).matchesId(itemId)) {
            foundPosition = findPositionById(itemId);
        }

        if (foundPosition > -1) {
            // Sending an IconUpdate payload lets bindHolderWithPayloads change just the icon
            // instead of rebinding the cell.
            notifyItemChanged(foundPosition, new IconUpdate(true, icon, itemId));
        }
    }

    @Override
    public void onIconRemoved(long itemId) {
        if (items == null)
            return;

        // No index hint is given here, so the search is always linear; the payload carries visible
        // false and no bitmap.
        int foundPosition = findPositionById(itemId);
        if (foundPosition > -1) {
            notifyItemChanged(foundPosition, new IconUpdate(false, null, itemId));
        }
    }

    private int findPositionById(long itemId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).matchesId(itemId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places each app at its own stored position, adding a page at the end when that position lies
     * past the list.
     */
    public void onAppInstalled(List<AppData.ContainerAppData> desiredAppList) {
        if (items == null)
            return;
        if (groupId != -1L) {
            // Checked after the null-items guard, so an unbuilt adapter returns quietly instead of
            // throwing.
            throw new IllegalArgumentException("Only main container can handle app installation");
        }

        for (AppData.ContainerAppData desiredApp : desiredAppList) {
            int p = desiredApp.getPosition();

            if (p < 0) {
                Log.e(logTag, "onAppInstalled (" + label + "): package " + desiredApp.getPackageName()
                        + ", " + desiredApp.getClassName() + " has position -1");
                // A negative position abandons the rest of the batch, not just this app.
                return;
            } else if (p >= getItemCount()) {
                // A failed page addition, e.g. in mode 0 or 2, or with a blank last page, also
                // stops the whole batch.
                if (!tryAddPageAtEnd()) {
                    Log.e(logTag, "onAppInstalled (" + label + "): cannot create page for new item " + desiredApp);
                    return;
                }
            }

            // Apps are never stacked: an occupied slot logs and skips this app only.
            if (items.get(p).isFillItem()) {
                items.set(p, desiredApp);
                notifyItemChanged(p);
            } else {
                Log.e(logTag, "onAppInstalled (" + label + "): cannot put app on top of another " + desiredApp + " -> " + items.get(p));
            }
        }
    }

    /**
     * Folder updates run only when a FolderView is bound; removed apps are processed in every
     * case.
     */
    public void onPackagesUninstalled(AppManager.UninstallPayload payload) {
        if (folderManager != null) {
            for (FolderData.StaticFolderData folder : payload.getUpdatedFolders()) {
                int folderPosition = findItemIndex(folder);
                if (folderPosition < 0)
                    continue;
                FolderData uninstalledParentFolder = (FolderData) items.get(folderPosition);
                uninstalledParentFolder.setItems(folder.getPreviewItems());
                notifyItemChanged(folderPosition);
            }

            // A sorted set lets removals run from the highest position down.
            TreeSet<Integer> removeIndexes = new TreeSet<>();
            for (FolderData.StaticFolderData folder : payload.getRemovedFolders()) {
                int folderPosition = findItemIndex(folder);
                if (folderPosition < 0)
                    continue;
                removeIndexes.add(folderPosition);
            }

            // A reverted app takes over its slot and is dropped from the removal set, so that slot
            // is not emptied.
            for (AppData.ContainerAppData app : payload.getRevertedApps()) {
                int appPosition = findItemIndex(app);
                if (appPosition < 0)
                    continue;
                removeIndexes.remove(appPosition);
                items.set(appPosition, app);
                notifyItemChanged(appPosition);
            }

            // Each removal shifts only cells after it on the same page, so working downward leaves
            // the lower pending positions valid.
            for (Integer folderPosition : removeIndexes.descendingSet()) {
                items.set(folderPosition, new EmptyData(getItemCount()));
                notifyItemChanged(folderPosition);
                moveItem(folderPosition, pageLayout.getPageEndOf(folderPosition));
            }

        }

        for (AppData.ContainerAppData removedApp : payload.getRemovedApps()) {
            int position = findItemIndex(removedApp);
            if (position < 0)
                continue;

            items.set(position, new EmptyData(getItemCount()));
            notifyItemChanged(position);
            // The layout's page end for a position past the list can make the move throw; it is
            // logged and the remaining apps are still processed.
            try {
                pageLayout.getPageEndOf(position);
                moveItem(position, pageLayout.getPageEndOf(position));
            } catch (ArrayIndexOutOfBoundsException e) {
                Crashlytics.log(Log.ERROR, logTag, "uninstall move: " + position + " to "
                        + pageLayout.getPageEndOf(position) + " max: " + getItemCount());
                Crashlytics.logException(e);
            }
        }
    }

    public void onAppUpdated(List<AppData.ContainerAppData> updatePack) {
        for (AppData.ContainerAppData updatedData : updatePack) {
            int position = findItemIndex(updatedData);
            if (position < 0) {
                continue;
            }

            IconData localCopy = items.get(position);
            // In a folder cell the folder decides whether to take the update; if it does, only an
            // icon payload with no bitmap is sent.
            if (localCopy.getItemType() == R.layout.recyclerview_folder) {
                boolean changed = ((FolderData) localCopy).replaceItem(updatedData);
                if (!changed) {
                    Log.w(logTag, "onAppUpdated (" + label + "): folder denied update of " + updatedData);
                    continue;
                }
                notifyItemChanged(position, new IconUpdate(true, null, updatedData.getItemId()));
            } else if (localCopy.getItemType() == R.layout.recyclerview_app) {
                // A plain app cell is replaced outright and fully rebound; cells of other types
                // are ignored.
                items.set(position, updatedData);
                notifyItemChanged(position);
            }
        }
    }

    public void setDragOffset(float offset) {
        // Only attached holders receive the offset; holders bound later are not given it here.
        for (IconViewHolder holder : holders) {
            holder.onDragOffset(offset);
        }
    }

    public void refreshHolders() {
        // Re-sends the drag controller to every attached holder, the step bindHolder performs for
        // new binds.
        for (IconViewHolder holder : holders) {
            holder.onAttachRecycler(dragController);
        }
    }

    public int getCurrentPage() {
        return pagingView != null ? pagingView.getCurrentPage() : 0;
    }

    private int findItemIndex(IconData.IconInfo updatedData) {
        if (items == null)
            return -1;

        // The stored position is used only without a FolderView; with one, the id search decides,
        // since items can sit inside folders.
        int position = updatedData.getPosition();
        if (folderManager != null) {
            position = findPositionById(updatedData.getItemId());
        } else if (updatedData.getContainerId() >= 0 && groupId < 0) {
            return -1;
        }

        if (position < 0 || position >= getItemCount())
            return -1;

        IconData localCopy = items.get(position);
        // The slot must be occupied and match the id, so stale positions give -1 instead of
        // touching another cell.
        if (localCopy.isFillItem() || !localCopy.matchesId(updatedData.getItemId()))
            return -1;

        return position;
    }

    /**
     * Returns the first cell whose matchesKey accepts the value, or -1.
     */
    public int findPositionByName(String value) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matchesKey(value))
                return i;
        }
        return -1;
    }

    /**
     * Pairs a list position with a cached holder; the position is the source of truth and the
     * holder is re-found from it when stale.
     */
    class HolderRef {
        int position;
        IconViewHolder holder;

        HolderRef(IconViewHolder h) {
            holder = h;
            position = holder.getAdapterPosition();
        }

        HolderRef(int p) {
            position = p;
        }

        IconViewHolder getHolder() {
            // A cached holder is reused only while it is still bound to an adapter position.
            if (holder != null && holder.getAdapterPosition() > -1)
                return holder;

            // Otherwise the first attached holder at the stored position is cached and returned.
            for (IconViewHolder h : holders) {
                if (h.getAdapterPosition() == position) {
                    holder = h;
                    return holder;
                }
            }

            // No attached holder at the position means the cell is off screen, so the cache is
            // cleared and null returned.
            clearHolder();

            return null;
        }

        int getPosition() {
            return position;
        }

        void clearHolder() {
            holder = null;
        }

        boolean matchesHolder(IconViewHolder h) {
            // Compares positions only, not holder identity.
            return position == h.getAdapterPosition();
        }

        boolean hasHolder() {
            return getHolder() != null;
        }
    }

    /**
     * Payload for icon-only changes: visible is true with the loaded bitmap on load, false with no
     * bitmap on removal, and true with no bitmap after a folder update.
     */
    class IconUpdate {
        private final boolean visible;
        private final Bitmap icon;
        private final long itemId;

        IconUpdate(boolean visible, Bitmap icon, long itemId) {
            this.visible = visible;
            this.icon = icon;
            this.itemId = itemId;
        }

        public boolean isVisible() {
            return visible;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public long getItemId() {
            return itemId;
        }
    }
}
