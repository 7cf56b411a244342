package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

/**
 * The shipped data files (src/main/resources, written by make_data.py) read back through the
 * loaders, and the resources they name resolve to the kinds their callers cast them to.
 */
public class LoadersTest {

    static void assertAnimation(int id) {
        Resource res = Resource.find(id);
        assertTrue("animation " + id, res instanceof Animation);
        Animation anim = (Animation) res;
        // Callers play sequences up to 6 (staff) and set frame 2 (intro buttons).
        assertTrue("sequences of " + id, anim.sequences.size() >= 7);
        for (int seq = 0; seq < anim.sequences.size(); seq++) {
            assertTrue("frames of " + id, anim.sequenceLength(seq) >= 3);
        }
        assertTrue("box of " + id, anim.width(0) > 0);
    }

    static void assertSprite(int id) {
        Resource res = Resource.find(id);
        assertTrue("sprite " + id, res instanceof PngSprite);
        PngSprite sprite = (PngSprite) res;
        assertTrue("size of " + id, sprite.getWidth() > 0 && sprite.getHeight() > 0);
        assertNotNull("rect 0 of " + id, sprite.getFrameRect(0));
    }

    @Test
    public void theShippedDataFilesLoadIntoTheGamesTables() {
        FoodLoader foods = new FoodLoader();
        foods.load();
        assertFalse(foods.foods.isEmpty());
        for (Enumeration e = foods.foods.elements(); e.hasMoreElements(); ) {
            Attributes food = (Attributes) e.nextElement();
            assertSprite(food.iconId);
            assertSprite(food.imageId);
        }
        CustomerLoader customers = new CustomerLoader();
        assertFalse(customers.customers.isEmpty());
        for (Enumeration e = customers.customers.elements(); e.hasMoreElements(); ) {
            Actor2 customer = (Actor2) e.nextElement();
            assertAnimation(customer.imageIds[0]);
            assertAnimation(customer.seatImageIds[0]);
        }
        HumanLoader humans = new HumanLoader();
        humans.load();
        assertFalse(humans.humans.isEmpty());
        for (Enumeration e = humans.humans.elements(); e.hasMoreElements(); ) {
            Actor human = (Actor) e.nextElement();
            // width divides the work time and sets the walking speed.
            assertTrue(human.workSpeed > 0);
            assertAnimation(human.resId);
            assertSprite(human.portraitId);
            assertSprite(human.nameImageId);
        }
        LevelLoader levels = new LevelLoader();
        levels.reset();
        for (int i = 0; i < GameScreen.levelList.length; i++) {
            levels.templates.clear();
            levels.targetCoins = 0;
            levels.loadLevel(GameScreen.levelList[i]);
            assertTrue(levels.targetCoins > 0);
            assertFalse(levels.templates.isEmpty());
            // Group sizes are drawn by a 0..99 roll against the running sum of counts.
            int sum = 0;
            for (int k = 0; k < levels.sizeWeights.length; k++) {
                sum += levels.sizeWeights[k];
            }
            assertTrue(sum >= 100);
        }
    }
}
