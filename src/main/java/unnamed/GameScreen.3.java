package unnamed;

public final class GameScreen extends BaseScreen {

    private SoundManager listener;
    private boolean dying = false;
    private boolean paused;

    private int gameState;
    private int tick, fadeStep, phase;
    private int animFrame, cursorPos, cursorY, robotY, fadeStep2 = 0, checksum;
    private int creditsY, coinCount, bounceY;
    private int fireCooldown, frameCounter = 0;
    private int itemCount;
    private boolean paused2;

    private int[] badgeCounts = new int[5];
    private int ammo;

    private void updateOpening() {
        // The key is swallowed during the whole opening. It only returns to the title once paused2
        // has been set at the end.
        if (GameCanvas.isPressed(32)) {
            if (paused2) {
                paused2 = false;
                resetToTitle();
            }
            return;
        }

        if (phase == 0) {
            fadeStep++;
            if (fadeStep >= 12) {
                fadeStep = 0;
                phase = 1;
                coinCount = -30;
            }
        } else if (phase == 1) {
            fadeStep++;
            if (fadeStep >= 12) {
                fadeStep = 0;
                phase = 2;
                coinCount = -30;
                listener.playMusic(8, false);
            }
        } else if (phase <= 3) {
            // creditsY is reset to 90 every tick, so the ±3 bob never builds up.
            creditsY = 90;
            coinCount += 5;
            if (tick % 4 == 0) creditsY -= 3;
            if (tick % 4 == 2) creditsY += 3;
            // From -30 at +5 per tick, this passes 160 after 39 ticks. fadeStep then climbs one
            // per tick and holds at 4.
            if (coinCount > 160) {
                if (fadeStep == 0) {
                    fadeStep++;
                    robotY = -10;
                    bounceY = -10;
                } else if (fadeStep == 1) {
                    fadeStep++;
                    robotY = -20;
                    bounceY = -20;
                } else if (fadeStep == 2) {
                    fadeStep++;
                    robotY = -30;
                    bounceY = -18;
                } else if (fadeStep == 3) {
                    fadeStep++;
                    robotY = -40;
                    bounceY = -10;
                } else if (fadeStep == 4) {
                    robotY = -50;
                    bounceY = 0;
                }
                phase = 3;
            }
            boolean active = false;
            int i = 0;
            while (i < 5) {
                if (badgeCounts[i] > 0) {
                    badgeCounts[i]++;
                    if (badgeCounts[i] > 4) badgeCounts[i] = 0;
                    else active = true;
                }
                i++;
            }
            // Each badge counts 1 to 4 and then clears. A new one starts only when none is
            // running. itemCount cycles 0 to 5 because 5 resets it to -1 before the increment.
            if (!active) {
                if (itemCount == 0) badgeCounts[1] = 1;
                else if (itemCount == 1) badgeCounts[4] = 1;
                else if (itemCount == 2) badgeCounts[0] = 1;
                else if (itemCount == 3) badgeCounts[2] = 1;
                else if (itemCount == 4) badgeCounts[3] = 1;
                else if (itemCount == 5) {
                    badgeCounts[2] = 1;
                    itemCount = -1;
                }
                itemCount++;
            }
            if (coinCount > 260 && fadeStep == 4) {
                phase = 4;
                fadeStep = 0;
            }
        } else {
            if (phase == 4) {
                ammo += 10;
                // The frame cycles 62 to 71, changing every 2 ticks.
                animFrame = 62 + tick % 20 / 2;
                // Phase 4 starts only with fadeStep at 4, so robotY is -50 and the cap is 150.
                if (ammo > robotY + 160 + 40) {
                    ammo = robotY + 160 + 40;
                    phase++;
                    animFrame = 61;
                    listener.playMusic(12, false);
                }
            } else if (phase < 23) {
                phase++;
                if (phase < 14) animFrame = 158;
                if (phase == 14 || phase == 16) animFrame = 159;
                if (phase == 15 || phase == 17) animFrame = 160;
                if (phase >= 18 && phase < 22) animFrame = 161;
                // Reached only on the tick where phase goes from 22 to 23, so the music starts
                // once. Phase 22 sets no frame and keeps 161 from phase 21.
                if (phase == 23) {
                    animFrame = 161;
                    fadeStep = 0;
                    listener.playMusic(13, false);
                }
            } else {
                ammo += 20;
                animFrame = 162 + fadeStep;
                if (fadeStep < 5) fadeStep++;
                // This means ammo > 352. After that, each tick raises phase from 23 to 36, which
                // is 13 more ticks, before the end state is set.
                if (-40 + ammo - 12 > 300) {
                    if (phase == 36) {
                        setStatePair(7, 0);
                        paused2 = true;
                    } else {
                        phase++;
                    }
                }
            }
        }
    }

