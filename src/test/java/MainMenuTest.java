/*
 * Checks the main menu's own entries on one MIDlet that is started once for the whole class. The
 * entries are: moving along the menu, where Continue is skipped while no save exists; the music
 * switch and what it stores in RMS; and the three-tab About screen with its scrolling text. The
 * test order is not fixed, so each test must end with the cursor back on New game, index 0, just
 * as it started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's own entries; every test starts and ends on it with New game selected. */
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("RPGMIDlet");
    }

    @Test
    public void leftAndRightWrapAndSkipContinueWithoutASave() throws Exception {
        // With no save, moving right from New game jumps from index 0 to 2, passing over Continue
        // at 1.
        Phone.action(Canvas.RIGHT);
        assertEquals("Continue is skipped", 2, Phone.num("menuIndex"));
        Phone.presses(Canvas.RIGHT, 2);
        assertEquals(4, Phone.num("menuIndex"));
        Phone.action(Canvas.RIGHT);
        assertEquals(0, Phone.num("menuIndex"));
        Phone.action(Canvas.LEFT);
        assertEquals(4, Phone.num("menuIndex"));
        Phone.presses(Canvas.LEFT, 2);
        assertEquals(2, Phone.num("menuIndex"));
        Phone.action(Canvas.LEFT);
        assertEquals(0, Phone.num("menuIndex"));
    }

    @Test
    public void musicSwitchIsKeptInRms() throws Exception {
        // Index 2 opens the music screen, 16; each fire flips RpgCanvas.soundOn and writes the new
        // value to the "sound" store.
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        assertEquals(16, Phone.num("screen"));
        // The flag is read first because it may already have been switched, so the checks hold
        // either way.
        boolean before = RpgCanvas.soundOn;
        Phone.fire();
        assertEquals(!before, RpgCanvas.soundOn);
        assertEquals(before ? 0 : 1, Phone.record("sound")[0]);
        Phone.fire();
        assertEquals(before ? 1 : 0, Phone.record("sound")[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, Phone.num("screen"));
        // Left from index 2 goes back to 0, skipping Continue, which puts the cursor back where
        // the class expects it.
        Phone.action(Canvas.LEFT);
    }

    @Test
    public void aboutHasThreeScrollingTabsAndGoesBack() throws Exception {
        // Left twice from 0 goes 0 to 4 to 3, and index 3 opens About, screen 13.
        Phone.presses(Canvas.LEFT, 2);
        Phone.fire();
        assertEquals(13, Phone.num("screen"));
        String[] story = (String[]) Phone.get("wrappedLines");
        Phone.action(Canvas.RIGHT);
        assertEquals(1, Menu.selected);
        assertFalse("the keys tab", story[0].equals(((String[]) Phone.get("wrappedLines"))[0]));
        Phone.action(Canvas.DOWN);
        assertEquals("its text scrolls", 1, Phone.num("listIndex"));
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals("and stops at the top", 0, Phone.num("listIndex"));
        Phone.presses(Canvas.RIGHT, 2);
        assertEquals("three tabs", 2, Menu.selected);
        // On the last tab, pressing down three times leaves listIndex at 0, because its text fits
        // without scrolling.
        Phone.presses(Canvas.DOWN, 3);
        assertEquals("a short tab does not scroll", 0, Phone.num("listIndex"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, Phone.num("screen"));
        // Right twice from index 3 goes 3 to 4 to 0, back to New game.
        Phone.presses(Canvas.RIGHT, 2);
    }
}
