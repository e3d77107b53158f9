/*
 * Lists documents in dated sections: each Document gives a header with its date, followed by one
 * row per FileInfo showing a type icon, the file name and its size text. setFileTypeIcon picks the
 * icon by exact match of the file's type string against a short list of extensions. Each row's
 * transfer button carries its FileInfo as a tag, and a tap passes that object to the registered
 * ItemClickListener. setDocuments swaps in a new list and redraws, and no section has a footer.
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
import com.galbetro.totalcontrol.entitys.Document;
import com.galbetro.totalcontrol.entitys.FileInfo;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter extends SectionedRecyclerViewAdapter {
    /**
     * Starts empty, so the adapter reports no sections until setDocuments is called.
     */
    private List<Document> documents = new ArrayList<>();
    /**
     * Optional. Button taps do nothing while it is null.
     */
    private ItemClickListener itemClickListener;

    @Override
    protected int getSectionCount() {
        return documents.size();
    }

    // Number of items in a section
    @Override
    protected int getItemCountForSection(int section) {
        // The row count for a section is the size of that Document's FileInfo list, and
        // bindItemHolder indexes the same list by position.
        return documents.get(section).getFileInfos().size();
    }

    /**
     * Returns false for every section, so the footer create and bind methods are not used for any
     * section.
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
        bindItemHolder((DocumentItemHolder) holder, section, position);
    }

    // Section header binding
    @Override
    protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        bindDateHolder((DateHolder) holder, section);
    }

    /**
     * Stores the passed list itself and redraws every section and row.
     */
    public void setDocuments(List<Document> list) {
        this.documents = list;
        notifyDataSetChanged();
    }

    /**
     * onItemClicked reads this field on each tap, so replacing it also affects rows that are
     * already bound.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }


    protected EmptyHolder createEmptyHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected DocumentItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new DocumentItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_document_item, parent, false));
    }

    protected DateHolder createDateHolder(ViewGroup parent, int viewType) {
        return new DateHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_photo_item_head, parent, false));
    }

    protected void bindEmptyHolder(final EmptyHolder holder, int section) {
    }

    protected void bindDateHolder(DateHolder holder, int section) {
        holder.dateView.setText(documents.get(section).getDate());
    }

    /**
     * Name, size and icon are set on every bind, so recycled rows never keep stale ones.
     */
    protected void bindItemHolder(DocumentItemHolder holder, int section, int position) {
        FileInfo fileInfo = documents.get(section).getFileInfos().get(position);
        // The type is read from this FileInfo on each bind, so the icon follows the file and not
        // the recycled row.
        setFileTypeIcon(fileInfo.getFileType(), holder.iconView);
        holder.nameView.setText(fileInfo.getFileName());
        holder.sizeView.setText(fileInfo.getFileSize());
        // onItemClicked forwards this tag, so the listener gets the FileInfo object rather than
        // its position.
        holder.transferButton.setTag(fileInfo);
        holder.transferButton.setOnClickListener(view -> onItemClicked(view));
    }

    /**
     * The tag arrives as an Object, and the listener must cast it back to FileInfo.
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


    class DocumentItemHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private Button transferButton;

        public DocumentItemHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.document_item_icon);
            this.nameView = itemView.findViewById(R.id.document_item_name);
            this.sizeView = itemView.findViewById(R.id.document_item_size);
            this.transferButton = itemView.findViewById(R.id.document_item_transfer);
        }
    }

    /**
     * Maps a file type string to an icon. An empty type gets the unknown icon.
     */
    private void setFileTypeIcon(String type, ImageView iconView) {
        // Passes the raw type to Logger under the DocumentAdapter tag on every lookup, before any
        // check.
        Logger.log("DocumentAdapter", "type:" + type);
        if (StringUtils.isEmpty(type)) {
            iconView.setImageResource(R.drawable.icon_unknow);
            return;
        }
        // Matching is exact and case-sensitive. "docx" gets icon_word, while "DOCX" or ".docx"
        // fall through to default and get icon_unknow.
        switch (type) {
            case "xls":
            case "xlsx":
                iconView.setImageResource(R.drawable.icon_xlsx);
                break;
            case "doc":
            case "docx":
                iconView.setImageResource(R.drawable.icon_word);
                break;
            case "ppt":
            case "pptx":
                iconView.setImageResource(R.drawable.icon_ppt);
                break;
            case "txt":
                iconView.setImageResource(R.drawable.icon_txt);
                break;
            // Any type not listed, such as "pdf", gets the same icon as an empty type.
            default:
                iconView.setImageResource(R.drawable.icon_unknow);
        }
    }
}
