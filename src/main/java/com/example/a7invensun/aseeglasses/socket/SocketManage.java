package com.example.a7invensun.aseeglasses.socket;

import android.util.Log;

import java.net.InetAddress;

/**
 * The phone's side of the PC link: the command server on UDP 6000 (UDPServer), the TCP server on
 * 5020 (TCPServer) for project info, participant updates and eye data, and the heartbeat echo on
 * UDP 5001 (HeartService) with a watchdog. Each part runs on a thread of its own and can be
 * stopped and started again.
 */
public class SocketManage {
    private static final String TAG = "Asapp_SocketManage";

    /** A PC that sends no heartbeat for this long counts as gone. */
    private static final long HEART_TIMEOUT_MS = 5000;
    /** How often the watchdog looks at the last heartbeat time. */
    private static final long HEART_CHECK_MS = 500;

    private static final SocketManage INSTANCE = new SocketManage();

    /** TCPServer is a singleton; calling getInstance() binds port 5020 when no listener is open. */
    private final TCPServer tcpServer = TCPServer.getInstance();
    private volatile UDPServer udpServer;
    private Thread udpThread;
    private HeartService heartService;
    private Thread heartThread;
    private Thread heartWatchdog;
    private volatile long lastHeartTime;

    private SocketManage() {
    }

    public static SocketManage getInstance() {
        return INSTANCE;
    }

    /**
     * Listens for the PC's commands on UDP 6000 and hands each JSON text to callback, on the
     * server's thread. A server started before is stopped first.
     */
    public void startUDPServer(final SocketCallback callback) {
        stopUDPService();
        UDPServer server = new UDPServer() {
            @Override
            protected void listen(String jsonStr) {
                callback.onListen(jsonStr);
            }
        };
        udpThread = startThread(server, "UDPServer");
        udpServer = server;
    }

    /** Answers the sender of the latest command. */
    public void sendUDPCmd(String msg) {
        UDPServer server = udpServer;
        if (server != null) {
            server.send(msg);
        }
    }

    public void stopUDPService() {
        UDPServer server = udpServer;
        udpServer = null;
        if (server != null) {
            do {
                server.release();
            } while (!ended(udpThread));
        }
    }

    public void setTcpListener(TCPServer.OnConnectListener listener) {
        tcpServer.setOnConnectListener(listener);
    }

    /**
     * Opens the listener on 5020 if it is closed, then waits for one PC on a new thread. That
     * thread reads the connection until it ends (see TCPServer.startTCPServer()).
     */
    public void startTCPServer() {
        TCPServer.getInstance();
        startThread(new Runnable() {
            @Override
            public void run() {
                tcpServer.startTCPServer();
            }
        }, "TCPServer");
    }

    /** Closes the PC's connection; the listener stays open for the next accept. */
    public void stopTCPServer() {
        tcpServer.stopTCPServer();
    }

    /** Closes the listener, which also ends a waiting accept. */
    public void closeTcpServer() {
        tcpServer.closeService();
    }

    public void sendProjectInfo(byte[] projectInfo) {
        tcpServer.sendProjectInfo(projectInfo);
    }

    public void sendTCPEyeInfo(byte[] eyeInfo) {
        tcpServer.sendEyeInfo(eyeInfo);
    }

    /**
     * Echoes the heartbeats of address on UDP 5001 and reports heartRecv(false) once when none
     * came for HEART_TIMEOUT_MS. A heartbeat server started before is stopped first.
     */
    public synchronized void startUDPHeartServer(final HeartCallback callback, InetAddress address) {
        stopUDPHeartServer();
        lastHeartTime = System.currentTimeMillis();
        heartService = new HeartService(address) {
            @Override
            public void listenRecv() {
                lastHeartTime = System.currentTimeMillis();
            }
        };
        heartThread = startThread(heartService, "HeartService");
        heartWatchdog = startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (System.currentTimeMillis() - lastHeartTime <= HEART_TIMEOUT_MS) {
                        Thread.sleep(HEART_CHECK_MS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // Reports only if this watchdog was not stopped meanwhile.
                synchronized (SocketManage.this) {
                    if (heartWatchdog != Thread.currentThread()) {
                        return;
                    }
                    heartWatchdog = null;
                }
                Log.e(TAG, "heartbeat lost");
                callback.heartRecv(false);
            }
        }, "HeartWatchdog");
    }

    public synchronized void stopUDPHeartServer() {
        if (heartWatchdog != null) {
            heartWatchdog.interrupt();
            heartWatchdog = null;
        }
        if (heartService != null) {
            do {
                heartService.release();
            } while (!ended(heartThread));
            heartService = null;
        }
    }

    /**
     * Waits a moment for thread to end. UDPServer and HeartService set their life flag again when
     * run() starts, so a release() that comes before run() has opened its socket is lost and has
     * to be repeated.
     */
    private static boolean ended(Thread thread) {
        try {
            thread.join(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        }
        return !thread.isAlive();
    }

    /** Daemon threads, so that a blocked receive or accept never holds the process. */
    private static Thread startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
