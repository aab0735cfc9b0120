package com.xd.chat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

/** A second user of the chat server: a plain socket client, as another phone running the app would be. */
public class Peer implements AutoCloseable {
    public final String username;
    private final Socket socket;
    /** Every event received, as {name, data}, in order. */
    public final List<Object[]> received = new ArrayList<>();

    public Peer(String username) throws Exception {
        this.username = username;
        socket = IO.socket("http://localhost:3000");
        socket.onAnyIncoming(args -> {
            synchronized (received) {
                received.add(args);
            }
        });
        socket.connect();
    }

    /** Sends a request as this user: username, android_id, lang and package_name, then the given pairs. */
    public void emit(String event, Object... pairs) throws Exception {
        JSONObject json = new JSONObject().put("username", username).put("android_id", "peer-" + username)
                .put("lang", "en").put("package_name", "com.dostkadeh.chat");
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        socket.emit(event, json);
    }

    /** The first event of that name received so far whose data matches, or null. */
    public JSONObject got(String event, Predicate<JSONObject> match) {
        synchronized (received) {
            for (Object[] e : received) {
                if (event.equals(e[0]) && e.length > 1 && e[1] instanceof JSONObject && match.test((JSONObject) e[1])) return (JSONObject) e[1];
            }
        }
        return null;
    }

    @Override
    public void close() {
        socket.disconnect();
    }
}
