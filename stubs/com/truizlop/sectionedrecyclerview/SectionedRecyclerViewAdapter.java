package com.truizlop.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Stand-in for SectionedRecyclerView's SectionedRecyclerViewAdapter (not served here): lays out
 * each section as a header row, then its items, then a footer row when the section has one.
 * Positions are worked out from the subclass's counts on every call, so they follow data changes.
 */
public abstract class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_SECTION_HEADER = -1;
    private static final int TYPE_SECTION_FOOTER = -2;
    private static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    /** Number of items in a section. */
    protected abstract int getItemCountForSection(int section);

    /** Whether a section has a footer. */
    protected abstract boolean hasFooterInSection(int section);

    /** Section header holder. */
    protected abstract RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    /** Section footer holder. */
    protected abstract RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    /** Item holder. */
    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /** Binds a section header. */
    protected abstract void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section);

    /** Binds a section footer. */
    protected abstract void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section);

    /** Binds an item; position counts from the start of its section. */
    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += rowCount(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return TYPE_SECTION_HEADER;
        }
        return isSectionFooterPosition(position) ? TYPE_SECTION_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        }
        return viewType == TYPE_SECTION_FOOTER ? onCreateSectionFooterViewHolder(parent, viewType)
                : onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        int section = place[0];
        int row = place[1];
        if (row == 0) {
            onBindSectionHeaderViewHolder(holder, section);
        } else if (row > getItemCountForSection(section)) {
            onBindSectionFooterViewHolder(holder, section);
        } else {
            onBindItemViewHolder(holder, section, row - 1);
        }
    }

    public boolean isSectionHeaderPosition(int position) {
        return locate(position)[1] == 0;
    }

    public boolean isSectionFooterPosition(int position) {
        int[] place = locate(position);
        return place[1] > getItemCountForSection(place[0]);
    }

    /** Rows a section takes: its header, its items and its footer if it has one. */
    private int rowCount(int section) {
        return 1 + getItemCountForSection(section) + (hasFooterInSection(section) ? 1 : 0);
    }

    /**
     * Returns {section, row in section}, where row 0 is the header and the row after the items
     * the footer.
     */
    private int[] locate(int position) {
        int row = position;
        for (int section = 0; section < getSectionCount(); section++) {
            int rows = rowCount(section);
            if (row < rows) {
                return new int[]{section, row};
            }
            row -= rows;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}
