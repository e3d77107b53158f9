/*
 * Shows photos grouped into dated sections, with one header per PhotoFile showing its date and one
 * item per photo path, and lets the user pick paths up to a limit. A tap on a thumbnail goes to
 * onPhotoClicked, which toggles the path in selectedPaths and rewrites the shared countView as the
 * send label followed by count/max. Binding reads selectedPaths to show or hide each check mark,
 * so the list holds the selection and the views only reflect it. setMaxCount and resetWithLimit
 * change the limit and redraw; a limit of zero or less hides the counter and turns every tap into
 * a warning toast.
 */
package com.galbetro.totalcontrol.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.entitys.PhotoFile;
import com.galbetro.totalcontrol.imaging.GlideUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends SectionedRecyclerViewAdapter {
    /**
     * One section per entry, and each entry's getPhotoPaths gives that section's items in order.
     * The whole list is replaced by setPhotoFiles.
     */
    private List<PhotoFile> photoFiles;
    /**
     * Picked photo paths in tap order. Paths are matched by String equality, so the same path
     * shown in two sections is picked or unpicked in both at once.
     */
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Upper bound on selectedPaths.size(), where zero switches picking off. setMaxCount and
     * resetWithLimit store any value below one as zero, but the constructor stores its argument as
     * given.
     */
    private int maxSelect;
    /**
     * Counter label supplied by the caller. The adapter only changes its text and visibility.
     */
    private TextView countView;

    // Section footer holder
    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        return createEmptyHolder(parent, viewType);
    }

    // Item holder
    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return createPhotoHolder(parent, viewType);
    }

    // Section header holder
    @Override
    protected RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        return createDateHolder(parent, viewType);
    }

    // Section footer binding
    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
        bindEmptyHolder((EmptyHolder) holder, section);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        bindPhotoHolder((PhotoHolder) holder, section, position);
    }

    // Section header binding
    @Override
    protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        bindDateHolder((DateHolder) holder, section);
    }

    /**
     * Sets the limit but leaves countView's text and visibility untouched until setMaxCount,
     * resetWithLimit or the first pick writes them.
     */
    public AlbumAdapter(TextView textView, int max) {
        countView = textView;
        maxSelect = max;
        photoFiles = new ArrayList<>();
    }

    /**
     * Returns the field itself, so later picks and resetWithLimit's clear show up in the list the
     * caller holds.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Unlike resetWithLimit, this keeps the current picks. If more are kept than the new max, say
     * 5 with max 3, the label reads 5/3 and new picks are refused until removals bring the count
     * below 3.
     */
    public void setMaxCount(int max) {
        if (max <= 0) {
            this.maxSelect = 0;
            countView.setVisibility(View.GONE);
        } else {
            this.maxSelect = max;
            countView.setVisibility(View.VISIBLE);
            // With 3 kept picks and max 9 this shows send_str followed by "3/9".
            countView.setText(String.format("%s%s/%s", countView.getContext()
                    .getString(R.string.send_str), String.valueOf(selectedPaths.size()),
                    String.valueOf(maxSelect)));
        }
        // Rebinding is needed so every visible check mark matches selectedPaths and the new limit.
        notifyDataSetChanged();
    }

    /**
     * Clears all picks before applying the limit, so the label starts at zero, for example the
     * send label plus 0/9 for a limit of 9.
     */
    public void resetWithLimit(int limit) {
        selectedPaths.clear();
        if (limit <= 0) {
            maxSelect = 0;
            countView.setVisibility(View.GONE);
        } else {
            maxSelect = limit;
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.format("%s0/%s", countView.getContext()
                    .getString(R.string.send_str), String.valueOf(maxSelect)));
        }
        notifyDataSetChanged();
    }

    public void setPhotoFiles(List<PhotoFile> list) {
        photoFiles = list;
        notifyDataSetChanged();
    }


    @Override
    protected boolean hasFooterInSection(int section) {
        return false;
    }

    @Override
    protected int getSectionCount() {
        return photoFiles.size();
    }

    // Number of items in a section
    @Override
    protected int getItemCountForSection(int section) {
        return photoFiles.get(section).getPhotoPaths().size();
    }

    protected EmptyHolder createEmptyHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected DateHolder createDateHolder(ViewGroup parent, int viewType) {
        return new DateHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_photo_item_head, parent, false));
    }

    protected PhotoHolder createPhotoHolder(ViewGroup parent, int viewType) {
        return new PhotoHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_photo_item, parent, false));
    }

    protected void bindEmptyHolder(final EmptyHolder holder, int section) {
    }

    protected void bindDateHolder(DateHolder holder, int section) {
        holder.dateView.setText(photoFiles.get(section).getDate());
    }

    /**
     * Looks up the path by section and position, loads its thumbnail and sets the check mark from
     * selectedPaths on every bind, because a recycled holder keeps the previous row's visibility.
     */
    protected void bindPhotoHolder(final PhotoHolder holder, int section, int position) {
        final String path = photoFiles.get(section).getPhotoPaths().get(position);
        GlideUtils.getInstance().loadThumbnail(path, 0.5f, holder.iconView);
        if (selectedPaths.contains(path)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
        // The lambda captures this bind's path and holder, and a rebind replaces it, so a tap
        // always acts on the path currently shown.
        holder.iconView.setOnClickListener(view -> onPhotoClicked(path, holder, view));
    }


    class EmptyHolder extends RecyclerView.ViewHolder {
        protected EmptyHolder() {
            super(null);
        }
    }

    class DateHolder extends RecyclerView.ViewHolder {
        private TextView dateView;

        public DateHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.photo_item_date_txt);
        }
    }

    class PhotoHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView checkView;

        public PhotoHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.photo_item_icon_img);
            checkView = itemView.findViewById(R.id.photo_item_cb_state);
        }
    }

    /**
     * Toggles one path and flips its check mark in place without a rebind. selectedPaths stays the
     * source that the next bind reads.
     */
    private void onPhotoClicked(String photoPath, PhotoHolder holder, View view) {
        Context context = view.getContext();
        // With a zero limit, every tap only shows the full_photo toast and changes nothing.
        if (maxSelect == 0) {
            ToastUtils.showColoredToast(context, R.string.full_photo,
                    Color.WHITE);
            return;
        }
        if (selectedPaths.contains(photoPath)) {
            holder.checkView.setVisibility(View.GONE);
            selectedPaths.remove(photoPath);
        } else {
            // An add past the limit is refused. With max 9 and 9 picked, the tenth tap shows
            // limit_photo, 9 and pic_photo joined together, then returns before the label is
            // touched.
            if (selectedPaths.size() >= maxSelect) {
                ToastUtils.showToastIfNotEmpty(context, String.format("%s%s%s",
                        context.getString(R.string.limit_photo),
                        String.valueOf(maxSelect),
                        context.getString(R.string.pic_photo)));
                return;
            }
            holder.checkView.setVisibility(View.VISIBLE);
            selectedPaths.add(photoPath);
        }
        // Both branches give the send label followed by count/max, so removing the last pick with
        // max 9 yields 0/9.
        if (selectedPaths.size() > 0) {
            countView.setText(String.format("%s%s/%s", holder
                            .itemView.getContext().getString(R.string.send_str),
                    String.valueOf(selectedPaths.size()),
                    String.valueOf(maxSelect)));
        } else {
            countView.setText(String.format("%s0/%s", holder
                            .itemView.getContext().getString(R.string.send_str),
                    String.valueOf(maxSelect)));
        }
    }
}