    private void updateLevelStart() {
        // Skipped by key press, or the start animation has finished: begin play
        if (checksum > 0 && GameCanvas.isPressed(32) ||
                fadeStep == 3 && phase == 4) {
            cursorPos = 0;
            cursorY = 0;
            fadeStep2 = 0;
            frameCounter = 0;
            gameState = 2;
            listener.playMusic(3, false);
            listener.idleVibration();
            animFrame = 61;
            setStatePair(0, 0);
        } else if (phase == 0) {
            animFrame = 62 + tick % 20 / 2;
            ammo += 10;
            if (ammo >= 140) {
                phase = 1;
                fadeStep = 0;
                // A fresh zeroed array means no badge is active, so phase 1 starts its sequence at
                // once.
                badgeCounts = null;
                System.gc();
                badgeCounts = new int[5];
                ammo = 140;
                listener.playMusic(8, false);
                listener.cancelVibration();
            }
        } else if (phase == 1) {
            boolean active = false;
            int i = 0;
            while (i < 5) {
                if (badgeCounts[i] > 0) {
                    badgeCounts[i]++;
                    if (badgeCounts[i] > 4) badgeCounts[i] = 0;
                    else active = true;
                }
                i++;
            }
            if (!active) {
                if (itemCount == 0) badgeCounts[1] = 1;
                else if (itemCount == 1) badgeCounts[4] = 1;
                else if (itemCount == 2) {
                    badgeCounts[1] = 1;
                    badgeCounts[0] = 1;
                } else if (itemCount == 3) {
                    badgeCounts[2] = 1;
                    badgeCounts[3] = 1;
                } else if (itemCount == 4) {
                    badgeCounts[0] = 1;
                    badgeCounts[4] = 1;
                } else if (itemCount == 5) badgeCounts[2] = 1;
                else {
                    listener.idleVibration();
                    phase = 2;
                    coinCount = -30;
                    creditsY = 0;
                }
                itemCount++;
            }
            if (fadeStep == 0) {
                fadeStep++;
                ammo -= 5;
                animFrame = 79;
                robotY = 10;
                bounceY = -5;
            } else if (fadeStep == 1) {
                fadeStep++;
                ammo -= 5;
                animFrame = 80;
                robotY = 20;
                bounceY = -10;
            } else if (fadeStep == 2) {
                // ammo goes 140, 135, 130 and then jumps to 90.
                ammo = 90;
                fadeStep++;
                animFrame = 81;
                robotY = 30;
                bounceY = -8;
            } else if (fadeStep == 3) {
                fadeStep++;
                animFrame = 82;
                robotY = 40;
                bounceY = -5;
            } else if (fadeStep == 4) {
                animFrame = 83;
                robotY = 50;
                bounceY = 0;
            }
        } else if (phase == 2) {
            if (coinCount < 150) {
                coinCount += 5;
            } else {
                fireCooldown++;
                // This checks for exactly 5, so phase 3 begins on the fifth tick after coinCount
                // reaches 150.
                if (fireCooldown == 5) {
                    phase = 3;
                    listener.playMusic(12, false);
                }
            }
            // From 0 this takes 18 ticks to reach 90. The bob below runs after the clamp, so the
            // value can be 87 or 93.
            if (creditsY < 90) {
                creditsY += 5;
                if (creditsY > 90) creditsY = 90;
            }
            if (tick % 4 == 0) creditsY -= 3;
            if (tick % 4 == 2) creditsY += 3;
        } else if (phase == 3) {
            coinCount += 5;
            if (coinCount > 260) {
                phase = 4;
                fadeStep = 0;
            }
            if (tick % 4 == 0) creditsY -= 3;
            if (tick % 4 == 2) creditsY += 3;
        } else if (phase == 4) {
            // The frames go 82, 81, 61 over three ticks. fadeStep then stays at 3, which meets the
            // start condition on the next call.
            if (fadeStep == 0) {
                animFrame = 82;
                fadeStep++;
            } else if (fadeStep == 1) {
                animFrame = 81;
                fadeStep++;
            } else if (fadeStep == 2) {
                animFrame = 61;
                fadeStep++;
            }
        }
    }

}
