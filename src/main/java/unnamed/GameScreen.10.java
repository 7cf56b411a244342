/*
 * Advances one frame of a scene in which groups of actors wait, are seated at tables, order an
 * item, receive it and finally leave or have their table cleared. updateBattle runs in a fixed
 * order: tables first, then seated groups, then walking lane units, then reserve units, then
 * groups still waiting, and last it clears the one-frame command flags. The phases share state
 * through actorsByKey (waiting groups), activeEnemies (seated groups keyed by table id), cache
 * (per-table event records), freedSlots (orders passed from lane units to reserve units) and the
 * flags array of counter spots. The render queue effects is emptied at the start of each call and
 * refilled in depth order, so only what a phase adds is drawn that frame.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameScreen extends Scene {
    /**
     * Set to 25, together with showDialog(1, 10, 35), when a seat command is pending but no
     * highlighted table turns up in the table scan.
     */
    public static int screenState;
    /**
     * Horizontal screen offset. It is added to world x when a grid target is computed and
     * subtracted again before movement, so bodies stay in world coordinates. Inside the
     * table-clearing step a local byte named state hides it.
     */
    public static short state = 0;
    /**
     * Vertical screen offset, used the same way as state for y.
     */
    public static short bgY = 0;
    public static Font font;
    /**
     * In the shown code it is used only to draw random item keys while an order is being taken.
     */
    public SafeRandom random = new SafeRandom();
    public static final short[] buttonIds = {240, 241};
    public long timestamp;
    public static final short[] menuIds = {134, 135, 136, 137, 138, 139, 167, 168, 220};
    public static final short[] bannerIds;
    public static boolean extraMode;
    /**
     * level.layers[n] is the grid of 1-based layer n + 1. findPath searches it, and corner cutting
     * treats a cell value of 0 as passable.
     */
    public StageView level;
    /**
     * Scratch reference that every phase reuses for a group. It carries no meaning from one phase
     * to the next and is set to null after a removal.
     */
    public Actor2 activeUnit;
    public Actor currentUnit;
    public Table activeSlot;
    public Animator animator = new Animator();
    public Attributes currentItem;
    /**
     * Cleared at the top of each update and refilled through addSorted or addAllSorted, so its
     * contents always describe the current frame only.
     */
    public RenderQueue effects = new RenderQueue();
    /**
     * Zero-based index of the visible layer. Tables, seats and units are queued for drawing only
     * when their 1-based layer equals currentWave + 1, and reserve units are drawn only when it is
     * 0.
     */
    public static int currentWave;
    /**
     * Incremented once for each group whose table is cleared by a kind-4 task.
     */
    public int enemyDefeated = 0;
    /**
     * Holds int[]{tile two rows above the unit, reward, 15, unit layer}, one entry per finished
     * kind-3 task.
     */
    public Vector floatingTexts = new Vector<>();
    public static int coinsEarned;
    public static int coinCount;
    public static int gold;
    /**
     * Units that take queued orders from freedSlots, work at baseCoords and place the finished
     * item on a free counter spot.
     */
    public Vector reserveUnits = new Vector<>();
    public Vector blocks = new Vector<>();
    /**
     * Exactly three Vectors of Actor, one per lane. The lane phase indexes lanes 0 to 2 directly.
     */
    public Vector laneQueues = new Vector<>();
    public static Vector activeRow;
    /**
     * Seated groups keyed by Short table id. Other phases find that a group has left when a lookup
     * by table id returns null.
     */
    public Hashtable activeEnemies = new Hashtable<>();
    /**
     * Groups not yet seated, keyed by Short group key. The key matches cmdState[1] and
     * Actor2.group.
     */
    public Hashtable actorsByKey = new Hashtable<>();
    /**
     * Table objects indexed by table id. A task's extra[0] and an order's offsets[0] both index
     * into this vector.
     */
    public Vector slots;
    /**
     * Latest event for each table, as int[]{tableId, kind, layout}. Kind 1 is written on seating,
     * 2 when an item is placed on a counter spot, 3 when a delivered group's deadline passes, and
     * 4 when a kind-3 task ends. These are the same kinds the lane units dispatch on in extra[1].
     */
    public Hashtable cache = new Hashtable<>();
    /**
     * Only a short-lived holder: each event array is built here, stored in cache, and the field is
     * set back to null at once.
     */
    public int[] pendingEvent = null;
    /**
     * Holds a unit's task array only while a path is being built, then is set back to null.
     */
    public int[] currentSpawn = null;
    /**
     * Item Attributes keyed by Short item key. flags is the reward base, category is compared with
     * a group's flags when an order is taken, and span is the work time.
     */
    public Hashtable cache2 = new Hashtable<>();
    /**
     * FIFO of orders as short[]{tableId, itemKey}. Lane units append to it when handing over an
     * order, and an idle reserve unit takes the first entry.
     */
    public Vector freedSlots = new Vector<>();
    public short[] cursorPos = {-1, -1};
    public static final short[][] blockTableC;
    /**
     * Screen positions of the counter spots, indexed the same way as flags.
     */
    public static final short[][] slotPositions;
    /**
     * True while a counter spot holds a ready item. The spot index is stored in the group's
     * extraFigure.anchor so the pick-up step can clear it again.
     */
    public static boolean[] flags;
    /**
     * The point a reserve unit walks to before working on an order.
     */
    public static final short[] baseCoords;
    /**
     * Indexed by group key. The entry is cleared when that group is seated or leaves while still
     * waiting.
     */
    public boolean[] slotBusy = {false, false, false, false};
    /**
     * achieved[i] is set once when the matching action happens while messageIndex is i and
     * animator.type is 0; elapsed records when that happened.
     */
    public int messageIndex = 0;
    public long elapsed;
    public boolean[] achieved = {false, false, false, false, false, false, false};
    /**
     * cmdState[0] == 0 means a waiting group is selected and cmdState[1] is its key in
     * actorsByKey. Seating a group sets it to {1, -1}.
     */
    public static byte[] cmdState;
    /**
     * One-frame signal: it restarts highlight and label animations and is cleared at the end of
     * every update. Seating raises it so the later phases of the same call react.
     */
    public static boolean cmdDirty;
    /**
     * One-frame signal like cmdDirty. It re-evaluates table highlighting without building new
     * shadow markers.
     */
    public static boolean cmdChanged;
    /**
     * Variant of the table the selected group should be seated at, or -1 for none. It is reset to
     * -1 at the end of each update.
     */
    public static int pendingCmd;
    /**
     * Size of the selected group. A table is highlighted only when its tableType is at least this
     * value.
     */
    public static byte spawnThreshold;
    /**
     * costs[0] and costs[1] are passed to getCounter to get the reward and gold multipliers.
     */
    public static final int[] costs;

    /**
     * The phase order carries meaning. A group seated in the table phase is already in
     * activeEnemies when the seated-group phase runs. Lane units then see removals made earlier in
     * the same call. The flags are cleared last so every phase sees the same signals.
     */
    private void updateBattle() {
        // Nothing survives from the last frame, so any phase that skips adding a sprite leaves it
        // undrawn this frame.
        effects.clear();
        // Expects the selected key to be present in actorsByKey; the group's state, its size,
        // becomes the threshold tables are matched against.
        if (cmdState[0] == 0) {
            activeUnit = (Actor2) actorsByKey.get(new Short(Short.parseShort(cmdState[1] + "")));
            spawnThreshold = activeUnit.state;
        }
        // When a seat command is pending, scan the tables for a highlighted one. The break stops
        // at the first highlighted table. The dialog opens only if the scan reaches the last
        // table, that table is active, and no earlier active table was highlighted.
        if (cmdState[0] == 0 && pendingCmd >= 0) {
            for (int slotIndex = 0; slotIndex < slots.size(); ++slotIndex) {
                activeSlot = (Table) slots.elementAt(slotIndex);
                if (activeSlot.active) {
                    if (activeSlot.sprite.anchor == 1) {
                        break;
                    }
                    if (slotIndex == slots.size() - 1) {
                        screenState = 25;
                        showDialog(1, 10, (short) 35);
                    }
                }
            }
        }

        for (int slotIndex = 0; slotIndex < slots.size(); ++slotIndex) {
            activeSlot = (Table) slots.elementAt(slotIndex);
            if (activeSlot.active) {
                // The shadow marker is updated only in animator.type 0 and only while it is shown
                // (anchor 1).
                activeSlot.sprite.update();
                if (activeSlot.shadow != null && animator.type == 0 && activeSlot.shadow.anchor == 1) {
                    activeSlot.shadow.update();
                }
                // drawState 0 is an empty table: only its highlight can change, and a group can be
                // seated on it.
                if (activeSlot.drawState == 0) {
                    // A dirty signal with a group selected highlights every table whose tableType
                    // is at least the group size. For example, a group of 3 lights tables of type
                    // 3 and up. Only this path builds a new shadow marker.
                    if (cmdDirty && cmdState[0] == 0) {
                        if (activeSlot.tableType >= spawnThreshold) {
                            activeSlot.sprite.anchor = 1;
                            activeSlot.sprite.playSequence(1, -1);
                            if (animator.type == 0) {
                                activeSlot.buildShadow();
                                activeSlot.shadow.anchor = 1;
                                activeSlot.shadow.playSequence(0, -1);
                            }
                        } else {
                            activeSlot.sprite.anchor = 0;
                            activeSlot.sprite.playSequence(0, -1);
                        }
                    }
                    // When the selection is not a group, highlighted tables are switched off even
                    // without a signal, so a highlight never outlives the selection.
                    if (cmdState[0] == 1 && activeSlot.sprite.anchor != 0) {
                        activeSlot.sprite.anchor = 0;
                        activeSlot.sprite.playSequence(0, -1);
                        if (activeSlot.shadow != null && animator.type == 0 && activeSlot.shadow.anchor == 1) {
                            activeSlot.shadow.anchor = 0;
                        }
                    }
                    // Same fit test as the dirty path, but the existing shadow is reused and is
                    // hidden on tables that no longer fit.
                    if (cmdChanged && cmdState[0] == 0) {
                        if (activeSlot.tableType >= spawnThreshold) {
                            activeSlot.sprite.anchor = 1;
                            activeSlot.sprite.playSequence(1, -1);
                        } else {
                            activeSlot.sprite.anchor = 0;
                            activeSlot.sprite.playSequence(0, -1);
                            if (activeSlot.shadow != null && animator.type == 0 && activeSlot.shadow.anchor == 1) {
                                activeSlot.shadow.anchor = 0;
                            }
                        }
                    }
                    // Seating needs a highlighted table whose variant equals pendingCmd and whose
                    // 1-based layout is the visible layer. For example, currentWave 0 needs layout
                    // 1; any other layout skips the rest of this table for the frame.
                    if (activeSlot.sprite.anchor == 1 && pendingCmd >= 0 && pendingCmd == activeSlot.variant) {
                        if (activeSlot.layout - 1 != currentWave) {
                            continue;
                        }
                        // rank 1 means seated and awaiting an order. team takes the table id,
                        // which becomes the group's key in activeEnemies. speed is its patience,
                        // reset to 100.
                        activeUnit = (Actor2) actorsByKey.get(new Short(Short.parseShort(cmdState[1] + "")));
                        activeUnit.rank = 1;
                        activeUnit.team = (byte) activeSlot.id;
                        activeUnit.speed = 100;
                        // Both figures use animation 321 at the table's x. They are raised by the
                        // height offset of the table sprite's frame 0.
                        activeUnit.figures[0] = new Sprite(Resource.findAnimation(321), activeSlot.sprite.x, activeSlot.sprite.y - activeSlot.sprite.animation.getOffset(0), 0);
                        activeUnit.figures[1] = new Sprite(Resource.findAnimation(321), activeSlot.sprite.x, activeSlot.sprite.y - activeSlot.sprite.animation.getOffset(0), 1);
                        activeUnit.figures[0].playSequence(0, -1);
                        activeUnit.figures[1].playSequence(1, -1);
                        activeUnit.scene = activeSlot;
                        activeUnit.createLabelFigure();
                        activeUnit.labelFigure.anchor = 3;
                        activeUnit.labelFigure.playSequence(3, -1);
                        activeUnit.labelFigure.update();
                        // Records seat event kind 1 for this table so a lane unit can be sent to
                        // take the order.
                        pendingEvent = new int[]{activeSlot.id, 1, currentWave + 1};
                        cache.put(new Short(Short.parseShort(activeSlot.id + "")), pendingEvent);
                        pendingEvent = null;
                        activeSlot.drawState = 1;
                        if (activeSlot.shadow != null && animator.type == 0 && activeSlot.shadow.anchor == 1) {
                            activeSlot.shadow.anchor = 0;
                        }
                        // One seat per member. resIds cycles through pathIds; for example, pathIds
                        // of length 2 and a group of 3 give [p0, p1, p0].
                        activeSlot.seatCount = activeUnit.state;
                        activeSlot.resIds = new short[activeSlot.seatCount];

                        for (int seat = 0; seat < activeSlot.resIds.length; ++seat) {
                            int pathIndex = seat % activeUnit.pathIds.length;
                            activeSlot.resIds[seat] = activeUnit.pathIds[pathIndex];
                        }

                        // The table drops its highlight, lays out its seats and queues them for
                        // this frame.
                        activeSlot.sprite.playSequence(0, -1);
                        activeSlot.sprite.anchor = 0;
                        activeSlot.layoutSeats();
                        effects.addAllSorted(activeSlot.seatSprites, activeSlot.seatModes);
                        // The group is linked to the table and moves from actorsByKey to
                        // activeEnemies. Its key changes from its group key to the table id.
                        activeSlot.scene = activeUnit;
                        slotBusy[activeUnit.group] = false;
                        activeEnemies.put(new Short(Short.parseShort(activeSlot.id + "")), activeUnit);
                        actorsByKey.remove(new Short(Short.parseShort(cmdState[1] + "")));
                        activeUnit = null;
                        // The selection is used up. cmdDirty is raised so the seated-group phase
                        // later in this same call restarts label animations; it is cleared again
                        // at the end.
                        pendingCmd = -1;
                        cmdState[0] = 1;
                        cmdState[1] = -1;
                        cmdDirty = true;
                        if (animator.type == 0 && messageIndex == 1 && !achieved[messageIndex] && messageIndex == 1) {
                            achieved[messageIndex] = true;
                            elapsed = System.currentTimeMillis();
                        }
                    }
                }

                // An occupied table updates every frame, but its seats are queued for drawing only
                // on the visible layer.
                if (activeSlot.drawState == 1) {
                    activeSlot.update();
                    if (activeSlot.layout == currentWave + 1) {
                        effects.addAllSorted(activeSlot.seatSprites, activeSlot.seatModes);
                    }
                }
            }
        }

        // Enumerates seated groups. Each group's rank drives its label, item figure and shadow
        // below.
        Enumeration enemies = activeEnemies.elements();

        while (enemies.hasMoreElements()) {
            activeUnit = (Actor2) enemies.nextElement();
            // Patience ticks once per second while rank is 1, 3 or 5, and speed drops by hp at
            // each tick. endTime serves as the tick timer here, since rank 4 uses it for its
            // deadline instead. For example, hp 4 takes speed from 100 to 80 after five ticks.
            if (System.currentTimeMillis() - activeUnit.endTime >= 1000L && (activeUnit.rank == 1 || activeUnit.rank == 3 || activeUnit.rank == 5)) {
                activeUnit.endTime = System.currentTimeMillis();
                activeUnit.speed -= activeUnit.hp;
                if (animator.type == 0 && messageIndex == 2 && !achieved[2]) {
                    achieved[2] = true;
                    elapsed = System.currentTimeMillis();
                }
            }

            // The rank-1 label animates only while no group is selected. With a group selected it
            // stays at frame 0 of sequence 3 and the shadow is hidden.
            if (activeUnit.rank == 1) {
                if (cmdDirty && cmdState[0] == 1) {
                    activeUnit.labelFigure.anchor = 3;
                    activeUnit.labelFigure.playSequence(3, -1);
                    if (animator.type == 0) {
                        activeUnit.scene.shadow.anchor = 1;
                    }
                }

                if (cmdState[0] == 1 && activeUnit.labelFigure != null) {
                    activeUnit.labelFigure.update();
                }

                if (cmdState[0] != 1 && activeUnit.labelFigure != null) {
                    activeUnit.labelFigure.setSequenceFrame(3, 0);
                    if (animator.type == 0) {
                        activeUnit.scene.shadow.anchor = 0;
                    }
                }
            }

            // Rank 2 is set when a lane unit reaches the table. Once startTime ms have passed
            // since cooldown, the group moves to rank 3, and the unit at the table reacts by
            // leaving with the order.
            if (activeUnit.rank == 2 && System.currentTimeMillis() - activeUnit.cooldown >= activeUnit.startTime) {
                activeUnit.rank = 3;
                activeUnit.cooldown = System.currentTimeMillis();
                if (animator.type == 0) {
                    activeUnit.scene.shadow.anchor = 0;
                }
            }

            // extraFigure exists only after a reserve unit has placed the group's item on a
            // counter spot, hence the null checks.
            if (activeUnit.rank == 3) {
                if (cmdDirty && cmdState[0] == 1 && activeUnit.extraFigure != null) {
                    activeUnit.extraFigure.playSequence(0, -1);
                }

                if (cmdState[0] == 1 && activeUnit.extraFigure != null) {
                    activeUnit.extraFigure.update();
                }

                if (cmdState[0] != 1 && activeUnit.extraFigure != null) {
                    activeUnit.extraFigure.setSequenceFrame(0, 0);
                }
            }

            // Rank 4 starts on delivery, with endTime stamped at that moment. After deadline ms
            // the group moves to rank 5 and event kind 3 is recorded. The pick-up step sets
            // endTime to 0, which the last condition excludes.
            if (activeUnit.rank == 4 && System.currentTimeMillis() - activeUnit.endTime >= activeUnit.deadline && activeUnit.endTime != 0L) {
                activeUnit.rank = 5;
                activeUnit.labelFigure.playSequence(2, -1);
                pendingEvent = new int[]{activeUnit.team, 3, activeUnit.scene.layout};
                cache.put(new Short(Short.parseShort(activeUnit.team + "")), pendingEvent);
                pendingEvent = null;
                if (animator.type == 0 && !achieved[messageIndex] && messageIndex == 4) {
                    achieved[messageIndex] = true;
                    elapsed = System.currentTimeMillis();
                }
            }

            // Rank 5 plays label sequence 2. Its shadow marker is placed over the table sprite,
            // lowered by the frame-0 offset, and is shown only while nothing is selected.
            if (activeUnit.rank == 5) {
                if (cmdDirty && cmdState[0] == 1) {
                    activeUnit.labelFigure.anchor = 2;
                    activeUnit.labelFigure.playSequence(2, -1);
                    if (animator.type == 0) {
                        activeUnit.scene.shadow.anchor = 1;
                    }
                }

                if (cmdState[0] == 1 && activeUnit.labelFigure != null) {
                    activeUnit.labelFigure.update();
                    // Sets the shadow position only when it was hidden, so each time the shadow is
                    // shown again it starts from the table's position.
                    if (animator.type == 0 && activeUnit.scene.shadow.anchor == 0) {
                        activeUnit.scene.shadow.anchor = 1;
                        activeUnit.scene.shadow.x = activeUnit.scene.sprite.x;
                        activeUnit.scene.shadow.y = activeUnit.scene.sprite.y + activeUnit.scene.sprite.animation.getOffset(0);
                    }
                }

                if (cmdState[0] != 1 && activeUnit.labelFigure != null) {
                    activeUnit.labelFigure.setSequenceFrame(2, 0);
                    if (animator.type == 0) {
                        activeUnit.scene.shadow.anchor = 0;
                    }
                }
            }

            // Rank 6 follows a finished kind-3 task. Tables with tableType 6 or more use label
            // sequence 4, others sequence 0.
            if (activeUnit.rank == 6) {
                if (cmdDirty && cmdState[0] == 1) {
                    activeUnit.labelFigure.anchor = 0;
                    if (activeUnit.scene.tableType >= 6) {
                        activeUnit.labelFigure.playSequence(4, -1);
                    } else {
                        activeUnit.labelFigure.playSequence(0, -1);
                    }

                    if (animator.type == 0) {
                        activeUnit.scene.shadow.anchor = 1;
                    }
                }

                if (cmdState[0] == 1 && activeUnit.labelFigure != null) {
                    activeUnit.labelFigure.update();
                    if (animator.type == 0 && activeUnit.scene.shadow.anchor == 0) {
                        activeUnit.scene.shadow.anchor = 1;
                        activeUnit.scene.shadow.x = activeUnit.scene.sprite.x;
                        activeUnit.scene.shadow.y = activeUnit.scene.sprite.y + activeUnit.scene.sprite.animation.getOffset(0);
                    }
                }

                if (cmdState[0] != 1 && activeUnit.labelFigure != null) {
                    activeUnit.labelFigure.setSequenceFrame(0, 0);
                    if (animator.type == 0) {
                        activeUnit.scene.shadow.anchor = 0;
                    }
                }
            }

            // A group with no patience left leaves only when animator.type is nonzero. Its table
            // becomes empty and gold drops by 3 per member; for example, a group of 4 costs 12.
            if (activeUnit.speed <= 0 && animator.type != 0) {
                activeUnit.scene.scene = null;
                activeUnit.scene.drawState = 0;
                activeEnemies.remove(new Short(Short.parseShort(activeUnit.team + "")));
                gold -= 3 * activeUnit.state;
                activeUnit = null;
                // Ends the enumeration, so at most one seated group leaves per call, and groups
                // later in the enumeration skip this frame's update.
                break;
            }
        }

        // Lane phase. Each lane's units are visited from back to front.
        for (int lane = 0; lane < 3; ++lane) {
            activeRow = (Vector) laneQueues.elementAt(lane);

            // frameStep is the unit's task state. 0 is idle at home, -1 walking home, 1/5/7
            // walking to a table, 10 walking to Grid.startTile, 2 carrying an item, 3 taking an
            // order, 4 handing over an order, and 6/8/9 playing an action.
            for (int unitIndex = activeRow.size() - 1; unitIndex >= 0; --unitIndex) {
                currentUnit = (Actor) activeRow.elementAt(unitIndex);
                currentUnit.updateSprites();
                // extra is the task {tableId, kind, layout}. If the group at that table has left,
                // the task is dropped and the unit paths back to its home tile.
                if (currentUnit.extra != null) {
                    activeUnit = (Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")));
                    if (activeUnit == null) {
                        currentUnit.extra = null;
                        currentUnit.frameStep = -1;
                        currentUnit.body.anchor = 0;
                        // findPath takes the current tile, the goal tile, the unit's existing
                        // events vector and the layer grid; its result becomes the waypoint list.
                        currentUnit.events = findPath(currentUnit.body.depthIndex, currentUnit.tileIndex, currentUnit.events, level.layers[currentUnit.state - 1]);
                    }
                }

                // A task starts only when the unit is idle or walking home and not carrying an
                // order. Kind 1 leads to step 1, kind 3 to step 5, and kind 4 to step 7. Kind 2
                // starts only from idle.
                if ((currentUnit.frameStep == 0 || currentUnit.frameStep == -1) && currentUnit.extra != null && currentUnit.offsets == null) {
                    if (currentUnit.extra[1] == 1) {
                        currentSpawn = currentUnit.extra;
                        currentUnit.events = findPath(currentUnit.body.depthIndex, ((Table) slots.elementAt(currentSpawn[0])).level, currentUnit.events, level.layers[currentUnit.state - 1]);
                        // When findPath returns no waypoints, one waypoint for the table tile is
                        // pushed, so the unit still walks onto that tile before the arrival branch
                        // runs.
                        if (currentUnit.events.isEmpty()) {
                            currentUnit.events.addElement(new int[]{-1, ((Table) slots.elementAt(currentSpawn[0])).level, -1});
                        }

                        currentUnit.body.anchor = 0;
                        currentUnit.frameStep = 1;
                        currentSpawn = null;
                    } else if (currentUnit.extra[1] == 3) {
                        currentSpawn = currentUnit.extra;
                        currentUnit.events = findPath(currentUnit.body.depthIndex, ((Table) slots.elementAt(currentSpawn[0])).level, currentUnit.events, level.layers[currentUnit.state - 1]);
                        currentUnit.body.anchor = 0;
                        currentUnit.frameStep = 5;
                        currentSpawn = null;
                    } else if (currentUnit.extra[1] == 4) {
                        currentSpawn = currentUnit.extra;
                        currentUnit.events = findPath(currentUnit.body.depthIndex, ((Table) slots.elementAt(currentSpawn[0])).level, currentUnit.events, level.layers[currentUnit.state - 1]);
                        if (currentUnit.events.isEmpty()) {
                            currentUnit.events.addElement(new int[]{-1, ((Table) slots.elementAt(currentSpawn[0])).level, -1});
                        }

                        currentUnit.body.anchor = 0;
                        currentUnit.frameStep = 7;
                        currentSpawn = null;
                    } else if (currentUnit.extra[1] == 2 && currentUnit.frameStep == 0) {
                        if (currentUnit.state == 1) {
                            currentUnit.moveTo(6, 0);
                            currentUnit.frameStep = 9;
                        } else {
                            currentUnit.events = findPath(currentUnit.body.depthIndex, Grid.startTile, currentUnit.events, level.layers[currentUnit.state - 1]);
                            currentUnit.body.anchor = 0;
                            currentUnit.frameStep = 10;
                        }
                    }
                }

                // A layer-1 unit finishes the pick-up when its body reaches frame 2; others finish
                // when the animation stops.
                if (currentUnit.frameStep == 9) {
                    if (currentUnit.state == 1) {
                        if (currentUnit.body.frame == 2) {
                            currentSpawn = currentUnit.extra;
                            // Frees the counter spot whose index was stored in extraFigure.anchor.
                            // It then sets the group to rank 8 with endTime 0, so the rank-4
                            // deadline cannot fire before delivery.
                            flags[((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.anchor] = false;
                            ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.anchor = 0;
                            ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).endTime = 0L;
                            ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).rank = 8;
                            if (animator.type == 0) {
                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.shadow.anchor = 0;
                            }

                            // Walks back to the table carrying the item; step 2 selects the
                            // carrying facing anchors.
                            currentUnit.events = findPath(currentUnit.body.depthIndex, ((Table) slots.elementAt(currentSpawn[0])).level, currentUnit.events, level.layers[currentUnit.state - 1]);
                            currentUnit.body.anchor = 0;
                            currentUnit.frameStep = 2;
                            currentSpawn = null;
                        }
                    } else if (!currentUnit.body.playing) {
                        currentSpawn = currentUnit.extra;
                        flags[((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.anchor] = false;
                        ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.anchor = 0;
                        ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).endTime = 0L;
                        ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).rank = 8;
                        currentUnit.events = findPath(currentUnit.body.depthIndex, ((Table) slots.elementAt(currentSpawn[0])).level, currentUnit.events, level.layers[currentUnit.state - 1]);
                        currentUnit.body.anchor = 0;
                        currentUnit.frameStep = 2;
                        currentSpawn = null;
                    }
                }

                // The order pair is pushed to freedSlots only once, because offsets is cleared
                // right after.
                if (currentUnit.frameStep == 4) {
                    if (currentUnit.offsets != null) {
                        cursorPos = new short[2];
                        cursorPos[0] = currentUnit.offsets[0];
                        cursorPos[1] = currentUnit.offsets[1];
                        freedSlots.addElement(cursorPos);
                        currentUnit.offsets = null;
                    }

                    // After the hand-over animation, a layer-1 unit is already home and goes idle.
                    // Units on other layers path from Grid.startTile back to their home tile.
                    if (!currentUnit.body.playing && currentUnit.offsets == null) {
                        if (currentUnit.state == 1) {
                            currentUnit.frameStep = 0;
                            currentUnit.body.anchor = 0;
                            currentUnit.moveTo(0, -1);
                        } else {
                            currentUnit.frameStep = -1;
                            currentUnit.body.anchor = 0;
                            currentUnit.events = findPath(currentUnit.body.depthIndex, currentUnit.tileIndex, currentUnit.events, level.layers[currentUnit.state - 1]);
                        }

                        currentUnit.extra = null;
                    }
                }

                // The kind-3 action has finished: the group becomes rank 6, the table gets
                // drawState 2, event kind 4 is recorded, and the reward is paid.
                if (currentUnit.frameStep == 6 && !currentUnit.body.playing) {
                    ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).rank = 6;
                    ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).labelFigure.playSequence(0, -1);
                    ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.drawState = 2;
                    pendingEvent = new int[]{currentUnit.extra[0], 4, ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.layout};
                    cache.put(new Short(Short.parseShort(currentUnit.extra[0] + "")), pendingEvent);
                    pendingEvent = null;
                    // scoreKey is the item key stored when the order was taken; the group's state
                    // is its member count.
                    short scoreKey = ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).score;
                    short groupSize = (short) ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).state;
                    int reward;
                    // reward = item.flags * (size + group.flags) / 2 + item.flags * unit.height /
                    // 20, with each term truncated. For example, flags 10, size 2, group flags 2
                    // and height 40 give 20 + 20 = 40, and a counter of 1 doubles it to 80.
                    reward = ((Attributes) cache2.get(new Short(scoreKey))).flags * (groupSize + ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).flags) / 2 + ((Attributes) cache2.get(new Short(scoreKey))).flags * currentUnit.height / 20;
                    reward *= getCounter(costs[0]) + 1;
                    coinsEarned += reward;
                    coinCount += reward;
                    // Gold is 3 per member times (getCounter(costs[1]) + 1); for example, 2
                    // members and counter 0 give 6.
                    int goldGain = ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).state * 3;
                    goldGain *= getCounter(costs[1]) + 1;
                    gold += goldGain;
                    // The floating text sits two grid rows above the unit's tile: depthIndex minus
                    // 2 * Grid.columns.
                    int[] floatingText = new int[]{currentUnit.body.depthIndex - 2 * Grid.columns, reward, 15, currentUnit.state};
                    floatingTexts.addElement(floatingText);
                    currentUnit.extra = null;
                    currentUnit.frameStep = -1;
                    currentUnit.body.anchor = 0;
                    currentUnit.events = findPath(currentUnit.body.depthIndex, currentUnit.tileIndex, currentUnit.events, level.layers[currentUnit.state - 1]);
                }

                // Clearing a table: the unit's shadow effect is placed 10 px above the table
                // sprite and is queued only on the visible layer.
                if (currentUnit.frameStep == 8) {
                    if (currentUnit.shadow.anchor == 0) {
                        currentUnit.shadow.x = ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.sprite.x;
                        currentUnit.shadow.y = ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.sprite.y - 10;
                        currentUnit.shadow.anchor = 1;
                    }

                    currentUnit.shadow.update();
                    if (currentUnit.state == currentWave + 1) {
                        effects.addSorted(currentUnit.shadow, 0);
                    }

                    if (!currentUnit.body.playing) {
                        currentUnit.shadow.anchor = 0;
                        ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.scene = null;
                        ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.drawState = 0;
                        // The table phase has already run this frame. So if the selected group
                        // fits the table just freed, the table is highlighted here at once.
                        if (cmdState[0] == 0) {
                            activeUnit = (Actor2) actorsByKey.get(new Short(Short.parseShort(cmdState[1] + "")));
                            // This local shadows the static screen offset state for the rest of
                            // this block.
                            byte state = activeUnit.state;
                            if (((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.tableType >= state) {
                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.sprite.playSequence(1, -1);
                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.sprite.anchor = 1;
                            }
                        }

                        if (animator.type == 0) {
                            ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).scene.shadow.anchor = 0;
                        }

                        // The group is removed only after the table is reset, since every step
                        // above looks it up by table id.
                        activeEnemies.remove(new Short(Short.parseShort(currentUnit.extra[0] + "")));
                        ++enemyDefeated;
                        currentUnit.extra = null;
                        currentUnit.frameStep = -1;
                        currentUnit.body.anchor = 0;
                        currentUnit.events = findPath(currentUnit.body.depthIndex, currentUnit.tileIndex, currentUnit.events, level.layers[currentUnit.state - 1]);
                    }
                }

                // Movement step, shared by all walking states.
                int targetX;
                int targetY;
                // Only walking states move. body.anchor 0 means the unit is standing between
                // waypoints and needs a new target or arrival handling.
                if (currentUnit.frameStep == 1 || currentUnit.frameStep == -1 || currentUnit.frameStep == 2 || currentUnit.frameStep == 5 || currentUnit.frameStep == 7 || currentUnit.frameStep == 10) {
                    if (currentUnit.body.anchor == 0) {
                        // An empty path means arrival. Each walking step moves to its follow-up: 1
                        // to 3, -1 to 4 or 0, 2 to -1 after delivery, 5 to 6, 7 to 8, and 10 to 9.
                        if (currentUnit.events.isEmpty()) {
                            if (currentUnit.frameStep == 1) {
                                currentUnit.frameStep = 3;
                                currentUnit.body.anchor = 5;
                                currentUnit.moveTo(6, -1);
                                // The group starts its rank-2 order timer now and its patience is
                                // reset to 100.
                                activeSlot = (Table) slots.elementAt(currentUnit.extra[0]);
                                activeSlot.scene.rank = 2;
                                activeSlot.scene.speed = 100;
                                activeSlot.scene.cooldown = System.currentTimeMillis();
                            } else if (currentUnit.frameStep == -1) {
                                if (currentUnit.offsets != null) {
                                    currentUnit.frameStep = 4;
                                    currentUnit.body.anchor = 0;
                                    if (currentUnit.state > 1) {
                                        currentUnit.moveTo(6, 6);
                                    } else {
                                        currentUnit.moveTo(6, 2);
                                    }
                                } else {
                                    currentUnit.frameStep = 0;
                                    currentUnit.body.anchor = 0;
                                    currentUnit.moveTo(0, -1);
                                }
                            } else if (currentUnit.frameStep == 2) {
                                currentUnit.frameStep = -1;
                                currentUnit.body.anchor = 0;
                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).rank = 4;
                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.x = ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).labelFigure.x;
                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.y = ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).labelFigure.y;
                                if (currentUnit.state == 1) {
                                    ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.setSequenceFrame(0, 0);
                                } else {
                                    ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).extraFigure.setSequenceFrame(1, 0);
                                }

                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).endTime = System.currentTimeMillis();
                                ((Actor2) activeEnemies.get(new Short(Short.parseShort(currentUnit.extra[0] + "")))).speed = 100;
                                currentUnit.extra = null;
                                currentUnit.events = findPath(currentUnit.body.depthIndex, currentUnit.tileIndex, currentUnit.events, level.layers[currentUnit.state - 1]);
                            } else if (currentUnit.frameStep == 5) {
                                currentUnit.frameStep = 6;
                                currentUnit.body.velocityX = 0;
                                currentUnit.body.velocityY = 0;
                                currentUnit.moveTo(6, 1);
                            } else if (currentUnit.frameStep == 7) {
                                currentUnit.frameStep = 8;
                                currentUnit.body.velocityX = 0;
                                currentUnit.body.velocityY = 0;
                                currentUnit.moveTo(6, 3);
                            } else if (currentUnit.frameStep == 10) {
                                currentUnit.frameStep = 9;
                                currentUnit.body.velocityX = 0;
                                currentUnit.body.velocityY = 0;
                                currentUnit.moveTo(6, 6);
                            }
                        } else {
                            // path[1] is the waypoint's tile index.
                            currentUnit.path = (int[]) currentUnit.events.firstElement();
                            int[] next;
                            // Skip the first waypoint when the second one can be reached directly
                            if (currentUnit.events.size() >= 2 && Math.abs((next = (int[]) currentUnit.events.elementAt(1))[1] - currentUnit.path[1]) != Math.abs(currentUnit.body.depthIndex - currentUnit.path[1]) && currentUnit.body.depthIndex != currentUnit.path[1]) {
                                // The test fires when the step to the first waypoint and the step
                                // after it differ in size, which means the path turns. Adding the
                                // second step to the current tile gives the corner. For example,
                                // with 10 columns, at tile 11 with waypoints 12 then 22, the
                                // corner is 21; if that cell is 0 the unit heads straight for 22.
                                int cornerTile = next[1] - currentUnit.path[1] + currentUnit.body.depthIndex;
                                if (level.layers[currentUnit.state - 1][cornerTile] == 0) {
                                    currentUnit.path = (int[]) currentUnit.events.elementAt(1);
                                    currentUnit.events.removeElementAt(0);
                                }
                            }

                            // The home tile targets the unit's exact position instead of the
                            // tile's center.
                            if (currentUnit.path[1] == currentUnit.tileIndex) {
                                targetX = currentUnit.position[0] + state;
                                targetY = currentUnit.position[1] + bgY;
                            } else {
                                // Tile center: with 10 columns and 16 px cells, tile 23 is column
                                // 3, row 2, so (3*16 + 8, 2*16 + 8) = (56, 40) before the screen
                                // offsets are added.
                                targetX = currentUnit.path[1] % Grid.columns * Grid.cellWidth + Grid.cellWidth / 2 + state;
                                targetY = currentUnit.path[1] / Grid.columns * Grid.cellHeight + Grid.cellHeight / 2 + bgY;
                            }

                            // Subtracting the offsets again gives dx and dy in world coordinates.
                            int dx = targetX - currentUnit.body.x - state;
                            int dy = targetY - currentUnit.body.y - bgY;
                            int distance;
                            // Velocity is split by Manhattan distance, so |vx| + |vy| is about 100
                            // * width. For example, width 2, dx 30, dy -10 give distance 40, vx
                            // 150 and vy -50. A zero distance keeps the previous velocity.
                            if ((distance = Math.abs(dx) + Math.abs(dy)) != 0) {
                                currentUnit.body.velocityX = 100 * currentUnit.width * dx / distance;
                                currentUnit.body.velocityY = 100 * currentUnit.width * dy / distance;
                            }

                            // Facing: anchors 4 and 3 are right and left when empty-handed, and 1
                            // and 2 are right and left while carrying (step 2). The movement step
                            // relies on anchors 1 to 4 meaning "walking".
                            if (currentUnit.body.velocityX >= 0) {
                                if (currentUnit.frameStep != 2) {
                                    currentUnit.body.anchor = 4;
                                } else {
                                    currentUnit.body.anchor = 1;
                                }
                            } else if (currentUnit.frameStep != 2) {
                                currentUnit.body.anchor = 3;
                            } else {
                                currentUnit.body.anchor = 2;
                            }

                            currentUnit.moveTo(currentUnit.body.anchor, -1);
                        }
                    }

                    // On later frames a walking unit checks progress toward its current waypoint.
                    if (currentUnit.body.anchor == 1 || currentUnit.body.anchor == 2 || currentUnit.body.anchor == 3 || currentUnit.body.anchor == 4) {
                        if (currentUnit.path[1] == currentUnit.tileIndex) {
                            targetX = currentUnit.position[0] + state;
                            targetY = currentUnit.position[1] + bgY;
                        } else {
                            targetX = currentUnit.path[1] % Grid.columns * Grid.cellWidth + Grid.cellWidth / 2 + state;
                            targetY = currentUnit.path[1] / Grid.columns * Grid.cellHeight + Grid.cellHeight / 2 + bgY;
                        }

                        // depthIndex switches to the target tile early, when the target is less
                        // than 9 px below or less than 27 px above. This changes the draw order
                        // before the unit arrives.
                        if (((targetY - currentUnit.body.y - bgY < 9 && targetY - currentUnit.body.y - bgY > 0) || (currentUnit.body.y - targetY + bgY < 27 && currentUnit.body.y - targetY + bgY > 0)) && currentUnit.body.depthIndex != (byte) currentUnit.path[1]) {
                            currentUnit.body.depthIndex = (byte) currentUnit.path[1];
                        }

                        // The arrival radius scales with speed at 5 * |v| / 400 per axis; for
                        // example, vx 400 and vy 0 give 5 px. On arrival the unit snaps, pops the
                        // waypoint and sets anchor 0, so the next frame picks the next waypoint or
                        // runs arrival.
                        if (Math.abs(currentUnit.body.x + state - targetX) + Math.abs(currentUnit.body.y + bgY - targetY) <= 5 * Math.abs(currentUnit.body.velocityX) / 400 + 5 * Math.abs(currentUnit.body.velocityY) / 400) {
                            currentUnit.body.x = targetX - state;
                            currentUnit.body.y = targetY - bgY;
                            currentUnit.body.velocityX = 0;
                            currentUnit.body.velocityY = 0;
                            currentUnit.events.removeElementAt(0);
                            currentUnit.body.anchor = 0;
                            if (currentUnit.body.depthIndex != (byte) currentUnit.path[1]) {
                                currentUnit.body.depthIndex = (byte) currentUnit.path[1];
                            }
                        }
                    }
                }

                // Step 3: the unit stands at the table until the group reaches rank 3.
                if (currentUnit.frameStep == 3) {
                    activeSlot = (Table) slots.elementAt(currentUnit.extra[0]);
                    if (currentUnit.offsets == null) {
                        // Pick random items until one fits the seated group
                        while (true) {
                            // Keys come from random.nextBounded(18) and are retried until one is
                            // present in cache2 with a category no higher than the group's flags.
                            // The loop has no other exit, so such an item must exist.
                            short itemKey = (short) random.nextBounded(18);
                            if (cache2.containsKey(new Short(itemKey))) {
                                currentItem = (Attributes) cache2.get(new Short(itemKey));
                                if (currentItem.category <= activeSlot.scene.flags) {
                                    // offsets {tableId, itemKey} is the order the unit carries.
                                    // The group's score keeps the key for the reward formula.
                                    currentUnit.offsets = new short[2];
                                    currentUnit.offsets[1] = itemKey;
                                    currentUnit.offsets[0] = (short) activeSlot.id;
                                    activeSlot.scene.score = itemKey;
                                    break;
                                }
                            }
                        }
                    }

                    // Once the order time has passed, layer-1 units head home and others head to
                    // Grid.startTile; the hand-over happens when that path empties.
                    if (activeSlot.scene.rank == 3) {
                        if (currentUnit.state == 1) {
                            currentUnit.frameStep = -1;
                            currentUnit.body.anchor = 0;
                            currentUnit.events = findPath(currentUnit.body.depthIndex, currentUnit.tileIndex, currentUnit.events, level.layers[currentUnit.state - 1]);
                        } else {
                            currentUnit.frameStep = -1;
                            currentUnit.body.anchor = 0;
                            currentUnit.events = findPath(currentUnit.body.depthIndex, Grid.startTile, currentUnit.events, level.layers[currentUnit.state - 1]);
                        }
                    }
                }

                // Drawn only on the visible layer. On layers above 1 the unit is hidden during
                // steps 9 and 4, and the overlay is drawn only in extraMode.
                if (currentUnit.state == currentWave + 1 && (currentUnit.state == 1 || currentUnit.state > 1 && currentUnit.frameStep != 9 && currentUnit.frameStep != 4)) {
                    effects.addSorted(currentUnit.body, 0);
                    if (currentUnit.overlay != null && extraMode) {
                        effects.addSorted(currentUnit.overlay, 0);
                    }
                }
            }
        }

        // Reserve phase. Here frameStep 0 is idle at the unit's position, 2 walking to baseCoords,
        // -1 working, and 1 walking back.
        for (int reserveIndex = reserveUnits.size() - 1; reserveIndex >= 0; --reserveIndex) {
            currentUnit = (Actor) reserveUnits.elementAt(reserveIndex);
            currentUnit.updateSprites();
            // Reserve units are queued only on layer 0, and not while working.
            if (currentWave == 0 && currentUnit.frameStep != -1) {
                effects.addSorted(currentUnit.body, 0);
            }

            // If the group behind the held order has left, the order is dropped and the unit walks
            // back.
            if (currentUnit.offsets != null) {
                activeUnit = (Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]));
                if (activeUnit == null) {
                    currentUnit.offsets = null;
                    currentUnit.frameStep = 1;
                    // Velocity is set to the raw offset to the target; it is not scaled by width
                    // as in the lane phase.
                    currentUnit.body.velocityX = currentUnit.position[0] - currentUnit.body.x;
                    currentUnit.body.velocityY = currentUnit.position[1] - currentUnit.body.y;
                    currentUnit.moveTo(1, -1);
                }
            }

            // An idle unit takes the oldest queued order.
            if (currentUnit.frameStep == 0 && !freedSlots.isEmpty()) {
                currentUnit.frameStep = 2;
                currentUnit.body.velocityX = baseCoords[0] - currentUnit.body.x;
                currentUnit.body.velocityY = baseCoords[1] - currentUnit.body.y;
                currentUnit.moveTo(2, -1);
                currentUnit.body.anchor = 2;
                currentUnit.offsets = (short[]) freedSlots.firstElement();
                freedSlots.removeElementAt(0);
            }

            if (currentUnit.frameStep == 2) {
                int dx = baseCoords[0] - currentUnit.body.x;
                int dy = baseCoords[1] - currentUnit.body.y;
                if (Math.abs(dx) + Math.abs(dy) < 10) {
                    currentUnit.body.velocityX = 0;
                    currentUnit.body.velocityY = 0;
                    currentUnit.body.x = baseCoords[0];
                    currentUnit.body.y = baseCoords[1];
                    currentUnit.frameStep = -1;
                    currentUnit.moveTo(3, 0);
                    // Work time in seconds is item.span / width, truncated; for example, span 12
                    // and width 3 give 4 s, checked as lastTime * 1000 ms.
                    currentUnit.lastTime = ((Attributes) cache2.get(new Short(currentUnit.offsets[1]))).span;
                    currentUnit.lastTime /= currentUnit.width;
                    currentUnit.lastTick = System.currentTimeMillis();
                }
            }

            // Back at its position, a unit that still holds an order places the item on the lowest
            // free counter spot.
            if (currentUnit.frameStep == 1) {
                int dx = currentUnit.position[0] - currentUnit.body.x;
                int dy = currentUnit.position[1] - currentUnit.body.y;
                if (Math.abs(dx) + Math.abs(dy) < 10) {
                    currentUnit.body.velocityX = 0;
                    currentUnit.body.velocityY = 0;
                    currentUnit.body.x = currentUnit.position[0];
                    currentUnit.body.y = currentUnit.position[1];
                    currentUnit.moveTo(0, -1);
                    currentUnit.frameStep = 0;
                    if (currentUnit.offsets != null) {
                        int freeSlot;
                        // Stops at the first spot whose flag is false.
                        for (freeSlot = 0; flags[freeSlot] && freeSlot < flags.length; ++freeSlot) {
                        }

                        // The spot is marked used, and its index is stored in extraFigure.anchor
                        // so the pick-up step can free it.
                        flags[freeSlot] = true;
                        ((Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]))).extraFigure = new Sprite(Resource.findAnimation(344), slotPositions[freeSlot][0], slotPositions[freeSlot][1], -1);
                        ((Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]))).extraFigure.playSequence(0, -1);
                        ((Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]))).extraFigure.anchor = (byte) freeSlot;
                        // The shadow marker is placed 30 px to the right of the spot.
                        if (animator.type == 0) {
                            ((Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]))).scene.shadow.anchor = 1;
                            ((Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]))).scene.shadow.x = slotPositions[freeSlot][0] + 30;
                            ((Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]))).scene.shadow.y = slotPositions[freeSlot][1];
                        }

                        // Event kind 2 tells a lane unit to pick the item up for this table.
                        pendingEvent = new int[]{currentUnit.offsets[0], 2, ((Actor2) activeEnemies.get(new Short(currentUnit.offsets[0]))).scene.layout};
                        cache.put(new Short(currentUnit.offsets[0]), pendingEvent);
                        pendingEvent = null;
                        currentUnit.offsets = null;
                        if (animator.type == 0 && !achieved[3] && messageIndex == 3) {
                            achieved[3] = true;
                            elapsed = System.currentTimeMillis();
                        }
                    }
                }
            }

            // Work ends once the animation has stopped and lastTime seconds have passed since
            // lastTick.
            if (currentUnit.frameStep == -1 && !currentUnit.body.playing && System.currentTimeMillis() - currentUnit.lastTick >= currentUnit.lastTime * 1000L) {
                currentUnit.frameStep = 1;
                currentUnit.body.velocityX = currentUnit.position[0] - currentUnit.body.x;
                currentUnit.body.velocityY = currentUnit.position[1] - currentUnit.body.y;
                currentUnit.moveTo(1, -1);
            }
        }

        // Waiting-group phase: highlight, patience countdown and removal of groups that give up.
        Enumeration waiting = actorsByKey.elements();

        while (waiting.hasMoreElements()) {
            activeUnit = (Actor2) waiting.nextElement();
            // On a signal, the selected group's view is highlighted and the others restart
            // sequence 0.
            if ((cmdDirty || cmdChanged) && cmdState[0] == 0) {
                if (activeUnit.group == cmdState[1]) {
                    activeUnit.view.anchor = 1;
                    activeUnit.view.playSequence(1, -1);
                } else {
                    activeUnit.view.playSequence(0, -1);
                }
            }

            // The highlight is removed as soon as the selection is no longer a group.
            if (activeUnit.view.anchor == 1 && cmdState[0] != 0) {
                activeUnit.view.anchor = 0;
                activeUnit.view.playSequence(0, -1);
            }

            // A view is drawn only while patience remains; at zero only the leaving figure plays.
            if (activeUnit.speed > 0) {
                activeUnit.view.update();
                effects.addSorted(activeUnit.view, 0);
            }

            // Patience drops by hp once per second. In animator.type 0 it stops at 20, so waiting
            // groups never leave there.
            if (System.currentTimeMillis() - activeUnit.endTime >= 1000L && activeUnit.speed > 0) {
                activeUnit.endTime = System.currentTimeMillis();
                activeUnit.speed -= activeUnit.hp;
                if (animator.type == 0 && activeUnit.speed <= 20) {
                    activeUnit.speed = 20;
                }

                // The first tick that reaches zero swaps in animation 330 played once with
                // playSequence(0, 0); the removal branch waits for it to stop.
                if (activeUnit.speed <= 0) {
                    activeUnit.figures[0] = new Sprite(Resource.findAnimation(330), activeUnit.view.x, activeUnit.view.y, -1);
                    activeUnit.figures[0].playSequence(0, 0);
                }
            }

            // Patience 31 to 60 shows figure 329, and 1 to 30 shows 326. For example, hp 5 reaches
            // 60 after 8 s, 30 after 14 s and 0 after 20 s.
            if (activeUnit.speed <= 60 && activeUnit.speed > 30) {
                if (activeUnit.figures[0] == null) {
                    activeUnit.figures[0] = new Sprite(Resource.findAnimation(329), activeUnit.view.x, activeUnit.view.y - activeUnit.view.animation.getOffset(0), -1);
                    activeUnit.figures[0].playSequence(0, -1);
                }

                activeUnit.figures[0].update();
            } else if (activeUnit.speed <= 30 && activeUnit.speed > 0) {
                if (activeUnit.figures[0].animation.animId != 326) {
                    activeUnit.figures[0] = new Sprite(Resource.findAnimation(326), activeUnit.view.x, activeUnit.view.y - activeUnit.view.animation.getOffset(0), -1);
                    activeUnit.figures[0].playSequence(0, -1);
                    activeUnit.figures[0].animation.animId = 326;
                }

                activeUnit.figures[0].update();
            } else if (activeUnit.speed <= 0) {
                if (activeUnit.figures[0].playing) {
                    activeUnit.figures[0].update();
                } else {
                    // Frees the group's busy flag and applies the same 3-per-member gold loss as a
                    // seated group leaving. The break ends the enumeration, so at most one waiting
                    // group leaves per call.
                    slotBusy[activeUnit.group] = false;
                    actorsByKey.remove(new Short(Short.parseShort(activeUnit.group + "")));
                    gold -= 3 * activeUnit.state;
                    activeUnit = null;
                    break;
                }
            }
        }

        // The signals last exactly one update, so each one triggers highlight and animation
        // restarts only once.
        cmdChanged = false;
        cmdDirty = false;
        pendingCmd = -1;
        byte selected;
        // If the selected group is no longer waiting, for example because it left this frame,
        // selectFirstEnabledSlot is called.
        if (cmdState[0] == 0 && (selected = cmdState[1]) >= 0 && !actorsByKey.containsKey(new Short(Short.parseShort(selected + "")))) {
            selectFirstEnabledSlot();
        }

    }
}
