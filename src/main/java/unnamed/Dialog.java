package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. One track plays at a time: "menu", "game", "carton", "win" or "lose", read
 * from the jar's /<name>.wav. A phone without sound plays nothing, and the game goes on.
 */
public final class Dialog {
    // The volume, 0 to 100 in steps of 25; the sound screen draws it as a bar.
    public static int volumeLevel = 50;
    // The track playing now, shared by every Dialog.
    private static Player player;
    private InputStream track;

    // Ends the track before the next one starts.
    public final void stopCurrentTrack() {
        stopTrack();
    }

    /**
     * Plays the track name; loops -1 repeats it forever. channel is not used: there is one.
     */
    public final void play(int channel, String name, int loops) {
        try {
            this.track = getClass().getResourceAsStream("/" + name + ".wav");
            player = Manager.createPlayer(this.track, "audio/x-wav");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            setVolume();
            player.start();
        } catch (Exception e) {
            Logger.log("播放音乐失败：" + name + " " + e.toString());
        }
    }

    // Closes the track's stream; the player has taken its data.
    public final void closeStream() {
        try {
            if (this.track != null) {
                this.track.close();
            }
        } catch (Exception e) {
        }
        this.track = null;
    }

    public final void volumeUp() {
        volumeLevel = Math.min(volumeLevel + 25, 100);
        setVolume();
    }

    public final void volumeDown() {
        volumeLevel = Math.max(volumeLevel - 25, 0);
        setVolume();
    }

    // Stops playback; GameScreen.playMusic starts the track again.
    public final void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    static final void stopTrack() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    private static void setVolume() {
        if (player != null) {
            // Null where the phone offers no volume control.
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(volumeLevel);
            }
        }
    }
}
