/*
 * Stores the launcher's icon layout in SQLite. MainTable holds each item's id, its container and
 * its slot position; AppTable, FolderTable and IconsTable rows share that same id. Public methods
 * open the database, usually wrap their writes in a transaction, and close it. Package-private
 * helpers take an already open database so they can run inside a caller's transaction. Removing
 * items compacts positions using the page geometry from RecyclerGridParams, and a container id of
 * -3 marks rows that currently belong to no container.
 */
package com.caldano.pagersnappyrecyclerview.appmanager.iconorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.caldano.pagersnappyrecyclerview.appmanager.AppIcon;
import com.caldano.pagersnappyrecyclerview.appmanager.AppIcons;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.appmanager.AppName;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.FolderData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconData;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class IconOrderDatabase extends SQLiteOpenHelper {

    private static final String TAG = "IconOrderDatabase";
    /**
     * Needed after construction for RecyclerGridParams lookups and the built-in icon map in
     * applyAppIcon.
     */
    private Context context;

    public IconOrderDatabase(Context context) {
        // The factory makes queries return AppCursor, which the casts in the load methods depend
        // on; version 3 is what makes onUpgrade add IconsTable to older files.
        super(context, "IconOrder.db", new AppCursor.AppCursorFactory(), 3);
        this.context = context;
    }


    /**
     * Writes the new position of every non-fill item in apps, in list order, and optionally
     * renames the folder, all in one transaction.
     */
    public void saveContainerContent(long containerItemId, List<IconData> apps, String folderLabel) {
        // Ids of -3 and below are not real containers; -3 itself marks detached rows (see
        // markRemoved).
        if (containerItemId <= -3L) {
            throw new IllegalArgumentException("Tried to save data in invalid container: " + containerItemId);
        }
        RecyclerGridParams params = RecyclerGridParams.fromType(context, containerItemId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            // A null or empty label leaves the stored folder name unchanged; a failed rename is
            // only logged and does not abort the position updates.
            if (folderLabel != null && !folderLabel.isEmpty()) {
                int affected = db.update("FolderTable",
                        DbSchema.FolderTable.values(containerItemId, folderLabel), "folder_ID=?", idArgs(containerItemId));
                if (affected < 1) {
                    Log.e(TAG, "saveContainersContent: Failed to store new folder name.");
                }
            }

            // newPosition is the next slot to write, and fillOffset counts home-screen fill items
            // seen since the last jump.
            int newPosition = 0;
            int fillOffset = 0;

            for (IconData app : apps) {
                // The counted fill items take effect only once newPosition + fillOffset is the
                // first slot of a page, which pushes the next app to that page's start. For
                // example, if slots 4 and 3 are on different pages and two apps are followed by
                // two fills, the next app gets slot 4 instead of 2.
                if (fillOffset > 0 && !params.isSamePage(newPosition + fillOffset, newPosition + fillOffset - 1)) {
                    newPosition += fillOffset;
                    fillOffset = 0;
                }

                if (!app.isFillItem()) {
                    db.update("MainTable",
                            DbSchema.MainTable.values(containerItemId, newPosition),
                            "main_ID=?", idArgs(app.getItemId()));
                    newPosition++;
                } else {
                    //Fill items are not stored and do not increment the position...
                    if (containerItemId == DbSchema.AppTable.HOME_ID) {
                        //...but on the main container they are counted as a page offset.
                        fillOffset++;
                    }
                }
            }

            // Unless this is reached, endTransaction rolls back both the rename and all position
            // updates.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Wraps an existing item in a new folder and returns the folder's id, or -3 if any insert
     * fails.
     */
    public long createContainer(long containerItemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        long newContainerId;
        try {
            // The new container row copies the wrapped item's container and position, so the
            // folder appears exactly where the item was.
            MainEntry overwritten = findMainRow(db, containerItemId);
            newContainerId = db.insert("MainTable", null,
                    DbSchema.MainTable.values(overwritten.containerId, overwritten.position));
            if (newContainerId < 0) {
                Log.e(TAG, "createContainer: Failed to insert new container into maintable for item:" + containerItemId);
                // Returning before setTransactionSuccessful makes the finally block roll back any
                // rows already inserted.
                return -3L;
            }
            long folderId = db.insert("FolderTable", null,
                    DbSchema.FolderTable.values(newContainerId, "Folder " + newContainerId));
            if (folderId < 0) {
                Log.e(TAG, "createContainer: Failed to insert new folder into fodlertable for item:" + containerItemId);
                return -3L;
            }
            // Moves the wrapped item into slot 0 of the folder that now sits in its old place.
            int affected = db.update("MainTable",
                    DbSchema.MainTable.values(newContainerId, 0),
                    "main_ID=?", idArgs(containerItemId));
            if (affected < 0) {
                Log.e(TAG, "createContainer: Failed to move child into new container:" + containerItemId + " new folder id: " + newContainerId);
                return -3L;
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            db.close();
        }
        return newContainerId;
    }


    /**
     * Deletes a folder whose content is at most one item and returns whether the transaction
     * committed.
     */
    public boolean destroyContainer(long containerItemId) {
        // Static containers use negative ids, while MainTable's autoincrement ids for created
        // folders are positive.
        if (containerItemId < 0) {
            Log.e(TAG, "destroyContainer: We cannot destroy static containers! id:" + containerItemId);
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (removeContainerRows(db, containerItemId, true)) {
                db.setTransactionSuccessful();
            }
            else {
                return false;
            }
        }
        catch (NullPointerException e) {
            Log.e(TAG, "destroyContainer: " + e.getMessage());
            return false;
        }
        finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }

    /**
     * Deletes a container's MainTable and FolderTable rows. A single remaining child takes over
     * the container's slot; with no child, the parent container is compacted from that slot when
     * performEmptySlotLookup is set.
     */
    private boolean removeContainerRows(SQLiteDatabase db, long containerItemId, boolean performEmptySlotLookup) {
        MainEntry existing = findMainRow(db, containerItemId);
        if (existing == null) {
            throw new NullPointerException("Container of this ID doesn't exist." + containerItemId);
        }
        // childCount on the returned entry counts matches beyond the first one, so a value above
        // zero means at least two children.
        MainEntry child = findChildRow(db, containerItemId);
        if (child == null) {
            Log.w(TAG, existing + " there are no children in this container");
        }
        if (child != null && child.getChildCount() > 0) {
            throw new IllegalArgumentException("Container " + containerItemId + " has more than 1 child");
        }
        int affected = db.delete("MainTable", "main_ID=?", idArgs(containerItemId));
        if (affected < 0) {
            throw new SQLiteException("Failed to delete " + existing + " from mainTable");
        }
        affected = db.delete("FolderTable", "folder_ID=?", idArgs(containerItemId));
        if (affected < 0) {
            throw new SQLiteException("Failed to delete " + existing + " from folderTable");
        }
        // Giving the child the container's own container and position lets it replace the folder
        // without moving any neighbour.
        if (child != null) {
            affected = db.update("MainTable",
                    DbSchema.MainTable.values(existing.containerId, existing.position),
                    "main_ID=?", idArgs(child.id));
            if (affected < 0) {
                throw new SQLiteException("Failed to move " + child + " out of " + existing);
            }
        }
        else if (performEmptySlotLookup) {
            // Passing the freed slot as startAfter runs findEmptySlots in bulk mode with a quota
            // of zero, which only compacts positions.
            findEmptySlots(db, existing.containerId, existing.position, 0);
        }
        return true;
    }

    /**
     * Deletes an app's MainTable and AppTable rows, dissolves its folder when at most one item
     * would remain in it, and otherwise optionally compacts the container it leaves.
     */
    boolean removeAppRows(SQLiteDatabase db, long appId, boolean performEmptySlotLookup) {
        final MainEntry existing = findMainRow(db, appId);
        boolean lastChild;
        if (existing == null) {
            Log.e(TAG, "internalRemoveApp: this app doesn't exist? " + appId);
            return false;
        }
        // Only non-negative container ids are folders. The count still includes this app, so a
        // count of 2 means one sibling will remain and the folder is dissolved, e.g. a folder with
        // apps 7 and 9 loses 7 and 9 takes its slot.
        if (existing.containerId >= 0) {
            long amountOfChildren = DatabaseUtils.queryNumEntries(db, "MainTable", "main_containerId=?", idArgs(existing.containerId));
            lastChild = amountOfChildren > 0 && amountOfChildren <= 2;
        }
        else {
            lastChild = false;
        }

        int affected = db.delete("MainTable", "main_ID=?", idArgs(appId));
        // The AppTable row is deleted only when the MainTable row was found and deleted.
        if (affected > 0) {
            affected = db.delete("AppTable", "app_ID=?", idArgs(appId));
        }

        if (affected < 0) {
            throw new SQLiteException("internalRemoveApp: there was a problem removing app with id " + appId);
        }

        if (lastChild) {
            // This also moves the last sibling into the folder's slot, so no separate compaction
            // of the folder is needed.
            removeContainerRows(db, existing.containerId, performEmptySlotLookup);
        }
        else if (performEmptySlotLookup) {
            findEmptySlots(db, existing.containerId, existing.position, 0);
        }
        return true;
    }


    /**
     * Closes gaps inside each page of a container by shifting later rows down, and returns slots
     * left free at page ends, padded with slots after the last item until bulkOperationMaxCount is
     * reached. As an illustration, if slots 0-3 form one page and 4-7 the next, rows at 0, 2, 3
     * and 5 with startAfter 0 and a quota of 2 become 0, 1, 2 and 4, and the result is [3, 5].
     */
    ArrayList<Integer> findEmptySlots(SQLiteDatabase db, long containerId, int startAfter, int bulkOperationMaxCount) {
        RecyclerGridParams params = RecyclerGridParams.fromType(context, containerId);
        ArrayList<Integer> emptySlots = new ArrayList<>();
        // A negative startAfter disables bulk mode and scans from slot 0; in bulk mode the quota
        // can stop the scan early.
        boolean bulkMode = startAfter >= 0;
        if (!bulkMode) {
            startAfter = 0;
        }
        Cursor cursor = db.query("MainTable", DbSchema.MainTable.columns,
                "main_containerId=? AND main_position>=?",
                new String[]{String.valueOf(containerId), String.valueOf(startAfter)}, null, null, "main_position ASC");
        // Positions read from the cursor are the stored ones. shiftOffset is how far the current
        // run of rows must move down, and shiftFrom is where that run begins, so each run is moved
        // with one UPDATE once its end is known.
        int initialPosition = startAfter - 1;
        int gapStart = -1;
        int previousPosition = initialPosition;
        int shiftOffset = 0;
        int shiftFrom = 0;
        try {
            while (cursor.moveToNext()) {
                int newPosition = cursor.getInt(2);
                // The first row is grouped with the page being scanned only if it shares a page
                // with startAfter (or bulk mode is off); otherwise it starts a new page.
                if (params.isSamePage(previousPosition, newPosition) || previousPosition <= initialPosition && (!bulkMode || params.isSamePage(startAfter, newPosition))) {
                    int nextPosition = previousPosition + 1;
                    if (nextPosition < newPosition) {
                        //Close the gap before this position.
                        shiftPositions(db, containerId, shiftFrom, newPosition, -(shiftOffset));
                        shiftOffset += newPosition - nextPosition;
                        shiftFrom = newPosition;
                        gapStart = nextPosition;
                    }
                    previousPosition = newPosition;
                    continue;
                }
                // On a page change, the previous page's run is moved first, and the slots between
                // its last compacted item and the new page's start are reported as free.
                gapStart = params.getPageStartOf(newPosition);
                shiftPositions(db, containerId, shiftFrom, gapStart, -(shiftOffset));
                //Collect the free positions left at the end of the previous page.
                for (int freePosition = previousPosition - shiftOffset + 1; freePosition < params.getPageStartOf(newPosition); freePosition++) {
                    emptySlots.add(freePosition);
                }
                gapStart--;
                // The first row on the new page moves to the page's start slot, so the offset
                // restarts at its distance from that start.
                shiftOffset = newPosition - params.getPageStartOf(newPosition);
                shiftFrom = newPosition;
                // With a quota of zero this stops at the first page change that yields a free
                // slot.
                if (bulkMode && emptySlots.size() >= bulkOperationMaxCount) {
                    break;
                }
                previousPosition = newPosition;
            }
            int nextPosition = previousPosition + 1;
            // Moves the final run, which no later row closed.
            shiftPositions(db, containerId, shiftFrom, nextPosition, -(shiftOffset));
            if (emptySlots.size() < bulkOperationMaxCount) {
                //Not enough empty slots, continue after the last position.
                while (emptySlots.size() < bulkOperationMaxCount) {
                    // Padding slots continue past the last compacted item, for example
                    // nextPosition 6 minus offset 1 gives 5.
                    emptySlots.add(nextPosition - shiftOffset);
                    nextPosition++;
                }
            }
        }
        finally {
            cursor.close();
        }
        return emptySlots;
    }

    /**
     * Adds shiftBy to the positions in [from, to) of one container; a zero shift or an inverted
     * range writes nothing.
     */
    private void shiftPositions(SQLiteDatabase db, long containerId, int from, int to, int shiftBy) {
        if (shiftBy == 0 || to < from) {
            return;
        }
        db.execSQL("UPDATE MainTable SET main_position = main_position +(?) " +
                        "WHERE main_containerId =? AND main_position >=? AND main_position <?", //update range of elements...
                new Object[]{shiftBy, containerId, from, to}); //and push them by amount...
    }


    /**
     * Lists unoccupied positions from startAfter upward without moving any row or looking at
     * pages, then pads with slots after the last occupied one.
     */
    ArrayList<Integer> findEmptySlotsInFolder(SQLiteDatabase db, long containerId, int startAfter, int bulkOperationMaxCount) {
        if (startAfter < 0) {
            startAfter = 0;
        }
        Cursor cursor = db.query("MainTable", DbSchema.MainTable.columns,
                "main_containerId=? AND main_position>=?",
                new String[]{String.valueOf(containerId), String.valueOf(startAfter)}, null, null, "main_position ASC", null);

        ArrayList<Integer> emptySlots = new ArrayList<>();
        try {
            int previousSlotOccupied = startAfter - 1;
            // A whole gap is added at once, so the result can exceed the quota. For example, rows
            // at 0, 1 and 4 with a quota of 3 give [2, 3, 5], while a quota of 1 would give [2,
            // 3].
            while (cursor.moveToNext() && emptySlots.size() < bulkOperationMaxCount) {
                int newSlotOccupied = cursor.getInt(2);
                previousSlotOccupied++;
                if (previousSlotOccupied < newSlotOccupied) {
                    while (previousSlotOccupied < newSlotOccupied) {
                        emptySlots.add(previousSlotOccupied);
                        previousSlotOccupied++;
                    }
                }
                previousSlotOccupied = newSlotOccupied;
            }
            if (emptySlots.size() < bulkOperationMaxCount) {
                // When no row was read, previousSlotOccupied is still startAfter - 1, so padding
                // begins at startAfter.
                int nextSlot = previousSlotOccupied + 1; //we go after the last occupied slot
                while (emptySlots.size() < bulkOperationMaxCount) {
                    emptySlots.add(nextSlot);
                    nextSlot++;
                }
            }
        }
        finally {
            cursor.close();
        }
        return emptySlots;
    }

    /**
     * Finds an app by package and activity alias and rewrites its row. Returns its id, or -1 when
     * it is absent or the update touched nothing.
     */
    long updateApp(SQLiteDatabase db, final String packageName, final String label, int version, String activityAlias) {
        long appId;
        Cursor cursor;
        // The query stores and matches the empty string for a missing alias, so null and "" refer
        // to the same row.
        if (activityAlias == null) {
            activityAlias = "";
        }
        cursor = db.query(false, "AppTable", DbSchema.AppTable.columns,
                "app_package=? AND app_activity_alias=?", new String[]{packageName, activityAlias}, null, null, null, null);
        try {
            if (cursor.moveToNext()) {
                appId = cursor.getLong(0);
            }
            else {
                appId = -1L;
            }
            // A second match is only logged; the first row's id is used.
            if (cursor.moveToNext()) {
                Log.e(TAG, "internalUpdateApp: duplicate iD? " + appId + "for app " + label);
            }
            if (appId >= 0) {
                int affected = db.update("AppTable",
                        DbSchema.AppTable.values(appId, packageName, label, version, activityAlias),
                        "app_ID=?", idArgs(appId));
                if (affected < 1) {
                    appId = -1L;
                }
            }
        }
        finally {
            cursor.close();
        }
        return appId;
    }

    /**
     * Adds a new app to the home container at the first listed empty slot. AppTable's key is the
     * new MainTable id, and the slot is consumed only when the app row was inserted.
     */
    long insertApp(SQLiteDatabase db, List<Integer> emptySlots, String packageName, String label, int version, String activityAlias) {
        if (emptySlots.size() < 1) {
            throw new IllegalArgumentException("List of empty slots must have at least 1 element to consume");
        }
        long mainId = db.insert("MainTable", null,
                DbSchema.MainTable.values(DbSchema.AppTable.HOME_ID, emptySlots.get(0)));
        long appId = db.insert("AppTable", null,
                DbSchema.AppTable.values(mainId, packageName, label, version, activityAlias));
        if (appId > -1L) {
            //We have successfully used this index
            emptySlots.remove(0);
        }
        return appId;
    }

    /**
     * Moves an existing row into the home container at the next empty slot and reports whether a
     * row changed.
     */
    private boolean occupySlot(SQLiteDatabase db, List<Integer> emptySlots, long appId) {
        if (emptySlots.size() < 1) {
            throw new IllegalArgumentException("List of empty slots must have at least 1 element to consume");
        }
        int affected = db.update("MainTable",
                DbSchema.MainTable.values(DbSchema.AppTable.HOME_ID, emptySlots.remove(0)),
                "main_ID=?", idArgs(appId));
        return affected > 0;
    }

    /**
     * Returns null both when the id is missing and when the join yields several rows for it.
     */
    AppData.ContainerAppData loadAppData(SQLiteDatabase db, long appId) {
        List<AppData.ContainerAppData> result = loadAppDataList(db, new long[]{appId});
        if (result.size() > 1) {
            Log.e(TAG, "loadAppData: We shouldn't find more than one apps with same id :" + appId);
            return null;
        }
        if (result.isEmpty()) {
            Log.e(TAG, "loadAppData: app doesn't exist");
            return null;
        }
        return result.get(0);
    }

    /**
     * Loads apps for the given MainTable ids in one joined query and returns those found. Missing
     * ids are only logged, so the list can be shorter than the input.
     */
    List<AppData.ContainerAppData> loadAppDataList(SQLiteDatabase db, long... appId) {
        if (appId.length < 1) {
            return new ArrayList<>(0);
        }
        List<AppData.ContainerAppData> apps = new ArrayList<>(appId.length);
        // One placeholder per id, e.g. three ids give "main_ID IN (?, ?, ?)".
        StringBuilder where = new StringBuilder("main_ID").append(" IN (?");
        for (int i = 1; i < appId.length; i++) {
            where.append(", ?");
        }
        where.append(")");
        String[] params = new String[appId.length];
        for (int i = 0; i < appId.length; i++) {
            params[i] = String.valueOf(appId[i]);
        }
        AppCursor cursor = (AppCursor) db.query("AppTable LEFT JOIN IconsTable ON app_ID=icon_app_ID LEFT JOIN MainTable ON app_ID=main_ID",
                DbSchema.allColumns, where.toString(), params, null, null, null);
        try {
            while (cursor.moveToNext()) {
                apps.add(readAppData(cursor));
            }
        }
        finally {
            cursor.close();
        }
        if (apps.size() < 1) {
            Log.e(TAG, "loadAppData: Failed to load any appdata for ids :" + Arrays.toString(appId));
        }
        if (apps.size() != appId.length) {
            Log.e(TAG, "loadAppData: Failed to load appdatas ids :" + Arrays.toString(appId));
        }
        return apps;
    }

    /**
     * The offsets follow the column order of the onCreate definitions: MainTable's id, container
     * and position, then AppTable's package, label, version and activity alias after app_ID.
     */
    AppData.ContainerAppData readAppData(AppCursor cursor) {
        AppData.ContainerAppData mainApp = new AppData.ContainerAppData(
                cursor.getLong(cursor.mainIdColumn), cursor.getLong(cursor.mainIdColumn + 1), cursor.getInt(cursor.mainIdColumn + 2),
                cursor.getString(cursor.appIdColumn + 1), cursor.getString(cursor.appIdColumn + 2),
                cursor.getInt(cursor.appIdColumn + 3), cursor.getString(cursor.appIdColumn + 4));
        applyAppIcon(mainApp, cursor);
        return mainApp;
    }

    /**
     * Builds an app without its container or position, for rows listed inside a container.
     */
    private AppData readItem(AppCursor cursor) {
        AppData mainApp = new AppData(cursor.getLong(cursor.appIdColumn),
                cursor.getString(cursor.appIdColumn + 1), cursor.getString(cursor.appIdColumn + 2),
                cursor.getInt(cursor.appIdColumn + 3), cursor.getString(cursor.appIdColumn + 4));
        applyAppIcon(mainApp, cursor);
        return mainApp;
    }

    /**
     * Picks the icon in priority order: an icon-pack resource, then a stored path, then the
     * built-in map keyed by AppName. Otherwise null is passed to setDetails.
     */
    void applyAppIcon(AppData app, AppCursor cursor) {
        AppIcon icon = null;

        if (cursor != null && cursor.isIconRow()) {
            // A stored provider name wins even if a URL is also present in the same row.
            if (!cursor.isNull(cursor.iconAppIdColumn + 1)) {
                icon = AppIcon.forResource(cursor.getString(cursor.iconAppIdColumn + 1),
                        cursor.getString(cursor.iconAppIdColumn + 2));
            }
            else if (!cursor.isNull(cursor.iconAppIdColumn + 3)) {
                icon = AppIcon.forPath(cursor.getString(cursor.iconAppIdColumn + 3));
            }
        }

        if (icon == null) {
            HashMap<AppName, Integer> appIcons = AppIcons.getIcons(context);
            final AppName appName = AppName.fromAppItem(app);
            if (appName.isInMap(appIcons)) {
                icon = AppIcon.forResId(appName.lookup(appIcons).intValue());
            }
        }

        app.setDetails(icon);
    }

    public AppData.ContainerAppData setIconProvider(long appId, String providerName, String resName) {
        ContentValues values = DbSchema.IconTable.providerValues(appId, providerName, resName);
        return saveIcon(appId, values);
    }

    public AppData.ContainerAppData setIconUrl(long appId, String url) {
        ContentValues values = DbSchema.IconTable.urlValues(appId, url);
        return saveIcon(appId, values);
    }

    /**
     * Updates the app's icon row, or inserts it when none exists, then reloads the app. The write
     * is committed only if the reload succeeds; otherwise the method returns null and rolls back.
     */
    private AppData.ContainerAppData saveIcon(long appId, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            long affected = db.update("IconsTable", values, "icon_app_ID=?", idArgs(appId));
            if (affected < 1) {
                long inserted = db.insert("IconsTable", null, values);
                if (inserted < 0) {
                    return null;
                }
            }
            AppData.ContainerAppData app = loadAppData(db, appId);
            if (app == null) {
                return null;
            }
            db.setTransactionSuccessful();
            return app;
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the app's custom icon and returns the reloaded app, which then falls back to the
     * built-in icon. Returns null when there was no custom icon.
     */
    public AppData.ContainerAppData removeIcon(long appId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            long affected = db.delete("IconsTable", "icon_app_ID=?", idArgs(appId));
            if (affected < 1) {
                return null;
            }
            AppData.ContainerAppData app = loadAppData(db, appId);
            if (app == null) {
                return null;
            }
            db.setTransactionSuccessful();
            return app;
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Detaches the row by giving it container -3 and slot 0; initializeDatabase moves such rows
     * back into the home container.
     */
    public boolean markRemoved(long mainId) {
        SQLiteDatabase db = getWritableDatabase();
        int affected = db.update("MainTable",
                DbSchema.MainTable.values(-3L, 0),
                "main_ID=?", idArgs(mainId));
        db.close();
        return affected > 0;
    }

    public SparseArray<IconData> loadContainerContents(long containerItemId, int limit) {
        SQLiteDatabase db = getReadableDatabase();
        SparseArray<IconData> result = loadContents(db, containerItemId, limit);
        db.close();
        return result;
    }

    /**
     * Reads one container ordered by position and recurses into each folder for at most
     * FolderData.maxPreviewItems preview children. The result is keyed by stored position.
     */
    private SparseArray<IconData> loadContents(SQLiteDatabase db, long containerItemId, int limit) {
        if (containerItemId <= -3L) {
            throw new IllegalArgumentException("Invalid containerId: " + containerItemId + ". Have you initialized the adapter?");
        }
        // A limit of zero or below means no LIMIT clause.
        String limitString = limit > 0 ? String.valueOf(limit) : null;
        SparseArray<IconData> result = new SparseArray<>();
        AppCursor cursor = (AppCursor) db.query("MainTable LEFT JOIN AppTable ON main_ID=app_ID LEFT JOIN IconsTable ON main_ID=icon_app_ID LEFT JOIN FolderTable ON main_ID=folder_ID",
                DbSchema.allColumnsAndFolder, "main_containerId=?", idArgs(containerItemId), null, null, "main_position ASC", limitString);
        try {
            IconData child;
            while (cursor.moveToNext()) {
                long childId = cursor.getLong(cursor.mainIdColumn);
                int position = cursor.getInt(cursor.mainIdColumn + 2);
                // Rows without an AppTable match are treated as folders.
                if (cursor.isAppRow()) {
                    child = readItem(cursor);
                }
                else {
                    // This only catches a row whose container is itself; the call returns null
                    // instead of recursing forever.
                    if (containerItemId == childId) {
                        Log.e(TAG, "loadContainersContent: tried to perform cyclic recursive container read: " + containerItemId);
                        return null;
                    }
                    // The folder label comes right after folder_ID, which follows the columnCount
                    // columns of allColumnsAndFolder.
                    String folderLabel = cursor.getString(DbSchema.columnCount + 1);
                    child = new FolderData(childId, folderLabel, loadContents(db, childId, FolderData.maxPreviewItems));
                }
                result.put(position, child);
            }
        }
        finally {
            cursor.close();
        }
        if (result.size() < 1) {
            Log.w(TAG, "loadContainersContent: Loading items for " + containerItemId + " gave us no results");
        }
        return result;
    }

    public FolderData.StaticFolderData loadFolder(long folderId) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            return loadFolderData(db, folderId);
        }
        finally {
            db.close();
        }
    }

    /**
     * Loads a folder's label, its apps in position order, and the folder's own container and slot.
     * Throws SQLiteException when the MainTable or FolderTable row is missing.
     */
    FolderData.StaticFolderData loadFolderData(SQLiteDatabase db, long folderId) {
        MainEntry main = findMainRow(db, folderId);
        if (main == null) {
            throw new SQLiteException("Folder with ID " + folderId + "does not exist");
        }
        AppCursor cursor = (AppCursor) db.query("FolderTable LEFT JOIN MainTable ON folder_ID=main_ID", DbSchema.mainAndFolderColumns, "main_ID=?", idArgs(folderId), null, null, null);
        String folderLabel;
        List<AppData.ContainerAppData> apps = new ArrayList<>();
        AppCursor appCursor = (AppCursor) db.query("AppTable LEFT JOIN IconsTable ON app_ID=icon_app_ID LEFT JOIN MainTable ON app_ID=main_ID",
                DbSchema.allColumns, "main_containerId=?", idArgs(folderId), null, null, "main_position ASC");
        try {
            if (!cursor.moveToNext()) {
                throw new SQLiteException("Folder does not exist in the database " + folderId);
            }
            folderLabel = cursor.getString(cursor.folderIdColumn + 1);
            while (appCursor.moveToNext()) {
                apps.add(readAppData(appCursor));
            }
        }
        finally {
            appCursor.close();
            cursor.close();
        }
        return new FolderData.StaticFolderData(folderId, folderLabel, apps, main.containerId, main.position);
    }

    /**
     * Fill items can always be dragged, apps only if their row exists, and folders only if they
     * still hold at least two items. Other item types throw.
     */
    public boolean canDrag(IconData itemData) {
        switch (itemData.getItemType()) {
            case R.layout.recyclerview_fill:
                return true;
            case R.layout.recyclerview_app:
                return isApp(itemData.getItemId());
            case R.layout.recyclerview_folder:
                return isFolder(itemData.getItemId());
            default:
                throw new IllegalArgumentException("This should not be dragged");
        }
    }

    public boolean isApp(long iconDataId) {
        return findMainRow(getReadableDatabase(), iconDataId) != null;
    }

    /**
     * childCount counts rows beyond the first, so a container with one child is not reported as a
     * folder.
     */
    public boolean isFolder(long iconDataId) {
        MainEntry entry = findChildRow(getReadableDatabase(), iconDataId);
        return entry != null && entry.childCount > 0;
    }

    public boolean isEmpty() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "MainTable") < 1;
    }

    /**
     * Moves every detached row (container -3) into free home-container slots, then returns the
     * total MainTable row count.
     */
    public int initializeDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long amount = DatabaseUtils.queryNumEntries(db, "MainTable",
                    "main_containerId=?", idArgs(-3L));
            if (amount > 0) {
                Log.e(TAG, "initializeDatabase: We have " + amount + " entries that don't belong" +
                        " to any container, moving to main");
                // Asking for exactly as many slots as detached rows gives each row its own slot,
                // because the list can only be longer than requested.
                ArrayList<Integer> emptySlots = findEmptySlotsInFolder(db, DbSchema.AppTable.HOME_ID, 0, (int) amount);
                Cursor cursor = db.query("MainTable",
                        DbSchema.MainTable.columns, "main_containerId=?",
                        idArgs(-3L), null, null, null);
                while (cursor.moveToNext()) {
                    occupySlot(db, emptySlots, cursor.getLong(0));
                }
                cursor.close();
                // The commit happens only when rows were moved; otherwise the transaction holds
                // only reads.
                db.setTransactionSuccessful();
            }
            amount = DatabaseUtils.queryNumEntries(db, "MainTable");
            return (int) amount;
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every other table's key references MainTable's id, and main_containerId references
        // MainTable too, so folders nest through the same table.
        db.execSQL("CREATE TABLE MainTable ( main_ID integer primary key AUTOINCREMENT not null, main_containerId integer, main_position integer not null, FOREIGN KEY(main_containerId) REFERENCES MainTable(main_ID)) ");
        db.execSQL("CREATE TABLE AppTable ( app_ID integer primary key not null, app_package text not null, app_label text not null, app_version integer,app_activity_alias text, FOREIGN KEY(app_ID) REFERENCES MainTable(main_ID) )");
        db.execSQL("CREATE TABLE FolderTable ( folder_ID integer primary key not null, folder_label text, FOREIGN KEY(folder_ID) REFERENCES MainTable(main_ID) )");
        db.execSQL("CREATE TABLE IconsTable ( icon_app_ID integer primary key not null, icon_provider_name text, icon_provider_res_name text, icon_url text, FOREIGN KEY(icon_app_ID) REFERENCES MainTable(main_ID) )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Files older than version 3 lack only IconsTable, so upgrading adds it and keeps the
        // existing layout.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IconsTable ( icon_app_ID integer primary key not null, icon_provider_name text, icon_provider_res_name text, icon_url text, FOREIGN KEY(icon_app_ID) REFERENCES MainTable(main_ID) )");
        }
    }

    Context getContext() {
        return context;
    }

    private String[] idArgs(long id) {
        return new String[]{String.valueOf(id)};
    }

    private MainEntry findMainRow(SQLiteDatabase db, long id) {
        return queryMainRow(db, "main_ID=?", idArgs(id));
    }

    private MainEntry findChildRow(SQLiteDatabase db, long containerId) {
        return queryMainRow(db, "main_containerId=?", idArgs(containerId));
    }

    /**
     * Returns the first match as a MainEntry, or null when there is none. Its childCount records
     * how many further rows matched, e.g. three matches give 2.
     */
    private MainEntry queryMainRow(SQLiteDatabase db, String where, String[] args) {
        Cursor cursor = db.query("MainTable", DbSchema.MainTable.columns, where, args, null, null, null);
        MainEntry firstChild = null;
        try {
            if (cursor.moveToNext()) {
                firstChild = new MainEntry(cursor);
            }
            if (cursor.moveToNext()) {
                if (firstChild != null) {
                    firstChild.incrementChildCount();
                }
                while (cursor.moveToNext()) {
                    if (firstChild != null) {
                        firstChild.incrementChildCount();
                    }
                }
            }
            return firstChild;
        }
        finally {
            cursor.close();
        }
    }

    public AppDbBuilder createDbBuilder() {
        return new AppDbBuilder(this);
    }

    public DbValidator createValidator(AppManager.UninstallPayload payload, String... packages) {
        return new DbValidator(this, payload, packages);
    }

    /**
     * Snapshot of one MainTable row read by column index 0-2, i.e. id, container and position.
     */
    private class MainEntry {
        /**
         * Counts matches beyond the first one when the entry comes from queryMainRow.
         */
        int childCount = 0;
        final long id;
        final long containerId;
        final int position;

        private MainEntry(Cursor cursor) {
            id = cursor.getLong(0);
            containerId = cursor.getLong(1);
            position = cursor.getInt(2);
        }

        void incrementChildCount() {
            childCount++;
        }

        int getChildCount() {
            return childCount;
        }

        @Override
        public String toString() {
            return "MainTable Element: [ID=" + id + ", containerId=" + containerId + ", position=" + position + "]";
        }
    }
}
