/*
 * An animated, movable drawable built on an Animation. Position is kept both as whole pixels x, y
 * and as hundredths subX, subY, so velocity and acceleration can move it by fractions. update
 * moves it and steps frames by wall-clock time, and draw or drawAt render the current frame.
 * playSequence sets a loop count that update counts to decide when to stop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public Animation animation;
    private byte imageIndex = -1;
    public boolean visible, active, playing;
    public byte anchor;
    public byte depthIndex;

    public int x, y, frame, sequence;
    public int velocityX, velocityY;
    public int accelX, accelY;
    /**
     * Position in hundredths of a pixel; the two low digits carry the fraction between updates.
     */
    private int subX, subY;
    /**
     * Frame-time scale out of 16; 16 keeps animation.frameTime unchanged.
     */
    private int speedFactor = 16;
    private int loopCount, loopLimit;
    public long lastFrameTime = 0;

    public Sprite(Animation anim, int x, int y) {
        visible = true;
        active = true;
        playing = false;
        this.x = x;
        this.y = y;
        subX = 100 * this.x;
        subY = 100 * this.y;
        animation = anim;
    }

    public Sprite(Animation animation, int x, int y, int imageIndex) {
        this(animation, x, y);
        this.imageIndex = (byte) imageIndex;
    }

    public final void setSequenceFrame(int sequence, int frame) {
        // An out-of-range sequence or frame is ignored silently; a valid pair also stops playback.
        if (sequence >= 0 && sequence < animation.sequences.size()) {
            if (frame < 0 || frame >= ((Vector) animation.sequences.elementAt(sequence)).size()) {
                return;
            }
            this.sequence = sequence;
            this.frame = frame;
            playing = false;
            return;
        }
    }

    /**
     * A count of zero or more plays the sequence that many extra times after the first pass, so
     * zero plays it once. A negative count loops it forever. The sequence restarts only if it
     * changes or had stopped.
     */
    public final boolean playSequence(int seq, int playCount) {
        if (playCount >= 0) {
            loopCount = 0;
            loopLimit = playCount;
        } else {
            loopCount = playCount;
        }
        // An out-of-range seq leaves the previous sequence current, restarted at frame 0.
        if (sequence != seq || !playing) {
            frame = 0;
            setSequenceFrame(seq, frame);
        }
        playing = true;
        return true;
    }

    public final void update() {
        if (active) {
            // Keeps the fraction but picks up direct changes to x. Example: x 10, subX 1050 and
            // velocityX 75 give 1050 + 75 = 1125, so x becomes 11 with 25 hundredths kept.
            subX = subX % 100 + x * 100;
            subY = subY % 100 + y * 100;
            velocityX += accelX;
            velocityY += accelY;
            subX += velocityX;
            subY += velocityY;
            x = subX / 100;
            y = subY / 100;
        }
        if (playing) {
            if (sequence >= animation.sequences.size()) {
                sequence = 0;
            }
            Vector seq = (Vector) animation.sequences.elementAt(sequence);
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastFrameTime;
            long frameDuration = animation.frameTime * speedFactor / 16;
            // At most one frame advances per update, even if several frame times have passed.
            if (elapsed > frameDuration) {
                frame++;
                lastFrameTime = System.currentTimeMillis();
            }
            if (frame >= seq.size()) {
                frame = 0;
                // A negative loopCount never stops. Otherwise each wrap counts one repeat, and the
                // wrap after loopLimit repeats stops playback showing frame 0.
                if (loopCount >= 0) {
                    if (loopCount < loopLimit) {
                        loopCount++;
                    } else {
                        playing = false;
                    }
                }
            }
        }
    }

    public final void draw(Graphics g, int flip) {
        if (active && visible) {
            animation.drawFrame(g, x, y, imageIndex, sequence, frame, flip);
        }
    }


    public final void drawAt(Graphics g, int x, int y, int flip) {
        if (active && visible) {
            // The given offset is subtracted from the sprite's own position.
            animation.drawFrame(g, this.x - x, this.y - y, imageIndex, sequence, frame, flip);
        }
    }
}
