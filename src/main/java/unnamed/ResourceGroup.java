/*
 * A resource made of layers and placed items, filled in by Resource.readResource. Drawing goes
 * from the last layer to the first, so the first layer lands on top, and ColorMap layers are
 * skipped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ResourceGroup extends Resource {
    public Vector layers;

    public short itemIds[];

    public byte itemDepths[];

    public short itemX[];

    public short itemY[];

    public byte itemFlags[];

    public byte itemModes[];

    public Resource items[];

    public ResourceGroup() {
        layers = new Vector();
    }

    public final void draw(Graphics g, int x, int y, int flip) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (!(layers.elementAt(i) instanceof ColorMap)) {
                // Each layer gets a wide-open clip and flip 0, whatever clip or flip the caller
                // passed.
                g.setClip(0, 0, 32767, 32767);
                ((Resource) layers.elementAt(i)).draw(g, x, y, 0);
            }
        }
    }

}
