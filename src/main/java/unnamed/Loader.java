package unnamed;

import java.util.Enumeration;

/**
 * Loads and releases the resources kept in Audio's cache, sets up the resource server, and
 * stops the music when a round is left.
 */
public final class Loader {
    // The resource server's channel; null when resources come from the jar only.
    public static ResourceManager manager;

    /**
     * A null url means no resource server. Otherwise resources not in the jar are asked of the
     * server at url (a socket url). maxCache is how many arrived resources may wait in the
     * channel before it logs an overflow; budget is not used.
     */
    public static final void init(String url, int maxCache, int budget) {
        ResourceManager.maxCache = maxCache;
        if (url == null) {
            manager = null;
            return;
        }
        manager = new ResourceManager();
        // The client connects on its first send.
        ResourceManager.connection = new SocketClient();
        ResourceManager.connection.url = url;
    }

    public static final void load(int id) {
        Audio.get(id, true);
    }

    // Drops every cached resource.
    public static final void release() {
        Audio.cache.clear();
    }

    // Drops one resource; a later use reads it again.
    public static final void unload(int id) {
        Audio.cache.remove(new Integer(id));
        if (manager != null) {
            manager.removeResource(id);
        }
    }

    // Drops the decoded images of a cached sprite; its data stays, so they are rebuilt on use.
    public static final void unloadImage(int id) {
        Object res = Audio.cache.get(new Integer(id));
        if (res instanceof PngSprite) {
            ((PngSprite) res).reset();
        }
    }

    // Drops the decoded images of every cached sprite.
    public static final void reset() {
        for (Enumeration e = Audio.cache.elements(); e.hasMoreElements(); ) {
            Object res = e.nextElement();
            if (res instanceof PngSprite) {
                ((PngSprite) res).reset();
            }
        }
    }

    // Stops the music.
    public static final void stopAll() {
        Dialog.stopTrack();
    }
}
