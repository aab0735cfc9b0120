/*
 * Holds one Socket.IO client for the whole process, built once with reconnection turned on and the
 * server address taken from a string resource; every caller shares it through getInstance and then
 * getIoSocket.
 */
package com.xd.chat.socket;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.chat.MainActivity;
import com.xd.chat.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class IOSocket {

    /**
     * Built eagerly when the class loads, so the first use must come after MainActivity has an
     * instance, because the constructor reads it.
     */
    private static final IOSocket ourInstance = new IOSocket();

    public static IOSocket getInstance() {
        return ourInstance;
    }

    private Socket ioSocket;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private IOSocket(){
        try {
            pref = MainActivity.getInstance().getSharedPreferences("MyPref",
                    Context.MODE_PRIVATE);
            editor = pref.edit();

            IO.Options opt = new IO.Options();
            opt.reconnection = true;
            opt.reconnectionDelay = 1000;
            opt.reconnectionAttempts = 9999;
            opt.reconnectionDelayMax = 999999999;

            ioSocket = IO.socket(
                    MainActivity.getInstance().getString(R.string.socket_api),opt);

        } catch (URISyntaxException e) {
            // A malformed address leaves ioSocket null, and getIoSocket then returns null.
            e.printStackTrace();
        }
    }

    public Socket getIoSocket(){
        return ioSocket;
    }
}
