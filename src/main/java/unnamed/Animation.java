package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Resource type 3: sequences of frames, each frame a list of sprite parts drawn at offsets from
 * the position. Sprite plays it; the frame timing is kept by each Sprite.
 */
public final class Animation extends Resource {
    /**
     * One Vector per sequence, one element per frame. A frame is a short[][] of parts, each part
     * {spriteId, imageIndex, rectIndex, dx, dy, transform}.
     */
    public Vector sequences = new Vector();
    // Milliseconds per frame.
    public int frameTime;
    // Per sequence {offsetX, offsetY, width, height}: the box is (x - offsetX, y - offsetY,
    // width, height) around the position x, y.
    public short[][] boxes;

    /**
     * Layout, big-endian: short frameTime; byte seqCount; per sequence short offsetX, offsetY,
     * width, height; byte frameCount; per frame byte parts; per part short spriteId (looked up
     * when drawn); byte imageIndex; byte rectIndex (-1 = whole image); short dx, dy; byte
     * transform (a Resource.transforms index).
     */
    public final void read(DataInputStream in) throws IOException {
        this.frameTime = in.readShort();
        byte seqCount = in.readByte();
        this.boxes = new short[seqCount][4];
        for (int s = 0; s < seqCount; s++) {
            for (int k = 0; k < 4; k++) {
                this.boxes[s][k] = in.readShort();
            }
            byte frameCount = in.readByte();
            Vector frames = new Vector();
            for (int f = 0; f < frameCount; f++) {
                short[][] parts = new short[in.readByte()][6];
                for (int p = 0; p < parts.length; p++) {
                    parts[p][0] = in.readShort();
                    parts[p][1] = in.readByte();
                    parts[p][2] = in.readByte();
                    parts[p][3] = in.readShort();
                    parts[p][4] = in.readShort();
                    parts[p][5] = in.readByte();
                }
                frames.addElement(parts);
            }
            this.sequences.addElement(frames);
        }
    }

    public final int sequenceLength(int seq) {
        return ((Vector) this.sequences.elementAt(seq)).size();
    }

    public final int offsetX(int seq) {
        return this.boxes[seq][0];
    }

    public final int offsetY(int seq) {
        return this.boxes[seq][1];
    }

    public final int width(int seq) {
        return this.boxes[seq][2];
    }

    public final int height(int seq) {
        return this.boxes[seq][3];
    }

    /**
     * A layer of 0 or more is used as the image index of every part. Flip is a Resource.transforms
     * index: 2 mirrors the frame about x, 1 flips it about y, 3 does both; each part's own
     * transform (0 to 3) is combined with it. Parts whose sprite is not loaded are skipped.
     */
    public final void drawFrame(Graphics g, int x, int y, int imageIndex, int seq, int frame, int flip) {
        short[][] parts = (short[][]) ((Vector) this.sequences.elementAt(seq)).elementAt(frame);
        for (int p = 0; p < parts.length; p++) {
            short[] part = parts[p];
            PngSprite sprite = Resource.findSprite(part[0]);
            if (sprite == null) {
                continue;
            }
            int dx = part[3];
            int dy = part[4];
            int transform = part[5];
            if (flip > 0 && flip < 4) {
                short[] rect = sprite.getFrameRect(part[2]);
                if ((flip & 2) != 0) {
                    dx = -dx - rect[2];
                }
                if ((flip & 1) != 0) {
                    dy = -dy - rect[3];
                }
                // Indices 0 to 3 are none, vertical flip, mirror and half turn, so they combine
                // by xor.
                if (transform < 4) {
                    transform ^= flip;
                }
            }
            sprite.drawFrame(g, x + dx, y + dy, imageIndex >= 0 ? imageIndex : part[1], part[2], transform);
        }
    }

    /**
     * Called before a sprite playing this animation is dropped: the decoded images of its parts
     * are released (rebuilt on next use).
     */
    public final void releaseImages() {
        for (int s = 0; s < this.sequences.size(); s++) {
            Vector frames = (Vector) this.sequences.elementAt(s);
            for (int f = 0; f < frames.size(); f++) {
                short[][] parts = (short[][]) frames.elementAt(f);
                for (int p = 0; p < parts.length; p++) {
                    Loader.unloadImage(parts[p][0]);
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y, int flip) {
        drawFrame(g, x, y, -1, 0, 0, flip);
    }
}
