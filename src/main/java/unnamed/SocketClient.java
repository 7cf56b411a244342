/*
 * Keeps one TCP connection open, sends packets on the caller's thread and queues received ones for
 * the UI thread. connect opens the socket and streams and starts a receive thread that reads
 * packets until connected goes false. Received packets are unpacked if combined and appended to
 * receiveQueue, which pollPacket and removePacket read. Two boolean flags stand for locks on
 * sending and on the queue; a wait that times out after 30 s is logged and the caller goes on
 * anyway.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

// TCP长连接管理  
public final class SocketClient
        implements Runnable {

    public String url;
    public boolean connected;// 连接是否已开启
    public boolean autoFlush;// 打开连接后立即刷新输出流

    private SocketConnection socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    /**
     * FIFO of received packets: handlePacket appends, pollPacket takes the head, removePacket
     * takes the first match.
     */
    private Vector receiveQueue = new Vector(); // 排队待处理的数据包
    /**
     * Each flag is set by its acquire method and cleared by its release method; callers pair them
     * around each access.
     */
    private boolean sendLocked;// 发送数据同步锁
    private boolean receiveLocked;// 接受数据同步锁

    public final void connect() {
        try {
            // Any earlier connection is closed first, which also pauses 300 ms in disconnect.
            disconnect();
            socket = (SocketConnection) Connector
                    .open(this.url);
            // Per the SocketConnection option constants, 0 is DELAY, set to 0, and 2 is KEEPALIVE,
            // set nonzero.
            socket.setSocketOption((byte) 0, 0);
            socket.setSocketOption((byte) 2, 1000);
            outputStream = ((OutputConnection) socket)
                    .openDataOutputStream();
            inputStream = ((InputConnection) socket)
                    .openDataInputStream();
            if (autoFlush) {
                outputStream.flush();
            }
            // Set before the thread starts, because run exits as soon as connected is false.
            connected = true;
            (new Thread(this)).start();
            Logger.log("socket连接成功开启：" + url);
        } catch (Exception e) {
            // On failure connected stays false, since disconnect cleared it, and no receive thread
            // is started.
            Logger.log("socket连接初始化失败：" + url);
        }
    }

    public final void disconnect() {
        connected = false;
        if (socket != null) {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioe) {
                Logger.log("关闭SOCKET输出流连接时出现异常：" + url);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioe) {
                Logger.log("关闭SOCKET输入流连接时出现异常：" + url);
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ioe) {
                Logger.log("关闭SOCKET连接时出现异常：" + url);
            }
            outputStream = null;
            inputStream = null;
            socket = null;
        }
        // The 300 ms pause runs even when there was no socket to close.
        ThreadUtil.sleep(300);
    }

    // 收包线程
    public final void run() {
        while (connected) {
            try {
                if (inputStream == null) {
                    ThreadUtil.sleep(300);
                    continue;
                }
                Packet packet;
                // A null result means no packet was read this time; the thread retries after 30
                // ms.
                if ((packet = Packet.readPacket(this.inputStream, true)) == null) {
                    // 没有收到数据包，稍后重试
                    ThreadUtil.sleep(30);
                    continue;
                }
                this.handlePacket(packet);
            } catch (Exception e) {
                Logger.log("SOCKET连接线程异常，连接关闭：" + e.toString() + " | " + url);
                // Any read error closes the connection, and disconnect clears connected, which
                // ends this loop.
                disconnect();
            }
        }
    }

/**
     * 从缓冲队列中获取首个数据包
     * @return 第一个数据包
     */
    public final Packet pollPacket() {
        Packet packet = null;
        // After a 30 s timeout the queue is read anyway, as the log message says.
        if (!acquireReceiveLock()) {
            Logger.log("接收缓冲常规锁定失败，强制锁定：" + url);
        }
        if (receiveQueue.size() > 0) {
            packet = (Packet) receiveQueue.elementAt(0);
            receiveQueue.removeElementAt(0);
        }
        releaseReceiveLock();
        return packet;
    }

