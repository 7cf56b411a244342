/*
 * Holds a game screen's shared state: progress, inventory, quests, unlocks and the font. It draws
 * wrapped text into boxes and reads and writes saved values through _save, whose records are
 * addressed by int keys. drawRichText wraps coloured spans and can skip leading lines, which
 * allows paging. drawWrappedText wraps plain text one character at a time and records where it
 * started and ended. Each save slot has a header record at key 2 + slot made of three ints: the
 * slot number, a used flag and a data record id. saveSlot serialises the state into that data
 * record and only then rewrites the header.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene {

    static public short screenId = 0;
    static public Font font;
    public int focusIndex = -1;
    static final public short[] butsSmall = {
        240, 241
    };
    static final public short[] butsCtrl = {
        345, 346
    };
    static public boolean stateFlag = false;
    static public boolean modeFlag = false;
    public Image backgroundImage2 = null;
    static public byte mode = 0;
    public long heartAnimationTime;
    static final public short[] nms = {
        134,
        135,
        136,
        137,
        138,
        139,
        167,
        168,
        220
    };
    static final public short[] menuIds;
    public Progress progress;
    public Quest currentQuest;
    public Unlock currentUnlock;
    static public int currentMap;
    static public int currentArea;
    public Inventory inventory = new Inventory();
    public Vector objects = new Vector();
    public Vector quests;
    public Hashtable unlocks = new Hashtable();
    static final public short[] extraIds;
    static final public int[][] layoutRects;
    static final public int[][] layoutOffsets;
    public byte subState;
    /**
     * Filled from record 38 by loadSettings and written back whole by saveSettings.
     */
    static final public byte[] savedFlags;
    public Panel panel;
    /**
     * Set by drawWrappedText to the y of the first line after the offset is applied.
     */
    public int textStartY;
    /**
     * Set by drawWrappedText to the top y of the last line drawn, not the bottom edge of the text.
     */
    public int textEndY;
    public SaveStore _save;

    /**
     * Draws coloured text spans wrapped into the given box, skipping the first lines.
     * Returns the number of lines laid out and 1 if text was left over, else 0.
     */
    static public final int[] drawRichText(Graphics graphics, TextSpan[] spans, int firstLine, int left, int top, int width, int height, int lineSpacing) {
        int x = left;
        int y = top;
        int line = 0;
        String rest = null;
        for (int index = 0; index < spans.length; index++) {
            graphics.setColor(spans[index].color);
            rest = spans[index].text;
            // Each pass lays out one chunk, and the loop stops once another full line of font
            // height would not fit below y.
            while (rest.length() > 0 && y + font.getHeight() <= top + height) {
                // This is the index just after the first newline, or 0 when there is none, so a
                // positive value is the chunk length that ends with that newline.
                int newline = rest.indexOf("\n") + 1;
                // This estimates how many characters fit in the rest of the line using one fixed
                // wide glyph's width; for example, 100 pixels left with a 12-pixel glyph gives 8.
                int maxChars = (width - (x - left)) / font.charWidth('\u5bbd');
                int take = newline > 0 && newline <= maxChars ? newline : maxChars;
                String chunk = rest.substring(0, rest.length() > take ? take : rest.length());
                int drawX = x;
                // A leading newline only moves x back to the left edge and is dropped, without
                // advancing y or the line count; a rest of exactly one newline falls through to
                // the branch below.
                if (chunk.startsWith("\n") && !rest.equals("\n")) {
                    x = left;
                    rest = rest.substring(take);
                    continue;
                }
                // Lines before firstLine are counted but not drawn and do not advance y, so the
                // visible text starts at top.
                if (chunk.endsWith("\n")) {
                    String text = chunk.substring(0, chunk.length() - 1);
                    x = left;
                    rest = rest.substring(take);
                    if (line >= firstLine) {
                        graphics.drawString(text, drawX, y, 0);
                        y = y + font.getHeight() + lineSpacing;
                    }
                    line++;
                    continue;
                }
                x += font.stringWidth(chunk);
                // The chunk was cut at the estimate, and narrower characters may leave space, so
                // characters are added one at a time until the next one would reach the right edge
                // or is a newline.
                if (rest.length() > take) {
                    // fill the rest of the line character by character
                    for (rest = rest.substring(take); x + font.charWidth(rest.charAt(0)) < left + width && rest.charAt(0) != '\n'; rest = rest.substring(1)) {
                        x += font.charWidth(rest.charAt(0));
                        chunk = new StringBuffer().append(chunk).append(rest.charAt(0)).toString();
                        // Breaking here keeps the loop update from leaving an empty rest whose
                        // charAt(0) would throw.
                        if (rest.length() <= 1) {
                            rest = "";
                            break;
                        }
                    }
                    if (line >= firstLine) {
                        graphics.drawString(chunk, drawX, y, 0);
                    }
                    if (rest.length() > 0) {
                        x = left;
                        // y is not advanced when only a newline or a tab and newline remain,
                        // because the next pass draws that as its own newline chunk and advances y
                        // then.
                        if (line >= firstLine && !rest.equals("\t\n") && !rest.equals("\n")) {
                            y = y + font.getHeight() + lineSpacing;
                        }
                    }
                    if (rest.length() > 0) {
                        line++;
                    }
                    // This uses >= where the while uses <=, so filling stops one pixel earlier
                    // than the loop condition would.
                    if (y + font.getHeight() >= top + height) {
                        break;
                    }
                    continue;
                }
                // The remainder fits on this line, and x stays after it so the next span continues
                // on the same line.
                if (line >= firstLine) {
                    graphics.drawString(chunk, drawX, y, 0);
                }
                rest = "";
                break;
            }
        }
        // rest belongs to the last span visited; spans after the box is full fail the while at
        // once and keep their text, so the flag reports overflow.
        return new int[]{line, rest.length() > 0 ? 1 : 0};
    }

    /**
     * Draws text char by char, wrapping at the box width; the start and end y are kept
     * in textStartY and textEndY.
     */
    public final void drawWrappedText(Graphics graphics, String text, int left, int top, int width, int height, int offset, int offsetMode) {
        // The caller's clip is saved here and restored at the end, because drawing is clipped to
        // the box.
        int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(left, top, width, height - 2);
        graphics.setFont(font);
        int x = left;
        int y = top;
        // Any other offsetMode leaves y at top.
        if (offsetMode == 0) {
            // offset counts lines
            y = top + font.getHeight() * offset;
        } else if (offsetMode == 1) {
            // offset counts pixels
            y = top + offset;
        }
        textStartY = y;
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // An explicit newline advances font height + 2 but a wrap advances only font height,
            // so with a 12-pixel font that is 14 against 12.
            if (chars[index] == '\n') {
                x = left;
                y += font.getHeight() + 2;
            } else {
                // The wrap happens before drawing a character that would pass the width, but a
                // character wider than the whole box is still drawn and clipped.
                if (x + font.charWidth(chars[index]) - left > width) {
                    x = left;
                    y += font.getHeight();
                }
                // 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                graphics.drawChar(chars[index], x, y, 20);
                x += font.charWidth(chars[index]);
            }
        }
        textEndY = y;
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private boolean isFlagSet(int key) {
        return _save.readInt(key) != 0;
    }

    private void setFlag(int key) {
        _save.writeInt(key, 1);
    }

    private void clearFlag(int key) {
        _save.writeInt(key, 0);
    }

    private int getValue(int key) {
        return _save.readInt(key);
    }

    /**
     * Keys 40 and 41 count up to 9. Keys 42 and 43 gain 5 only when at or below 0. Key 44 becomes
     * 1 only when at or below 0. Any other key is left alone and returns false.
     */
    private boolean incrementValue(int key) {
        int value = _save.readInt(key);
        switch (key) {
            case 40:
            case 41:
                if (value < 9) {
                    value++;
                    _save.writeInt(key, value);
                    return true;
                }
                break;
            case 42:
            case 43:
                if (value <= 0) {
                    value += 5;
                    _save.writeInt(key, value);
                    return true;
                }
                break;
            case 44:
                if (value <= 0) {
                    _save.writeInt(key, 1);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only keys 42 and 43 decrease, and never below 0, so 5 allows five decrements.
     */
    private boolean decrementValue(int key) {
        int value = _save.readInt(key);
        switch (key) {
            case 42:
            case 43:
                if (value > 0) {
                    value--;
                    _save.writeInt(key, value);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void loadSettings() {
        // The record must not be longer than savedFlags, or the copy throws
        // ArrayIndexOutOfBoundsException; a shorter record leaves the tail unchanged.
        byte[] data = _save.readBytes(38);
        for (int i = 0; i < data.length; i++) {
            savedFlags[i] = data[i];
        }
    }

    private void saveSettings() {
        _save.writeBytes(38, savedFlags);
    }

    /**
     * Key 37 holds the highest slot saved so far, since saveSlot only ever raises it.
     */
    private void setLastSlot(int slot) {
        _save.writeInt(37, slot);
    }

    private int getLastSlot() {
        return _save.readInt(37);
    }

    /**
     * Reads the header of a save slot and returns the id of its data record,
     * or -1 when the header belongs to another slot or cannot be read.
     */
    private int getSlotRecordId(int slot) {
        byte[] header = _save.readBytes(2 + slot);
        ByteArrayInputStream stream = new ByteArrayInputStream(header);
        DataInputStream input = new DataInputStream(stream);
        try {
            int storedSlot = input.readInt();
            // This skips the used flag; all three ints are read before the slot check, so a short
            // header throws EOFException and gives -1.
            input.readInt();
            int recordId = input.readInt();
            if (slot != storedSlot) {
                return -1;
            }
            return recordId;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                input.close();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isSlotUsed(int slot) {
        byte[] header = _save.readBytes(2 + slot);
        ByteArrayInputStream stream = new ByteArrayInputStream(header);
        DataInputStream input = new DataInputStream(stream);
        try {
            int storedSlot = input.readInt();
            int used = input.readInt();
            input.readInt();
            // A slot counts as used only when its header names the same slot and its used int is
            // nonzero.
            if (slot != storedSlot) {
                return false;
            }
            if (used == 0) {
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                input.close();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the game state into the slot's data record and updates the slot header.
     */
    private boolean saveSlot(int slot) {
        int recordId;
        // The header must already name this slot with a positive record id; saveSlot never creates
        // a header, so otherwise it returns false without writing.
        if ((recordId = getSlotRecordId(slot)) <= 0) {
            return false;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        DataOutputStream headerOutput = new DataOutputStream(headerStream);
        try {
            // The write order here is the data format, so a reader must read the fields in the
            // same order.
            output.writeInt(currentMap);
            output.writeInt(currentArea);
            output.writeInt(progress.stage);
            output.writeInt(progress.step);
            output.writeInt(progress.score);
            output.writeInt(progress.time);
            output.writeInt(progress.count);
            // Items have no count prefix, so reading them back relies on the inventory holding the
            // same number of entries in the same order.
            Enumeration enumeration = inventory.entries.elements();
            while (enumeration.hasMoreElements()) {
                Item item = (Item) enumeration.nextElement();
                output.writeBoolean(item.owned);
                output.writeInt(item.count);
            }
            output.writeInt(quests.size());
            for (int i = 0; i < quests.size(); i++) {
                // currentQuest is the loop variable, so after saving it holds the last quest;
                // currentUnlock below is left the same way.
                currentQuest = (Quest) quests.elementAt(i);
                output.writeBoolean(currentQuest.done);
                output.writeInt(currentQuest.progress);
            }
            output.writeInt(unlocks.size());
            Enumeration unlockEnumeration = unlocks.elements();
            while (unlockEnumeration.hasMoreElements()) {
                currentUnlock = (Unlock) unlockEnumeration.nextElement();
                output.writeShort(currentUnlock.id);
            }
            output.flush();
            byte[] data = stream.toByteArray();
            // The data record is written before the header, so the header marks the slot used only
            // after its data has been stored.
            _save.writeBytes(recordId, data);
            headerOutput.writeInt(slot);
            // The used flag is always written as 1.
            headerOutput.writeInt(1);
            headerOutput.writeInt(recordId);
            headerOutput.flush();
            byte[] header = headerStream.toByteArray();
            _save.writeBytes(slot + 2, header);
            if (slot > getLastSlot()) {
                setLastSlot(slot);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                output.close();
                stream.close();
                headerOutput.close();
                headerStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
