/*
 * Shows a flat list of images, one item per drawable resource id in the array given to the
 * constructor. Each item stores its position as a tag, and a tap passes that position to the
 * registered ItemClickListener.
 */
package com.galbetro.totalcontrol.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.listeners.ItemClickListener;

public class MainAdapter extends RecyclerView.Adapter {
    /**
     * Drawable resource ids in display order. The constructor stores the array itself, and it may
     * be null.
     */
    private int[] imageResIds;
    private ItemClickListener itemClickListener;

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ImageHolder) holder, position);
    }

    public MainAdapter(int[] images) {
        this.imageResIds = images;
    }

    /**
     * onItemClicked reads this field on each tap. Taps are ignored while it is null.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    public ImageHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_item, parent, false));
    }

    /**
     * Casts the inflated item root to ImageView, so the root view of activity_main_item must be an
     * ImageView.
     */
    public void bindItemHolder(@NonNull ImageHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(imageResIds[position]);
        // The tag is the boxed int position, for example Integer 2 for the third image, and
        // onItemClicked forwards it as an Object.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(view -> onItemClicked(view));
    }

    private void onItemClicked(View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view.getTag());
        }
    }

    @Override
    public int getItemCount() {
        // A null array yields zero items.
        return imageResIds == null ? 0 : imageResIds.length;
    }



    class ImageHolder extends RecyclerView.ViewHolder {
        public ImageHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
