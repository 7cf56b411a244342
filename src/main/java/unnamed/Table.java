/*
 * A table placed on a grid slot. It builds its sprite, a shadow and one sprite per seat around it,
 * and draws the seats and a two-figure indicator for its group. buildSprite must run before
 * buildShadow and layoutSeats, which read sprite's position and animation offsets. update and
 * drawBubble read the attached group; its phase decides whether seats animate, and its patience
 * decides how much of the second figure shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Table {
    public Sprite sprite;
    public Sprite[] seatSprites;
    public Actor2 group;
    /**
     * drawSeats draws only while this is 1.
     */
    public byte drawState = 0;
    public boolean active = false;

    public int id;

    /**
     * Animation id for the table sprite.
     */
    public short imageId;

    /**
     * Grid cell index counted row by row: the column is slot % Grid.columns and the row is slot /
     * Grid.columns.
     */
    public byte slot;

    /**
     * Seat arrangement: 2, 4, 6 or 8 picks the coordinates in layoutSeats, and 4 or fewer also
     * centers the table in its cell.
     */
    public byte capacity;

    /**
     * Animation id for each seat; layoutSeats reads seatCount entries.
     */
    public short[] seatImageIds;

    /**
     * Number of seat sprites to create; it must not exceed the coordinate rows for the capacity.
     */
    public byte seatCount;

    /**
     * Per-seat flip passed to draw; layoutSeats points it at one of the shared static layout
     * arrays.
     */
    public int seatModes[];

    // Per-seat draw transform for each table size; 2 draws the seat mirrored
    public static int pairLayout[] = new int[]{
            2, 0
    };
    public static int quadLayout[] = new int[]{
            0, 2, 0, 2
    };
    public static int sixLayout[] = new int[]{
            0, 2, 0, 0, 2, 2
    };
    public static int eightLayout[] = new int[]{
            0, 0, 2, 2, 0, 0, 2, 2
    };

    /**
     * Chooses the shadow animation: 0 and 1 have their own, and any other value shares a third.
     */
    public byte variant;

    public byte serviceCell;

    // The floor the table stands on, 1 to 3.
    public byte floor;

    public byte state;

    public Sprite shadow;

    public final Sprite buildSprite() {
        // Tables of up to four seats sit at the center of their cell, larger ones at its top-left
        // corner. With 16-pixel cells and 10 columns, slot 23 is column 3, row 2, so a small table
        // sits at (56, 40) and a large one at (48, 32).
        if (this.capacity <= 4) {
            int cx = slot % Grid.columns * Grid.cellWidth + Grid.cellWidth / 2;
            int cy = slot / Grid.columns * Grid.cellHeight + Grid.cellHeight / 2;
            sprite = new Sprite(Resource.findAnimation(imageId), cx, cy, -1);
            sprite.playSequence(0, -1);
        } else {
            int cx = slot % Grid.columns * Grid.cellWidth;
            int cy = slot / Grid.columns * Grid.cellHeight;
            sprite = new Sprite(Resource.findAnimation(imageId), cx, cy, -1);
            sprite.playSequence(0, -1);
        }
        return sprite;
    }

    public final Sprite buildShadow() {
        // The shadow is built once; later calls return null and keep the existing one.
        if (shadow != null) return null;
        int shadowResId = 0;
        if (variant == 0) {
            shadowResId = 857;
        } else if (variant == 1) {
            shadowResId = 858;
        } else {
            shadowResId = 859;
        }
        // The shadow sits at the table's x, lower by the table animation's first vertical offset.
        shadow = new Sprite(Resource.findAnimation(shadowResId), sprite.x, sprite.y + sprite.animation.offsetY(0), -1);
        shadow.playSequence(0, -1);
        shadow.anchor = 0;
        return shadow;
    }

    public final void update() {
        // Seat sprites are animated only while the group's phase is 4. The two figures are updated
        // on every call.
        if (group.phase == 4) {
            for (int j = 0; j < this.seatSprites.length; j++) {
                this.seatSprites[j].update();
            }
        }
        // group must be set and patienceFigures must have at least two entries.
        this.group.patienceFigures[0].update();
        this.group.patienceFigures[1].update();
    }

    public final void drawSeats(Graphics g) {
        if (this.drawState == 1) {
            for (int n = 0; n < seatSprites.length; n++) {
                seatSprites[n].draw(g, seatModes[n]);
            }
        }
    }

    /**
     * The first figure is drawn in full. The second is clipped to a height that shrinks as
     * group.patience rises: 0 shows the full height, 100 hides it.
     */
    public final void drawBubble(Graphics g) {
        // Negated view offsets make drawAt add GameScreen.viewX and viewY to the figure's
        // position.
        this.group.patienceFigures[0].drawAt(g, -GameScreen.viewX, -GameScreen.viewY, 0);
        // Saves the current clip so it can be restored after the clipped draw.
        int[] clip = new int[]{
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        // With the base sprite 20 high and patience 75, the clip height is (20 + 5) * 25 / 100 = 6.
        g.setClip(group.patienceFigures[1].x - group.patienceFigures[1].animation.offsetX(0) + GameScreen.viewX, group.patienceFigures[1].y - group.patienceFigures[1].animation.offsetY(0) + GameScreen.viewY, group.patienceFigures[1].animation.width(0), ((Resource.findSprite(381)).getHeight() + 5) * (100 - (group.patience)) / 100);
        group.patienceFigures[1].drawAt(g, -GameScreen.viewX, -GameScreen.viewY, 0);
        // Restores the caller's clip so later drawing is not cut to the figure.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Requires sprite (from buildSprite) and seatCount seatImageIds entries. capacity must be 2, 4, 6
     * or 8; any other type leaves coords null and fails once there is at least one seat.
     */
    public final Sprite[] layoutSeats() {
        seatSprites = new Sprite[seatCount];
        int coords[][] = null;
        // Seat positions come from the table's offsetX(0) and offsetY(0). With the sprite at (100,
        // 80), offsetX 16 and offsetY 12, seat 0 is at (100 + 12, 80 - 9 - 2) = (112, 69) and seat
        // 1 at (100 - 12 + 2, 80 + 9 - 8) = (90, 81).
        if (capacity == 2) {
            coords = new int[2][2];
            coords[0][0] = sprite.x + sprite.animation.offsetX(0) * 3 / 4;
            coords[0][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 - 2;
            coords[1][0] = sprite.x - sprite.animation.offsetX(0) * 3 / 4 + 2;
            coords[1][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 4 - 8;
            // seatModes refers to the shared static array, so writing into it changes every table
            // with this capacity.
            seatModes = pairLayout;
        } else if (capacity == 4) {
            coords = new int[4][2];
            coords[0][0] = sprite.x - sprite.animation.offsetX(0) / 2 - 8;
            coords[0][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 - 1;
            coords[1][0] = sprite.x + sprite.animation.offsetX(0) * 3 / 4;
            coords[1][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 - 2;
            coords[2][0] = sprite.x - sprite.animation.offsetX(0) * 3 / 4 + 2;
            coords[2][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 4 - 8;
            coords[3][0] = sprite.x + sprite.animation.offsetX(0) * 3 / 4;
            coords[3][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 4 - 7;
            seatModes = quadLayout;
        } else if (capacity == 6) {
            coords = new int[6][2];
            coords[0][0] = sprite.x - sprite.animation.offsetX(0) / 2 - 8;
            coords[0][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 + 1;
            coords[1][0] = sprite.x + sprite.animation.offsetX(0) - 20;
            coords[1][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 - 5;
            coords[2][0] = sprite.x - sprite.animation.offsetX(0) * 3 / 4 - 4;
            coords[2][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 4 - 12;
            coords[3][0] = sprite.x - sprite.animation.offsetX(0) / 2 - 4;
            coords[3][1] = sprite.y + sprite.animation.offsetY(0) + 7;
            coords[4][0] = sprite.x + sprite.animation.offsetX(0) * 3 / 4 - 5;
            coords[4][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 4 - 2;
            coords[5][0] = sprite.x + sprite.animation.offsetX(0) / 2 - 8;
            coords[5][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 2 - 2;
            seatModes = sixLayout;
        } else if (capacity == 8) {
            coords = new int[8][2];
            coords[0][0] = sprite.x - sprite.animation.offsetX(0) / 2 - 6;
            coords[0][1] = sprite.y - sprite.animation.offsetY(0) + 5;
            coords[1][0] = sprite.x - sprite.animation.offsetX(0) / 2 - 18;
            coords[1][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 + 4;
            coords[2][0] = sprite.x + sprite.animation.offsetX(0) / 2 + 5;
            coords[2][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 - 5;
            coords[3][0] = sprite.x + sprite.animation.offsetX(0) - 3;
            coords[3][1] = sprite.y - sprite.animation.offsetY(0) * 3 / 4 + 10;
            coords[4][0] = sprite.x - sprite.animation.offsetX(0) * 3 / 4 - 4;
            coords[4][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 4 - 12;
            coords[5][0] = sprite.x - sprite.animation.offsetX(0) / 2 - 2;
            coords[5][1] = sprite.y + sprite.animation.offsetY(0) + 4;
            coords[6][0] = sprite.x + sprite.animation.offsetX(0) * 3 / 4;
            coords[6][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 4 - 4;
            coords[7][0] = sprite.x + sprite.animation.offsetX(0) / 2 - 8;
            coords[7][1] = sprite.y + sprite.animation.offsetY(0) * 3 / 2 - 2;
            seatModes = eightLayout;
        }

        for (int n = 0; n < seatSprites.length; n++) {
            // A seatCount above the coordinate rows for this capacity throws
            // ArrayIndexOutOfBoundsException.
            seatSprites[n] = new Sprite(Resource.findAnimation(seatImageIds[n]), coords[n][0], coords[n][1], -1);
            // Earlier seats play sequence 0 and later ones sequence 2. Six-seat tables split after
            // the first two seats; the others split at capacity / 2, so with 4 seats, seats 0 and
            // 1 play sequence 0 and seats 2 and 3 sequence 2.
            if (this.capacity == 6) {
                if (n >= 2) {
                    seatSprites[n].playSequence(2, -1);
                    // A seat drawn mirrored moves left by width(0) minus twice its x offset:
                    // offsetX(2) for seats on sequence 2, offsetX(0) otherwise. Width 20 and
                    // offset 6 give a shift of 8.
                    if (seatModes[n] == 2) {
                        seatSprites[n].x -= seatSprites[n].animation.width(0) - 2 * seatSprites[n].animation.offsetX(2);
                    }
                } else {
                    seatSprites[n].playSequence(0, -1);
                    if (seatModes[n] == 2)
                        seatSprites[n].x -= seatSprites[n].animation.width(0) - 2 * seatSprites[n].animation.offsetX(0);
                }
            } else {
                if (n >= capacity / 2) {
                    seatSprites[n].playSequence(2, -1);
                    if (seatModes[n] == 2)
                        seatSprites[n].x -= seatSprites[n].animation.width(0) - 2 * seatSprites[n].animation.offsetX(2);
                } else {
                    seatSprites[n].playSequence(0, -1);
                    if (seatModes[n] == 2)
                        seatSprites[n].x -= seatSprites[n].animation.width(0) - 2 * seatSprites[n].animation.offsetX(0);
                }
            }
        }

        return seatSprites;
    }

}
