package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game from main.MainMIDlet in MicroEmulator's headless host, as the
 * README does, on the 240x320 screen it is laid out for. Once the MIDlet's canvas has made its
 * GameScreen, the canvas loop is given no scene, and the test steps that GameScreen itself, as the
 * loop does: key bits in MainCanvas.pressedKeys, then update() and render(). One game a JVM.
 */
public final class GameDriver {
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x10000, SOFT1 = 0x20000, SOFT2 = 0x40000;

    public static GameScreen game;
    private static Graphics graphics;

    public static synchronized GameScreen start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "main.MainMIDlet"});
            while (!(Scene.currentScene() instanceof GameScreen)) {
                Thread.sleep(20);
            }
            game = (GameScreen) Scene.currentScene();
            Scene.sceneIndex = -1;
            Thread.sleep(4 * Config.frameMillis);
            graphics = Image.createImage(ImageUtil.screenWidth, ImageUtil.screenHeight).getGraphics();
        }
        return game;
    }

    /** Runs n frames of the loop. */
    public static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            game.update();
            game.render(graphics);
            Thread.sleep(5);
        }
    }

    /** Presses the keys, then runs three frames. */
    public static void press(int keys) throws InterruptedException {
        MainCanvas.pressedKeys |= keys;
        frames(3);
    }

    /** Runs frames until the screen state is the one given, for at most the time given. */
    public static boolean waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.screenState != state && System.currentTimeMillis() < end) {
            frames(1);
        }
        return GameScreen.screenState == state;
    }

    /** From the start: past the logo (five seconds), the sound screen and the cartoon sequence, to
     * the main menu, state 1. */
    public static void toMainMenu() throws InterruptedException {
        start();
        while (GameScreen.screenState == 0) {
            press(FIRE);
        }
        press(SOFT1);
        press(SOFT2);
        waitFor(1, 2000);
    }
}
