package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sound N, the resource /s/N.wav, one player at a time: the looped music or an effect,
 * which cuts into the music until tick() restarts it. A sound that fails to play is silent.
 */
public final class SoundPlayer {

    private Player player;
    private int playingId = -1;
    /** The looped sound to keep playing, -1 for none. */
    private int musicId = -1;
    private int musicVolume;
    private int effectVolume;

    /** Starts sound id, looped or once; with keep, the same sound already playing goes on. */
    public synchronized void start(int id, boolean loop, boolean keep) {
        int volume = loop ? musicVolume : effectVolume;
        // A muted sound returns before musicId is set, so muted music is never queued for tick to
        // start.
        if (volume <= 0) {
            return;
        }
        if (loop) {
            // musicId is set even when keep stops the replay below, so tick keeps this music
            // alive.
            musicId = id;
        }
        if (keep && id == playingId && player != null && player.getState() == Player.STARTED) {
            return;
        }
        play(id, loop, volume);
    }

    /** Stops whatever plays, the music included. */
    public synchronized void stopAll() {
        musicId = -1;
        stop();
    }

    /** Volumes 0 to 100 of the music and the effects; a sound whose volume is 0 stops. */
    public synchronized void setVolumes(int music, int effects) {
        musicVolume = music;
        effectVolume = effects;
        if (player != null) {
            // The player counts as music only while playingId equals musicId.
            int volume = playingId == musicId ? music : effects;
            if (volume <= 0) {
                stop();
            } else {
                setVolume(player, volume);
            }
        }
        // Cleared so tick does not restart music the player turned off.
        if (music <= 0) {
            musicId = -1;
        }
    }

    /** Once a frame: restarts the music after an effect ended it. */
    public synchronized void tick() {
        // An effect closes the music player, and when it ends the player is no longer STARTED. The
        // music then replays from the start.
        if (musicId >= 0 && (player == null || player.getState() != Player.STARTED)) {
            play(musicId, true, musicVolume);
        }
    }

    private void play(int id, boolean loop, int volume) {
        stop();
        try {
            InputStream in = getClass().getResourceAsStream("/s/" + id + ".wav");
            if (in == null) {
                // A missing file takes the same failure path as a player error.
                throw new Exception();
            }
            Player p = Manager.createPlayer(in, "audio/x-wav");
            // The player is stored before realize and start, so a failure there is closed by
            // stop() in the catch.
            player = p;
            playingId = id;
            p.realize();
            setVolume(p, volume);
            if (loop) {
                // A loop count of -1 repeats without end.
                p.setLoopCount(-1);
            }
            p.start();
        } catch (Exception e) {
            // Music that cannot play is dropped, so tick does not retry it.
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
