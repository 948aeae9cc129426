/*
 * Runs three tests in name order on one MIDlet and one in-memory RMS, because each test starts
 * from the state the one before it left. First, a_ resumes from the system menu, switches the
 * music, saves with the experience past a signed byte, and leaves for the main menu. Next, b_
 * starts a new game to clear that state, then continues the save and checks that every saved value
 * comes back. Last, c_ makes the record store refuse to open and checks that the save is reported
 * as failed, and then it puts the store back.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * NAME_ASCENDING runs a_, b_, c_ in that order, because each of them needs the state the one
 * before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("RPGMIDlet");
    }

    @Test
    public void a_systemMenuResumesSwitchesMusicSavesAndLeaves() throws Exception {
        Phone.newGame();
        Phone.joinPartner();
        Phone.openChest();
        Phone.press(Phone.LEFT_SOFT);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.fire();
        assertEquals(10, Phone.at("equipment", 1));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);

        // The right soft key opens the system menu, screenState 1, whose first row resumes the
        // game.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the system menu", 1, Phone.num("screenState"));
        Phone.fire();
        assertEquals("resumed", 0, Phone.num("screenState"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("music", 16, Phone.num("screenState"));
        boolean sound = RpgCanvas.soundOn;
        Phone.fire();
        assertEquals(!sound, RpgCanvas.soundOn);
        assertEquals(sound ? 0 : 1, Phone.record("sound")[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.num("screenState"));

        // The hero at the experience cap, whose hundreds are past a signed byte.
        ((short[]) Phone.get("stats"))[30] = 14745;
        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("saved, back on the map", 0, Phone.num("screenState"));
        // menuCursor -2 is how the game marks a finished save on the map, and c_ checks -3 for a
        // failed one.
        assertEquals("reported as saved", -2, Phone.num("menuCursor"));
        // A manual save in chapter 0 writes 0 as the first byte, while a chapter change writes 100
        // + chapter, as ChapterTest checks.
        assertEquals("chapter 0, not a chapter start", 0, Phone.record("PrinceRMS")[0]);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.action(Canvas.UP);
        Phone.fire();
        assertEquals("the main menu", 11, Phone.num("screen"));
    }

    @Test
    public void b_continueBringsTheSaveBack() throws Exception {
        // A new game first undoes all of it.
        Phone.newGame();
        // The new game has reset the party to the hero alone, so the values checked below can only
        // come from the save.
        assertEquals(1, Phone.num("partySize"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.action(Canvas.UP);
        Phone.fire();

        Phone.action(Canvas.RIGHT);
        // Now that a save exists, moving right stops at Continue, index 1, where MainMenuTest saw
        // it skipped.
        assertEquals("Continue, now that there is a save", 1, Phone.num("menuIndex"));
        Phone.fire();
        Phone.waitForMap();
        assertEquals(0, Phone.num("chapter"));
        assertEquals(0, Phone.num("activeMap"));
        assertEquals(2, Phone.num("playerX"));
        // The player comes back on the cell where the save was made, row 4 below the partner's old
        // place, and facing is restored too.
        assertEquals(4, Phone.num("playerY"));
        assertEquals(6, RpgCanvas.facing);
        assertEquals(2, Phone.num("partySize"));
        assertEquals("the partner's experience", 0, Phone.at("stats", 31));
        assertEquals(14745, Phone.at("stats", 30));
        assertEquals(1, Phone.at("learnedFlags", 10));
        assertEquals(100, Phone.num("gold"));
        assertEquals(1, Phone.at("itemCounts", 15));
        assertEquals(1, Phone.at("itemCounts", 20));
        assertEquals(10, Phone.at("equipment", 1));
        assertEquals(1, Phone.at("eventFlags", 11));
        assertEquals("the open chest", 9, Phone.map().objTypes[1]);
        assertEquals("the partner gone", 0, Phone.map().objFlags[0]);
        // Continuing does not rerun the map's arrival script, yet the quest name still comes back
        // from the save.
        assertEquals("the arrival dialog is not run again", -1, Phone.num("ruleIndex"));
        assertEquals("\u524d\u5f80\u6771\u908a\u7684\u9053\u8def", Phone.get("questName"));
    }

    @Test
    public void c_aSaveTheStoreRefusesIsNotReportedAsSaved() throws Exception {
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        final RecordStoreManager memory = phone.getRecordStoreManager();
        // The proxy passes every RecordStoreManager call on to the in-memory manager except
        // openRecordStore, which throws RecordStoreFullException, so any save attempt fails.
        phone.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RecordStoreManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openRecordStore")) {
                        throw new RecordStoreFullException();
                    }
                    return method.invoke(memory, args);
                }));
        try {
            Phone.press(Phone.RIGHT_SOFT);
            // From the first row, two rows down is Save, the same row a_ reached after coming back
            // from the music page.
            Phone.presses(Canvas.DOWN, 2);
            Phone.fire();
            assertEquals("back on the map", 0, Phone.num("screenState"));
            assertEquals("reported as failed", -3, Phone.num("menuCursor"));
        } finally {
            // The finally block puts the working store back even if an assertion fails, so later
            // tests in the JVM can save again.
            phone.setRecordStoreManager(memory);
        }
    }
}
