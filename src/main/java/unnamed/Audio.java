package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The resource cache behind Resource.find. Each resource is read once, from the jar's /<id>.dat
 * (one Resource.readResource record), or arrives from the resource server Loader.init set up.
 */
public final class Audio {
    // Resource by Integer id.
    public static Hashtable cache = new Hashtable();

    /**
     * Returns the cached resource. On a miss, load reads it from the jar; without load, the
     * resource server (if any) is asked and null comes back until the resource has arrived, so
     * callers ask again later. Null for an id that is not there. Re-entrant: reading a resource
     * may look up the resources it refers to.
     */
    public static final Resource get(int id, boolean load) {
        Integer key = new Integer(id);
        Resource res = (Resource) cache.get(key);
        if (res != null) {
            return res;
        }
        if (load) {
            res = read(id);
        } else if (Loader.manager != null) {
            Loader.manager.requestResource(id);
            res = Loader.manager.getResource(id);
        }
        if (res != null) {
            cache.put(key, res);
        }
        return res;
    }

    private static Resource read(int id) {
        InputStream in = Audio.class.getResourceAsStream("/" + id + ".dat");
        if (in == null) {
            return null;
        }
        DataInputStream data = new DataInputStream(in);
        try {
            return Resource.readResource(data);
        } catch (IOException e) {
            Logger.log("读取资源出错：" + id + " " + e.toString());
            return null;
        } finally {
            try {
                data.close();
            } catch (IOException e) {
            }
        }
    }
}
