/*
 * Plays a MIDI resource in an endless loop through the Mobile Media API and stops playback on
 * request. play replaces the player field on each call. stopAll stops, frees and closes a player
 * that is in the started state and ignores any exception.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
    public Player player;
    public Player secondPlayer;
    
    public final void play(final String path) {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream(path);
            (this.player = Manager.createPlayer(resourceAsStream, "audio/midi")).setLoopCount(-1);
            this.player.start();
            resourceAsStream.close();
        }
        catch (Exception ex) {
            try {
                // On failure the stream is still closed, and any error from that close is ignored
                // as well.
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    public final void stopAll() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
            }
            if (this.secondPlayer.getState() == Player.STARTED) {
                this.secondPlayer.stop();
                this.secondPlayer.deallocate();
                this.secondPlayer.close();
            }
        }
        catch (Exception ex) {}
    }
}
