/*
 * Fetches numbered resources over a shared SocketClient. requestResource sends one request per id
 * and stores a placeholder in the cache. getResource drains received resource packets into the
 * cache and hands each arrived resource out once. The cache holds an empty string while a resource
 * is pending and the parsed Resource once it has arrived, and sessionId carries the serial of the
 * last packet received into the next request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class ResourceManager {

    /**
     * Keys are Integer ids; values are "" while a resource is pending and a Resource after
     * loadResource stores it.
     */
    public Hashtable cache = new Hashtable();
    public static long sessionId = 0;
    public static SocketClient connection = null;
    /**
     * Only a logging threshold: loadResource still stores resources past it.
     */
    public static int maxCache = 20;

    /**
     * 请求资源
     * @param resId 资源id
     */
    public final void requestResource(int resId) {
        Integer resKey = new Integer(resId);
        // Both pending and arrived ids return here, so each id is requested at most once until it
        // is removed.
        if (cache.containsKey(resKey)) {
            // 该资源已请求过
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            String resName = resId + ".dat";
            ThreadUtil.writeString(resName, out);
            // The request body is the string "<id>.dat", so id 12 sends "12.dat", in packet id
            // 256, tagged with the current sessionId.
            Packet resPacket = new Packet((short) 256,
                    buffer.toByteArray());
            resPacket.serial = sessionId;
            // socket发送
            connection.send(resPacket);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The marker is stored even when sending threw, so later calls for this id return early
        // until removeResource clears it.
        cache.put(resKey, "");// 标记为已请求
        Logger.log("socket请求资源：" + resId + "共：" + this.cache.size());
    }

    /**
     * 处理已收到的资源包，并取出指定资源
     * @param resId 资源id
     * @return null：资源不存在
     */
    public final Resource getResource(int resId) {
        Packet packet;
        // The first queued packet is taken whatever its id, and after that only packets with id
        // 4352. Only 4352 packets are parsed into the cache.
        for (packet = connection.pollPacket(); packet != null;
                packet = connection.removePacket((short) 4352, true)) {
            sessionId = packet.serial;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(packet.data);
                DataInputStream in = new DataInputStream(bais);
                if (packet.id == 4352) { // 返回某一具体资源
                    loadResource(in);
                }
                in.close();
            } catch (Exception e) {
                Logger.log("解资源包时出错：" + e.toString());
            }
        }
        Resource res = null;
        Integer key = new Integer(resId);
        // A placeholder string fails this test, so a requested but unarrived resource yields null.
        if (!(this.cache.get(key) instanceof Resource)) {
            // 资源还未到达
            return null;
        }
        res = (Resource) this.cache.get(key);
        if (res != null) {
            // Removing the entry hands each resource out once; a later requestResource for the
            // same id sends a new request.
            this.cache.remove(key);
        }
        Logger.log("socket资源获取成功：" + resId + "剩：" + this.cache.size());
        return res;
    }

    /**
     * 删除指定资源
     * @param resId 资源id
     */
    public final void removeResource(int resId) {
        Integer key = new Integer(resId);
        cache.remove(key);
    }

    /**
     * 解析资源包
     * @param dais
     */
    public final void loadResource(DataInputStream in) {
        try {
            String resName = ThreadUtil.readString(in);
            resName = resName.trim();
            // This int is read only to skip it.
            in.readInt();
            int resId = 0;
            try {
                // The reply's name must be a plain integer; any other name drops the packet before
                // the resource body is read.
                resId = Integer.parseInt(resName);
            } catch (Exception e) {
                return;
            }
            Resource resource = Resource.readResource(in);
            // The id is narrowed to short, so the cache key matches the requested Integer only for
            // ids within short range.
            resource.resId = (short) resId;
            if (this.cache.size() > maxCache) {
                // 缓冲资源数超出上限
                Logger.log("通道资源缓冲溢出！" + this.cache.size());
            }
            Integer resKey = new Integer(resource.resId);
            this.cache.put(resKey, resource);
            Logger.log("socket下载资源完成：" + resId);
        } catch (Exception e) {
            Logger.log("下载资源出错：" + e.toString());
        }
    }

    /**
     * 请求索引
     */
    public final void requestIndex() {
        // Index request: packet id 0 with a single zero byte, tagged with the current sessionId.
        Packet resPacket = new Packet((short) 0, new byte[]{0});
        resPacket.serial = sessionId;
        connection.send(resPacket);
    }
}
