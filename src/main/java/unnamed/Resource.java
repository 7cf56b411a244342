/*
 * Base type for drawables read from a binary stream, with static helpers to fetch, cast and draw
 * them by id. readResource reads an id and a type byte and builds the matching subclass. Type 4
 * assembles a ResourceGroup from layers and placed items. Lookup by id goes through Audio.get.
 * Subclasses implement draw with a flip index that drawRegion maps through transforms.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Resource {
    public short resId;

    /**
     * Maps this file's transform index to the Graphics.drawRegion transform constant. Indices
     * range from 0 to 7, the flips and counter-clockwise turns: none,
     * vertical flip, mirror, half turn, vertical flip then a quarter turn, a quarter turn, three
     * quarter turns, mirror then a quarter turn.
     */
    public static final int[] transforms = new int[]{
            0, 1, 2, 3, 7, 6, 5, 4
    };

    public abstract void draw(Graphics g, int x, int y, int flip);

    /**
     * Layout: short id, byte type, then a body read by the subclass. The id is stored on every
     * resource returned.
     */
    public static final Resource readResource(DataInputStream data) throws IOException {
        Resource res = null;
        short id = data.readShort();
        byte resType = data.readByte();
        Logger.log("读取资源|| resType = " + resType + "   id = " + id);
        switch (resType) {
            case 1:
                res = new PngSprite(1);
                ((PngSprite) res).readSimple(data);
                break;
            case 3:
                res = new Animation();
                ((Animation) res).read(data);
                break;
            case 4:
                ResourceGroup group = new ResourceGroup();
                group.resId = id;
                // These two shorts are read and discarded so the following bytes line up.
                data.readShort();
                data.readShort();
                byte layerCount = data.readByte();
                // A layer type other than 1, 2, 3 or 7 consumes only its type byte.
                for (int i = 0; i < layerCount; i++) {
                    byte layerType = data.readByte();
                    if (layerType == 1) {
                        TileMap tileMap = new TileMap();
                        tileMap.load(data);
                        group.layers.addElement(tileMap);
                    } else if (layerType == 2) {
                        ObjectLayer objectLayer = new ObjectLayer();
                        objectLayer.readObjects(data);
                        group.layers.addElement(objectLayer);
                    } else if (layerType == 3) {
                        ColorMap colorMap = new ColorMap();
                        colorMap.load(data);
                        group.layers.addElement(colorMap);
                    } else if (layerType == 7) {
                        // Item records follow two discarded shorts and a count. Each record is an
                        // id short, mode byte, depth byte, x short, y short and flags byte, stored
                        // at index k of the parallel arrays. Mode comes before depth in the
                        // stream.
                        data.readShort();
                        data.readShort();
                        short count = data.readShort();
                        group.items = new Resource[count];
                        group.itemIds = new short[count];
                        group.itemDepths = new byte[count];
                        group.itemX = new short[count];
                        group.itemY = new short[count];
                        group.itemFlags = new byte[count];
                        group.itemModes = new byte[count];
                        for (int k = 0; k < group.itemIds.length; k++) {
                            short itemId = data.readShort();
                            group.itemModes[k] = data.readByte();
                            // Items are fetched with false as the second argument, while find
                            // passes true.
                            group.items[k] = Audio.get(itemId, false);
                            group.itemIds[k] = itemId;
                            group.itemDepths[k] = data.readByte();
                            group.itemX[k] = data.readShort();
                            group.itemY[k] = data.readShort();
                            group.itemFlags[k] = data.readByte();
                        }
                    }
                }
                res = group;
                break;
            case 5:
                res = new PngSprite(5);
                ((PngSprite) res).readLinkedAnim(data);
                break;
            case 6:
                res = new PngSprite(6);
                ((PngSprite) res).readLinked(data);
                break;
            case 13:
                res = new PngSprite(13);
                ((PngSprite) res).readMulti(data);
                break;
            default:
                // An unknown type closes the caller's stream and yields null, so nothing more can
                // be read from that stream.
                data.close();
                return null;
        }
        res.resId = id;
        return res;
    }

    public static final Resource find(int id) {
        return Audio.get(id, true);
    }

    public static final PngSprite findSprite(int id) {
        Resource res;
        if ((res = find(id)) != null) {
            // A resource of another type throws ClassCastException here; null comes back only when
            // lookup finds nothing.
            return (PngSprite) res;
        }
        return null;
    }

    public static final Animation findAnimation(int id) {
        Resource res;
        if ((res = find(id)) != null) {
            // Same rule as findSprite: a non-Animation resource throws ClassCastException.
            return (Animation) res;
        }
        return null;
    }

    public static final void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int x2, int y2, int anchor) {
        // transform must be 0 to 7, or the table lookup throws ArrayIndexOutOfBoundsException.
        g.drawRegion(img, x, y, w, h, transforms[transform], x2, y2, anchor);
    }

    public static final boolean overlaps(int screenX, int screenY, int x, int y, int w, int h) {
        // Edges count as touching: with screenX 0 and Config.screenWidth 176, a box at x 176
        // overlaps and one at x 177 does not.
        if (((x + w) >= screenX) && ((y + h) >= screenY) && (x <= (screenX + Config.screenWidth)) && (y <= (screenY + Config.screenHeight))) {
            return true;
        }
        return false;
    }

    public static final void draw(Graphics g, int id, int x, int y, int transform) {
        Resource res;
        // A missing id is logged and skipped rather than thrown.
        if ((res = find(id)) == null) {
            Logger.log("绘制资源为空 ： " + id);
            return;
        }
        res.draw(g, x, y, transform);
    }

}
