package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RenderQueue {

    public Vector spriteList;

    public Vector depths;

    public Sprite current;

    public RenderQueue() {
        spriteList = new Vector();
        depths = new Vector();
    }

    // Keeps sprites ordered by y, then x, so later ones draw on top
    public final boolean addSorted(Sprite sprite, int depth) {
        if (spriteList.size() == 0) {
            spriteList.addElement(sprite);
            depths.addElement(new Integer(depth));
            return true;
        } else {
            int idx;
            for (idx = spriteList.size() - 1; idx >= 0; idx--) {
                current = ((Sprite) spriteList.elementAt(idx));
                if ((current.y < sprite.y) || ((current.y == sprite.y) && (current.x <= sprite.x))) {
                    if ((idx + 1) == spriteList.size()) {
                        spriteList.addElement(sprite);
                        depths.addElement(new Integer(depth));
                        return true;
                    } else {
                        spriteList.insertElementAt(sprite, idx + 1);
                        depths.insertElementAt(new Integer(depth), idx + 1);
                        return true;
                    }
                } else {
                    if (idx == 0) {
                        spriteList.insertElementAt(sprite, 0);
                        depths.insertElementAt(new Integer(depth), 0);
                        return true;
                    }
                    continue;
                }
            }

        }
        return false;
    }

    /**
     * Always returns false. depth must be at least as long as items.
     */
    public final boolean addAllSorted(Sprite items[], int depth[]) {
        for (int i = 0; i < items.length; i++) {
            addSorted(items[i], depth[i]);
        }
        return false;
    }

    public final void drawAll(Graphics g, short offsetX, short offsetY) {
        for (int i = 0; i < spriteList.size(); i++) {
            current = ((Sprite) spriteList.elementAt(i));
            int d = ((Integer) depths.elementAt(i)).intValue();
            current.drawAt(g, -offsetX, -offsetY, d);
        }
    }

    public final void clear() {
        spriteList.removeAllElements();
        depths.removeAllElements();
    }

}
