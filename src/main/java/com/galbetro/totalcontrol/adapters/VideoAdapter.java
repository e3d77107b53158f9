/*
 * Lists videos in dated sections: each VideoFile yields a header showing its date and one item per
 * VideoInfo with a thumbnail loaded from the video's path and its duration text. The whole item
 * view carries its VideoInfo as a tag, and a tap on it passes that object to the registered
 * ItemClickListener. setVideoFiles swaps the list and redraws, and no section has a footer.
 */
package com.galbetro.totalcontrol.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.listeners.ItemClickListener;
import com.galbetro.totalcontrol.entitys.VideoFile;
import com.galbetro.totalcontrol.entitys.VideoInfo;
import com.galbetro.totalcontrol.imaging.GlideUtils;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends SectionedRecyclerViewAdapter {
    /**
     * Optional. Item taps are dropped while it is null.
     */
    private ItemClickListener itemClickListener;
    /**
     * Starts empty so there are no sections before setVideoFiles is called. Each VideoFile is one
     * section.
     */
    private List<VideoFile> videoFiles = new ArrayList<>();

    @Override
    protected int getSectionCount() {
        return videoFiles.size();
    }

    // Number of items in a section
    @Override
    protected int getItemCountForSection(int section) {
        // A section's items are that VideoFile's getVideoInfos entries, in the order
        // bindItemHolder reads them.
        return videoFiles.get(section).getVideoInfos().size();
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        return false;
    }

    // Section footer holder
    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        return createEmptyHolder(parent, viewType);
    }

    // Item holder
    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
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
        bindItemHolder((VideoItemHolder) holder, section, position);
    }

    // Section header binding
    @Override
    protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        bindDateHolder((DateHolder) holder, section);
    }

    /**
     * Stores the passed list itself and redraws every header and item.
     */
    public void setVideoFiles(List<VideoFile> files) {
        videoFiles = files;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    protected EmptyHolder createEmptyHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected VideoItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new VideoItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_video_item, parent, false));
    }

    protected DateHolder createDateHolder(ViewGroup parent, int viewType) {
        return new DateHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_photo_item_head, parent, false));
    }

    protected void bindEmptyHolder(final EmptyHolder holder, int section) {
    }

    protected void bindDateHolder(DateHolder holder, int section) {
        holder.dateView.setText(videoFiles.get(section).getDate());
    }

    protected void bindItemHolder(VideoItemHolder holder, int section, int position) {
        // Fetches the video at this section and position. Its thumbnail source is getOriginalPath.
        VideoInfo videoInfo = videoFiles.get(section).getVideoInfos().get(position);
        String path = videoInfo.getOriginalPath();
        // The thumbnail and duration are cleared when empty, so a recycled row keeps nothing of
        // the previous video.
        if (!StringUtils.isEmpty(path))
            GlideUtils.getInstance().loadBitmap(path, holder.thumbView);
        else
            Glide.with(holder.thumbView).clear(holder.thumbView);
        // The duration is shown exactly as the string VideoInfo holds, with no formatting here.
        String duration = videoInfo.getDuration();
        if (!StringUtils.isEmpty(duration))
            holder.durationView.setText(duration);
        else
            holder.durationView.setText("");
        // The tag and listener go on the whole item view rather than on a button, so a tap
        // anywhere on the item counts.
        holder.itemView.setTag(videoInfo);
        holder.itemView.setOnClickListener(view -> onItemClicked(view));
    }

    /**
     * Forwards the tag as an Object, so the listener must cast it back to VideoInfo.
     */
    private void onItemClicked(View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view.getTag());
        }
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

    class VideoItemHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView durationView;

        public VideoItemHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.video_item_icon_img);
            durationView = itemView.findViewById(R.id.video_item_time_txt);
        }
    }
}
