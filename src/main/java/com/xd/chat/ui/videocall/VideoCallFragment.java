package com.xd.chat.ui.videocall;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.XD;
import com.xd.chat.socket.IOSocket;

import org.json.JSONObject;

/**
 * The video-call tab. MainActivity fills VideoCallListSuggested; an item with a thumbnail starts a
 * random call (SearchedAdapter).
 */
public class VideoCallFragment extends Fragment {

    View view;

    /**
     * Also called by MainActivity.onRequestPermissionsResult once a permission is granted: the
     * camera is asked for first, then the microphone, and the list only once both are granted.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            XD xd = MainActivity.getInstance().xd;
            if (!xd.checkPermission(new String[]{Manifest.permission.CAMERA})) {
                xd.requestPermission(getActivity(), new String[]{Manifest.permission.CAMERA}, MainActivity.MY_PERMISSIONS_REQUEST_CAMERA);
            } else if (!xd.checkPermission(new String[]{Manifest.permission.RECORD_AUDIO})) {
                xd.requestPermission(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else {
                // trigger socket; the reply reaches MainActivity.VideoCallListSuggested_setup
                try {
                    JSONObject object = new JSONObject();
                    object.put("username", xd.get_username());
                    object.put("android_id", xd.get_android_id());
                    object.put("lang", xd.pref.getString("lang", "en"));
                    object.put("package_name", xd.get_package());
                    IOSocket.getInstance().getIoSocket().emit("VideoCallListSuggested_", object);
                }catch (Exception ignored){}
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_call, container, false);
        return view;
    }
}
