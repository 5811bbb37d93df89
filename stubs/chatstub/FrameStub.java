/*
 * FrameStub: a stand-in for the frame server that LoginActivity.start() talks to, written for this
 * project's tests. JDK only. It reads DataOutputStream.writeUTF frames, prints each, and answers
 * each with the frame "收到：" + what it got. Connections stay open until the client closes them.
 * As a program: java stubs/chatstub/FrameStub.java [port]   (default 7788)
 */
package chatstub;

import java.io.*;
import java.net.*;
import java.util.*;

public class FrameStub {
    final ServerSocket server;
    final List<String> got = new ArrayList<>();

    FrameStub(ServerSocket server) { this.server = server; }

    public static FrameStub start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        FrameStub f = new FrameStub(ss);
        daemon(() -> { try { while (true) { Socket k = ss.accept(); daemon(() -> f.serve(k)); } } catch (IOException end) { } });
        return f;
    }

    static void daemon(Runnable r) { Thread t = new Thread(r, "framestub"); t.setDaemon(true); t.start(); }

    void serve(Socket k) {
        try {
            DataInputStream in = new DataInputStream(k.getInputStream());
            DataOutputStream out = new DataOutputStream(k.getOutputStream());
            while (true) {
                String s = in.readUTF();
                synchronized (this) { got.add(s); notifyAll(); }
                System.out.println("[framestub] got: " + s);
                out.writeUTF("收到：" + s);
                out.flush();
            }
        } catch (IOException end) {
            System.out.println("[framestub] connection ended");
        }
    }

    public int port() { return server.getLocalPort(); }

    /** The frames received so far, in order. */
    public synchronized List<String> received() { return new ArrayList<>(got); }

    /** Waits until at least n frames have come; returns them (fewer on timeout). */
    public synchronized List<String> awaitReceived(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (got.size() < n && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return received();
    }

    /** Stops accepting; open connections stay as they are. */
    public void stop() throws IOException { server.close(); }

    public static void main(String[] args) throws Exception {
        FrameStub f = start(args.length > 0 ? Integer.parseInt(args[0]) : 7788);
        System.out.println("framestub on port " + f.port());
        Thread.currentThread().join();
    }
}
