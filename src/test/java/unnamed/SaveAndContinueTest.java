package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static unnamed.GameDriver.*;

/**
 * The end of a day, the results screens, saving and continuing. One game runs through the tests
 * in name order: the first day lost, then played and won (saved in slot 1), then continued, a
 * later day lost and retried, and a new game's first day lost and retried.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndContinueTest {
    static int savedCoins, savedGold;
    static byte[] savedLevel;

    /** Main menu, first entry (new game): tip, pre-round help, then the round (state 10). */
    static void startFirstDay() throws InterruptedException {
        press(FIRE);
        assertTrue(waitFor(14, 3000));
        press(SOFT1);
        assertEquals(10, GameScreen.screenState);
    }

    /** From the day's menu (state 19): its start entry (the overlay, then confirm), the tip, the
     * level select when it comes, to the pre-round help (state 14). */
    static void toNextDay() throws InterruptedException {
        press(game.subIndex == 0 ? SOFT2 : 0);
        press(FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (GameScreen.screenState != 14 && System.currentTimeMillis() < end) {
            press(GameScreen.screenState == 17 ? FIRE : 0);
        }
        assertEquals(14, GameScreen.screenState);
    }

    /** From the pre-round help (state 14): into the day, then pause and abandon it (last pause
     * entry, confirmed) to the main menu. */
    static void quitToMainMenu() throws InterruptedException {
        press(SOFT1);
        while (GameScreen.screenState == 10) {
            press(SOFT2);
        }
        press(UP);
        press(FIRE);
        press(FIRE);
    }

    static byte[] levelFields() {
        StageView l = game.level;
        return new byte[]{l.backgroundLevel, l.smallTableLevel, l.largeTableLevel, l.panelLevel, l.upperFloors};
    }

    @Test
    public void a_lostDayShowsResultsThenTheLoseScreen() throws Exception {
        toMainMenu();
        startFirstDay();
        // The day's clock is moved back by its whole length (360 s) instead of waiting it out.
        GameScreen.startClock -= GameScreen.duration;
        assertTrue(waitFor(16, 2000));
        // 1500 start coins less the two starting staff's wages (100 each), short of the goal 1800.
        assertEquals(1300, GameScreen.coinCount);
        press(FIRE); // ends the ready pause
        assertEquals(1, game.resultsStage);
        press(FIRE);
        assertEquals(11, GameScreen.screenState);
        press(SOFT2);
        assertEquals(1, GameScreen.screenState);
        assertEquals(0, GameScreen.coinCount);
    }

    @Test
    public void b_wonDayIsSavedAndLeadsToTheNextDay() throws Exception {
        startFirstDay();
        // Plays the two groups of the first day: select a waiting group, seat it by table number,
        // and send staff to every table that calls; messages are closed as they come.
        long end = System.currentTimeMillis() + 120000;
        int n = 0;
        while (GameScreen.screenState != 16 && System.currentTimeMillis() < end) {
            int key = 0;
            if (GameScreen.screenState == 24) {
                key = SOFT2;
            } else if (GameScreen.screenState == 10) {
                boolean waiting = false;
                for (int i = 0; i < 4; i++) {
                    waiting |= game.slotBusy[i];
                }
                if (GameScreen.cmdState[0] == 0) {
                    key = 16 << (n++ % 6);
                } else if (!game.pendingTasks.isEmpty()) {
                    int[] event = (int[]) game.pendingTasks.elements().nextElement();
                    key = 16 << ((Table) game.tables.elementAt(event[0])).variant;
                } else if (waiting) {
                    key = FIRE;
                }
            }
            press(key);
        }
        assertEquals(16, GameScreen.screenState);
        assertTrue(GameScreen.coinCount >= game.daySettings.targetCoins);
        savedCoins = GameScreen.coinCount;
        savedGold = GameScreen.gold;
        savedLevel = levelFields();
        press(FIRE);
        press(FIRE);
        // Saved in slot 1 (header record 3: slot 1, used, data record 20; key 37 the last slot),
        // and the first achievement's dialog is shown.
        assertEquals(1, game.storage.readInt(37));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 20}, game.storage.readBytes(3));
        assertEquals(25, GameScreen.screenState);
        assertEquals(1, GameScreen.achievementFlags[0]);
        press(FIRE);
        assertEquals(9, GameScreen.screenState);
        press(FIRE);
        assertEquals(19, GameScreen.screenState);
        // The next day (goal 2000) is loaded; its level select leads to its help screen.
        toNextDay();
        assertEquals(2000, game.daySettings.targetCoins);
    }

    @Test
    public void c_continueLoadsTheSavedDay() throws Exception {
        quitToMainMenu();
        assertEquals(1, GameScreen.screenState);
        assertEquals(0, GameScreen.coinCount);
        // Continue (second entry): the level select offers the saved slot 1; confirm loads it.
        press(DOWN);
        press(FIRE);
        assertEquals(17, GameScreen.screenState);
        press(FIRE);
        assertEquals(19, GameScreen.screenState);
        assertEquals(savedCoins, GameScreen.coinCount);
        assertEquals(savedGold, GameScreen.gold);
        assertArrayEquals(savedLevel, levelFields());
        int active = 0;
        for (Enumeration e = game.tables.elements(); e.hasMoreElements();) {
            if (((Table) e.nextElement()).active) {
                active++;
            }
        }
        assertEquals(3, active);
        assertEquals(1, game.firstFloorWaiters.size());
        assertEquals(1, game.cooks.size());
        assertEquals(2, game.menuDishes.size());
    }

    @Test
    public void e_lostDayIsRetriedFromItsSaveAndANewGamesFromItsStart() throws Exception {
        // From the continued save: days 1 and 2 end at once and are won on the coins carried over
        // (each saves the next slot), day 3 (goal 3000) is lost.
        int savedForDay3 = 0;
        for (int day = 1; day <= 3; day++) {
            toNextDay();
            press(SOFT1);
            // The day's clock is moved back by its whole length instead of waiting it out.
            GameScreen.startClock -= GameScreen.duration;
            assertTrue(waitFor(16, 2000));
            savedForDay3 = day == 2 ? GameScreen.coinCount : savedForDay3;
            press(FIRE);
            press(FIRE);
            press(day < 3 ? FIRE : 0);
        }
        assertEquals(11, GameScreen.screenState);
        assertEquals(3000, game.daySettings.targetCoins);
        // Retry: slot 3 (saved when day 2 was won) is loaded and day 3 is played again.
        press(SOFT1);
        assertEquals(19, GameScreen.screenState);
        assertEquals(savedForDay3, GameScreen.coinCount);
        toNextDay();
        assertEquals(3000, game.daySettings.targetCoins);
        assertEquals(savedForDay3, GameScreen.coinCount);
        // Quit to the main menu and start a new game: its lost first day is retried from the
        // start (the tip screen and the first level), not from the slot continued before.
        quitToMainMenu();
        startFirstDay();
        GameScreen.startClock -= GameScreen.duration;
        assertTrue(waitFor(16, 2000));
        press(FIRE);
        press(FIRE);
        assertEquals(11, GameScreen.screenState);
        press(SOFT1);
        assertEquals(3, GameScreen.screenState);
        assertTrue(waitFor(14, 3000));
        assertEquals(0, game.daySettings.type);
    }
}
