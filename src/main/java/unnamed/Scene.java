/*
 * Keeps a growing pool of scene instances and an index naming the active one. setScene either
 * switches to a scene already in the pool or appends a new one and calls its enter. currentScene
 * reads the index, which the game loop polls each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 场景
 *
 */
public abstract class Scene {

    public static Scene[] scenes = null;//场景列表
    public static int sceneIndex = -1;//当前场景下标

    public abstract void enter();

    //场景逻辑
    public abstract void update();

    //场景绘制
    public abstract void render(Graphics g);

    /**
     * 切换场景
     * @param scene 场景
     */
    public static final void setScene(Scene scene) {
        // A scene's enter runs once, when it first joins the pool; switching back to it later only
        // moves the index. During enter its slot is still empty, so currentScene returns null.
        if (Scene.scenes == null) {
            Scene.scenes = new Scene[1];
            Scene.sceneIndex = 0;
            scene.enter();
            Scene.scenes[Scene.sceneIndex] = scene;
        } else {
            // 在场景池中查找
            for (int i = 0; i < Scene.scenes.length; i++) {
                // Lookup is by identity, so a new instance of the same scene class gets its own
                // slot.
                if (Scene.scenes[i] == scene) {
                    Scene.sceneIndex = i;
                    return;
                }
            }
            // 没找到就向场景池中添加一个场景
            Scene[] newScene = new Scene[Scene.scenes.length + 1];
            System.arraycopy(Scene.scenes, 0, newScene, 0, Scene.scenes.length);
            Scene.scenes = newScene;
            sceneIndex = Scene.scenes.length - 1;
            scene.enter();
            Scene.scenes[Scene.sceneIndex] = scene;
        }
    }

    public static final Scene currentScene() {
        // Null when no scene has been set or the index is out of range.
        if (Scene.scenes == null) {
            return null;
        }
        if (Scene.sceneIndex < 0) {
            return null;
        }
        if (Scene.sceneIndex >= Scene.scenes.length) {
            return null;
        }
        return Scene.scenes[Scene.sceneIndex];
    }
}
