/*
 * Fragment listing conversations and suggested users, both taken from one friends_list array.
 * Pull-to-refresh emits initialize_ over the shared socket. FriendsThreader takes a reply, or
 * reads the cached data.json when given an empty object, and sorts each entry into groups,
 * suggested users or conversations. It fills two lists and hands the groups to
 * MainActivity.update_group_list. Each adapter is created once, guarded by its setup flag; later
 * calls clear and refill the same lists and notify. A left swipe on a row triggers its long click,
 * and the row slides back.
 */
package com.xd.chat.ui.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.adapter.FriendsAdapter;
import com.xd.chat.adapter.SuggestedAdapter;
import com.xd.chat.model.FriendsModel;
import com.xd.chat.model.SuggestedModel;
import com.xd.chat.socket.IOSocket;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsFragment extends Fragment {

    /**
     * Root view set in onCreateView; FriendsThreader finds views through it and so can only run
     * after onCreateView.
     */
    View view;
    public RecyclerView recyclerView, recyclerView_suggested;
    private FriendsAdapter friendsAdapter;
    private SuggestedAdapter suggestedAdapter;

    /**
     * After the first setup the adapters hold these same list objects, so refreshes clear and
     * refill them instead of replacing them.
     */
    private ArrayList<FriendsModel> friendsModel_list;
    private ArrayList<SuggestedModel> suggestedModel_list;
    SwipeRefreshLayout swipeContainer;
    private LinearLayout layout_loading;
    private LinearLayout layout_not_found;
    /**
     * Chooses between creating a new list and adapter, and clearing the list and notifying the
     * adapter.
     */
    private boolean recyclerView_setup = false;
    private boolean recyclerView_setup_suggested = false;

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    ItemTouchHelper itemTouchHelper;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads the preferences each time the fragment is shown again.
        if (!hidden) {
            pref = getActivity().getSharedPreferences("MyPref",
                    Context.MODE_PRIVATE);
            editor = pref.edit();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_friends, container, false);

        pref = getActivity().getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);
        editor = pref.edit();

        layout_loading = view.findViewById(R.id.layout_loading);
        layout_not_found = view.findViewById(R.id.layout_not_found);

        recyclerView = view.findViewById(R.id.recyclerView);

        // Left swipes only; dragging is off because onMove returns false.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swipe does not remove the row: it fires the row's long-click action and then
                // animates the row back into place.
                try {
                    int pos = viewHolder.getAdapterPosition();
                    viewHolder.itemView.performLongClick();

                    // slide the item back and re-attach the helper so it can be swiped again
                    viewHolder.itemView.animate()
                            .translationX(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {

                                    // Null must come first, because attaching the helper again to
                                    // the same view it already holds does nothing.
                                    itemTouchHelper.attachToRecyclerView(null);
                                    itemTouchHelper.attachToRecyclerView(recyclerView);
                                }

                            }).start();
                } catch (Exception ex) {
                    Log.e("MainActivity", ex.getMessage());
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The background and icon are drawn with the raw dX, before the clamp below; only
                // the row itself uses the clamped value.
                new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .addSwipeLeftBackgroundColor(Color.parseColor("#6579FC"))
                        .addSwipeLeftActionIcon(R.drawable.ic_round_settings_24_)
                        .create()
                        .decorate();
                // limit how far the item can be swiped
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    // Clamps only the drawn offset: a dX of -400 draws the row at -150 pixels.
                    if (dX <= -150F) {
                        dX = -150F;
                    }
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        swipeContainer = view.findViewById(R.id.swiperefresh);
        swipeContainer.setOnRefreshListener(() -> {
            // trigger socket
            try {
                JSONObject object = new JSONObject();
                object.put("username", MainActivity.getInstance().xd.get_username());
                object.put("android_id", MainActivity.getInstance().xd.get_android_id());
                object.put("lang", MainActivity.getInstance().xd.pref.getString("lang", "en"));
                object.put("package_name", MainActivity.getInstance().xd.get_package());
                // Overwrites the package_name just put, so the value sent is the Android package
                // name.
                object.put("package_name", MainActivity.getInstance().getPackageName());
                // Sends an empty string when no FCM token is stored.
                object.put("token_fcm", pref.getString("token_fcm", ""));
                IOSocket.getInstance().getIoSocket().emit("initialize_", object);
            }catch (Exception ignored){}
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return view;
    }

    /**
     * Touches views directly, so it must run on the main thread after onCreateView. It also stops
     * the refresh spinner, which nothing else in this fragment stops.
     */
    public void FriendsThreader(JSONObject jsonObject_){
        swipeContainer.setRefreshing(false);
        recyclerView_suggested = view.findViewById(R.id.recyclerView_suggested);
        try {
            // An empty object means the cached data.json is read through MainActivity and parsed;
            // a read or parse failure goes to the catch.
            if (jsonObject_.length() <= 0){
                jsonObject_ = new JSONObject(MainActivity.getInstance().readFromFile("data.json"));
            }
            JSONArray jsonArray = jsonObject_.getJSONArray("friends_list");

            // The first call creates the list; later calls clear the one the adapter already
            // holds.
            if (!recyclerView_setup) {
                friendsModel_list = new ArrayList<>();
            }else {
                friendsModel_list.clear();
            }
            layout_loading.setVisibility(View.GONE);
            // The test uses the whole array, so an array holding only one group hides the
            // not-found layout even though the conversation list stays empty.
            if (jsonArray.length() <= 0){
                layout_not_found.setVisibility(View.VISIBLE);
            }else {
                layout_not_found.setVisibility(View.GONE);
            }

            if (!recyclerView_setup_suggested) {
                suggestedModel_list = new ArrayList<>();
            }else {
                suggestedModel_list.clear();
            }

            Log.e("11111111>", jsonArray.toString());
            // get group data
            int j = 0;
            JSONArray jsonArray_group = new JSONArray();
            for (int i=0; i<jsonArray.length(); i++){
                JSONObject obj = jsonArray.getJSONObject(i);

                // collect groups
                if (obj.getString("type").equals("group")){
                    jsonArray_group.put(j, obj);
                    j++;
                }

                // suggested users
                else if (obj.getBoolean("is_suggested")){
                    SuggestedModel suggestedModel = new SuggestedModel();
                    suggestedModel.setName(obj.getString("name"));
                    suggestedModel.setUsername(obj.getString("username"));
                    suggestedModel.setProfile_url(obj.getString("profile"));
                    suggestedModel.setIMG_badge(obj.getString("badge"));
                    Log.e("----->", obj.getString("profile"));
                    suggestedModel_list.add(suggestedModel);
                }

                // all other types
                else{
                    FriendsModel model = new FriendsModel();

                    Log.e("0000>", obj.toString());
                    model.setName(obj.getString("name"));
                    model.setUsername(obj.getString("username"));
                    model.setOnline(obj.getString("online"));
                    model.setProfile_url(obj.getString("profile"));
                    model.setIMG_badge(obj.getString("badge"));
                    if (obj.getString("last_message").startsWith("https://")
                            && obj.getString("last_message").endsWith(".jpg")) {
                        model.setLast_message_text(MainActivity.getInstance().xd.TR("( photo )"));
                    }else {
                        model.setLast_message_text(obj.getString("last_message"));
                    }

                    model.setLast_message_time(obj.getString("last_message_time"));
                    model.setLast_message_username(obj.getString("last_message_username"));

                    friendsModel_list.add(model);
                }
            }

            // Adapters are set up or notified only after both lists are complete, and the groups
            // are sent to MainActivity only when no entry failed.
            setupRecycler();
            setupRecyclerSuggested();
            MainActivity.getInstance().update_group_list(jsonArray_group);
        }catch (Exception e){
            // On this path update_group_list is not called.
            Log.e("111(((((((-->>>)))))))",e.toString());
            // the lists were cleared or partly refilled in place: the adapters must know
            if (recyclerView_setup) friendsAdapter.notifyDataSetChanged();
            if (recyclerView_setup_suggested) suggestedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first call builds the adapter on friendsModel_list with a vertical layout; later calls
     * only notify, since the adapter holds the same list.
     */
    private void setupRecycler() {
        if (!recyclerView_setup) {
            recyclerView_setup = true;
            friendsAdapter = new FriendsAdapter(view.getContext(), friendsModel_list);
            recyclerView.setAdapter(friendsAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(),
                    LinearLayoutManager.VERTICAL, false));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                }
            });
        } else {
            friendsAdapter.notifyDataSetChanged();
        }
    }

    private void setupRecyclerSuggested() {
        if (!recyclerView_setup_suggested) {
            recyclerView_setup_suggested = true;
            suggestedAdapter = new SuggestedAdapter(view.getContext(), suggestedModel_list);
            // Horizontal with reverseLayout true, so in a left-to-right layout the first
            // suggestion sits at the right edge.
            LinearLayoutManager layoutManager_suggested = new LinearLayoutManager(view.getContext(),
                    LinearLayoutManager.HORIZONTAL, true);
            recyclerView_suggested.setAdapter(suggestedAdapter);
            recyclerView_suggested.setLayoutManager(layoutManager_suggested);
        } else {
            suggestedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first key the iterator yields, or an empty string when the object has no keys.
     */
    private String get_first_key_json(JSONObject jsonObject_){
        Iterator iterator = jsonObject_.keys();
        if (iterator.hasNext()){
            return iterator.next().toString();
        }else {
            return "";
        }
    }
}
