package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

/**
 * The shipped data files (src/main/resources, written by make_data.py) read back through the
 * loaders, and every resource id the code names resolves to the kind its callers cast it to.
 */
public class LoadersTest {

    /** Ids drawn or looked up as PngSprite (findSprite, Resource.draw, fonts, dialog icons). */
    static final int[] SPRITE_IDS = {
            4, 5, 7, 9, 10, 12, 15, 16, 17, 21, 24, 25, 26, 27, 35, 38, 39, 41, 42, 43, 45, 46, 47,
            51, 53, 56, 58, 59, 61, 62, 66, 67, 70, 71, 73, 74, 78, 79, 80, 81, 84, 85, 87, 89, 90,
            93, 94, 113, 122, 123, 124, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138,
            139, 167, 168, 169, 170, 171, 172, 173, 174, 175, 194, 196, 197, 198, 200, 202, 204, 206,
            207, 209, 218, 220, 229, 231, 234, 236, 237, 240, 241, 247, 248, 249, 250, 324, 327, 345,
            346, 347, 349, 360, 380, 381, 457, 458, 459, 460, 461, 462, 463, 464, 465, 473, 477, 550,
            551, 596, 597, 598, 599, 602, 603, 604, 605, 776, 787, 789, 790, 791, 792, 793, 794, 796,
            805, 806, 808, 810, 822, 823, 824, 826, 827, 829, 830, 831, 832, 833, 834, 835, 836, 837,
            838, 839, 840, 841, 842, 843, 844, 845, 846, 906, 949, 961, 962, 964, 984, 985, 986, 987,
            988, 989, 990, 991, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016,
            1037, 1038, 1039, 1040, 1041, 1042, 1043, 1080, 1084, 1090, 1097, 1102, 1103, 1104, 1105,
            1106, 1107, 1109, 1110, 1111, 1112, 1113, 1114, 1115, 1116, 1117, 1118, 1119, 1121, 1122
    };

    /** Ids played as Animation (findAnimation, table and seat sprites, shadows, StageView). */
    static final int[] ANIMATION_IDS = {
            77, 99, 100, 195, 212, 321, 326, 329, 330, 341, 344, 474, 586, 587, 588, 589, 590, 591,
            592, 593, 594, 756, 757, 758, 778, 781, 782, 815, 820, 857, 858, 859, 894, 956, 957, 958,
            963, 994, 1017, 1077, 1083, 1085
    };

    static void assertAnimation(int id) {
        Resource res = Resource.find(id);
        assertTrue("animation " + id, res instanceof Animation);
        Animation anim = (Animation) res;
        // Callers play sequences up to 6 (staff) and set frame 2 (intro buttons).
        assertTrue("sequences of " + id, anim.sequences.size() >= 7);
        for (int seq = 0; seq < anim.sequences.size(); seq++) {
            assertTrue("frames of " + id, anim.sequenceLength(seq) >= 3);
        }
        assertTrue("box of " + id, anim.frameSpan(0) > 0);
    }

    static void assertSprite(int id) {
        Resource res = Resource.find(id);
        assertTrue("sprite " + id, res instanceof PngSprite);
        PngSprite sprite = (PngSprite) res;
        assertTrue("size of " + id, sprite.getWidth() > 0 && sprite.getHeight() > 0);
        assertNotNull("rect 0 of " + id, sprite.getFrameRect(0));
    }

    @Test
    public void foodsLoad() {
        FoodLoader loader = new FoodLoader();
        loader.load();
        assertEquals(6, loader.foods.size());
        Attributes food = (Attributes) loader.foods.get(new Short((short) 0));
        // Owned from the start: category 1 with price 0.
        assertEquals(1, food.category);
        assertEquals(0, food.count);
        assertEquals(90, food.flags);
        assertSprite(food.cx);
        assertSprite(food.minY);
    }

    @Test
    public void customersLoad() {
        CustomerLoader loader = new CustomerLoader();
        assertEquals(4, loader.customers.size());
        Actor2 customer = (Actor2) loader.customers.get(new Short((short) 0));
        assertEquals(2000, customer.lastTick);
        assertEquals(1, customer.flags);
        for (Enumeration e = loader.customers.elements(); e.hasMoreElements(); ) {
            customer = (Actor2) e.nextElement();
            assertAnimation(customer.imageIds[0]);
            assertAnimation(customer.pathIds[0]);
        }
    }

    @Test
    public void humansLoad() {
        HumanLoader loader = new HumanLoader();
        loader.load();
        assertEquals(6, loader.humans.size());
        assertEquals(0, ((Actor) loader.humans.get(new Short((short) 13))).type);
        assertEquals(1, ((Actor) loader.humans.get(new Short((short) 12))).type);
        for (Enumeration e = loader.humans.elements(); e.hasMoreElements(); ) {
            Actor human = (Actor) e.nextElement();
            // width divides the work time and sets the walking speed.
            assertTrue(human.width > 0);
            assertAnimation(human.resId);
            assertSprite(human.depth);
            assertSprite(human.anchor);
        }
    }

    @Test
    public void levelsLoad() {
        LevelLoader loader = new LevelLoader();
        loader.reset();
        loader.loadLevel(-1);
        assertEquals(1, loader.objectsById.size());
        for (int i = 0; i < GameScreen.levelList.length; i++) {
            loader.objectsById.clear();
            loader.distance = 0;
            loader.loadLevel(GameScreen.levelList[i]);
            assertEquals(i == GameScreen.levelList.length - 1 ? 18 : i + 1, loader.type);
            assertTrue(loader.distance > 0);
            assertTrue(loader.objectsById.size() > 0);
            // Group sizes are drawn by a 0..99 roll against the running sum of counts.
            int sum = 0;
            for (int k = 0; k < loader.counts.length; k++) {
                sum += loader.counts[k];
            }
            assertTrue(sum >= 100);
        }
    }

    @Test
    public void namedIdsResolve() {
        for (int i = 0; i < SPRITE_IDS.length; i++) {
            assertSprite(SPRITE_IDS[i]);
        }
        for (int i = 0; i < ANIMATION_IDS.length; i++) {
            assertAnimation(ANIMATION_IDS[i]);
        }
        // The intro title rests on frame 13 of sequence 1; the digit strips are cut past the tenth
        // glyph.
        assertTrue(Resource.findAnimation(1085).sequenceLength(1) >= 14);
        assertTrue(Resource.findSprite(463).getWidth() >= 143);
        assertTrue(Resource.findSprite(74).getWidth() >= 103);
        assertTrue(Resource.findSprite(79).getWidth() >= 72);
    }
}
