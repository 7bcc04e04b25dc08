package unnamed;

public final class GameScreen extends BaseScreen {
    private boolean started = false;
    private int offset = 0;
    private boolean bonusPending;
    private boolean ready;
    private int[] optionValues = new int[3];
    private int[] popupX = new int[3];
    private int[] popupY = new int[3];
    private int[] angles = new int[3];
    private boolean[] alive = new boolean[3];
    private boolean warning = false;
    private int warningTick;
    private int boss5Hp;
    private boolean[] slotUsed = new boolean[10];
    private String[] slotNames = new String[10];
    private int[] counts2 = new int[10];
    private int[] messageOffset = new int[10];
    private int comboStreak;
    private boolean hit;
    private byte mode;
    private boolean dying;
    private boolean[] bonusActive = new boolean[6];
    private int[] bonusFrame = new int[6];
    private int[] bonusSlot = new int[6];
    private boolean confirmed;
    private boolean bossEnraged;
    private byte bossPhase;
    private int[] barX = new int[4];
    private int[] barY = new int[4];
    private byte shakeTicks;
    private int spawnCooldown;
    private boolean[] cellFlags = new boolean[10];
    private byte[] cellKinds = new byte[10];
    private int[] enemyX = new int[10];
    private byte[] cellDirs = new byte[10];
    private byte[] cellStates = new byte[10];
    private boolean[] bombActive = new boolean[6];
    private byte[] bombType = new byte[6];
    private int[] shotX = new int[6];
    private boolean[] enemyFlag = new boolean[6];
    private int[] enemyY = new int[6];
    private byte[] enemyType = new byte[6];
    private boolean[] burstActive = new boolean[6];
    private int[] burstX = new int[6];
    private byte[] burstRow = new byte[6];
    private int bonus;
    private boolean[] flags = new boolean[3];
    private int[] counts = new int[3];
    private int[] laneY = new int[3];
    private int gridSize;
    private boolean finalStage;
    private int screenState;
    private int screenStep;
    private int interval;
    private int rows;
    private byte[] bulletType = new byte[12];
    private boolean[] activeA = new boolean[12];
    private byte[] bulletFrame = new byte[12];
    private short[] bulletX = new short[12];
    private boolean[] activeB = new boolean[12];
    private short[] bulletY = new short[12];
    private byte[] bulletDir = new byte[12];
    private byte[] bulletSpeed = new byte[12];
    private boolean[][] cellOccupied = new boolean[2][2];
    private int columnCount;
    private byte[] bufferA = new byte[2];
    private byte[] bufferB = new byte[2];
    private int level;
    private int combo;
    private int lives;
    private int difficulty;
    private int blinkPhase;
    private int blinkTime;
    private int[] scoreParts = new int[3];
    private int bufferSize;
    private int elapsed;
    private boolean inMenuTransition;
    private boolean transitionStarted;
    private int stageProgress;
    private boolean bossAlive;
    private int animFrame;
    private int playerX;
    private int playerY;
    private int cellSize;
    private int gridCols;
    private int tick;
    private int bonusTimer2;
    private SoundManager listener;
    private ResourceLoader recordStore;

    private void resetRound(boolean keepBlink) {
        // With lives left the round restarts at stage progress 3. Otherwise the game-over path
        // sets progress 6 and screen state 1, and always clears elapsed.
        if (lives > 0) {
            inMenuTransition = true;
            stageProgress = 3;
            // keepBlink keeps elapsed running across the restart. Without it the timer starts
            // again from zero.
            if (!keepBlink) {
                elapsed = 0;
            }
            comboStreak = 0;
            confirmed = true;
        } else {
            stageProgress = 6;
            screenState = 1;
            screenStep = 0;
            inMenuTransition = true;
            transitionStarted = true;
            setStatePair(0, 0);
            elapsed = 0;
            comboStreak = 0;
        }
        // Both branches vibrate, so a lost life and game over feel the same.
        listener.vibrate(10);
    }

    private boolean isInRange(int x) {
        // The player spans playerX-12 to playerX+12 and the target spans x to x+32. Only an edge
        // strictly inside the target counts. For playerX 50 (edges 38 and 62): x 30 gives true,
        // while x 62 gives false because 62 > 62 fails. The player is 24 wide and the target 32,
        // so the player can never cover the target with both edges outside it.
        if (playerX - 12 > x && playerX - 12 < x + 32 || playerX + 12 > x && playerX + 12 < x + 32) {
            return true;
        }
        return false;
    }

