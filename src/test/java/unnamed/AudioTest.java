/*
 * Checks Audio's cache through Resource.find and Loader. A jar resource is read once and then
 * kept. Unloading one id makes the next find read a new object, while the sprite it refers to
 * stays cached. unloadImage clears the sprite's image, and release drops everything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AudioTest {

    // /30002.dat is a group whose tile map uses sprite /30003.dat, looked up while 30002 is read.
    @Test
    public void findReadsEachResourceOnceUntilTheLoaderDropsIt() {
        HeadlessHost.start();
        // A null url leaves no resource server, so the final get with load false can only return
        // null.
        Loader.init(null, 10, 1000000);
        Loader.release();
        ResourceGroup group = (ResourceGroup) Resource.find(30002);
        assertEquals(30002, group.resId);
        PngSprite tiles = ((TileMap) group.layers.elementAt(0)).tileSet;
        assertSame(tiles, Resource.findSprite(30003));
        assertSame(group, Resource.find(30002));

        Loader.unload(30002);
        assertNotSame(group, Resource.find(30002));
        assertSame(tiles, Resource.findSprite(30003));

        tiles.image = Image.createImage(1, 1);
        Loader.unloadImage(30003);
        assertNull(tiles.image);

        Loader.release();
        assertNotSame(tiles, Resource.findSprite(30003));
        assertNull(Resource.find(30999));
        // Without a server nothing more is fetched.
        assertNull(Audio.get(30998, false));
    }
}
