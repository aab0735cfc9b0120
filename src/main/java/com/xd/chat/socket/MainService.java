package com.xd.chat.socket;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.xd.chat.MainActivity;
import com.xd.chat.XD;
import com.xd.chat.ui.chat.calling;
import com.xd.chat.ui.chat.chat;
import com.xd.chat.ui.friends.BlockListActivity;
import com.xd.chat.ui.newchat.SearchingActivity;
import com.xd.chat.ui.profile.ProfileEdit;

import io.socket.client.Socket;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Connects the socket and hands each server event to the screen method that takes it (the reply
 * to a request "Name_" is the event "Name"). The screens post to their UI thread themselves. A
 * screen that is not open is skipped.
 */
public class MainService extends Service {

    private interface Receiver {
        void on(JSONObject data);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Socket socket = IOSocket.getInstance().getIoSocket();
        Context app = getApplicationContext();

        // The listeners go on the socket, which lives as long as the process, and stay there when
        // this service stops: ProfileEdit's signup reply comes after MainActivity, and with it this
        // service, is gone. A later start (a second MainActivity) finds them there and adds none.
        if (!socket.hasListeners("initialize")) {

            on(socket, "initialize", data -> {
                MainActivity screen = open(MainActivity.getInstance());
                if (screen != null) screen.Initializer_(data, true);
            });
            on(socket, "friends_list", data -> {
                MainActivity screen = open(MainActivity.getInstance());
                if (screen != null) screen.update_friends_list(data);
            });
            on(socket, "ChangeAccessCall", data -> {
                MainActivity screen = open(MainActivity.getInstance());
                if (screen != null) screen.on_change_AccessCall(data);
            });
            on(socket, "LikeListUsers", data -> {
                MainActivity screen = open(MainActivity.getInstance());
                if (screen != null) screen.DialogLikeList(data);
            });
            on(socket, "FriendsListSuggested", data -> {
                MainActivity screen = open(MainActivity.getInstance());
                if (screen != null) screen.FriendsListSuggested_setup(data);
            });
            on(socket, "VideoCallListSuggested", data -> {
                MainActivity screen = open(MainActivity.getInstance());
                if (screen != null) screen.VideoCallListSuggested_setup(data);
            });
            on(socket, "AppendLicence", data -> {
                MainActivity screen = open(MainActivity.getInstance());
                if (screen != null) screen.DialogStoreSuccess(data);
            });

            on(socket, "signup", data -> {
                ProfileEdit screen = open(ProfileEdit.getInstance());
                if (screen != null) screen.ProfileSignupResponse(data);
            });
            on(socket, "search", data -> {
                SearchingActivity screen = open(SearchingActivity.getInstance());
                if (screen != null) screen.on_response(data);
            });
            on(socket, "BlockList", data -> {
                BlockListActivity screen = open(BlockListActivity.getInstance());
                if (screen != null) screen.blocked_list(data);
            });

            // A chat reply or push goes only to the chat open with the user it is about: ChatList
            // names that user in username_target, SendMessage the message's sender and receiver.
            on(socket, "ChatList", data -> {
                chat screen = open_chat(data.optString("username_target"));
                if (screen != null) screen.Update_ChatList(data);
            });
            on(socket, "SendMessage", data -> {
                chat screen = open_chat(data.optString("username_sender"), data.optString("username_receiver"));
                if (screen != null) screen.ReceivedMessage(data);
            });

            // The friend actions are asked for from the open chat's menu, whose clear and removal
            // close the chat on success, or else from MainActivity's friends list or the block
            // list above it: MainActivity's xd answers those and must not close (finish false).
            on(socket, "BlockUnblock", data -> {
                chat screen = open_chat();
                XD xd = xd_of(screen);
                if (xd != null) xd.action_block(data, username_of(screen, data));
            });
            on(socket, "ClearChats", data -> {
                chat screen = open_chat();
                XD xd = xd_of(screen);
                if (xd != null) xd.action_clear(data, screen != null, username_of(screen, data));
            });
            on(socket, "RemoveFriend", data -> {
                chat screen = open_chat();
                XD xd = xd_of(screen);
                if (xd != null) xd.action_remove_friend(data, screen != null, username_of(screen, data));
            });
            on(socket, "report", data -> {
                chat screen = open_chat();
                XD xd = xd_of(screen);
                if (xd != null) xd.action_report(data, username_of(screen, data));
            });

            // An incoming call, or any event of a random call (fake_call, or a create_call or
            // refusal marked is_random, which calling hands on to on_call_change after 5 s), opens
            // the calling screen with the event as its data; the rest go to the open one.
            on(socket, "call", data -> {
                calling screen = open(calling.getInstance());
                if (screen == null && (data.optString("action").equals("create_call") || data.has("is_random"))) {
                    Intent intent = new Intent(app, calling.class);
                    intent.putExtra("data", data.toString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                } else if (screen != null) {
                    screen.on_call_change(data);
                }
            });
            on(socket, "data_call", data -> {
                calling screen = open(calling.getInstance());
                if (screen != null) screen.on_call_change(data);
            });
        }

        socket.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("stop".equals(intent.getStringExtra("action"))) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void on(Socket socket, String event, Receiver receiver) {
        socket.on(event, args -> receiver.on((JSONObject) args[0]));
    }

    /**
     * MainActivity's and ProfileEdit's getInstance() keep the last screen after it closes, and the
     * others return it while it finishes, so a screen counts as open only while it is neither
     * finishing nor destroyed.
     */
    private static <T extends Activity> T open(T screen) {
        return screen != null && !screen.isFinishing() && !screen.isDestroyed() ? screen : null;
    }

    /** The open chat when it is with one of usernames (with anyone when none is given). */
    private static chat open_chat(String... usernames) {
        chat screen = open(chat.getInstance());
        return screen != null && (usernames.length == 0 || Arrays.asList(usernames).contains(screen.username_target)) ? screen : null;
    }

    private static XD xd_of(chat screen) {
        if (screen != null) return screen.xd;
        MainActivity main = open(MainActivity.getInstance());
        return main == null ? null : main.xd;
    }

    private static String username_of(chat screen, JSONObject data) {
        return screen != null ? screen.username_target : data.optString("username_target");
    }
}
