/*
 * RecyclerView adapter that shows FriendsModel entries in rows inflated from a layout id the
 * caller passes in. onBindViewHolder fills each row and records, on its holder, the user's
 * username and whether a video-call thumbnail is shown. The click listener, set once per holder in
 * MyViewHolder, reads those two fields at click time. A click shows an interstitial through
 * MainActivity, then either emits a video-call search over the socket, calls
 * BlockListActivity.action_block, or opens the chat screen for that user.
 */
package com.xd.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.xd.chat.socket.IOSocket;
import com.xd.chat.ui.chat.chat;
import com.xd.chat.ui.friends.BlockListActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchedAdapter extends RecyclerView.Adapter<SearchedAdapter.MyViewHolder> {

    /**
     * Held by reference, not copied, so later changes by the caller show up in getItemCount and
     * binding.
     */
    private ArrayList<FriendsModel> FriendsModelArrayList;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Layout resource inflated for every row; it may or may not contain ThumbnailVideoCall.
     */
    private int item_layout;
    public SearchedAdapter(Context mContext, ArrayList<FriendsModel> FriendsModelArrayList, int item_layout) {
        inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.item_layout = item_layout;
        this.FriendsModelArrayList = FriendsModelArrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(item_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);

        return holder;
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The profile field may hold several comma-separated URLs; only the text before the first
        // comma is loaded, so a,b loads a.
        Picasso.get().load(FriendsModelArrayList.get(position).getProfile_url().split(",")[0]).resize(200,200).centerCrop().into(holder.profile_url);
        Picasso.get().load(FriendsModelArrayList.get(position).getIMG_badge()).resize(75,75).into(holder.IMG_badge);
        holder.name.setText(FriendsModelArrayList.get(position).getName());
        String details = FriendsModelArrayList.get(position).getLocation();
        String age = FriendsModelArrayList.get(position).getAge();
        String gender = FriendsModelArrayList.get(position).getGender();
        String like = FriendsModelArrayList.get(position).getLike();
        holder.details.setText(details);
        // Location is hidden when it is empty or equal to the text null, and shown again
        // otherwise, since rows are reused.
        if(details.isEmpty() || details.equals("null")){
            holder.details.setVisibility(View.GONE);
        }else{
            holder.details.setVisibility(View.VISIBLE);
        }
        // The gender view shows the age as text, with an icon chosen by the gender.
        holder.gender.setText(age);
        holder.like.setText(like);
        // Compared in lower case, so any value other than female, including an empty one, gets the
        // male icon.
        if(gender.toLowerCase(Locale.ROOT).equals("female")){
            holder.gender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_round_female_24 , 0 , 0 , 0);
        }else{
            holder.gender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_round_male_24 , 0 , 0 , 0);
        }
        // Only the exact string online counts as online; anything else gets the red border, dot
        // and ring.
        if(FriendsModelArrayList.get(position).getOnline().equals("online")){
            holder.profile_url.setBorderColor(Color.parseColor("#2ecc71"));
            holder.circle_online.setBackgroundResource(R.drawable.dot_green);
            Picasso.get().load(R.drawable.circleinsta_green).resize(150,150).centerCrop().into(holder.profile_url_bg);
        }else{
            holder.profile_url.setBorderColor(Color.parseColor("#F44336"));
            holder.circle_online.setBackgroundResource(R.drawable.dot_red);
            Picasso.get().load(R.drawable.circleinsta_red).resize(150,150).centerCrop().into(holder.profile_url_bg);
        }

        // A thumbnail URL counts only when it is non-null, non-empty and not the text null; only
        // then does a click start a video-call search.
        if(FriendsModelArrayList.get(position).getThumbnail_video_call_url() != null && !FriendsModelArrayList.get(position).getThumbnail_video_call_url().isEmpty() && !FriendsModelArrayList.get(position).getThumbnail_video_call_url().equals("null")){
            Picasso.get().load(FriendsModelArrayList.get(position).getThumbnail_video_call_url()).resize(150,300).centerCrop().into(holder.ThumbnailVideoCall);
            holder.is_video_call=true;
        }else if(holder.ThumbnailVideoCall != null){
            // a recycled row drops the thumbnail and the video-call click of the user it showed
            Picasso.get().cancelRequest(holder.ThumbnailVideoCall);
            holder.ThumbnailVideoCall.setImageDrawable(null);
            holder.is_video_call=false;
        }

        // Stored on the holder because the click listener is created once per holder and must act
        // on the user bound to it most recently.
        holder.username_target = FriendsModelArrayList.get(position).getUsername();
    }
    @Override
    public int getItemCount() {
        return FriendsModelArrayList.size();
    }
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView details;
        CircleImageView profile_url;
        ImageView profile_url_bg;
        TextView gender;
        TextView like;
        View circle_online;
        ImageView IMG_badge;
        ImageView ThumbnailVideoCall;
        String username_target;
        boolean is_video_call = false;
        public MyViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            details = itemView.findViewById(R.id.details);
            profile_url = itemView.findViewById(R.id.profile_url);
            profile_url_bg = itemView.findViewById(R.id.profile_url_bg);
            gender = itemView.findViewById(R.id.gender);
            like = itemView.findViewById(R.id.TXT_like);
            circle_online = itemView.findViewById(R.id.circle_online);
            IMG_badge = itemView.findViewById(R.id.IMG_badge);
            // The item layout is chosen by the caller, so this view may be absent and the field
            // left null. Binding only touches it when it exists or a thumbnail URL does.
            try{ ThumbnailVideoCall = itemView.findViewById(R.id.ThumbnailVideoCall);}catch (Exception e){}
            // Runs on every row click, and the interstitial call comes first whatever the row
            // type.
            itemView.setOnClickListener(view -> {
                MainActivity.getInstance().AdmobInterstitialShow_ifLoaded(0);
                // is_video_call and username_target are read at click time, so they reflect the
                // latest bind of this holder.
                if(is_video_call){
                    try {
                        // Sends a search_call_ event with the viewer's username, device id,
                        // language (en when none is stored), package and target username, with
                        // action start_search for a video call.
                        IOSocket.getInstance().getIoSocket().emit("search_call_",new JSONObject()
                                .put("username",MainActivity.getInstance().xd.get_username())
                                .put("android_id",MainActivity.getInstance().xd.get_android_id())
                                .put("lang",MainActivity.getInstance().xd.pref.getString("lang","en"))
                                .put("package_name",MainActivity.getInstance().xd.get_package())
                                .put("username_target",username_target)
                                .put("call_type","video_call")
                                .put("action","start_search")
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // Matched by class simple name before the cast, so only a context whose class
                    // is named exactly BlockListActivity takes this branch.
                    if(mContext.getClass().getSimpleName().equals("BlockListActivity")){
                        ((BlockListActivity) mContext ).action_block(username_target);
                    }else{
                        // Any other context opens the chat screen, passing the target username as
                        // the username_target extra.
                        Intent goto_chat = new Intent(mContext, chat.class);
                        goto_chat.putExtra("username_target",username_target);
                        mContext.startActivity(goto_chat);
                    }
                }

            });
        }
    }
}