/**
     * 从缓冲队列中删除指定数据包
     * @param packetId 数据包id
     * @param isEqual true：删除指定id的数据包；false：删除不等于指定id的数据包
     * @return 满足删除条件的数据包
     */
    public final Packet removePacket(short packetId, boolean isEqual) {
        Packet packet = null;
        if (!acquireReceiveLock()) {
            Logger.log("接收缓冲常规锁定失败，强制锁定：" + url);
        }
        // Scans from the head and removes only the first match. With isEqual false, the first
        // packet whose id differs from packetId is taken.
        for (int i = 0; i < receiveQueue.size(); i++) {
            if ((packet = (Packet) receiveQueue.elementAt(i)) != null) {
                if (isEqual) {
                    if (packet.id == packetId) {
                        receiveQueue.removeElementAt(i);
                        break;
                    }
                    // Reset so that a scan without a match returns null rather than the last
                    // packet looked at.
                    packet = null;
                } else {
                    if (packet.id != packetId) {
                        receiveQueue.removeElementAt(i);
                        break;
                    }
                    packet = null;
                }
            }
        }
        releaseReceiveLock();
        return packet;
    }

/**
     * 数据包下发
     * @param packet 数据包
     * @return true：下发成功；false：下发失败
     */
    public final boolean send(Packet packet) {
        if (!acquireSendLock()) {
            Logger.log("发送流常规锁定失败，强制锁定：" + url);
        }
        try {
            // A missing stream, as after disconnect, triggers a reconnect before writing.
            if (outputStream == null) {
                connect();// 断线重连
            }
            Packet.writePacket(outputStream, packet, true);
            outputStream.flush();
        } catch (Exception e) {
            Logger.log("发送数据包时发生异常：" + e.toString() + " | " + (packet == null ? 0 : packet.id)
                    + " | " + url);
            // A failed send gives the flag back too, so the next send does not wait for it.
            releaseSendLock();
            return false;
        }
        releaseSendLock();
        return true;
    }

    private boolean acquireSendLock() {
        if (!sendLocked) {
            sendLocked = true;
            return true;
        }
        // Reached only when the flag is already set: waits up to 30000 ms for it to be released.
        long tick = System.currentTimeMillis();
        // Polls every 50 ms, so a held flag is checked about 600 times before the 30000 ms limit.
        do {
            if (!sendLocked) {
                sendLocked = true;
                return true;
            }
            ThreadUtil.sleep(50);
        } while (System.currentTimeMillis() - tick <= 30000L);
        Logger.log("异常发生！同步发送锁超时：" + url);
        return false;
    }

    private boolean releaseSendLock() {
        sendLocked = false;
        return true;
    }

    private boolean acquireReceiveLock() {
        if (!receiveLocked) {
            receiveLocked = true;
            return true;
        }
        // Same shape as acquireSendLock: when the flag is already set, it waits for its release.
        long tick = System.currentTimeMillis();
        do {
            if (!receiveLocked) {
                receiveLocked = true;
                return true;
            }
            ThreadUtil.sleep(50);
        } while (System.currentTimeMillis() - tick <= 30000L);
        Logger.log("异常发生！，同步接收锁超时：" + url);
        return false;
    }

    private boolean releaseReceiveLock() {
        receiveLocked = false;
        return true;
    }

    private void handlePacket(Packet packet) {
        if (packet == null) {
            return;
        }
        if (!acquireReceiveLock()) {
            Logger.log("接收缓冲常规锁定失败，强制锁定：" + url);
        }
        if (packet.id == 0x4100) {
            // 组合包，需要解开组合包逐一处理
            ByteArrayInputStream bais = new ByteArrayInputStream(packet.data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // The first byte of a combined packet is its count of sub-packets; read returns -1
                // at end of data, which makes the loop run zero times.
                int packetCount = dis.read();
                if (packet.getLength() > 0) {
                    for (int i = 0; i < packetCount; i++) {
                        // The flag is cleared before each recursive call because that call
                        // acquires it again; otherwise it would wait out the 30 s timeout.
                        releaseReceiveLock();
                        handlePacket(Packet.readPacket(dis, false));
                    }
                }
            } catch (Exception e) {
                releaseReceiveLock();
                Logger.log("组合包解包出错：" + url);
                e.printStackTrace();
            }
        } else {
            // 数据包需要存入中间缓冲，等待UI线程处理
            receiveQueue.addElement(packet);
        }
        // Also clears the flag after a combined packet, whose sub-packets each went through their
        // own handlePacket call.
        releaseReceiveLock();
    }
}
