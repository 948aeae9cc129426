/*
 * Drives a MIDlet inside a headless MicroEmulator from test code. Key presses go straight to
 * RpgCanvas.instance, and the game's fields are read back through reflection by name, as objects,
 * ints or array elements. Each press waits until the game loop has consumed the key, so a test can
 * read state right after it. The helpers for walking, scripts and fights build on press and on
 * these field reads, and they assume start has run and the game is on the screen they expect.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs a MIDlet of the suite in MicroEmulator without a window and plays it as a player does:
 * keys go through RpgCanvas's own keyPressed and keyReleased, and the game's state is read back.
 */
final class Phone {
    /**
     * Raw key codes that are passed unchanged to RpgCanvas's keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;

    /** Starts the MIDlet and waits for its main menu. */
    static void start(String midlet) throws Exception {
        // The memory RMS keeps saves within this JVM, and the system class loader makes RpgCanvas,
        // Menu and TileMap here the same classes the MIDlet uses, which is what lets the static
        // fields be read.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midlet});
        // Screen 11 is the main menu; if it does not appear within 10 seconds, waitFor throws an
        // AssertionError.
        waitFor("screen", 11, 10000);
        Thread.sleep(500);
    }

    /** Presses and releases a key, then waits until the game has handled it. */
    static void press(int keyCode) throws Exception {
        settle();
        RpgCanvas.instance.keyPressed(keyCode);
        RpgCanvas.instance.keyReleased(keyCode);
        long end = System.currentTimeMillis() + 30000;
        // The game sets pendingKey to -1000 once it has consumed the key. After 30 seconds the
        // loop gives up without failing, and the test's next assertion shows the problem.
        while (num("pendingKey") != -1000 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        settle();
    }

    static void fire() throws Exception {
        action(Canvas.FIRE);
    }

    static void action(int gameAction) throws Exception {
        // getKeyCode turns a game action such as FIRE or RIGHT into the device key code that the
        // canvas expects.
        press(RpgCanvas.instance.getKeyCode(gameAction));
    }

    static void presses(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            action(gameAction);
        }
    }

    /** The game loop picks a key up once it is done with its current step. */
    static void settle() throws InterruptedException {
        Thread.sleep(20);
    }

    static Object get(String field) throws Exception {
        // getDeclaredField finds only fields declared in RpgCanvas itself, and setAccessible lets
        // private fields be read.
        Field f = RpgCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(RpgCanvas.instance);
    }

    static int num(String field) throws Exception {
        Object value = get(field);
        // A Boolean becomes 1 or 0 and any Number becomes its int value; any other type throws
        // ClassCastException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static int at(String field, int index) throws Exception {
        Object array = get(field);
        // Array.getInt widens byte, short, char and int elements, but it throws for boolean[]
        // elements, which is why that case is handled first.
        return array instanceof boolean[] ? (((boolean[]) array)[index] ? 1 : 0) : java.lang.reflect.Array.getInt(array, index);
    }

    static void waitFor(String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // RpgCanvas.instance may still be null while the MIDlet starts, so a missing canvas counts
        // as not yet there and does not fail at once.
        while (RpgCanvas.instance == null || num(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " never became " + value + " (is " + (RpgCanvas.instance == null ? "no canvas" : get(field)) + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Chooses New game on the main menu, waits for the first map and reads its arrival dialog. */
    static void newGame() throws Exception {
        fire();
        waitForMap();
        finishScript();
    }

    /** Waits for a loaded map whose arrival scripts have started. */
    static void waitForMap() throws Exception {
        waitFor("screen", 1, 10000);
        // A second wait for turnStart 0 follows screen 1, because the map screen can show before
        // its arrival scripts have begun.
        waitFor("turnStart", 0, 10000);
        Thread.sleep(400);
    }

    /** Pages through the running script with fire until it ends. */
    static void finishScript() throws Exception {
        // ruleIndex is -1 while no script runs; the cap of 12 fires stops a script that never ends
        // from looping forever.
        for (int i = 0; i < 12 && num("ruleIndex") >= 0; i++) {
            fire();
        }
    }

    /** Walks right from the start, talks to the partner and lets her join. */
    static void joinPartner() throws Exception {
        action(Canvas.RIGHT);
        fire();
        finishScript();
    }

    /** Walks right from row 3 or 4 of the village to its east edge and on to the field. */
    static void toField() throws Exception {
        action(Canvas.DOWN);
        // Walking right stops as soon as the edge's script starts, so the loop does not depend on
        // how far the player starts from the edge.
        for (int i = 0; i < 7 && num("ruleIndex") < 0; i++) {
            action(Canvas.RIGHT);
        }
        finishScript();
        // activeMap 1 is the field that the edge script moves the player to.
        waitFor("activeMap", 1, 5000);
    }

    /** From beside the partner, opens the chest below. */
    static void openChest() throws Exception {
        action(Canvas.DOWN);
        action(Canvas.LEFT);
        action(Canvas.DOWN);
        fire();
        finishScript();
    }

    /** Attacks until the battle is decided. */
    static void fight() throws Exception {
        // The fight stops when the battle screen 2 closes or when the result phase 4 begins, with
        // at most 60 fires.
        for (int i = 0; i < 60 && num("screen") == 2 && num("battlePhase") != 4; i++) {
            fire();
        }
    }

    /** The first record of an RMS store. */
    static byte[] record(String store) throws Exception {
        // With false the store is not created, so opening a store that was never written throws
        // RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // RMS record IDs start at 1, so this is the first record ever added to the store.
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The map the player is on. */
    static TileMap map() throws Exception {
        // The maps array is indexed by activeMap, so this returns whichever map is current when it
        // is called.
        return ((TileMap[]) get("maps"))[num("activeMap")];
    }
}
