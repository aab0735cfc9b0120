package com.xd.chat.ui.newchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.socket.IOSocket;

import org.json.JSONObject;

/**
 * The new-chat tab: a search by username, a search by gender, age range and location, and a random
 * chat, all through SearchingActivity. MainActivity fills its group rows (row_LinearLayout) and
 * its suggested users (ChatListSuggested).
 */
public class NewChatFragment extends Fragment {

    View view;
    private EditText edt_username, edt_age_min, edt_age_max, edt_location;
    private RadioGroup radio_male_female;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The suggestions are asked for each time the tab is shown; the reply reaches
        // MainActivity.FriendsListSuggested_setup.
        if (!hidden) {
            // trigger socket
            try {
                JSONObject object = new JSONObject();
                object.put("username", MainActivity.getInstance().xd.get_username());
                object.put("android_id", MainActivity.getInstance().xd.get_android_id());
                object.put("lang", MainActivity.getInstance().xd.pref.getString("lang", "en"));
                object.put("package_name", MainActivity.getInstance().xd.get_package());
                IOSocket.getInstance().getIoSocket().emit("FriendsListSuggested_", object);
            }catch (Exception ignored){}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_chat, container, false);

        edt_username = view.findViewById(R.id.edt_username);
        edt_age_min = view.findViewById(R.id.edt_age_min);
        edt_age_max = view.findViewById(R.id.edt_age_max);
        edt_location = view.findViewById(R.id.edt_location);
        radio_male_female = view.findViewById(R.id.radio_male_female);

        view.findViewById(R.id.btn_search_username).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchingActivity.class);
            intent.putExtra("type", "username");
            intent.putExtra("target", edt_username.getText().toString());
            startActivity(intent);
        });

        view.findViewById(R.id.btn_search).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchingActivity.class);
            intent.putExtra("type", "filter");
            // "Anyone" sends an empty gender, like an empty age or location: no condition.
            if (radio_male_female.getCheckedRadioButtonId() == R.id.male) {
                intent.putExtra("male_female", "male");
            } else if (radio_male_female.getCheckedRadioButtonId() == R.id.female) {
                intent.putExtra("male_female", "female");
            }
            intent.putExtra("age_min", edt_age_min.getText().toString());
            intent.putExtra("age_max", edt_age_max.getText().toString());
            intent.putExtra("location", edt_location.getText().toString());
            startActivity(intent);
        });

        // SearchedActivity opens a chat with one of the results at once for type "random".
        view.findViewById(R.id.btn_random).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchingActivity.class);
            intent.putExtra("type", "random");
            startActivity(intent);
        });

        return view;
    }
}
