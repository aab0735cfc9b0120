package com.xd.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.model.ChatModel;

import java.util.ArrayList;

/**
 * Binds ChatModel messages: the local user's own messages in sent rows, all others in received
 * rows. A message that is an https .jpg url is shown as the picture instead of its text.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {

    private static final int TYPE_RECEIVED = 0;
    private static final int TYPE_SENT = 1;
    private ArrayList<ChatModel> ChatModelArrayList;
    private Context mContext;
    private LayoutInflater inflater;

    public ChatAdapter(Context mContext, ArrayList<ChatModel> ChatModelArrayList) {
        inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.ChatModelArrayList = ChatModelArrayList;
    }

    @Override
    public int getItemViewType(int position) {
        // The local user is known the same way chat.java sends as: xd.get_username().
        if (ChatModelArrayList.get(position).getUsername_sender().equals(MainActivity.getInstance().xd.get_username())) {
            return TYPE_SENT;
        }
        return TYPE_RECEIVED;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(viewType == TYPE_SENT ? R.layout.row_chat_sent : R.layout.row_chat_received, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        String text = ChatModelArrayList.get(position).getText();
        // The same test FriendsFragment uses to show "( photo )" as the last message.
        if (text.startsWith("https://") && text.endsWith(".jpg")) {
            holder.text.setVisibility(View.GONE);
            holder.picture.setVisibility(View.VISIBLE);
            Picasso.get().load(text).resize(500, 500).centerCrop().into(holder.picture);
        } else {
            holder.picture.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(text);
        }
        holder.time.setText(ChatModelArrayList.get(position).getTime());
    }

    @Override
    public int getItemCount() {
        return ChatModelArrayList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView picture;
        TextView time;

        public MyViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.TXT_message);
            picture = itemView.findViewById(R.id.IMG_message);
            time = itemView.findViewById(R.id.TXT_time);
        }
    }
}
