/*
 * Runs the game loop on its own thread and turns platform key and pointer callbacks into static
 * fields that scenes poll. The constructor records the instance and starts the thread. Its run
 * method installs the first scene and then, each frame, updates the current scene, paints it
 * synchronously and sleeps off the rest of the frame. Key presses set bits in pressedKeys, which
 * the consume methods clear once read, and in heldKeys, which only a release clears. Pointer
 * callbacks fill touchX, touchY and touchState, and focus changes may pause the GameScreen and its
 * music.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.MainMIDlet;

public final class MainCanvas
        extends FullCanvas
        implements Runnable {

    /**
     * Bit layout shared with heldKeys: 1, 2, 4 and 8 are up, down, left and right. 0x10 to 0x8000
     * are keys 1 to 9, 0, star and pound. 0x10000 is fire, and 0x20000 and 0x40000 are the two
     * soft keys. A bit stays set until consumed or until clearKeys runs.
     */
    public static int pressedKeys;//按键消耗
    private boolean running = true;//游戏状态
    private MainMIDlet midlet;
    public static Scene currentScene = null;//当前场景
    public static byte touchState;//触摸状态
    public static int touchX = 0;//触摸屏坐标
    public static int touchY = 0;
    public static boolean paused = false;

    public static boolean swapDirectionKeys = false;//交换方向键
    /**
     * Unlike pressedKeys, this mask mirrors the physical state: keyPressed sets a bit and
     * keyReleased clears it, and nothing here consumes it.
     */
    public static int heldKeys;//键盘按住
    private static MainCanvas instance = null;

    /**
     * Returns null, after logging, when called before the constructor has run.
     */
    public static final MainCanvas getInstance() {
        if (instance == null) {
            Logger.log("MainCanvas对象未创建，引用实例失败！");
            return null;
        }
        return instance;
    }

    public MainCanvas(MainMIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        // Screen size is copied into Config and ImageUtil before the loop thread starts, so the
        // first scene can already read it.
        updateScreenSize();
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public final void updateScreenSize() {
        Config.screenHeight = getHeight();
        Config.screenWidth = getWidth();
        ImageUtil.screenHeight = (short) getHeight();
        ImageUtil.screenWidth = (short) getWidth();
    }

    //消费按键
    public static final boolean consumeKey(int key) {
        // With swapping on, a request for one direction consumes another bit: down (2) reads left
        // (4), up (1) reads right (8), left (4) reads up (1) and right (8) reads down (2). Only
        // single-bit values equal to these four are remapped.
        if (MainCanvas.swapDirectionKeys) {
            if (key == 2) {
                key = 4;
            } else if (key == 1) {
                key = 8;
            } else if (key == 4) {
                key = 1;
            } else if (key == 8) {
                key = 2;
            }
        }
        return consumeKeyBits(key);
    }

    public static final void resetTouch() {
        MainCanvas.touchX = -1;
        MainCanvas.touchY = -1;
        MainCanvas.touchState = 0;
    }

    public static final boolean consumeKeyBits(int key) {
        // True if any requested bit is set. All requested bits are cleared either way, so asking
        // for 3 clears both up and down even if only up was pending.
        boolean result = (pressedKeys & key) > 0;
        pressedKeys &= ~key;
        return result;
    }

    public static final void clearKeys() {
        pressedKeys = 0;
    }

    public static final boolean isTouchFlag(byte flags) {
        // True when touchState shares any bit with flags: 1 is set by a press and 8 by a drag.
        if ((MainCanvas.touchState & flags) != 0) {
            return true;
        }
        return false;
    }

    public final void run() {
        // The first scene is installed on this thread, so its enter runs before the first update.
        Scene.setScene(new GameScreen());
        while (running) {
            if (MainCanvas.paused) {
                continue;
            }
            try {
                long delay = 0;
                long frameStart = System.currentTimeMillis();
                currentScene = Scene.currentScene();
                if (currentScene != null) {
                    // Update and the synchronous paint run back to back, so a frame's render
                    // always sees that frame's logic.
                    currentScene.update();//逻辑更新
                }
                repaint();
                serviceRepaints();
                long frameEnd = System.currentTimeMillis();
                // Sleeps only the time the frame has left. If frameMillis were 50 and the frame
                // took 20 ms, it sleeps 30 ms, and a frame that overran does not sleep at all.
                delay = Config.frameMillis - (frameEnd - frameStart);
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            } catch (Exception e) {
                // An exception ends only the current frame; the loop keeps running until stop
                // clears running.
                e.printStackTrace();
            }
        }
        // Reached only after stop, so the MIDlet quits from the loop thread once the last frame
        // has finished.
        midlet.quit();
    }

    public final void paint(Graphics g) {
        // The background is cleared to white each frame before the scene draws over it.
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (currentScene != null) {
            currentScene.render(g);
        }

        // 日志覆盖显示
        if (Config.showLog) {
            // The log view covers the whole scene, which is cleared again, rather than overlaying
            // it.
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            int newest = Logger.logLines.size() - 1;
            for (int line = 0; line < Logger.logLines.size(); line++) {
                // At most 21 lines are drawn, for line values 0 to 20.
                if (line > 20) {
                    break;
                }
                g.drawString((String) Logger.logLines.elementAt(newest - line), 2,
                        getHeight() - (16 * line + 20), 0);
            }
        }
    }

    // 切出屏幕事件
    public final void hideNotify() {
        // When screenState is 10, the game is paused and moved to state 27. The casts assume the
        // current scene is a GameScreen.
        if (GameScreen.screenState == 10) {
            ((GameScreen) MainCanvas.currentScene).markPause();
            GameScreen.screenState = 27;
        }
        if (GameScreen.musicOn
                && ((GameScreen) MainCanvas.currentScene).musicPlayer != null) {
            ((GameScreen) MainCanvas.currentScene).musicPlayer.pause();
        }
    }

    // 切回屏幕事件
    public final void showNotify() {
        // On return, music restarts through playMusic with the stored nextScreenName, only if
        // music is on and a player exists.
        if (MainCanvas.currentScene != null
                && GameScreen.musicOn
                && ((GameScreen) MainCanvas.currentScene).musicPlayer != null) {
            ((GameScreen) MainCanvas.currentScene).playMusic(
                    ((GameScreen) MainCanvas.currentScene).nextScreenName, -1);
        }
    }

    public final void keyPressed(int key) { // 按键按下
        // Bits of earlier presses that the scene has not consumed yet.
        int pending = MainCanvas.pressedKeys;

        // 软键1  -6  软键2  -7
        if (key == -6) {
            // The soft keys use the raw codes -6 and -7, since they have no Canvas constant.
            MainCanvas.pressedKeys |= 0x20000;
            heldKeys |= 0x20000;
        } else if (key == -7) {
            MainCanvas.pressedKeys |= 0x40000;
            heldKeys |= 0x40000;
        } else if (key == Canvas.KEY_NUM1) {
            MainCanvas.pressedKeys |= 0x10;
            heldKeys |= 0x10;
        } else if (key == Canvas.KEY_NUM2) {
            MainCanvas.pressedKeys |= 0x20;
            heldKeys |= 0x20;
        } else if (key == Canvas.KEY_NUM3) {
            MainCanvas.pressedKeys |= 0x40;
            heldKeys |= 0x40;
        } else if (key == Canvas.KEY_NUM4) {
            MainCanvas.pressedKeys |= 0x80;
            heldKeys |= 0x80;
        } else if (key == Canvas.KEY_NUM5) {
            MainCanvas.pressedKeys |= 0x100;
            heldKeys |= 0x100;
        } else if (key == Canvas.KEY_NUM6) {
            MainCanvas.pressedKeys |= 0x200;
            heldKeys |= 0x200;
        } else if (key == Canvas.KEY_NUM7) {
            MainCanvas.pressedKeys |= 0x400;
            heldKeys |= 0x400;
        } else if (key == Canvas.KEY_NUM8) {
            MainCanvas.pressedKeys |= 0x800;
            heldKeys |= 0x800;
        } else if (key == Canvas.KEY_NUM9) {
            MainCanvas.pressedKeys |= 0x1000;
            heldKeys |= 0x1000;
        } else if (key == Canvas.KEY_NUM0) {
            MainCanvas.pressedKeys |= 0x2000;
            heldKeys |= 0x2000;
        } else if (key == Canvas.KEY_STAR) {
            MainCanvas.pressedKeys |= 0x4000;
            heldKeys |= 0x4000;
        } else if (key == Canvas.KEY_POUND) {
            MainCanvas.pressedKeys |= 0x8000;
            heldKeys |= 0x8000;
        }

        // A soft or number key that set its own bit is not also mapped to a game action.
        if (MainCanvas.pressedKeys != pending) {
            // If a number key's bit was already pending, the mask does not change and the key
            // falls through to the game action mapping below.
            return;
        }
        // With numberKeysAsActions off, only keys outside KEY_NUM1 to KEY_NUM9 are mapped.
        if (Config.numberKeysAsActions || (key < Canvas.KEY_NUM1 || key > Canvas.KEY_NUM9)) {
            // With numberKeysAsActions on, keys 1 to 9 can also map to a direction or fire through
            // getGameAction.
            int action = getGameAction(key);
            if (action == Canvas.FIRE) {
                MainCanvas.pressedKeys |= 0x10000;
                heldKeys |= 0x10000;
            } else if (action == Canvas.UP) {
                MainCanvas.pressedKeys |= 1;
                heldKeys |= 1;
            } else if (action == Canvas.DOWN) {
                MainCanvas.pressedKeys |= 2;
                heldKeys |= 2;
            } else if (action == Canvas.LEFT) {
                MainCanvas.pressedKeys |= 4;
                heldKeys |= 4;
            } else if (action == Canvas.RIGHT) {
                MainCanvas.pressedKeys |= 8;
                heldKeys |= 8;
            }
        }
    }

    public final void keyReleased(int key) {// 按键释放

        // A release clears only heldKeys; an unconsumed press in pressedKeys survives it.
        if (key == -6) {
            heldKeys &= ~0x20000;
        } else if (key == -7) {
            heldKeys &= ~0x40000;
        } else if (key == Canvas.KEY_NUM1) {
            heldKeys &= ~0x10;
        } else if (key == Canvas.KEY_NUM2) {
            heldKeys &= ~0x20;
        } else if (key == Canvas.KEY_NUM3) {
            heldKeys &= ~0x40;
        } else if (key == Canvas.KEY_NUM4) {
            heldKeys &= ~0x80;
        } else if (key == Canvas.KEY_NUM5) {
            heldKeys &= ~0x100;
        } else if (key == Canvas.KEY_NUM6) {
            heldKeys &= ~0x200;
        } else if (key == Canvas.KEY_NUM7) {
            heldKeys &= ~0x400;
        } else if (key == Canvas.KEY_NUM8) {
            heldKeys &= ~0x800;
        } else if (key == Canvas.KEY_NUM9) {
            heldKeys &= ~0x1000;
        } else if (key == Canvas.KEY_NUM0) {
            heldKeys &= ~0x2000;
        } else if (key == Canvas.KEY_STAR) {
            heldKeys &= ~0x4000;
        } else if (key == Canvas.KEY_POUND) {
            heldKeys &= ~0x8000;
        }

        // Unlike keyPressed, there is no early return here, so a number key released with
        // numberKeysAsActions on also clears its mapped action bit.
        if (Config.numberKeysAsActions || (key < Canvas.KEY_NUM1 || key > Canvas.KEY_NUM9)) {
            int action = getGameAction(key);
            if (action == Canvas.FIRE) {
                heldKeys &= ~0x10000;
            } else if (action == Canvas.UP) {
                heldKeys &= ~1;
            } else if (action == Canvas.DOWN) {
                heldKeys &= ~2;
            } else if (action == Canvas.LEFT) {
                heldKeys &= ~4;
            } else if (action == Canvas.RIGHT) {
                heldKeys &= ~8;
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        MainCanvas.touchX = x;
        MainCanvas.touchY = y;
        // Presses add bit 1 and drags add bit 8; only a release or resetTouch clears touchState.
        MainCanvas.touchState |= 1;
    }

    public final void pointerReleased(int x, int y) {
        // Same reset as resetTouch: -1 coordinates mean no touch.
        MainCanvas.touchX = -1;
        MainCanvas.touchY = -1;
        MainCanvas.touchState = 0;
    }

    public final void pointerDragged(int x, int y) {
        MainCanvas.touchX = x;
        MainCanvas.touchY = y;
        MainCanvas.touchState |= 8;
    }
}
