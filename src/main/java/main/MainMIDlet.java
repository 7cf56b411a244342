package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The start: shows the game canvas once, whose constructor starts the game loop.
 */
public class MainMIDlet extends MIDlet {

    private MainCanvas canvas = null;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the canvas thread when its loop ends.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
