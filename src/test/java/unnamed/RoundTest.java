package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The round: a new game's first level (level -1, the tutorial), then day 1. One game a JVM, so
 * the tests run in name order and each goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    private static final int KEY1 = 16, KEY3 = 64, KEY7 = 1024, KEY9 = 4096;

    private static GameScreen game;

    /** Runs frames until the check holds; tutorial hints (24) that open meanwhile are closed. */
    private static boolean until(BooleanSupplier check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
            if (GameScreen.screenState == 24) {
                GameDriver.press(GameDriver.FIRE);
            }
            GameDriver.frames(1);
        }
        return check.getAsBoolean();
    }

    // Main menu entry 0 starts a new game: the tip screen loads the level, the pre-round help
    // shows its target, and the left soft key starts the clock.
    @Test
    public void a_newGameFromTheMainMenuReachesTheRound() throws Exception {
        GameDriver.toMainMenu();
        game = GameDriver.game;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameScreen.screenState);
        assertTrue(GameDriver.waitFor(14, 3000));
        assertEquals(0, game.daySettings.type);
        GameDriver.press(GameDriver.SOFT1);
        assertEquals(10, GameScreen.screenState);
        assertEquals(1500, GameScreen.coinCount);
    }

    // The first group comes in a few seconds; three seconds later its hint opens, and fire
    // closes it and the round goes on.
    @Test
    public void b_aGroupArrivesAndItsTutorialHintOpensAndCloses() throws Exception {
        assertTrue(GameDriver.waitFor(24, 8000));
        assertEquals(1, game.waitingGroups.size());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, GameScreen.screenState);
        assertEquals(1, game.messageIndex);
    }

    // The restaurant of the first level has one floor: the floor keys leave the view on it.
    @Test
    public void c_theFloorKeysStayOnTheOnlyFloor() throws Exception {
        GameDriver.press(KEY9);
        assertEquals(0, GameScreen.currentFloor);
        GameDriver.press(KEY7);
        assertEquals(0, GameScreen.currentFloor);
        assertEquals(10, GameScreen.screenState);
    }

    // Fire selects the waiting group of four; only table 3 (four seats) lights up, and key 1
    // (table 1, two seats) seats nobody.
    @Test
    public void d_aGroupOnlySitsAtATableWithEnoughSeats() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.cmdState[0]);
        assertEquals(0, ((Table) game.tables.elementAt(0)).sprite.anchor);
        assertEquals(1, ((Table) game.tables.elementAt(2)).sprite.anchor);
        GameDriver.press(KEY1);
        assertTrue(game.seatedGroups.isEmpty());
        assertEquals(1, game.waitingGroups.size());
    }

    // Key 3 seats the selected group at table 3, and key 3 then sends the waiter for each of the
    // table's calls: the order, the dish the cook put on the counter, the bill, the clearing. The
    // bill pays coins and gold.
    @Test
    public void e_aSeatedServedGroupPaysAndItsTableIsCleared() throws Exception {
        GameDriver.press(KEY3);
        assertEquals(1, game.seatedGroups.size());
        assertTrue(game.waitingGroups.isEmpty());
        final Table table = (Table) game.tables.elementAt(2);
        assertEquals(1, table.drawState);
        final int coins = GameScreen.coinCount;
        final int gold = GameScreen.gold;
        for (int call = 0; call < 4; call++) {
            assertTrue("call " + call, until(() -> GameScreen.screenState == 10 && game.pendingTasks.containsKey(new Short((short) 2)), 15000));
            GameDriver.press(KEY3);
        }
        assertTrue(until(() -> table.drawState == 0, 10000));
        assertTrue(GameScreen.coinCount > coins);
        assertTrue(GameScreen.gold > gold);
        assertEquals(1, game.groupsServed);
    }

    // The right soft key pauses into the round's menu; its last entry opens the two-button quit
    // dialog. The right soft key closes it without quitting, and once more goes back to the round.
    @Test
    public void f_theQuitDialogOpensAndClosesWithoutQuitting() throws Exception {
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(1, GameScreen.screenState);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(25, GameScreen.screenState);
        assertEquals(204, game.dialogIcon);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(1, GameScreen.screenState);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(10, GameScreen.screenState);
        assertEquals(1, game.groupsServed);
    }

    // The second group, a pair, sits at table 1 and is served; with both groups gone the first
    // level ends: its last hint, then the result screen, with the day's target reached.
    @Test
    public void g_theFirstLevelEndsOnceItsTwoGroupsAreServed() throws Exception {
        assertTrue(until(() -> GameScreen.screenState == 10 && game.waitingGroups.size() == 1, 15000));
        GameDriver.press(GameDriver.FIRE);
        // Seated and served as in e: key 1 answers each of table 1's calls.
        assertTrue(until(() -> {
            if (GameScreen.screenState == 10 && (game.waitingGroups.size() == 1 || game.pendingTasks.containsKey(new Short((short) 0)))) {
                MainCanvas.pressedKeys |= KEY1;
            }
            return GameScreen.screenState == 24 && game.tutorialStep == 4;
        }, 60000));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(16, GameScreen.screenState);
        assertEquals(2, game.groupsServed);
        assertTrue(GameScreen.coinCount >= game.daySettings.targetCoins);
    }

    private static boolean pressUntil(int key, int state) throws InterruptedException {
        for (int i = 0; i < 100 && GameScreen.screenState != state; i++) {
            GameDriver.press(key);
        }
        return GameScreen.screenState == state;
    }

    // Day 1 (past the result, win and between-days screens): its first group comes at once and,
    // left waiting, runs out of patience and leaves, which costs 3 gold a member.
    @Test
    public void h_aWaitingGroupWhosePatienceRunsOutLeaves() throws Exception {
        assertTrue(pressUntil(GameDriver.FIRE, 9));
        assertTrue(pressUntil(GameDriver.FIRE, 19));
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(17, 3000));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT1);
        assertEquals(10, GameScreen.screenState);
        assertEquals(1, game.daySettings.type);
        assertTrue(until(() -> game.waitingGroups.size() == 1, 3000));
        final Actor2 group = (Actor2) game.waitingGroups.elements().nextElement();
        int gold = GameScreen.gold;
        assertTrue(until(() -> !game.waitingGroups.contains(group), 16000));
        assertEquals(gold - 3 * group.groupSize, GameScreen.gold);
        assertTrue(game.seatedGroups.isEmpty());
    }

    // A group is seated and its order taken. While the cook works every counter spot is taken, so
    // back at his place he holds the dish until spot 4 is free, and puts it there. The group then
    // runs out of patience (moved down to 1 instead of waiting) and leaves, which frees spot 4.
    // (Its patience is held up while the order goes round.)
    @Test
    public void i_aFullCounterHoldsTheDishAndAGroupThatLeavesFreesItsSpot() throws Exception {
        assertTrue(until(() -> !game.waitingGroups.isEmpty(), 15000));
        GameDriver.press(GameDriver.FIRE);
        Table lit = null;
        for (int i = 0; i < game.tables.size(); i++) {
            Table t = (Table) game.tables.elementAt(i);
            lit = t.active && t.drawState == 0 && t.sprite.anchor == 1 ? t : lit;
        }
        final Table table = lit;
        GameDriver.press(0x10 << table.variant);
        final Actor2 group = (Actor2) game.seatedGroups.get(new Short((short) table.id));
        final Short key = new Short((short) table.id);
        assertTrue(until(patient(group, () -> game.pendingTasks.containsKey(key)), 15000));
        GameDriver.press(0x10 << table.variant);
        final Actor cook = (Actor) game.cooks.elementAt(0);
        assertTrue(until(patient(group, () -> cook.taskStep == -1), 20000));
        java.util.Arrays.fill(GameScreen.counterSpotTaken, true);
        assertTrue(until(patient(group, () -> cook.taskStep == 1 && cook.body.velocityX == 0 && cook.body.velocityY == 0), 20000));
        GameDriver.frames(5);
        assertNotNull(cook.order);
        assertNull(group.dishFigure);
        GameScreen.counterSpotTaken[4] = false;
        GameDriver.frames(1);
        assertEquals(4, group.dishFigure.anchor);
        java.util.Arrays.fill(GameScreen.counterSpotTaken, false);
        GameScreen.counterSpotTaken[4] = true;
        group.patience = 1;
        assertTrue(until(() -> !game.seatedGroups.contains(group), 3000));
        assertFalse(GameScreen.counterSpotTaken[4]);
    }

    /** The check, with the group's patience put back to 100 each time it is asked. */
    private static BooleanSupplier patient(final Actor2 group, final BooleanSupplier check) {
        return () -> {
            group.patience = 100;
            return check.getAsBoolean();
        };
    }

    // When the day's clock runs out, spawning stops, the waiting group is sent away and, with no
    // table taken, the day ends on the result screen. (startClock is moved back by the day's
    // length rather than waiting six minutes: the code measures the day from it.)
    @Test
    public void j_whenTheClockRunsOutTheWaitingGroupGoesAndTheDayEnds() throws Exception {
        assertTrue(until(() -> !game.waitingGroups.isEmpty(), 15000));
        GameScreen.startClock -= GameScreen.duration;
        GameDriver.frames(2);
        assertTrue(game.waitingGroups.isEmpty());
        assertTrue(game.seatedGroups.isEmpty());
        assertEquals(16, GameScreen.screenState);
    }
}
