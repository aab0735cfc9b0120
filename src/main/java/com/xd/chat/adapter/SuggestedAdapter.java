/*
 * Shows suggested users in a RecyclerView: each row has the user's first profile picture and their
 * name, and tapping it opens the chat screen with that username as the username_target extra.
 * onBindViewHolder records the username on the holder, and the click listener, built once in the
 * holder's constructor, reads it only at click time. A recycled row therefore opens the chat of
 * the user it shows now.
 */
package com.xd.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.xd.chat.R;
import com.xd.chat.model.SuggestedModel;
import com.xd.chat.ui.chat.chat;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Binds SuggestedModel entries as avatar and name. A click opens a chat with the user.
 */
public class SuggestedAdapter extends RecyclerView.Adapter<SuggestedAdapter.MyViewHolder> {

    private ArrayList<SuggestedModel> SuggestedModelArrayList;
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * The list is kept by reference and read on every bind and count, so after changing it the
     * caller must call a notify method before the next layout pass.
     */
    public SuggestedAdapter(Context mContext, ArrayList<SuggestedModel> SuggestedModelArrayList) {
        inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.SuggestedModelArrayList = SuggestedModelArrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_suggested, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The profile URL may hold several comma-separated entries. Only the first is loaded.
        Picasso.get().load(SuggestedModelArrayList.get(position).getProfile_url().split(",")[0]).resize(200, 200).centerCrop().into(holder.profile_url);
        holder.name.setText(SuggestedModelArrayList.get(position).getName());
        // Must be set on every bind, because holders are reused across positions and the click
        // listener reads whatever value is here when tapped.
        holder.username_target = SuggestedModelArrayList.get(position).getUsername();
    }

    @Override
    public int getItemCount() {
        return SuggestedModelArrayList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        CircleImageView profile_url;
        String username_target;

        public MyViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            profile_url = itemView.findViewById(R.id.profile_url);
            itemView.setOnClickListener(view -> {
                Intent goto_chat = new Intent(mContext, chat.class);
                goto_chat.putExtra("username_target", username_target);
                mContext.startActivity(goto_chat);
            });
        }
    }
}
