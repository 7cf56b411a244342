package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AnimationTest {

    // Animation 901: frameTime 5 ms, one sequence with box (4, 6, 8, 12) and three frames, each
    // one part of sprite 900 (whole image) at dx 1, 2, 3.
    private static Animation read() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(901);
        out.writeByte(3);
        out.writeShort(5);
        out.writeByte(1);
        out.writeShort(4);
        out.writeShort(6);
        out.writeShort(8);
        out.writeShort(12);
        out.writeByte(3);
        for (int f = 1; f <= 3; f++) {
            out.writeByte(1);
            out.writeShort(900);
            out.writeByte(0);
            out.writeByte(-1);
            out.writeShort(f);
            out.writeShort(0);
            out.writeByte(0);
        }
        return (Animation) Resource.readResource(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void spritePlaysTheFramesReadFromBytes() throws Exception {
        Sprite sprite = new Sprite(read(), 0, 0);
        // One more pass after the first, then it stops.
        sprite.playSequence(0, 1);
        StringBuffer frames = new StringBuffer();
        for (int i = 0; i < 50 && sprite.playing; i++) {
            Thread.sleep(8);
            sprite.update();
            frames.append(sprite.frame);
        }
        assertEquals("120120", frames.toString());
    }

    @Test
    public void drawsItsPartsAndMirrorsThemAboutX() throws Exception {
        HeadlessHost.start();
        Image red = Image.createImage(2, 1);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 2, 1);
        PngSprite part = new PngSprite(1);
        part.width = 2;
        part.height = 1;
        part.image = red;
        Audio.cache.put(new Integer(900), part);
        Sprite sprite = new Sprite(read(), 10, 5);
        // The part spans x + 1 to x + 2.
        assertEquals("...........XX.......", row(sprite, 0));
        // Mirrored: the part spans x - 1 - 2 to x - 1.
        assertEquals(".......XX...........", row(sprite, 2));
        Loader.unload(900);
    }

    private static String row(Sprite sprite, int flip) {
        Image screen = Image.createImage(20, 20);
        Graphics g = screen.getGraphics();
        sprite.draw(g, flip);
        int[] rgb = new int[20];
        screen.getRGB(rgb, 0, 20, 0, 5, 20, 1);
        StringBuffer s = new StringBuffer();
        for (int x = 0; x < 20; x++) {
            s.append((rgb[x] & 0xFFFFFF) == 0xFF0000 ? 'X' : '.');
        }
        return s.toString();
    }
}
