// Stand-in of the app's chat server (BaseWebService.getBaseChatUrl()), for runs and tests: a
// socket.io server (netty-socketio, Engine.IO 3, as io.socket:socket.io-client 1.0.0 speaks) that
// NaturapassServer starts beside itself. A socket joins the room of its user when it announces him
// ("npevent-user:connected" {usertag}), and the room of a group or an agenda when it joins one
// ("npevent-group:join" / "npevent-lounge:join" <tag>); the server stand-in sends the events of a
// room to the sockets in it.
package server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ChatServer {

    /** Room prefixes: a user's sockets, a group's, an agenda's. */
    static final String USER = "user:";
    static final String GROUP = "group:";
    static final String LOUNGE = "lounge:";

    private final SocketIOServer io;

    /** Starts on the port (0: a free one). */
    @SuppressWarnings("rawtypes")
    ChatServer(int port) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port != 0 ? port : freePort());
        config.setBossThreads(1);
        config.setWorkerThreads(1);
        io = new SocketIOServer(config);
        io.addEventListener("npevent-user:connected", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                client.joinRoom(USER + data.get("usertag"));
            }
        });
        io.addEventListener("npevent-group:join", String.class, joiner(GROUP));
        io.addEventListener("npevent-lounge:join", String.class, joiner(LOUNGE));
        io.start();
    }

    private static DataListener<String> joiner(final String prefix) {
        return new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String tag, AckRequest ack) {
                client.joinRoom(prefix + tag);
            }
        };
    }

    /**
     * The ports given so far in this process: a socket left by an earlier server, still trying to
     * reconnect, never reaches a later one (and announces its user there).
     */
    private static final Set<Integer> GIVEN = new HashSet<Integer>();

    private static int freePort() throws IOException {
        synchronized (GIVEN) {
            while (true) {
                ServerSocket socket = new ServerSocket(0);
                int port = socket.getLocalPort();
                socket.close();
                if (GIVEN.add(port)) {
                    return port;
                }
            }
        }
    }

    int getPort() {
        return io.getConfiguration().getPort();
    }

    /** Whether a socket is in the room. */
    boolean isJoined(String room) {
        return !io.getRoomOperations(room).getClients().isEmpty();
    }

    /** Sends the event, with its JSON data, to the sockets of the room. */
    void send(String room, String event, Object data) {
        io.getRoomOperations(room).sendEvent(event, data);
    }

    /** Stops without waiting for the threads to end. */
    void stop() {
        Thread stopper = new Thread(io::stop, "chat-server-stop");
        stopper.setDaemon(true);
        stopper.start();
    }
}
