package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static unnamed.GameDriver.*;

/**
 * The shop (18, 20), dish research (21), the achievements reel (22) and the staff screen (23).
 * One game runs through the tests in name order: first the round's own screens in the first
 * (tutorial) day, then the day is won and the table and staff shops between days are used.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopScreensTest {

    /** From the start: main menu, a new game (tip 3, pre-round help 14), then the round, 10. */
    @BeforeClass
    public static void toTheRound() throws Exception {
        toMainMenu();
        press(FIRE);
        assertTrue(waitFor(14, 5000));
        press(SOFT1);
        toRound();
    }

    /** Closes the round's hint boxes (24) until the round itself runs. */
    private static void toRound() throws Exception {
        frames(3);
        while (GameScreen.screenState == 24) {
            press(FIRE);
        }
        assertEquals(10, GameScreen.screenState);
    }

    /** The round's soft key 2 opens the menu list (1); the entry at index is confirmed. */
    private static void openRoundMenu(int index) throws Exception {
        toRound();
        press(SOFT2);
        assertEquals(1, GameScreen.screenState);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void a_anItemBoughtInTheRoundShopRaisesItsCount() throws Exception {
        toRound();
        press(SOFT1);
        assertEquals(18, GameScreen.screenState);
        assertEquals(0, GameScreen.itemCounts[0]);
        press(FIRE);
        assertEquals(20, GameScreen.screenState);
        assertEquals(1, GameScreen.itemCounts[0]);
        press(FIRE);
        assertEquals(18, GameScreen.screenState);
        press(SOFT2);
        assertEquals(10, GameScreen.screenState);
    }

    @Test
    public void b_theAchievementsReelOpensAndMoves() throws Exception {
        openRoundMenu(1);
        assertEquals(22, GameScreen.screenState);
        assertEquals(0, GameScreen.scrollIndex);
        press(DOWN);
        frames(10);
        assertEquals(1, GameScreen.scrollIndex);
        press(UP);
        frames(10);
        assertEquals(0, GameScreen.scrollIndex);
        press(SOFT2);
        assertEquals(10, GameScreen.screenState);
    }

    @Test
    public void c_aDishIsResearched() throws Exception {
        openRoundMenu(0);
        assertEquals(21, GameScreen.screenState);
        Attributes dish = (Attributes) game.researchDishes.elementAt(0);
        int coins = GameScreen.coinCount;
        press(FIRE);
        // the first press asks (dialog 25); its confirm comes back and buys
        assertEquals(25, GameScreen.screenState);
        press(FIRE);
        assertEquals(20, GameScreen.screenState);
        assertEquals(coins - dish.cost, GameScreen.coinCount);
        assertTrue(game.menuDishes.get(new Short(dish.id)) == dish);
        assertFalse(game.researchDishes.contains(dish));
        press(FIRE);
        assertEquals(21, GameScreen.screenState);
        // The rest are bought too (with the coins they cost); select on the empty list does nothing.
        int left = GameScreen.coinCount;
        while (!game.researchDishes.isEmpty()) {
            GameScreen.coinCount = ((Attributes) game.researchDishes.elementAt(0)).cost;
            press(FIRE);
            press(FIRE);
            press(FIRE);
        }
        GameScreen.coinCount = left;
        press(FIRE);
        assertEquals(21, GameScreen.screenState);
        press(SOFT2);
        assertEquals(10, GameScreen.screenState);
    }

    @Test
    public void d_theWaiterCannotMoveToAFloorNotYetBuilt() throws Exception {
        openRoundMenu(2);
        Actor waiter = (Actor) game.hiredStaff.elementAt(0);
        assertEquals(0, waiter.type);
        press(FIRE);
        assertEquals(1, game.mode);
        // entry 1 (the waiter's own floor) is skipped: down goes to floor 2
        press(DOWN);
        assertEquals(2, game.staffMenuChoice);
        press(FIRE);
        assertEquals(25, GameScreen.screenState);
        assertEquals(988, game.dialogIcon);
        press(FIRE);
        assertEquals(23, GameScreen.screenState);
        assertEquals(1, waiter.floor);
        assertTrue(game.firstFloorWaiters.contains(waiter));
        assertTrue(game.secondFloorWaiters.isEmpty());
        // An entry picked and left with the back key: the menu opens again on its first entry,
        // whose confirm asks before removing (dialog 987, cancelled).
        press(FIRE);
        press(DOWN);
        press(SOFT2);
        assertEquals(0, game.mode);
        press(FIRE);
        assertEquals(0, game.staffMenuChoice);
        press(FIRE);
        assertEquals(987, game.dialogIcon);
        press(SOFT2);
        assertEquals(23, GameScreen.screenState);
        // A tap on the third entry (floor 3, past the waiter's own floor 1) moves the cursor there.
        int w = Resource.findSprite(GameScreen.buttonIds[0]).getWidth() * 2 + Resource.findSprite(GameScreen.buttonIds[1]).getWidth() * 8;
        int pitch = Resource.findSprite(GameScreen.buttonIds[0]).getHeight() + 5;
        MainCanvas.touchX = (ImageUtil.screenWidth - w) / 2 + 1;
        MainCanvas.touchY = (ImageUtil.screenHeight - pitch * 3) / 2 + pitch * 5 / 2;
        MainCanvas.touchState = 1;
        frames(1);
        assertEquals(3, game.staffMenuChoice);
        press(SOFT2);
        press(SOFT2);
        assertEquals(10, GameScreen.screenState);
    }

    @Test
    public void e_aTableIsBoughtBetweenDays() throws Exception {
        winTheDay();
        // the shop menu (19): the third entry is the table shop
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(18, GameScreen.screenState);
        Table table = (Table) game.tables.elementAt(3);
        assertFalse(table.active);
        int coins = GameScreen.coinCount;
        press(FIRE);
        assertEquals(20, GameScreen.screenState);
        assertEquals(coins - GameScreen.tablePrices[0], GameScreen.coinCount);
        assertTrue(table.active);
        assertEquals(2, table.capacity);
        press(FIRE);
        assertEquals(18, GameScreen.screenState);
    }

    @Test
    public void f_aTableIsRefusedWithTooFewCoins() throws Exception {
        assertEquals(18, GameScreen.screenState);
        for (int i = 0; i < 6 && GameScreen.coinCount >= GameScreen.tablePrices[0]; i++) {
            press(FIRE);
            press(FIRE);
        }
        int coins = GameScreen.coinCount;
        int tables = activeTables();
        press(FIRE);
        assertEquals(25, GameScreen.screenState);
        assertEquals(842, game.dialogIcon);
        assertEquals(coins, GameScreen.coinCount);
        assertEquals(tables, activeTables());
        press(FIRE);
        assertEquals(18, GameScreen.screenState);
    }

    @Test
    public void g_withAHiredWaiterTheFirstIsSentOff() throws Exception {
        // back to the day's menu (19), whose second entry is the staff shop
        press(SOFT2);
        press(UP);
        press(FIRE);
        assertEquals(18, GameScreen.screenState);
        Actor hired = (Actor) game.staffRoster.humans.get(new Short((short) 14));
        for (java.util.Enumeration e = game.staffRoster.humans.elements(); e.nextElement() != hired;) {
            press(DOWN);
            frames(10);
        }
        press(FIRE);
        assertEquals(20, GameScreen.screenState);
        assertEquals(1, game.firstFloorWaiters.indexOf(hired));
        press(FIRE);
        press(SOFT2);
        SaveAndContinueTest.toNextDay();
        press(SOFT1);
        openRoundMenu(2);
        Actor waiter = (Actor) game.hiredStaff.elementAt(0);
        int coins = GameScreen.coinCount;
        // entry 0 of the waiter's menu: the first confirm asks (dialog 987), the next one acts
        press(FIRE);
        press(FIRE);
        assertEquals(25, GameScreen.screenState);
        press(FIRE);
        press(FIRE);
        assertEquals(23, GameScreen.screenState);
        assertFalse(game.firstFloorWaiters.contains(waiter));
        assertFalse(game.hiredStaff.contains(waiter));
        assertEquals(coins - 3 * waiter.wage, GameScreen.coinCount);
        // the hired waiter moves up into the first place of floor 1
        assertEquals(0, game.firstFloorWaiters.indexOf(hired));
        assertTrue(hired.position == GameScreen.firstFloorWaiterSpots[0]);
    }

    private static int activeTables() {
        int n = 0;
        for (int i = 0; i < game.tables.size(); i++) {
            n += ((Table) game.tables.elementAt(i)).active ? 1 : 0;
        }
        return n;
    }

    /**
     * Plays the tutorial day by keys: a waiting group is picked and seated at a lit table, and
     * each table's call sends a waiter (digit key of the table). The day ends when both groups
     * are gone; the win leads to 9, then to 19.
     */
    private static void winTheDay() throws Exception {
        toRound();
        long end = System.currentTimeMillis() + 120000;
        while (GameScreen.screenState != 9 && System.currentTimeMillis() < end) {
            int state = GameScreen.screenState;
            if (state == 24 || state == 25 || state == 16) {
                press(FIRE);
            } else if (state == 10 && GameScreen.cmdState[0] == 0) {
                for (int i = 0; i < game.tables.size(); i++) {
                    Table t = (Table) game.tables.elementAt(i);
                    if (t.active && t.drawState == 0 && t.sprite.anchor == 1) {
                        press(0x10 << t.variant);
                        break;
                    }
                }
            } else if (state == 10 && !game.pendingTasks.isEmpty()) {
                int[] call = (int[]) game.pendingTasks.elements().nextElement();
                press(0x10 << ((Table) game.tables.elementAt(call[0])).variant);
            } else if (state == 10 && !game.waitingGroups.isEmpty()) {
                press(FIRE);
            }
            frames(20);
        }
        assertEquals(9, GameScreen.screenState);
        press(FIRE);
        assertEquals(19, GameScreen.screenState);
    }
}
