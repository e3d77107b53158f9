/*
 * Lists audio clips in dated sections: each AudioFile becomes a header showing its date, followed
 * by one row per AudioInfo with a fixed audio icon, the clip's name and its duration. Each row's
 * transfer button carries its AudioInfo as a tag, and a tap hands that object to the registered
 * ItemClickListener. setAudioFiles swaps in a new list and redraws everything. No section reports
 * a footer.
 */
package com.galbetro.totalcontrol.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.listeners.ItemClickListener;
import com.galbetro.totalcontrol.entitys.AudioFile;
import com.galbetro.totalcontrol.entitys.AudioInfo;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class AudioAdapter extends SectionedRecyclerViewAdapter {
    /**
     * Starts empty so the section count is zero before setAudioFiles is called. Each entry is one
     * section.
     */
    private List<AudioFile> audioFiles = new ArrayList<>();
    /**
     * Optional. Taps are ignored while it is null.
     */
    private ItemClickListener itemClickListener;

    @Override
    protected int getSectionCount() {
        return audioFiles.size();
    }

    // Number of items in a section
    @Override
    protected int getItemCountForSection(int section) {
        // A section's items are that AudioFile's getAudioInfos entries, which bindItemHolder
        // indexes by position.
        return audioFiles.get(section).getAudioInfos().size();
    }

    /**
     * Returns false for every section index, so no section has a footer.
     */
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
        bindItemHolder((AudioItemHolder) holder, section, position);
    }

    // Section header binding
    @Override
    protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        bindDateHolder((DateHolder) holder, section);
    }

    /**
     * Stores the given list itself, not a copy, and redraws all sections.
     */
    public void setAudioFiles(List<AudioFile> list) {
        this.audioFiles = list;
        notifyDataSetChanged();
    }

    /**
     * onItemClicked reads this field on each tap, so a replaced listener also receives taps from
     * rows that were bound earlier.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }


    protected EmptyHolder createEmptyHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected AudioItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new AudioItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_document_item, parent, false));
    }

    protected DateHolder createDateHolder(ViewGroup parent, int viewType) {
        return new DateHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_photo_item_head, parent, false));
    }

    protected void bindEmptyHolder(final EmptyHolder holder, int section) {
    }

    protected void bindDateHolder(DateHolder holder, int section) {
        holder.dateView.setText(audioFiles.get(section).getDate());
    }

    /**
     * Reads the clip at this section and position and writes every field of the row, since the
     * holder may be a recycled one.
     */
    protected void bindItemHolder(AudioItemHolder holder, int section, int position) {
        AudioInfo audioInfo = audioFiles.get(section).getAudioInfos().get(position);
        String audioName = audioInfo.getName();
        String audioDuration = audioInfo.getTime();
        // Name and duration are cleared when empty, so a recycled row keeps no previous text.
        if (!StringUtils.isEmpty(audioName))
            holder.nameView.setText(audioName);
        else
            holder.nameView.setText("");
        if (!StringUtils.isEmpty(audioDuration))
            holder.sizeView.setText(audioDuration);
        else
            holder.sizeView.setText("");
        // Every clip gets the same icon, whatever its name or format.
        holder.iconView.setImageResource(R.drawable.icon_audio);
        // The tag is the only link between the button and its clip, and onItemClicked forwards
        // this AudioInfo rather than an index.
        holder.transferButton.setTag(audioInfo);
        holder.transferButton.setOnClickListener(view -> onItemClicked(view));
    }

    /**
     * The tag reaches the listener as a plain Object, so the listener must cast it back to
     * AudioInfo.
     */
    private void onItemClicked(View view) {
        if(itemClickListener != null){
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


    class AudioItemHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private Button transferButton;

        public AudioItemHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.document_item_icon);
            this.nameView = itemView.findViewById(R.id.document_item_name);
            this.sizeView = itemView.findViewById(R.id.document_item_size);
            this.transferButton = itemView.findViewById(R.id.document_item_transfer);
        }
    }
}
