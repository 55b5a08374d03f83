/*
 * Holds the connection settings and state for a network client: host, port, the remote address, a
 * timeout of 6000, send and receive lists, and two AudioBuffer queues created at construction.
 * connect stores the host and port, clears resolved and starts a background thread that builds the
 * InetSocketAddress and assigns it to both resolved and remote. Those two fields are volatile, so
 * other threads see the new address once it is assigned. close runs the onClose hook, then
 * releases both queues and drops the activity, buffer, lists and thread.
 */
package game.core;

import android.app.Activity;
import android.util.Log;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class NetClient {

    public volatile InetSocketAddress resolved;
    public volatile InetSocketAddress remote;
    int timeout;
    long lastActive;
    boolean keepAlive;
    boolean running;
    public boolean connected;
    Activity activity;
    public int state = 0;
    public ArrayList<Object> sendList = new ArrayList<>();
    public ArrayList<Object> recvList = new ArrayList<>();
    String host;
    int port;
    byte[] buffer;
    AudioBuffer recvQueue;
    AudioBuffer sendQueue;
    Thread thread;

    public NetClient(Activity activ) {
        connected = false;
        running = false;
        keepAlive = true;
        timeout = 6000;
        lastActive = 0L;
        buffer = new byte[512];
        activity = activ;
        sendQueue = new AudioBuffer();
        recvQueue = new AudioBuffer();
    }

    public void close() {
        // onClose runs before the queues and lists are released, so an override can still use
        // them.
        onClose();
        activity = null;
        sendQueue.release();
        recvQueue.release();
        buffer = null;
        recvList.clear();
        recvList = null;
        sendList.clear();
        sendList = null;
        thread = null;
    }

    public void onClose() {
    }

    public void setRemote(InetSocketAddress address) {
        remote = address;
    }

    public void connect(String host, int port) {
        this.host = host;
        this.port = port;

        // Cleared first, so a caller polling resolved sees null until the new background thread
        // has built the address.
        resolved = null;
        // resolve the address off the calling thread
        (new Thread(new Runnable() {
            @Override
            public void run() {
                resolved = new InetSocketAddress(host, port);
                remote = resolved;
            }
        })).start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("JNET", "end");
    }
}
