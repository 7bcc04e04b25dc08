/*
 * Drives one MMAPI Player through realize, prefetch and start, one step per call to update(), so
 * no single frame blocks on more than one stage. state records the last step this object
 * completed. active and looping decide whether the player is started again after it returns to
 * PREFETCHED.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public Player player;
    public boolean active;
    private int state;
    private int delayTicks;
    public boolean looping;
    private VolumeControl volumeControl;

    public SoundPlayer() {
        this.state = 0;
        this.delayTicks = 0;
    }

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void update() {
        // After each start, five frames are skipped, which is about half a second at the default
        // 100 ms frame interval.
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }

        switch (player.getState()) {
            case Player.UNREALIZED:
                // A MediaException leaves state unchanged, so the same step is retried on the next
                // frame.
                try {
                    player.realize();
                    volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                    state = 1;
                } catch (MediaException e) {
                }
                break;
            case Player.REALIZED:
                if (state == 1) {
                    try {
                        player.prefetch();
                        state = 2;
                    } catch (MediaException e) {
                    }
                }
                break;
            case Player.PREFETCHED:
                if (active) {
                    // When playback ends the player is back in PREFETCHED with state 3. This frame
                    // resets state to 2, and the next frame restarts the player if it is still
                    // active.
                    if (state == 3) {
                        state = 2;
                    } else if (state == 2) {
                        volumeControl.setLevel(SoundManager.volume);

                        try {
                            player.start();
                            delayTicks = 5;
                            if (!looping) {
                                active = false;
                            }
                            state = 3;
                        } catch (MediaException e) {
                        }
                    }
                } else {
                    // An inactive player gives up its prefetched resources and falls back to
                    // REALIZED.
                    player.deallocate();
                    state = 1;
                }
                break;
            case Player.STARTED:
                if (looping && SoundManager.volumeChanged) {
                    volumeControl.setLevel(SoundManager.volume);
                }
                break;
            default:
                break;
        }
    }
}
