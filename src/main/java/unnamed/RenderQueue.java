/*
 * Keeps sprites to draw in a list sorted by y then x, with a parallel list of each sprite's flip
 * value. drawAll renders them in that order with a camera offset. addSorted inserts into both
 * vectors at the same index, and clear empties both, so the two stay aligned.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RenderQueue {

    public Vector spriteList;

    /**
     * Integer flip for the sprite at the same index in spriteList.
     */
    public Vector flips;

    /**
     * Scratch reference reused by addSorted and drawAll; it holds the last sprite visited.
     */
    public Sprite current;

    public RenderQueue() {
        spriteList = new Vector();
        flips = new Vector();
    }

    // Keeps sprites ordered by y, then x, so later ones draw on top
    public final boolean addSorted(Sprite sprite, int flip) {
        if (spriteList.size() == 0) {
            spriteList.addElement(sprite);
            flips.addElement(new Integer(flip));
            return true;
        } else {
            int idx;
            // Scans from the end and inserts right after the last sprite with smaller y, or equal
            // y and x no greater, so equal keys keep arrival order. Example: with ys 10, 20, 20, a
            // new y 20 with the largest x goes last. Every insert returns true.
            for (idx = spriteList.size() - 1; idx >= 0; idx--) {
                current = ((Sprite) spriteList.elementAt(idx));
                if ((current.y < sprite.y) || ((current.y == sprite.y) && (current.x <= sprite.x))) {
                    if ((idx + 1) == spriteList.size()) {
                        spriteList.addElement(sprite);
                        flips.addElement(new Integer(flip));
                        return true;
                    } else {
                        spriteList.insertElementAt(sprite, idx + 1);
                        flips.insertElementAt(new Integer(flip), idx + 1);
                        return true;
                    }
                } else {
                    if (idx == 0) {
                        spriteList.insertElementAt(sprite, 0);
                        flips.insertElementAt(new Integer(flip), 0);
                        return true;
                    }
                    continue;
                }
            }

        }
        return false;
    }

    /**
     * flips must be at least as long as items; the result is false whatever was added.
     */
    public final boolean addAllSorted(Sprite items[], int flips[]) {
        for (int i = 0; i < items.length; i++) {
            addSorted(items[i], flips[i]);
        }
        return false;
    }

    public final void drawAll(Graphics g, short offsetX, short offsetY) {
        for (int i = 0; i < spriteList.size(); i++) {
            current = ((Sprite) spriteList.elementAt(i));
            int flip = ((Integer) flips.elementAt(i)).intValue();
            // Negated offsets make drawAt add them: a sprite at x 50 with offsetX 10 draws at 60.
            current.drawAt(g, -offsetX, -offsetY, flip);
        }
    }

    public final void clear() {
        spriteList.removeAllElements();
        flips.removeAllElements();
    }

}
