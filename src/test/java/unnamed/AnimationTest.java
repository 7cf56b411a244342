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
        // A count of zero plays it once, whatever count came before.
        sprite.playSequence(0, 0);
        frames.setLength(0);
        for (int i = 0; i < 50 && sprite.playing; i++) {
            Thread.sleep(8);
            sprite.update();
            frames.append(sprite.frame);
        }
        assertEquals("120", frames.toString());
    }

    @Test
    public void drawsItsPartsAndMirrorsThemAboutX() throws Exception {
        HeadlessHost.start();
        Audio.cache.put(new Integer(900), red(2, 1));
        Sprite sprite = new Sprite(read(), 10, 5);
        // The part spans x + 1 to x + 2.
        assertEquals("...........XX.......", row(sprite, 0));
        // Mirrored: the part spans x - 1 - 2 to x - 1.
        assertEquals(".......XX...........", row(sprite, 2));
        Loader.unload(900);
    }

    // Transform indices 4 and 6 turn the image (red left, green right) a quarter: 4 after a
    // vertical flip, counter-clockwise (green on top); 6 three quarters counter-clockwise (red on top).
    @Test
    public void turnsAnImageByItsTransformIndex() {
        HeadlessHost.start();
        PngSprite part = red(2, 1);
        green(part, 1, 0, 1, 1);
        assertEquals("GR", column(part, 4));
        assertEquals("RG", column(part, 6));
    }

    private static String column(PngSprite part, int transform) {
        Image screen = Image.createImage(4, 4);
        part.draw(screen.getGraphics(), 0, 0, transform);
        StringBuffer s = new StringBuffer();
        for (int y = 0; y < 2; y++) {
            s.append(rgb(screen, 0, y) == 0xFF0000 ? 'R' : rgb(screen, 0, y) == 0x00FF00 ? 'G' : '.');
        }
        return s.toString();
    }

    // Tile 2 of a tile set two tiles wide and one and a half high is the first tile of its second
    // row (green).
    @Test
    public void aTileMapCutsItsTilesRowByRow() {
        HeadlessHost.start();
        TileMap map = new TileMap();
        map.tileSet = red(32, 24);
        green(map.tileSet, 0, 16, 32, 8);
        map.tiles = new short[][]{{2}};
        Image screen = Image.createImage(16, 16);
        map.draw(screen.getGraphics(), 0, 0, 0);
        assertEquals(0x00FF00, rgb(screen, 0, 0));
    }

    // An object layer whose animation (id 30901) was not there when it was read draws it once it
    // has arrived.
    @Test
    public void anObjectLayerDrawsAnAnimationThatArrivesLater() throws Exception {
        HeadlessHost.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(30901);
        out.writeByte(-1);
        out.writeByte(0);
        out.writeShort(10);
        out.writeShort(5);
        out.writeByte(0);
        ObjectLayer layer = new ObjectLayer();
        layer.readObjects(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Audio.cache.put(new Integer(900), red(2, 1));
        Audio.cache.put(new Integer(30901), read());
        Image screen = Image.createImage(20, 20);
        layer.draw(screen.getGraphics(), 0, 0, 0);
        // The first update moves the sprite on to frame 1, whose part is at dx 2.
        assertEquals(0xFF0000, rgb(screen, 12, 5));
        Loader.unload(900);
        Loader.unload(30901);
    }

    // A sprite of one red image, width by height.
    private static PngSprite red(int width, int height) {
        PngSprite sprite = new PngSprite(1);
        sprite.width = (short) width;
        sprite.height = (short) height;
        sprite.image = Image.createImage(width, height);
        Graphics g = sprite.image.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, width, height);
        return sprite;
    }

    private static void green(PngSprite sprite, int x, int y, int width, int height) {
        Graphics g = sprite.image.getGraphics();
        g.setColor(0x00FF00);
        g.fillRect(x, y, width, height);
    }

    private static int rgb(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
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
