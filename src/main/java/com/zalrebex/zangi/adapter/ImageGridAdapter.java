/*
 * Shows a grid of selectable images, inflating each cell from row_background_grid, loading its URL
 * through ImageLoader with a fallback drawable, and showing a tick on the item whose id equals
 * selectedId. setItems sorts the incoming list with SelectableItem.compare before copying it in.
 * setItems and setSelectedId both redraw the whole grid. Taps are reported to OnItemClickListener
 * as adapter positions.
 */
package com.zalrebex.zangi.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.items.SelectableItem;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.x2one.flow.R;

import java.util.ArrayList;
import java.util.Collections;

public class ImageGridAdapter extends RecyclerView.Adapter {
    private String subtitle;

    private OnItemClickListener listener;

    private final ImageLoader imageLoader = new ImageLoader(ZangiMainApplication.getContext());
    /**
     * The adapter owns this list; setItems clears it and refills it from the caller's list.
     */
    private final ArrayList<SelectableItem> items = new ArrayList<>();
    private String selectedId;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int fPosition) {
        bindItem((ImageViewHolder) holder, fPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    public ImageViewHolder createImageViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_background_grid, parent, false);

        return new ImageViewHolder(itemView);
    }

    public void bindItem(ImageViewHolder holder, int position) {
        SelectableItem item = items.get(position);
        imageLoader.load(item.getUrl(), holder.image, R.drawable.deletet_file);

        // equals is called on selectedId, so setSelectedId has to be given an id before any cell
        // is bound.
        if (selectedId.equals(item.getId())) {
            holder.selectImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<SelectableItem> items) {
        this.items.clear();

        // Collections.sort reorders the caller's list in place before its elements are copied in.
        Collections.sort(items, SelectableItem::compare);

        this.items.addAll(items);

        notifyDataSetChanged();
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public void setSubtitle(String subtitle) {
        // Both null and empty input are stored as "".
        this.subtitle = TextUtils.isEmpty(subtitle) ? "" : subtitle;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView selectImage;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_image);
            selectImage = (ImageView) itemView.findViewById(R.id.item_image_select);
            itemView.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View view) {

            // -1 is RecyclerView.NO_POSITION, for example a tap on a cell that is being removed;
            // such taps are ignored. A listener has to be set before any tap is handled.
            if (getAdapterPosition() != -1) {
                listener.onItemSelected(getAdapterPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemSelected(int position);
    }
}