    /**
     * Every array is dropped before any replacement is allocated, so the old set can be reclaimed
     * before the new one needs memory. The lengths must match the field declarations, because
     * other code indexes them with those sizes.
     */
    private void reinitialize() {
        optionValues = null;
        popupX = null;
        popupY = null;
        angles = null;
        alive = null;
        bossEnraged = false;
        bossPhase = 0;
        barX = null;
        barY = null;
        shakeTicks = 0;
        flags = null;
        counts = null;
        laneY = null;
        bulletType = null;
        activeA = null;
        bulletFrame = null;
        bulletX = null;
        activeB = null;
        bulletY = null;
        bulletDir = null;
        bulletSpeed = null;
        cellFlags = null;
        cellKinds = null;
        enemyX = null;
        cellDirs = null;
        cellStates = null;
        bombActive = null;
        bombType = null;
        shotX = null;
        enemyFlag = null;
        enemyY = null;
        enemyType = null;
        burstActive = null;
        burstX = null;
        burstRow = null;
        bonusActive = null;
        bonusFrame = null;
        bonusSlot = null;
        slotUsed = null;
        slotNames = null;
        counts2 = null;
        messageOffset = null;
        comboStreak = 0;
        optionValues = new int[3];
        popupX = new int[3];
        popupY = new int[3];
        angles = new int[3];
        alive = new boolean[3];
        warning = false;
        warningTick = 0;
        boss5Hp = 0;
        barX = new int[4];
        barY = new int[4];
        flags = new boolean[3];
        counts = new int[3];
        laneY = new int[3];
        bulletType = new byte[12];
        activeA = new boolean[12];
        bulletFrame = new byte[12];
        bulletX = new short[12];
        activeB = new boolean[12];
        bulletY = new short[12];
        bulletDir = new byte[12];
        bulletSpeed = new byte[12];
        bonusActive = new boolean[6];
        bonusFrame = new int[6];
        bonusSlot = new int[6];
        slotUsed = new boolean[10];
        slotNames = new String[10];
        counts2 = new int[10];
        messageOffset = new int[10];
        cellFlags = new boolean[10];
        cellKinds = new byte[10];
        enemyX = new int[10];
        cellDirs = new byte[10];
        cellStates = new byte[10];
        bombActive = new boolean[6];
        bombType = new byte[6];
        shotX = new int[6];
        enemyFlag = new boolean[6];
        enemyY = new int[6];
        enemyType = new byte[6];
        burstActive = new boolean[6];
        burstX = new int[6];
        burstRow = new byte[6];
        bonusPending = false;
        confirmed = false;
        spawnCooldown = 0;
        inMenuTransition = false;
        transitionStarted = false;
        stageProgress = 0;
        bonusTimer2 = 0;
        tick = 0;
        cellSize = 6;
        gridCols = 6;
        playerY = 114;
        // With cellSize 6 this places the player at x 50.
        playerX = 32 + cellSize * 3;
        // This is one less than rows, so it is -1 when rows is 0.
        gridSize = rows - 1;
        interval = 0;
        blinkTime = 0;
        blinkPhase = 0;
        difficulty = 3;
        dying = false;
        finalStage = false;
        hit = false;
        mode = 0;
        scoreParts[0] = 0;
        scoreParts[1] = 0;
        scoreParts[2] = 0;
        combo = 0;
        lives = 0;
        bossAlive = false;
        animFrame = 60;
        // Level 6 is the final stage. The grid and both buffers are released and collected first,
        // and only then rebuilt larger (5 by columnCount and bufferSize).
        if (level == 6) {
            finalStage = true;
            cellOccupied = null;
            bufferB = null;
            bufferA = null;
            System.gc();
            cellOccupied = new boolean[5][columnCount];
            bufferB = new byte[bufferSize];
            bufferA = new byte[bufferSize];
            resetLevel(3);
            // Integer division truncates, so a bonus of 7 becomes 3.
            bonus /= 2;
        }
        System.gc();
    }

    private void setupDisplay() {
        int frameRate = 10;
        // This sets the shared canvas frame interval for every screen, not just this one.
        GameCanvas.frameInterval = 10;
        recordStore.requestImage(4);
        // This range is inclusive, so ids 31 to 59 make 29 images.
        for (int id = 31; id <= 59; id++) {
            recordStore.requestImage(id);
        }
        // This range is inclusive, so ids 132 to 152 make 21 images.
        for (int id = 132; id <= 152; id++) {
            recordStore.requestImage(id);
        }
        recordStore.requestSound(7);
        recordStore.requestSound(0);
    }
}
