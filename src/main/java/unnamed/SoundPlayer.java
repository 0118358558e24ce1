package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sounds by id through MMAPI: sound N is the resource {@code /s/N.wav}. One player at a
 * time, as many phones allow no more: a looped sound (the menu music) or a one-shot effect. An
 * effect cuts into the music, and tick() starts the music again once the effect is over. A volume
 * of 0 (sound off) plays nothing. A sound that fails to load or play is silent, never fatal.
 */
public final class SoundPlayer {

    private Player player;
    /** The id the player holds, -1 for none. */
    private int playingId = -1;
    /** The looped sound to keep playing, -1 for none. */
    private int musicId = -1;
    private int musicVolume;
    private int effectVolume;

    /**
     * Starts sound id: looped (music) or once (effect). With keep set, a sound that is already
     * playing goes on instead of starting over.
     */
    public synchronized void show(int id, boolean loop, boolean keep) {
        int volume = loop ? musicVolume : effectVolume;
        if (volume <= 0) {
            return;
        }
        if (loop) {
            musicId = id;
        }
        if (keep && id == playingId && player != null && player.getState() == Player.STARTED) {
            return;
        }
        play(id, loop, volume);
    }

    /** Stops whatever plays, the music included. */
    public synchronized void hide() {
        musicId = -1;
        stop();
    }

    /**
     * Volumes 0 to 100 of the music and of the effects. A sound playing at a volume that became 0
     * stops.
     */
    public synchronized void setSize(int music, int effects) {
        musicVolume = music;
        effectVolume = effects;
        if (player != null) {
            int volume = playingId == musicId ? music : effects;
            if (volume <= 0) {
                stop();
            } else {
                setVolume(player, volume);
            }
        }
        if (music <= 0) {
            musicId = -1;
        }
    }

    /** Once a frame: brings the music back after an effect ended it. */
    public synchronized void tick() {
        if (musicId >= 0 && (player == null || player.getState() != Player.STARTED)) {
            play(musicId, true, musicVolume);
        }
    }

    private void play(int id, boolean loop, int volume) {
        stop();
        try {
            InputStream in = getClass().getResourceAsStream("/s/" + id + ".wav");
            if (in == null) {
                throw new Exception();
            }
            Player p = Manager.createPlayer(in, "audio/x-wav");
            player = p;
            playingId = id;
            p.realize();
            setVolume(p, volume);
            if (loop) {
                p.setLoopCount(-1);
            }
            p.start();
        } catch (Exception e) {
            // Silent. Music that cannot play is dropped, so tick does not retry it every frame.
            stop();
            if (loop) {
                musicId = -1;
            }
        }
    }

    private static void setVolume(Player p, int volume) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    private void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                // already closed or broken: nothing to stop
            }
        }
        player = null;
        playingId = -1;
    }
}
