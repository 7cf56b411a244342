/*
 * A placed character with a body sprite, an optional shadow and an optional overlay that follows
 * the body. createSprite must run first: it builds body from resId and position and works out
 * homeTile. updateSprites and playSequence then drive body and overlay together.
 */
package unnamed;

import java.util.Vector;

public final class Actor {
    public Sprite body;
    public Sprite shadow;
    public Sprite overlay;
    public short[] position;
    public short workSpeed;
    public short serviceSkill;
    public short id;
    public int[] waypoint;
    public long cookSeconds = -1;
    public long cookStart = -1;
    public short[] order = null;
    public short nameImageId;
    public short homeTile;
    public short portraitId;
    public byte type;
    public short wage;
    public short resId;
    public byte floor;
    public int[] task = null;
    public byte taskStep;

    public byte unlockDay;
    public byte spotIndex;

    public boolean hired = false;
    public boolean hiredToday = false;

    public Vector route = new Vector();

    public final void updateSprites() {
        body.update();
        if (overlay != null) {
            overlay.x = body.x;
            overlay.y = body.y;

            // Overlays on sequence 6 move 1 right and 4 down, or 7 down for animation 436.
            // Animation 140 stays exactly on the body.
            if (overlay.sequence == 6 && overlay.animation.resId != 140) {
                overlay.x += 1;
                overlay.y += 4;

                if (overlay.animation.resId == 436) {
                    overlay.y += 3;
                }
            }

            overlay.update();
        }
    }

    public final void playSequence(int seq, int duration) {
        body.playSequence(seq, duration);
        if (overlay != null) overlay.playSequence(seq, duration);
    }

    public final Sprite createSprite() {
        body = new Sprite(Resource.findAnimation(resId), position[0], position[1], -1);
        // Cell index counted row by row: with 16-pixel cells and 10 columns, position (40, 35)
        // gives row 2, column 2, tile 22. A tile above 127 wraps when cast to depthIndex.
        homeTile = (short) (position[1] / Grid.cellHeight * Grid.columns + position[0] / Grid.cellWidth);
        body.depthIndex = (byte) homeTile;
        body.playSequence(0, -1);
        if (type == 0) {
            shadow = new Sprite(Resource.findAnimation(956), position[0], position[1], -1);
            shadow.playSequence(0, -1);
            shadow.anchor = 0;
        }
        return body;
    }

}
