/*
 * Loads MIDI resources into a fixed array of players and plays at most one track at a time;
 * trackIndex marks the slot treated as current. The priority field records the value of the sound
 * now playing, and playTrack compares each new request against it to decide whether to start the
 * new player. Playback needs the static soundEnabled to be true and the instance's muted flag to
 * be false. Each public play method calls playTrack and then moves trackIndex to its slot only if
 * that player actually reached STARTED.
 */
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer implements Control {
  /**
   * Holds the priority of the current track. stopTrack sets it to 20, so any later request (2 or
   * 3) counts as lower and may start. A MediaException resets it to 0.
   */
  private volatile int priority = 0;
  private volatile int trackIndex = 0;
  public static boolean soundEnabled = false;
  private Player[] players = new Player[6];
  public boolean muted = false;

  MidiPlayer() {
    players[0] = loadPlayer("/a.mid", "audio/midi");
    players[1] = loadPlayer("/b.mid", "audio/midi");
    players[2] = loadPlayer("/c.mid", "audio/midi");
  }

  /**
   * Returns null when the stream cannot become a player because every exception is swallowed. If
   * createPlayer succeeds but realize fails, the created but unrealized player is still returned.
   */
  private Player loadPlayer(String resource, String type) {
    Player player = null;

    try {
      player =
        Manager.createPlayer(
          getClass().getResourceAsStream(resource), type
        );

      player.realize();
    } catch (IOException e) {
    } catch (MediaException e) {
    } catch (Exception e) {
    }

    return player;
  }

  public void stopTrack() {

    if (players[trackIndex] != null) {
      try {
        players[trackIndex].stop();
        players[trackIndex].deallocate();
      } catch (Exception e) {
      }
    }

    priority = 20;
  }

  public boolean isIdle() {

    // An empty current slot counts as idle just like a stopped one.
    if (
      players[trackIndex] == null ||
      players[trackIndex].getState() != Player.STARTED
    ) {
      return true;
    }

    return false;
  }

  // A lower priority value takes over a track that is still playing. The callers move
  // trackIndex only to a track that this started, so that stopTrack stops what plays.
  private void playTrack(
    int newPriority,
    Player player,
    int volume,
    int loopCount
  ) {
    if (soundEnabled && !muted) {
      try {
        // With no player at the current slot there is nothing to stop, so the new player starts at
        // once.
        if (players[trackIndex] == null) {

          player.prefetch();
          player.setLoopCount(loopCount);

          VolumeControl vc =
            (VolumeControl) ((Controllable) player).getControl("VolumeControl");

          if (vc != null) {
            vc.setLevel(volume);
          }

          player.start();
          priority = newPriority;

        } else if (
          (
            players[trackIndex] != null &&
            players[trackIndex].getState() !=
            Player.STARTED
          ) ||
          newPriority < priority
        ) {

          // Example: background plays at priority 3 and playJingle asks with 2, and since 2 < 3 it
          // takes over. A second request at 3 against a playing track at 3 matches neither
          // condition and is dropped without any effect.
          players[trackIndex].stop();
          players[trackIndex].deallocate();

          player.prefetch();
          player.setLoopCount(loopCount);

          VolumeControl vc =
            (VolumeControl) ((Controllable) player).getControl("VolumeControl");

          if (vc != null) {
            vc.setLevel(volume);
          }

          player.start();
          priority = newPriority;
        }
      } catch (MediaException e) {
        priority = 0;
      }
    }
  }

  /**
   * The current track is stopped but not deallocated, and slot 3 is prefetched so its resources
   * are held before playJingle needs them.
   */
  void stopAndPrefetch() {
    try {
      if (
        players[trackIndex] != null &&
        players[trackIndex].getState() ==
        Player.STARTED
      ) {
        players[trackIndex].stop();
      }

      if (players[3] != null) {
        players[3].prefetch();
      }

    } catch (MediaException e) {
      priority = 0;
    }
  }

  void playJingle() {
    if (players[3] != null) {
      playTrack(2, players[3], 50, 1);
      if (players[3].getState() == Player.STARTED) {
        trackIndex = 3;
      }
    }
  }

  void playBackground() {
    if (players[0] != null) {
      // A loop count of -1 repeats the track until it is stopped, while the other tracks play
      // once.
      playTrack(3, players[0], 50, -1);
      if (players[0].getState() == Player.STARTED) {
        trackIndex = 0;
      }
    }
  }

  void playGameMusic() {
    if (players[1] != null) {
      playTrack(3, players[1], 50, 1);
      if (players[1].getState() == Player.STARTED) {
        trackIndex = 1;
      }
    }
  }

  void playAlternate() {
    if (players[2] != null) {
      playTrack(3, players[2], 50, 1);
      if (players[2].getState() == Player.STARTED) {
        trackIndex = 2;
      }
    }
  }
}
