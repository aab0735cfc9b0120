/*
 * Feeds pictures to an auto image slider. The list starts empty, so the slider has no pages until
 * renewItems swaps in a new list and tells the slider to rebuild. Each page inflates item_slider
 * and has Picasso load that item's image URL into it.
 */
package com.xd.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.smarteist.autoimageslider.SliderViewAdapter;
import com.squareup.picasso.Picasso;
import com.xd.chat.R;
import com.xd.chat.model.SliderItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per SliderItemModel, showing its picture. renewItems replaces all pages.
 */
public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

    private Context mContext;
    private List<SliderItemModel> SliderItemModelList = new ArrayList<>();

    public SliderAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * The caller's list is stored as given, so later changes to it reach the pages only after
     * another notifyDataSetChanged.
     */
    public void renewItems(List<SliderItemModel> SliderItemModelList) {
        this.SliderItemModelList = SliderItemModelList;
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_slider, parent, false);
        return new SliderAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH holder, int position) {
        // Loaded without the resize and crop the list adapters ask for, so the picture comes at
        // its own size.
        Picasso.get().load(SliderItemModelList.get(position).getImageUrl()).into(holder.image);
    }

    @Override
    public int getCount() {
        return SliderItemModelList.size();
    }

    static class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        ImageView image;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.IMG_slider);
        }
    }
}
