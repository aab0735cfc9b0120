package com.xd.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.model.FriendsModel;
import com.xd.chat.ui.chat.chat;
import com.xd.chat.ui.friends.BlockListActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds FriendsModel entries into friend rows: name, online dot, last message and its time. In
 * the friends list a click opens the chat and a long click the friend actions; in the block list
 * a click asks to unblock.
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.MyViewHolder> {

    private ArrayList<FriendsModel> FriendsModelArrayList;
    private Context mContext;
    private LayoutInflater inflater;
    private boolean is_block_list;

    public FriendsAdapter(Context mContext, ArrayList<FriendsModel> FriendsModelArrayList) {
        inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.FriendsModelArrayList = FriendsModelArrayList;
        // Both callers pass their own screen, so the block list is told apart by its context.
        is_block_list = mContext instanceof BlockListActivity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_friend, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        FriendsModel model = FriendsModelArrayList.get(position);
        // The profile URL may hold several comma-separated entries. Only the first is loaded.
        Picasso.get().load(model.getProfile_url().split(",")[0]).resize(200, 200).centerCrop().into(holder.profile_url);
        Picasso.get().load(model.getIMG_badge()).resize(75, 75).into(holder.IMG_badge);
        holder.name.setText(model.getName());
        holder.last_message.setText(model.getLast_message_text());
        holder.last_message_time.setText(model.getLast_message_time());
        if (model.getOnline().equals("online")) {
            holder.circle_online.setBackgroundResource(R.drawable.dot_green);
        } else {
            holder.circle_online.setBackgroundResource(R.drawable.dot_red);
        }

        // chat.java stores, per username, the time of the newest message shown in LastMessageRead.json.
        // Times compare as the server's text, so a later time is a greater string.
        boolean unread = false;
        if (!is_block_list) {
            try {
                JSONObject read_last_messages = new JSONObject(MainActivity.getInstance().readFromFile("LastMessageRead.json"));
                unread = model.getLast_message_time().compareTo(read_last_messages.optString(model.getUsername(), "")) > 0;
            } catch (JSONException ignored) {
            }
        }
        holder.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
        holder.last_message.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

        // Stored on the holder so the listeners, created once per holder, act on the bound user.
        holder.username_target = model.getUsername();
        holder.profile = model.getProfile_url();
    }

    @Override
    public int getItemCount() {
        return FriendsModelArrayList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView last_message;
        TextView last_message_time;
        CircleImageView profile_url;
        ImageView IMG_badge;
        View circle_online;
        View unread;
        String username_target;
        String profile;

        public MyViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            last_message = itemView.findViewById(R.id.last_message);
            last_message_time = itemView.findViewById(R.id.last_message_time);
            profile_url = itemView.findViewById(R.id.profile_url);
            IMG_badge = itemView.findViewById(R.id.IMG_badge);
            circle_online = itemView.findViewById(R.id.circle_online);
            unread = itemView.findViewById(R.id.unread);
            itemView.setOnClickListener(view -> {
                if (is_block_list) {
                    ((BlockListActivity) mContext).action_block(username_target);
                } else {
                    Intent goto_chat = new Intent(mContext, chat.class);
                    goto_chat.putExtra("username_target", username_target);
                    mContext.startActivity(goto_chat);
                }
            });
            if (!is_block_list) {
                // FriendsFragment's swipe performs this long click.
                itemView.setOnLongClickListener(view -> {
                    try {
                        // "View profile" in the dialog shows the pictures of "profile".
                        MainActivity.getInstance().xd.ShowDialog_friend_action(username_target, new JSONObject().put("profile", profile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                });
            }
        }
    }
}
