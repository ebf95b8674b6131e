package com.caldano.pagersnappyrecyclerview.recycler;

import android.content.Context;

import com.nspace.launcher.os12.R;

/**
 * Positions run page by page, and row by row within a page. With 4 columns and 5 rows a page holds
 * 20 cells, so position 23 is page 1, row 0, column 3.
 */
public class RecyclerGridParams {

    private final int columns, rows;
    private final int cellsPerPage;
    private final int resId;

    private RecyclerGridParams(int columns, int rows, int resId) {
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("RecyclerGridParams - columns and rows must be greater than 0");
        }
        this.columns = columns;
        this.rows = rows;
        cellsPerPage = (rows * columns);
        this.resId = resId;
    }

    /**
     * The array must hold at least two entries, columns first and then rows. The stored resource
     * id is this array's id.
     */
    public static RecyclerGridParams fromArray(Context context, int gridArrayRes) {
        int[] array = context.getResources().getIntArray(gridArrayRes);
        return new RecyclerGridParams(array[0], array[1], gridArrayRes);
    }

    /**
     * Picks the grid array from the container type: -1 is the main grid, -2 the bottom bar, anything else a folder
     */
    public static RecyclerGridParams fromType(Context context, long type) {
        int arrayRes;
        if (type == -1L)
            arrayRes = R.array.app_main_params;
        else if (type == -2L)
            arrayRes = R.array.app_bottom_params;
        else
            arrayRes =  R.array.app_folder_params;

        return fromArray(context, arrayRes);
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getCellsPerPage() {
        return cellsPerPage;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Returns the row within its page that the given position is in
     */
    public int getRow(int position) {
        return (position % cellsPerPage) / columns;
    }

    /**
     * Converts a position to a sequential column index across all pages
     */
    public int toSequentialIndex(int position) {
        // Pages are laid side by side, so the sequential index counts columns across all of them.
        // Position 23 in a 4x5 grid gives 1*4 + 3 = 7.
        int page = position / cellsPerPage;
        return (page * columns) + getColumnIndex(position);
    }

    /**
     * Returns whether or not the given position is the first column (including first/last page)
     */
    public boolean isFirstColumn(int position) {
        return getColumnIndex(position) == 0;
    }

    /**
     * Returns whether or not the given position is the last column (including first/last page)
     */
    public boolean isLastColumn(int position) {
        return getColumnIndex(position) == columns - 1;
    }

    /**
     * Returns the current column, doesn't take into the account the page
     */
    public int getColumnIndex(int position) {
        return (position % cellsPerPage) % columns;
    }

    /**
     * Returns the position from the given sequential index
     */
    public int toPosition(int sequential) {
        // Inverse of toSequentialIndex for the first row only. Sequential 7 gives 20 + 3 = 23, and
        // callers add rows themselves.
        int page = (sequential / columns);
        int column = (sequential % columns);
        return (page * cellsPerPage) + column;
    }

    /**
     * Returns the page number from the given position
     */
    public int getPage(int position) {
        return (position / cellsPerPage);
    }

    /**
     * Returns whether both positions are valid and on the same page
     */
    public boolean isSamePage(int first, int second) {
        // Negative positions are rejected first because integer division truncates toward zero,
        // which would put -1 on page 0.
        return first >= 0 && second >= 0 && getPage(first) == getPage(second);
    }

    /**
     * Returns the first position of the given page number
     */
    public int getPageStart(int pageNumber) {
        return pageNumber * cellsPerPage;
    }

    /**
     * Returns the last position of the given page number
     */
    public int getPageEnd(int pageNumber) {
        // In a 20-cell grid, page 0 ends at 19 and page 1 at 39.
        return getPageStart(pageNumber + 1) - 1;
    }

    /**
     * Returns the starting position of the page position is placed on
     */
    public int getPageStartOf(int position) {
        return getPageStart(getPage(position));
    }

    /**
     * Returns the next page starting position of given position
     */
    public int getNextPageStartOf(int position) {
        return getPageStart(getPage(position) + 1);
    }

    /**
     * Returns the last position of the page of given position
     */
    public int getPageEndOf(int position) {
        return getNextPageStartOf(position) - 1;
    }

    /**
     * Returns the position in the given row of the same column and page as the given position
     */
    public int getPositionInColumn(int position, int dataRow) {
        if (dataRow < 0 || dataRow >= rows) throw new IllegalArgumentException("RecyclerGridParams - getPositionInSameColumn: row out of range:" + dataRow + ", max:" + rows);
        // Page and column come from position; its own row is ignored.
        int page = position / cellsPerPage;
        int column = (position % cellsPerPage) % columns;
        return (page * cellsPerPage) + column + (dataRow * columns);
    }

    /**
     * Moves position horizontal by the given amount
     * <br>Moves on to the next page in the same row if the row is left
     */
    public int moveBy(int pos, int amount) {
        if (amount == 0) return pos;

        int columnIndex = getColumnIndex(pos);
        // Stays on the same page row while the target column is still inside 0..columns-1.
        if (amount < 0 ? columnIndex + amount >= 0 : columnIndex + amount < this.columns) {
            return pos + amount;
        } else {
            // Otherwise it walks through sequential columns, which cross page edges, then restores
            // the original row. With 4 columns and 5 rows, position 7 (row 1, column 3) moved by 1
            // gives sequential 4, then position 20, then 24 on row 1.
            int row = getRow(pos);
            int newPos = toPosition(toSequentialIndex(pos) + amount);
            return getPositionInColumn(newPos, row);
        }
    }

    /**
     * Returns the positions of a grid of all rows and the given number of columns, row by row
     *
     * @param position the sequential column index of the grid's first column
     * @param size the number of columns returned
     */
    public int[] buildPositionGrid(int position, int size) {
        // toPosition yields the row-0 position, and each pass down a row adds one row's width.
        position = toPosition(position);
        // The output is row by row, with size entries per row.
        int[] out = new int[rows * size];
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int move = 0; move < size; move++) {
                out[index++] = moveBy(position, move);
            }
            position += columns;
        }
        return out;
    }
}
