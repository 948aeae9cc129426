/*
 * Runs a whole turn-based role-playing game on a 176 by 208 MIDP canvas: one background thread
 * reads the last key, dispatches it by the screen value to the map, battle, menu and about
 * handlers, and repaints. Nearly all game state lives in static fields that these handlers share,
 * chief among them the stats array (ten slots each for hero, partner and enemy, then two
 * experience totals), item counts, equipment, event flags and the chapter's TileMap array.
 * Chapters load from packed resource streams. Map scripts run as lists of actions that can pause
 * for dialog, shops or battles. Progress, sound and purchase state persist in record stores, and
 * an activation notice appears after a set amount of play.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas and Runnable at once: the constructor starts this object's run on a new thread, and
 * loadChapter starts it again; the started field makes that later run draw the loading animation
 * instead of running the game loop.
 */
public final class RpgCanvas extends Canvas implements Runnable {

    /**
     * Set when a new or saved game is chosen; while it is true, every pass of the main loop adds
     * one idle tick toward the activation notice.
     */
    public boolean loading = false;

    /**
     * Passes of the main loop since a game was started; the activation screen opens on the pass
     * where this equals exactly 200, so it fires once until the next start resets the count.
     */
    public int idleTicks = 0;

    /**
     * Result of the last activation send; only a true value lets the activation screen unlock
     * play.
     */
    public boolean licensed = false;
    /**
     * True while an activation send is in progress; keyPressed drops key presses during it.
     */
    public boolean checking = false;
    public LicenseChecker licensor;
    /**
     * Resource name of the tune to resume; playMusic, showNotify and both sound toggles restart
     * whatever name is stored here.
     */
    public String musicFile = "menu.mid";

    /**
     * Becomes 1 at the end of loadChapter; paintLoading leaves the loading screen only once this
     * is 1 and the bar is full.
     */
    private byte loadStage;
    /**
     * Set by a defeat; keeps the defeat message on the battle screen until the result is
     * confirmed, which then returns to the main menu.
     */
    private boolean princeDead = false;
    /**
     * Set when a chosen skill costs more magic than the actor has; the next key only clears it.
     */
    private boolean magicLow = false;
    /**
     * How many wide glyphs fit in 146 pixels; drawMessage wraps any text longer than this, and
     * dialog paging counts two such lines per page.
     */
    public static byte charsPerLine;
    private static String[] aboutTabs = {"\u7c21\u4ecb", "\u64cd\u4f5c", "\u95dc\u65bc"};
    private static String[] aboutTexts = {"\u96f7\u7279\u7684\u7236\u89aa\u548c\u6bcd\u540e\u70ba\u4e86\u570b\u5bb6\uff0c\u70ba\u4e86\u4eba\u6c11\u751f\u6d3b\u5e78\u798f\uff0c\u5df2\u7d93\u6230\u6b7b\uff0c\u96f7\u7279\u8eab\u8ca0\u6062\u5fa9\u738b\u570b\u7684\u91cd\u4efb\uff0c\u800c\u73fe\u5728\u96f7\u7279\u4e5f\u88ab\u5a01\u8105\u8d70\u5411\u6b7b\u4ea1\u7684\u9053\u8def\uff0c\u5f9e\u842c\u4e08\u6df1\u6df5\u7684\u5c71\u5d16\u8df3\u4e0b\u53bb\uff0c\u96f7\u7279\u662f\u6b7b\u662f\u6d3b\uff0c\u771f\u7684\u96e3\u4ee5\u60f3\u50cf\u3002",
            "\u65b9\u5411\u9375\u548c2/4/6/8\u9375:\n    \u63a7\u5236\u4e3b\u89d2\u79fb\u52d5\u65b9\u5411\u4ee5\u53ca\u529f\u80fd\u8868\u7684\u6efe\u52d5\u3002\n\u53f3\u8edf\u9375:\n    \u78ba\u8a8d\u9375\u3002\u904a\u6232\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52d5\u6642\uff0c\u5f48\u51fa\u904a\u6232\u7cfb\u7d71\u529f\u80fd\u8868\u3002\n\u5de6\u8edf\u9375:\n    \u8fd4\u56de\u9375\u3002\u904a\u6232\u88cf\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52d5\u6642\uff0c\u5f48\u51fa\u904a\u6232\u5287\u60c5\u83dc\u55ae\u3002\n\u5c0e\u822a\u4e2d\u9375\u548c5\u9375:\n    \u78ba\u8a8d\u9375\u3002\u904a\u6232\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52d5\u6642\uff0c\u89f8\u767c\u5c0d\u8a71\u5287\u60c5\u3002",
            "\u958b\u767c(\u4ee3\u7406)\u5ee0\u5546:\n                             "};
    /**
     * Lines of the about tab being shown, rebuilt whenever the tab changes and set to null when
     * the about screen closes.
     */
    private String[] wrappedLines;
    /**
     * Error text wrapped once in the constructor, so paintError only draws it.
     */
    private String[] errorLines;
    /**
     * Reused for the splash logo, the main menu background and the loading backdrop; released when
     * the map screen handles its first key.
     */
    private Image menuImage;
    /**
     * Vertical strip of main menu entries, drawn through a clip window by paint.
     */
    private Image iconImage;
    /**
     * One TileMap per map of the current chapter, created by loadChapter; activeMap indexes the
     * one on screen.
     */
    private static TileMap[] maps;
    private static byte activeMap;
    public static SpriteSheet uiSheet;
    /**
     * Enemy sprites of the current chapter, replaced by loadChapter.
     */
    private static SpriteSheet battleSheet;
    /**
     * Player cell on the active map; stored as bytes in the chapter file and the save record.
     */
    public byte playerX;
    public byte playerY;
    /**
     * Player cell as it stood after the last finished move; conditionsMet tests events only while
     * this matches playerX and playerY.
     */
    public static byte anchorX;
    public static byte anchorY;
    /**
     * Even values 0, 2, 4 and 6 are standing poses facing left, up, right and down; the odd value
     * just above each is the walking pose drawn during a step.
     */
    public static byte facing;
    /**
     * Number of maps in the chapter, read from the event stream; saveGame and loadGame walk
     * exactly this many maps.
     */
    private static byte mapCount;
    /**
     * Cell in front of the player when FIRE was pressed, matched by condition kind 3; all three
     * trigger fields go back to -1 as soon as an event fires, so one press starts at most one
     * script.
     */
    private static byte triggerX;
    private static byte triggerY;
    /**
     * Id of the enemy just fought, matched by condition kind 5 so a script can follow a battle.
     */
    private static byte triggerId;
    /**
     * Current quest text, set by script action 19 and saved as its own record.
     */
    private static String questName;
    /**
     * The cached fields are reset to -1 by loadChapter, and cachedLayer also by startBattle and
     * the script actions that change objects.
     */
    public static byte cachedCellX;
    public static byte cachedCellY;
    public static byte cachedLayer;
    /**
     * True for the first pass after a chapter load or map switch; condition kind 1 passes only
     * then, and handleInput runs the map logic with no key while it is set so entry events fire by
     * themselves.
     */
    private static boolean turnStart;
    /**
     * Sub-state of the map screen: 0 walking, 1 system menu, 2 game menu, 3 status, 4 item list, 5
     * item use or equip, 6 skills, 7 heal target, 8 quest, 9 shop, 10 item detail, 11 equipment,
     * 16 music.
     */
    private static byte screenState;
    /**
     * Index of the event script in progress on the active map, or -1; while it is 0 or more the
     * map ignores movement and keys only advance the script.
     */
    public byte ruleIndex;
    /**
     * Position of the next action within that script.
     */
    public static byte ruleStep;
    /**
     * 1 or 2; with 2 the partner appears in menus, battle turns and target choices.
     */
    private static byte partySize;
    /**
     * Reused: the page of the dialog line being shown, and the character (0 hero, 1 partner)
     * chosen in the item screen.
     */
    public static byte subCursor;
    /**
     * Offsets 0 to 9 belong to the hero, 10 to 19 to the partner and 20 to 29 to the enemy; in
     * each block 0 is level, 1 and 2 max and current hit points, 3 and 4 max and current magic, 5
     * and 6 physical attack and defense, 7 and 8 magic attack and defense, and 9 the value behind
     * dodge and critical chances. Slots 30 and 31 hold hero and partner experience.
     */
    private static short[] stats = new short[32];
    /**
     * Steps since the last battle or map change; a battle is possible only when it beats a random
     * 0 to 5, so after a reset to -5 the sixth step is the first that can start one and from the
     * eleventh every step does.
     */
    private static byte stepCounter = 0;
    /**
     * Starting values that resetGame copies into stats 0 to 19, in the same per-character layout.
     */
    private static byte[] initialStats = {1, 50, 50, 40, 40, 15, 10, 50, 10, 30, 1, 40, 40, 60, 60, 65, 20, 115, 100, 25};
    /**
     * Cursor of the current menu; in the shop it holds the shop category, in the status and skill
     * screens the character shown, and while saving -1, -2 or -3 to pick the progress message.
     */
    private static byte menuCursor;
    /**
     * Row under the cursor in the item, skill, shop and about lists.
     */
    private static byte listIndex;
    /**
     * Current chapter; the chapter-end action saves and loads the next one, up to 7.
     */
    private static byte chapter;
    /**
     * Item or skill id under the cursor in the map menus.
     */
    private static byte selectedItem;
    private static byte skillTarget;
    /**
     * 1 while the chapter-end autosave runs, so the map shows a saving message.
     */
    private static byte savingFlag;
    /**
     * 1 when the item detail screen was opened from a shop list, 0 when opened from the battle
     * item list; it decides where the detail screen returns.
     */
    private static byte shopMode;
    private static byte itemId;
    private static byte menuIndex;
    /**
     * 0 means no fade; 1 to 4 blacken 2 to 8 lines of every 8-line band, so 4 is a fully dark
     * screen.
     */
    private static byte fadeSteps = 0;
    /**
     * Script flags; 0 to 9 survive into later chapters, while loadChapter clears 10 to 63 and
     * resetGame clears 0 to 9.
     */
    private static boolean[] eventFlags = new boolean[64];
    /**
     * Number held of each item id, kept at most 99 by shops and scripts; id 0 is the empty
     * equipment slot.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Item ids worn: 0 to 2 are the hero's slots for item categories 0, 1 and 2, and 3 to 5 the
     * partner's.
     */
    private static byte[] equipment = new byte[6];
    public static boolean active = true;
    /**
     * Kept at most 9999 by shop sales and battle rewards, which also fits the two save bytes that
     * store it.
     */
    private static short gold;
    /**
     * Item ids shown by the current inventory or shop list.
     */
    private static byte[] listItems;
    /**
     * 1 marks a learned skill; ids 1 to 6 are the hero's and 7 to 13 the partner's, the ranges
     * every skill list scans.
     */
    private static byte[] learnedFlags = new byte[14];
    /**
     * Each entry is the sum of the two before it; levelUpCharacter scales its gains by the ratio
     * of the entries for the old and new level.
     */
    private static final short[] growthTable = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
            6765, 10946, 17711};
    /**
     * Item id ranges of the four categories plus the sell list at index 4; inventory lists use the
     * end id inclusive, while paintList excludes it for shop lists.
     */
    private byte[] categoryStart = {1, 9, 15, 20, 1};
    private byte[] categoryEnd = {8, 14, 19, 29, 30};
    /**
     * Titles of shop categories 0 to 4, indexed by the shop's menuCursor.
     */
    private String[] shopTitles = {"\u8cfc\u8cb7\u6b66\u5668", "\u8cfc\u8cb7\u8863\u670d", "\u8cfc\u8cb7\u98fe\u54c1",
            "\u8cfc\u8cb7\u85e5\u6c34", "\u51fa\u552e\u7269\u54c1"};
    /**
     * Indexed by item id; id 0 names the empty slot.
     */
    private static String[] itemNames = {"\u7121", "\u6728\u528d", "\u9435\u528d", "\u767d\u9280\u5315\u9996",
            "\u9ec3\u91d1\u5315\u9996", "\u5224\u5b98\u4e4b\u528d", "\u662d\u96ea\u4e4b\u528d", "\u738b\u8005\u528d",
            "\u5e1d\u738b\u4e4b\u528d", "\u666e\u901a\u79ae\u670d", "\u9285\u76d4\u7532", "\u767d\u9280\u93a7\u7532",
            "\u5224\u5b98\u5957\u88dd", "\u662d\u96ea\u5957\u88dd", "\u5e1d\u738b\u5957\u88dd",
            "\u7279\u62c9\u6212\u6307", "\u53f2\u58a8\u5f97\u6212\u6307", "\u4f69\u5229\u65af\u9805\u93c8",
            "\u8f1d\u80af\u9805\u93c8", "\u827e\u65af\u9732\u6212\u6307", "\u6b62\u8840\u8349",
            "\u5c0f\u74f6\u7898\u9152", "\u5927\u74f6\u7898\u9152", "\u718a\u81bd\u4e38", "\u5c0f\u8208\u596e\u4e38",
            "\u4e2d\u8208\u596e\u4e38", "\u5deb\u5e2b\u7684\u98f2\u6599", "\u5361\u5361\u56e0", "\u4eba\u53c3\u738b",
            "\u767e\u5e74\u9748\u829d"};
    /**
     * Text shown in the item detail panel, wrapped to the panel width when drawn.
     */
    private static String[] itemDescriptions = {"",
            "\u6728\u982d\u524a\u88fd\u6210\u7684\u528d,\u7df4\u7fd2\u528d\u8853\u4f7f\u7528\u3002\u653b\u64ca\u529b+3",
            "\u9752\u9435\u6253\u9020\uff0c\u5df2\u53ef\u7a31\u4e4b\u70ba\u528d\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u64ca\u529b+5",
            "\u934d\u6709\u767d\u9280\u7684\u5315\u9996,\u80fd\u523a\u7a7f\u9285\u93a7\u7532\u3002\u653b\u64ca\u529b+10",
            "\u934d\u6709\u9ec3\u91d1\u7684\u5315\u9996,\u80fd\u523a\u7a7f\u9280\u93a7\u7532\u3002\u653b\u64ca\u529b+15",
            "\u8ecd\u4e8b\u5c07\u9818\u4f69\u5e36\u7684\u6b66\u5668,\u5341\u5206\u92d2\u5229\u3002\u653b\u64ca\u529b+25",
            "\u570b\u738b\u6388\u4e88\u5fe0\u8aa0\u7684\u5927\u5c07\u4f69\u528d,\u860a\u6db5\u5f37\u5927\u7cbe\u795e\u529b\u91cf\u3002\u653b\u64ca\u529b+30\uff0c\u654f\u6377-3",
            "\u5967\u6ecb\u570b\u738b\u4f69\u5e36\u7684\u6b66\u5668,\u92d2\u5229\u7121\u6bd4\u524a\u9435\u5982\u6ce5\u3002\u653b\u64ca\u529b+20\uff0c\u654f\u6377+5",
            "\u570b\u738b\u4f69\u5e36\u7684\u6b66\u5668,\u5177\u6709\u795e\u8056\u529b\u91cf\u3002\u653b\u64ca\u529b+47",
            "\u5e73\u6c11\u7a7f\u7684\u8863\u670d\u3002\u9632\u79a6\u529b+3(\u4e3b\u89d2\u521d\u59cb)",
            "\u9285\u88fd\u6210\u7684\u93a7\u7532,\u5805\u786c\u4f46\u7f3a\u5341\u5206\u6c89\u91cd\u3002\u9632\u79a6\u529b+7",
            "\u93a7\u7532\u5916\u6709\u5c64\u934d\u9280,\u9583\u9583\u767c\u5149\u3002\u9632\u79a6\u529b+13",
            "\u8ecd\u968a\u9996\u9818\u8eab\u7a7f\u7684\u93a7\u7532,\u5a01\u56b4\u800c\u6709\u865f\u53ec\u529b\u3002\u9632\u79a6\u529b+22",
            "\u81f3\u6b7b\u90fd\u6548\u5fe0\u4e8e\u570b\u738b\u7684\u5927\u5c07\u6240\u7a7f\u76d4\u7532,\u898b\u8b49\u4e86\u5fe0\u8aa0\u3002\u9632\u79a6\u529b+30\uff0c\u9b54\u9632+5",
            "\u570b\u738b\u8eab\u62ab\u7684\u93a7\u7532,\u5177\u6709\u795e\u8056\u529b\u91cf\u4fdd\u8b77\u3002\u9632\u79a6\u529b+25\uff0c\u9b54\u9632+15 \u654f\u6377+10",
            "\u6c92\u6709\u4efb\u4f55\u5bf6\u77f3\u9472\u5d4c\uff0c\u4f46\u537b\u64c1\u6709\u8457\u7f8e\u9e97\u82b1\u7d0b\u7684\u6212\u6307\u3002 \u9632\u79a6\u529b+2",
            "\u6212\u6307\u4e0a\u9472\u6709\u4e00\u9846\u7d05\u8272\u5bf6\u77f3\uff0c\u662f\u4e00\u9846\u5f88\u5927\u9762\u7a4d\u7684\u6212\u6307\u3002\u654f\u6377+10",
            "\u5927\u578b\u7684\u7149\u589c\u4e26\u4e14\u5728\u7576\u4e2d\u9472\u6709\u8457\u8a31\u591a\u4e0d\u540c\u7a2e\u985e\u7684\u5bf6\u77f3\u3002\u9632\u79a6\u529b+9\uff0c\u9b54\u9632+6",
            "\u76f8\u7576\u8c6a\u83ef\u7684\u9805\u93c8\u85cd\u8272\u7684\u5bf6\u77f3\u4e2d\u96b1\u85cf\u8457\u5de8\u5927\u7684\u9b54\u529b\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
            "\u4e0a\u9762\u6709\u9472\u5d4c\u8457\u4e00\u9846\u5f88\u5927\u7684\u9ed1\u8272\u5bf6\u77f3,\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
            "\u68ee\u6797\u4e2d\u7684\u8349,\u6577\u5728\u50b7\u53e3\u4e0a\u80fd\u6b62\u4f4f\u6d41\u8840\u3002\u55ae\u4eba\u751f\u547d\u503c+10",
            "\u6d88\u6bd2\u6b62\u8840\u6b62\u75db\u7684\u85e5\u6c34\u3002\u55ae\u4eba\u751f\u547d+20",
            "\u6d88\u6bd2\u6b62\u8840\u6b62\u75db\u7684\u85e5\u6c34\u3002\u55ae\u4eba\u751f\u547d+50",
            "\u718a\u81bd\u88fd\u6210,10\u500b\u718a\u81bd\u624d\u80fd\u88fd\u4f5c\u51fa\u4e00\u7c92\u3002\u55ae\u4eba\u751f\u547d\u5168\u6eff",
            "\u5403\u4e86\u53ef\u4ee5\u4f7f\u7cbe\u795e\u8655\u65bc\u8208\u596e\u72c0\u614b\u800c\u63d0\u9ad8\u6230\u9b25\u529b\u3002\u55ae\u4eba\u6cd5\u529b\u503c+10",
            "\u5403\u4e86\u53ef\u4ee5\u4f7f\u7cbe\u795e\u8655\u65bc\u8208\u596e\u72c0\u614b\u800c\u63d0\u9ad8\u6230\u9b25\u529b\u3002\u55ae\u4eba\u6cd5\u529b\u503c+20",
            "\u795e\u79d8\u7684\u85e5\u6c34,\u50b3\u8aaa\u5deb\u5e2b\u628a\u5b83\u505a\u70ba\u98f2\u6599\u3002\u55ae\u4eba\u6cd5\u529b\u503c+40",
            "\u4e00\u65e6\u670d\u7528\u4fbf\u7cbe\u795e\u5927\u9707,\u4f46\u662f\u9577\u671f\u904e\u6e21\u4f7f\u7528\u6703\u5c0e\u81f4\u7cbe\u795e\u5206\u88c2\u3002\u55ae\u4eba\u6cd5\u529b\u503c\u5168\u6eff",
            "\u96e3\u5f97\u4e00\u898b\u4e4b\u6ecb\u88dc\u826f\u85e5\u3002\u55ae\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
            "\u767e\u5e74\u4e00\u5f97\u4e4b\u56de\u5fa9\u8056\u85e5\uff0c\u4e16\u4e0a\u4e26\u7121\u5e7e\u500b\u3002\u55ae\u4eba\u751f\u547d\u503c\u5168\u6eff\uff0c\u6cd5\u529b\u503c\u5168\u6eff"};
    private String[] battleCommands = {"\u653b\u64ca", "\u6280\u80fd", "\u7269\u54c1", "\u96e2\u958b"};
    /**
     * Indexed by skill id; shown in the battle title box while the skill acts.
     */
    private static String[] skillNames = {"", "\u731b\u523a", "\u596e\u529b\u4e00\u64ca", "\u98a8\u6372\u6b98\u96f2",
            "\u6012\u706b\u528d", "\u9cf3\u51f0\u65ac", "\u7cbe\u795e\u4e00\u64ca", "\u795e\u6756",
            "\u9a5a\u5929\u4ed7", "\u9cf3\u51f0\u4ed7", "\u795e\u5149", "\u8056\u5149", "\u7cbe\u795e\u4e4b\u5149",
            "\u751f\u547d\u4e4b\u5149", "\u7121\u6839\u6c34", "\u5bd2\u51b0\u8a23", "\u8449\u821e\u8853",
            "\u65e5\u6708\u7121\u5149", "\u6c34\u6df9\u4e03\u8ecd", "\u4e09\u6627\u771f\u706b",
            "\u6b98\u91d1\u788e\u7389", "\u9435\u6a39\u958b\u82b1", "\u5929\u5730\u7121\u7528",
            "\u9435\u6a39\u958b\u82b1", "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u9748\u722a",
            "\u72c2\u6d6a\u8972", "\u9b54\u7130\u6c23"};
    /**
     * Buy price per item id; selling pays half, rounded down.
     */
    private static short[] prices = {0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150,
            400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    // Stat bonuses of each item, packed into bit fields
    private static int[] packedItemBonuses = {0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760,
            -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728,
            1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
    /**
     * Width in pixels of the loading bar; grows by 4 per paint and reaches 112, the inner width of
     * its panel, after 28 paints.
     */
    private int loadProgress;
    private boolean blinkToggle;
    /**
     * Set on every handled key; while false, an idle battle screen repaints only the party panel.
     */
    private boolean redrawNeeded = true;
    private int[][] anchorPoints = {{26, 1}, {1, 45}, {24, 50}, {48, 46}};
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Row height used by most lists and by drawMessage.
     */
    public static int lineHeight = font.getHeight();
    /**
     * Menus center a panelWidth by panelHeight box in the 176 by 208 screen, which puts their
     * origin at (13, 29).
     */
    public static int panelWidth = 150;
    public static int panelHeight = 150;
    /**
     * Saved in the sound store; read at startup and after loading a game, and defaulting to on
     * when the store is missing.
     */
    public static boolean soundOn;
    /**
     * The one shared music player; playSong replaces it, stopMusic closes it.
     */
    public static Player player;
    public static Image backBuffer;
    public static Image frameBuffer;
    /**
     * False until the first run; later runs of this Runnable serve only the loading animation.
     */
    private boolean started;
    /**
     * Ends the main loop in run, which then destroys the MIDlet.
     */
    private boolean exitRequested;
    public static RpgCanvas instance;
    /**
     * Battle backdrop of the active map, set by prepareMapTiles.
     */
    public Image battleBackground;
    /**
     * Drawn in the menu corner once the game is purchased.
     */
    public Image overlayImage = null;
    /**
     * Width of one wide glyph; the notice widths below assume every character of the notices has
     * this width.
     */
    public static final int glyphWidth = font.charWidth('\u53e3');
    public String chargeNotice = "\u672c\u6b21\u64cd\u4f5c\u53d1\u90012\u6761\u77ed\u4fe1,\u6bcf\u6761\u6536\u8d39\u4eba\u6c11\u5e012\u5143.";
    public String freeNotice = "\u6b64\u540e\u53ef\u6c38\u4e45\u514d\u8d39\u8fdb\u884c\u6e38\u620f\uff01";
    /**
     * Pixel lengths of the two scrolling notices; they set where the second notice starts and when
     * the scroll wraps.
     */
    public int smsWidth = chargeNotice.length() * glyphWidth;
    public int freeWidth = freeNotice.length() * glyphWidth;
    /**
     * Activation sends that succeeded while no unlock was granted; see the activation handler in
     * handleInput.
     */
    public int trialCount = 0;
    public boolean purchased = false;
    /**
     * How far the activation notices have scrolled left, advanced 5 pixels per main loop pass.
     */
    public int scrollOffset = 0;
    private byte[] skillList;
    /**
     * Magic power factor per skill id; 0 for the physical skills 1 to 3 and the healing skills 10
     * to 13, which take other paths in applySkill.
     */
    private static final byte[] skillMultipliers = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2,
            2, 3};
    /**
     * Magic cost per skill id; id 0, the plain attack, is free.
     */
    private static final byte[] skillCosts = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50,
            80, 90, 70, 40, 50, 40, 45, 100};
    /**
     * Skill an enemy id may use on its turn instead of a plain attack; 0 means it only attacks.
     */
    private static final byte[] enemySkills = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    /**
     * Per enemy id, four bytes from high to low fill enemy stats 20, 21 (copied to 22), 23 (copied
     * to 24) and 25.
     */
    private static final int[] packedEnemyStatsA = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
            125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
            245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
            127285052, 179587920, 248008851, 264786067, 351782844};
    /**
     * Per enemy id, four bytes from high to low fill enemy stats 26, 27, 28 and 29; negative
     * entries only have the top bit set, which the shift and mask keep as a value up to 255.
     */
    private static final int[] packedEnemyStatsB = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407,
            1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
            -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
            -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    /**
     * Experience each fighting character gains from a win against this enemy id.
     */
    private static final short[] expReward = {0, 12, 12, 12, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88,
            100, 222, 111, 365, 150, 666, 47, 88, 100, 120, 1000};
    /**
     * Per enemy id: divided by 320 it gives the gold won, and its remainder modulo 32 gives the
     * item id that may drop.
     */
    private static final short[] goldReward = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800,
            5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606,
            32013};
    /**
     * Experience total needed to reach each level; checkLevelUps reads the entry for level + 1.
     */
    private static final short[] levelThresholds = {0, 0, 21, 62, 124, 440, 774, 988, 1500, 2000, 3000, 4000, 5000, 6000, 7000,
            8000, 9000, 10000, 12000, 15000, 19000, 25000, 30000};
    private static byte enemyId;
    /**
     * 0 when the hero fights alone, 1 when the partner fights too; it is also the highest party
     * index that acts before the enemy.
     */
    private static byte battleMode;
    private static byte battleSprite;
    /**
     * -1 while an action animates, 0 command choice, 1 skill list, 2 item list, 3 target choice, 4
     * result.
     */
    private static byte battlePhase;
    /**
     * Command under the cursor: 0 attack, 1 items, 2 flee, 3 skills, wrapping at both ends.
     */
    private static byte battleCursor;
    /**
     * Skill id whose name the title box shows while it acts, 0 for none.
     */
    private static byte lastAction;
    /**
     * Which number to show, or -1: target times 3, plus 0 for damage, 1 for hit point gain or 2
     * for magic gain; slots 0 to 2 are drawn over the hero, 3 to 5 over the partner and 6 and up
     * over the enemy.
     */
    private static byte damageSlot;
    /**
     * Party member whose panel is shown; during target choice it is the chosen target.
     */
    private static byte actorTurn;
    /**
     * Set by paintBattle from the list cursor: a skill id, or the negated item id when the item
     * list is open.
     */
    private static byte selectedSkill;
    /**
     * Whose turn it is: 0 hero, 1 partner, 2 enemy.
     */
    private static byte activeActor;
    /**
     * 0 win, 1 defeat, 2 fled; picks the text paintBattle shows in the result phase.
     */
    private static byte resultType;
    /**
     * 1 moves the enemy sprite 48 pixels right while a physical attack targets the partner.
     */
    private static byte shiftX;
    /**
     * Cursor in the battle skill or item list, clamped to the list by paintBattle.
     */
    private static byte choiceCursor;
    private static byte lastTarget;
    /**
     * UI frame of the magic effect drawn over the enemy, 0 for none.
     */
    private static byte effectFrame;
    /**
     * Pose offset per actor during an action: 0 idle, 1 attack, 2 skill; used only while
     * battlePhase is negative.
     */
    private static byte[] actorAnim = {0, 0, 0};
    private static short damageValue;
    private static String[] resultLines;
    private static byte resultCount;
    /**
     * Colors for damage, hit point gain and magic gain, picked by damageSlot modulo 3.
     */
    private static final int[] damageColors = {13369344, 52224, 204};
    /**
     * Set when the partner falls; confirming the result brings the partner back with at least 1
     * hit point.
     */
    private boolean revivePending;
    /**
     * Last key received, or -1000 for none; the main loop handles it each pass and clears it only
     * once the key is released, so held movement keys repeat.
     */
    private static int pendingKey = -1000;
    private static boolean keyIdle;
    /**
     * Top-level screen: 1 map, 2 battle, 11 main menu, 12 splash, 13 about, 14 loading, 15 error,
     * 16 music, 127 activation notice.
     */
    private static byte screen;
    /**
     * Ticks of the splash phase in run, at 100 ms each.
     */
    private static byte introTicks;
    private static Random random = new Random();
    public RecordStore smsStore;

    /**
     * Sets up the full-screen canvas and shared buffers, sizes text lines, shows the splash logo
     * and reads the sound setting; the final thread start runs the intro and then the main loop.
     */
    public RpgCanvas() {
        licensor = LicenseChecker.getInstance();
        setFullScreenMode(true);
        instance = this;
        backBuffer = Image.createImage(176, 208);
        frameBuffer = Image.createImage(176, 208);
        if (font.charWidth('\u4e2d') != 0) {
            // E.g. a 12-pixel glyph gives 146 / 12 = 12 characters per line; the zero check avoids
            // a division by zero, falling back to 12.
            charsPerLine = (byte) (146 / font.charWidth('\u4e2d'));
        } else {
            charsPerLine = 12;
        }
        screen = 12;
        errorLines = wrapText("\u672c\u904a\u6232\u9700\u8981\u901a\u904eGPRS\u7db2\u8def\u4e0b\u8f09\u8cc7\u6e90\u3002\u5982\u679c\u8cc7\u6e90\u4e0b\u8f09\u5931\u6557\uff0c\u5247\u53ef\u80fd\u662f\u7531\u65bc\u60a8\u7684\u7db2\u8def\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5617\u8a66\u6216\u5728\u7db2\u8def\u901a\u66a2\u6642\u518d\u8a66",
                152, font, '\n');
        menuImage = loadImage("/logo0.png");
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            soundOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        new Thread(this).start();
    }

    /**
     * Puts a fresh party into its starting state: the hero alone with skill 1, no items or
     * equipment, 50 gold, base stats and zero experience. Only event flags 0 to 9 are cleared here
     * because loadChapter clears the rest.
     */
    private void resetGame() {
        partySize = 1;

        for (int idx = learnedFlags.length - 1; idx >= 0; idx--) {
            learnedFlags[idx] = 0;
        }

        learnedFlags[1] = 1;

        for (int idx = 9; idx >= 0; idx--) {
            eventFlags[idx] = false;
        }

        for (int idx = itemCounts.length - 1; idx >= 0; idx--) {
            itemCounts[idx] = 0;
        }

        for (int idx = equipment.length - 1; idx >= 0; idx--) {
            equipment[idx] = 0;
        }

        gold = 50;

        for (int idx = 19; idx >= 0; idx--) {
            stats[idx] = initialStats[idx];
        }

        // Starting hit points become 80 instead of the 50 in initialStats.
        stats[1] = 80;
        stats[2] = 80;
        stats[30] = 0;
        stats[31] = 0;
    }

    /**
     * Loads the purchase overlay and the UI sprite sheet once at startup; a read failure leaves
     * them unset without notice.
     */
    private void loadUiImages() {
        try {
            this.loading = false;
            this.overlayImage = Image.createImage("/zb.png");
            uiSheet = new SpriteSheet(1, getClass().getResourceAsStream("/ui.png"), 176, 208);
        } catch (IOException e) {
        }
    }

    /**
     * Switches to the loading screen and starts a second run of this Runnable to animate it, then
     * reads the chapter's event, tile and battle streams in that order. Chapters above 7 come over
     * HTTP through openResource, lower ones from the application's resources; any read failure
     * propagates as IOException and callers show the error screen. It ends by resetting cursors
     * and script state and setting loadStage, which lets paintLoading move on to the map.
     */
    private void loadChapter(byte chapterNo) throws IOException {
        chapter = chapterNo;
        TileMap.mapSheet = null;
        screen = 14;
        // The loading screen must be painted before the thread starts and the slow reads below
        // begin.
        this.repaint();
        this.serviceRepaints();
        new Thread(this).start();
        savingFlag = 0;
        InputStream eventStream;
        if (chapterNo > 7) {
            eventStream = openResource("event" + chapterNo + ".png");
        } else {// jar内资源调用
            eventStream = getClass().getResourceAsStream("/event" + chapterNo + ".png");
        }
        // Event stream layout as read here: two skipped bytes, the map count, each map's data read
        // by TileMap.load, then the player's start cell.
        eventStream.skip(2L);
        mapCount = (byte) eventStream.read();
        triggerX = -1;
        triggerY = -1;
        triggerId = -1;
        questName = "\u7121\u4efb\u52d9";
        maps = new TileMap[mapCount];

        for (byte idx = 0; idx < mapCount; idx++) {
            maps[idx] = new TileMap();
            maps[idx].load(eventStream, idx);
        }

        playerX = (byte) eventStream.read();
        anchorX = playerX;
        playerY = (byte) eventStream.read();
        anchorY = playerY;
        // Chapter 0 starts the camera at cell (3, 3) instead of on the player.
        if (chapterNo == 0) {
            maps[0].cellX = 3;
            maps[0].cellY = 3;
        } else {
            maps[0].cellX = playerX;
            maps[0].cellY = playerY;
        }

        facing = 0;
        eventStream.close();
        InputStream resource;
        if (chapterNo > 7) {
            resource = openResource("resource" + chapterNo + ".png");
        } else {
            resource = getClass().getResourceAsStream("/resource" + chapterNo + ".png");
        }

        activeMap = 0;
        TileMap.mapSheet = new SpriteSheet(0, resource, 176, 208);

        // Flags 10 and up belong to one chapter; lower ones carry over.
        for (int idx = 10; idx < eventFlags.length; idx++) {
            eventFlags[idx] = false;
        }

        resource.close();

        InputStream battleStream;
        if (chapterNo > 7) {
            battleStream = openResource("battle" + chapterNo + ".png");
        } else {
            battleStream = getClass().getResourceAsStream("/battle" + chapterNo + ".png");
        }

        battleSheet = new SpriteSheet(1,
                battleStream,
                176,
                208);
        battleStream.close();

        // Needs the tile sheet created just above, so it comes after the resource stream is read.
        prepareMapTiles(0);
        menuCursor = 0;
        listIndex = 0;
        screenState = 0;
        ruleIndex = -1;
        ruleStep = -1;
        subCursor = -1;
        cachedCellX = -1;
        cachedCellY = -1;
        cachedLayer = -1;
        // -1 rather than -5, so in a new chapter a random battle becomes possible from the second
        // step.
        stepCounter = -1;
        // Lets the first key-less pass of the main loop fire entry events.
        turnStart = true;
        loadStage = 1;
    }

    /**
     * Frees every frame of the chapter tile sheet, then loads only those the given map needs: one
     * frame per ground kind found in the low three bits of its tiles and one per object type
     * placed on it. It also picks the map's battle background, so it has to run whenever activeMap
     * changes.
     */
    private void prepareMapTiles(int mapIdx) {
        TileMap ev = maps[mapIdx];
        int tileCount = TileMap.mapSheet.frameCount();
        byte[] useCount = new byte[tileCount];
        byte[] tileIds = new byte[tileCount];

        for (byte idx = 0; idx < useCount.length; idx++) {
            tileIds[idx] = idx;
            TileMap.mapSheet.releaseFrame(idx);
        }

        // Ground kinds occurring in the map (low three bits of each tile)
        boolean[] used = new boolean[8];

        for (byte row = 0; row < ev.width; row++) {
            for (byte col = 0; col < ev.height; col++) {
                used[ev.tiles[row][col] & 7] = true;
            }
        }

        // Only kinds 0 to 6 get a frame here; kind 7 is never loaded.
        for (byte kind = 0; kind < 7; kind++) {
            if (used[kind]) {
                TileMap.mapSheet.loadFrame(kind);
            }
        }

        for (byte idx = 0; idx < ev.objectCount; idx++) {
            // Object types at or past the sheet's frame count are skipped instead of indexed.
            if (ev.objTypes[idx] < useCount.length) {
                ++useCount[ev.objTypes[idx]];
            }
        }

        for (byte idx = 0; idx < useCount.length; idx++) {
            if (useCount[idx] > 0) {
                TileMap.mapSheet.loadFrame(tileIds[idx]);
            }
        }
        battleBackground = SpriteSheet.battleBackgrounds.getImage(maps[mapIdx].battleBackgroundFrame);
    }

    /**
     * Interprets one key (a game action, a soft-key code, or -1000 for none) on the map screen
     * according to screenState. Movement, random battles and event checks happen only while no
     * script runs; while a script waits, keys only advance it.
     */
    private void handleGameKey(int key) {
        switch (screenState) {
            // 地图
            case 0:
                if (ruleIndex < 0) {
                    int moved = 0;
                    switch (key) {
                        case -22:
                            screenState = 1;
                            menuCursor = 0;
                            break;
                        case -21:
                        case -7:
                            screenState = 2;
                            menuCursor = 0;
                            break;
                        // Every move draws the walking pose for 200 ms, then the standing pose; a
                        // blocked move still turns the player.
                        case UP:
                            if (maps[activeMap].isWalkable(playerX, playerY - 1)) {
                                playerY--;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 3;
                            maps[activeMap].cellX = playerX;
                            maps[activeMap].cellY = playerY;
                            repaintAndWait(200);
                            facing = 2;
                            anchorY = playerY;
                            break;
                        case LEFT:
                            if (maps[activeMap].isWalkable(playerX - 1, playerY)) {
                                playerX--;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 1;
                            maps[activeMap].cellX = playerX;
                            maps[activeMap].cellY = playerY;
                            repaintAndWait(200);
                            facing = 0;
                            anchorX = playerX;
                            break;
                        case RIGHT:
                            if (maps[activeMap].isWalkable(playerX + 1, playerY)) {
                                playerX++;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 5;
                            maps[activeMap].cellX = playerX;
                            maps[activeMap].cellY = playerY;
                            repaintAndWait(200);
                            facing = 4;
                            anchorX = playerX;
                            break;
                        case DOWN:
                            if (maps[activeMap].isWalkable(playerX, playerY + 1)) {
                                playerY++;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 7;
                            maps[activeMap].cellX = playerX;
                            maps[activeMap].cellY = playerY;
                            repaintAndWait(200);
                            facing = 6;
                            anchorY = playerY;
                            break;
                        case FIRE:
                            // Cell in front of the player: standing poses 0 and 4 shift x by -1
                            // and +1, poses 2 and 6 shift y by -1 and +1.
                            triggerX = (byte) (playerX + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
                            triggerY = (byte) (playerY + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }

                    // The chance grows with stepCounter: a counter of 3 starts a battle when
                    // randomInt(6) gives 0 to 2, a 3 in 6 chance. Enemy and sprite are picked at
                    // random from the map's encounter list, and a map without one never starts a
                    // random battle.
                    if (randomInt(6) < stepCounter && moved != 0) {
                        // 进入战斗
                        stepCounter = -5;
                        if (maps[activeMap].encounterCount > 0) {
                            int pick = randomInt(maps[activeMap].encounterCount);
                            startBattle(maps[activeMap].encounterEnemies[pick], maps[activeMap].encounterSprites[pick]);
                            return;
                        }
                    }

                    // Both branches check triggers; clearing turnStart after the first check
                    // closes the window in which entry conditions pass.
                    if (turnStart) {
                        checkTriggers();
                        turnStart = false;
                        break;
                    }
                    checkTriggers();
                    break;
                }
                // A script is waiting; the action it stopped on decides which keys resume it.
                switch (maps[activeMap].actionKinds[maps[activeMap].eventActions[ruleIndex][ruleStep]]) {
                    // 对话剧情
                    case 6: {
                        if (key != FIRE && key != -22) {
                            break;
                        }
                        byte textIndex = maps[activeMap].actionArgs2[maps[activeMap].eventActions[ruleIndex][ruleStep]];
                        String line = maps[activeMap].text.substring(maps[activeMap].textStarts[textIndex],
                                maps[activeMap].textEnds[textIndex] + 1);
                        // Argument 1 or 2 prefixes one of two speaker names, which also counts
                        // toward the page total below.
                        if (maps[activeMap].actionArgs[maps[activeMap].eventActions[ruleIndex][ruleStep]] == 1) {
                            line = "\u96f7\u7279: " + line;
                        }

                        if (maps[activeMap].actionArgs[maps[activeMap].eventActions[ruleIndex][ruleStep]] == 2) {
                            line = "\u4f9d\u9e97\u5a1c: " + line;
                        }

                        // Pages hold two lines; e.g. with 12 characters per line a 50-character
                        // line gives (50 - 1) / 24 = 2, so three pages, shown as subCursor 0, 1
                        // and 2 before the script resumes.
                        byte pages = (byte) ((line.length() - 1) / (charsPerLine << 1));
                        if (subCursor < pages) {
                            subCursor++;
                            break;
                        }
                        runScript(activeMap, true);
                        break;
                    }
                    case 7: {
                        if (key != FIRE && key != -22) {
                            break;
                        }
                        runScript(activeMap, true);
                        break;
                    }
                    case 8: {
                        if (key != FIRE && key != -22) {
                            break;
                        }
                        runScript(activeMap, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            // 系统菜单
            case 1:
                switch (key) {
                    case -22:
                    case FIRE:
                        // System menu entries: 0 resume, 1 music, 2 save, 3 return to the main
                        // menu.
                        switch (menuCursor) {
                            case 0:
                                screenState = 0;
                                break;
                            case 1:
                                screenState = 16;
                                break;
                            case 2:
                                // The negative cursor values make paintScreen show saving, done
                                // and failed messages, and the back key is ignored while the
                                // cursor is negative.
                                menuCursor = -1;
                                repaintAndWait(100);
                                menuCursor = saveGame(chapter) ? (byte) -2 : (byte) -3;
                                repaintAndWait(200);
                                screenState = 0;
                                break;
                            case 3:
                                showMenu();
                                musicFile = "menu.mid";
                                playMusic(musicFile);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -21:
                    case -7:
                        if (menuCursor >= 0) {
                            screenState = 0;
                        }
                        break;
                    case UP:
                        menuCursor--;
                        if (menuCursor == -1) {
                            menuCursor = 3;
                        }
                        break;
                    case DOWN:
                        menuCursor++;
                        if (menuCursor == 4) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 游戏菜单
            case 2:
                switch (key) {
                    case -22:
                    case FIRE:
                        // Game menu entries: 0 status, 1 items, 2 equipment, 3 skills, 4 quest.
                        if (menuCursor == 0) {
                            screenState = 3;
                            menuCursor = 0;
                            break;
                        }
                        if (menuCursor == 3) {
                            screenState = 6;
                            menuCursor = 0;
                            refreshSkillList();
                            break;
                        }
                        if (menuCursor == 1) {
                            openItemList(0);
                            break;
                        }
                        if (menuCursor == 2) {
                            screenState = 11;
                            menuCursor = 0;
                            break;
                        }
                        if (menuCursor == 4) {
                            screenState = 8;
                        }
                        break;
                    case -21:
                    case -7:
                        screenState = 0;
                        break;
                    case UP:
                        menuCursor--;
                        if (menuCursor == -1) {
                            menuCursor = 4;
                        }
                        break;
                    case DOWN:
                        menuCursor++;
                        if (menuCursor == 5) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 角色状态
            case 3:
            case 11:
                switch (key) {
                    case -21:
                    case -7:
                        // Puts the cursor back on the game menu entry that opened this screen.
                        menuCursor = screenState == 3 ? (byte) 0 : (byte) 2;
                        screenState = 2;
                        break;
                    case UP:
                        menuCursor = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            menuCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 武器防具饮料饰品选择
            case 4:
                switch (key) {
                    case -22:
                    case FIRE:
                        if (listItems.length > 0) {
                            screenState = 5;
                            subCursor = 0;
                            selectedItem = listItems[listIndex];
                        }
                        break;
                    case -21:
                    case -7:
                        screenState = 2;
                        menuCursor = 1;
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    case DOWN:
                        if (listIndex < listItems.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        // Other keys go to the category tabs; a tab change rebuilds the list for
                        // that category.
                        if (Menu.handleKey(key)) {
                            listIndex = 0;
                            listItems = collectIndices(categoryStart[Menu.selected], categoryEnd[Menu.selected], false);
                        }
                        break;
                }
                break;
            // 道具信息确认界面
            case 5:
                switch (key) {
                    case -22:
                    case FIRE:
                        // Category 3 holds consumables: the item's hit point and magic gains go to
                        // the chosen character, clamped at the maxima. Other categories equip the
                        // item into slot category + 3 * character and return the previous item to
                        // the inventory.
                        if (Menu.selected == 3) {
                            stats[2 + 10 * subCursor] += getEquipBonus(selectedItem, 1);
                            stats[4 + 10 * subCursor] += getEquipBonus(selectedItem, 3);
                            if (stats[2 + 10 * subCursor] > stats[1 + 10 * subCursor]) {
                                stats[2 + 10 * subCursor] = stats[1 + 10 * subCursor];
                            }

                            if (stats[4 + 10 * subCursor] > stats[3 + 10 * subCursor]) {
                                stats[4 + 10 * subCursor] = stats[3 + 10 * subCursor];
                            }
                        } else {
                            byte slot = (byte) (Menu.selected + 3 * subCursor);
                            itemCounts[equipment[slot]]++;
                            equipment[slot] = selectedItem;
                        }

                        itemCounts[selectedItem]--;
                        // When the last unit is gone the list is rebuilt on the same category,
                        // since listIndex could point past the shorter list.
                        if (itemCounts[selectedItem] == 0) {
                            openItemList(Menu.selected);
                        }
                        break;
                    case -21:
                    case -7:
                        screenState = 4;
                        break;
                    case UP:
                        subCursor = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            subCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 技能菜单
            case 6:
                switch (key) {
                    case -21:
                    case -7:
                        screenState = 2;
                        menuCursor = 3;
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                            selectedItem = skillList[listIndex];
                        }
                        break;
                    case LEFT:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            refreshSkillList();
                        }
                        break;
                    case RIGHT:
                        if (partySize == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            refreshSkillList();
                        }
                        break;
                    case DOWN:
                        if (listIndex < skillList.length - 1) {
                            listIndex++;
                            selectedItem = skillList[listIndex];
                        }
                        break;
                    case FIRE:
                        // Only the healing skills 10 to 13 can be used outside battle, and only
                        // with enough magic.
                        if (selectedItem >= 10 && selectedItem <= 13 && skillCosts[selectedItem] <= stats[4 + menuCursor * 10]) {
                            screenState = 7;
                            skillTarget = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 治疗技能的使用
            case 7:
                switch (key) {
                    case -21:
                    case -7:
                        screenState = 6;
                        break;
                    case UP:
                        skillTarget = 0;
                        break;
                    case DOWN:
                        skillTarget = 1;
                        break;
                    case FIRE: {
                        int percent = 0;
                        if (selectedItem == 10) {
                            percent = 4;
                        }

                        if (selectedItem == 11) {
                            percent = 16;
                        }

                        if (selectedItem == 12) {
                            percent = 7;
                        }

                        if (selectedItem == 13) {
                            percent = 12;
                        }

                        // Heals in twentieths of max hit points, capped at the max: with percent 4
                        // and max 84 the gain is 84 * 4 / 20 = 16. Skills 10 and 11 heal the
                        // chosen target, 12 and 13 heal both.
                        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
                        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);
                        if (heroHp > stats[1]) {
                            heroHp = stats[1];
                        }

                        if (partnerHp > stats[11]) {
                            partnerHp = stats[11];
                        }

                        if (selectedItem <= 11) {
                            if (skillTarget == 0) {
                                stats[2] = heroHp;
                            } else {
                                stats[12] = partnerHp;
                            }
                        } else {
                            stats[2] = heroHp;
                            stats[12] = partnerHp;
                        }

                        stats[14] -= skillCosts[selectedItem];
                        screenState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;
            // 任务信息
            case 8:
                switch (key) {
                    case -21:
                    case -7:
                    case FIRE:
                        screenState = 2;
                        menuCursor = 4;
                        break;
                    default:
                        break;
                }
                break;
            // 商店
            case 9:
                switch (key) {
                    case -22:
                    case FIRE:
                        if (listItems.length == 0) {
                            break;
                        }

                        selectedItem = listItems[listIndex];
                        // Category 4 is the sell list: it pays half the price, caps gold at 9999,
                        // and steps the cursor back when the last row empties.
                        if (menuCursor == 4) {
                            gold += prices[selectedItem] / 2;
                            if (gold > 9999) {
                                gold = 9999;
                            }

                            itemCounts[selectedItem]--;
                            if (itemCounts[selectedItem] == 0 && listIndex > 0 && listIndex == listItems.length - 1) {
                                listIndex--;
                            }
                            break;
                        }
                        // Buying needs enough gold and keeps the count at most 99.
                        if (prices[selectedItem] <= gold && itemCounts[selectedItem] < 99) {
                            gold -= prices[selectedItem];
                            itemCounts[selectedItem]++;
                        }
                        break;
                    case -21:
                    case -7: {
                        screenState = 0;
                        // Leaving the shop resumes the script that opened it.
                        runScript(activeMap, true);
                        break;
                    }
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    case RIGHT:
                        if (listItems.length > 0) {
                            screenState = 10;
                            shopMode = 1;
                            itemId = listItems[listIndex];
                        }
                        break;
                    case DOWN:
                        if (listIndex < listItems.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (key) {
                    case -22:
                    case -21:
                    case -7:
                    case FIRE:
                        // shopMode 0 means the detail came from the battle item list, so it
                        // returns to battle.
                        if (shopMode == 1) {
                            screenState = 9;
                            break;
                        }
                        screen = 2;
                        screenState = 0;
                        break;
                    default:
                        break;
                }
                break;
            // 音乐设定
            case 16:
                switch (key) {
                    case -22:
                    case FIRE:
                        soundOn = !soundOn;
                        saveSoundSetting();
                        playMusic(musicFile);
                        break;
                    case -21:
                    case -7:
                        screenState = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds skillList from the learned skills of the character in menuCursor, ids 1 to 6 for the
     * hero and 7 to 13 for the partner, with a count pass then a fill pass, and selects the first.
     * It reads element 0, so at least one learned skill is needed; resetGame marks skill 1.
     */
    private void refreshSkillList() {
        byte count = 0;
        if (menuCursor == 0) {
            for (byte idx = 1; idx <= 6; idx++) {
                if (learnedFlags[idx] == 1) {
                    count++;
                }
            }

            this.skillList = new byte[count];
            byte filled = 0;

            for (byte idx = 1; idx <= 6; idx++) {
                if (learnedFlags[idx] == 1) {
                    this.skillList[filled++] = idx;
                }
            }
        } else {
            for (byte idx = 7; idx <= 13; idx++) {
                if (learnedFlags[idx] == 1) {
                    count++;
                }
            }

            this.skillList = new byte[count];
            byte filled = 0;

            for (byte idx = 7; idx <= 13; idx++) {
                if (learnedFlags[idx] == 1) {
                    this.skillList[filled++] = idx;
                }
            }
        }

        listIndex = 0;
        selectedItem = this.skillList[listIndex];
    }

    /**
     * Opens the inventory screen on the given category tab and fills listItems with the owned item
     * ids of that category's inclusive range.
     */
    private void openItemList(int category) {
        screenState = 4;
        listIndex = 0;
        Menu.init(0, new String[] {"\u6b66\u5668", "\u8863\u670d", "\u98fe\u54c1", "\u85e5\u54c1"},
                new int[] {22, 23, 24, 25},
                panelWidth / 5);
        Menu.selected = category;
        listItems = collectIndices(categoryStart[Menu.selected], categoryEnd[Menu.selected], false);
    }

    /**
     * Raises one character (0 hero, 1 partner) by one level, up to 20, and grows its stats by
     * integer formulas scaled by growthTable[level - 1] / growthTable[level]; hit points and magic
     * are refilled. Example for the hero at level 1 with 80 max hit points, attack 15, defense 10,
     * max magic 40, magic attack 50 and agility 30: max hit points gain 1*15*13/(2*2*10) = 4, max
     * magic 1*50*3/(2*2*2) = 18, attack and defense 84*4/(2*2*3) = 28 each, magic attack and
     * defense 58/2 = 29 each, agility 2.
     */
    private void levelUpCharacter(byte charIdx) {
        if (stats[charIdx * 10] >= 20) {
            return;
        }

        stats[charIdx * 10]++;
        if (charIdx == 0) {
            stats[charIdx * 10 + 1] += growthTable[stats[charIdx * 10] - 1] * Math.max(stats[charIdx * 10 + 5], stats[charIdx * 10 + 6]) * 13
                    / (growthTable[stats[charIdx * 10]] * stats[charIdx * 10] * 10);
            stats[charIdx * 10 + 3] += growthTable[stats[charIdx * 10] - 1] * Math.max(stats[charIdx * 10 + 7], stats[charIdx * 10 + 8]) * 3
                    / (growthTable[stats[charIdx * 10]] * stats[charIdx * 10] * 2);
        } else {
            stats[charIdx * 10 + 1] += growthTable[stats[charIdx * 10] - 1] * Math.max(stats[charIdx * 10 + 5], stats[charIdx * 10 + 6]) * 3
                    / (growthTable[stats[charIdx * 10]] * stats[charIdx * 10] * 2);
            stats[charIdx * 10 + 3] += growthTable[stats[charIdx * 10] - 1] * Math.max(stats[charIdx * 10 + 7], stats[charIdx * 10 + 8]) * 6
                    / (growthTable[stats[charIdx * 10]] * stats[charIdx * 10] * 5);
        }

        // The refill and the gains below read the new maxima, so these steps must follow the max
        // increases.
        stats[charIdx * 10 + 2] = stats[charIdx * 10 + 1];
        stats[charIdx * 10 + 4] = stats[charIdx * 10 + 3];
        stats[charIdx * 10 + 5] += stats[charIdx * 10 + 1] * growthTable[stats[charIdx * 10] - 1] * 4
                / (growthTable[stats[charIdx * 10]] * stats[charIdx * 10] * 3);
        stats[charIdx * 10 + 6] += stats[charIdx * 10 + 1] * growthTable[stats[charIdx * 10] - 1] * 4
                / (growthTable[stats[charIdx * 10]] * stats[charIdx * 10] * 3);
        stats[charIdx * 10 + 7] += stats[charIdx * 10 + 3] / stats[charIdx * 10];
        stats[charIdx * 10 + 8] += stats[charIdx * 10 + 3] / stats[charIdx * 10];
        stats[charIdx * 10 + 9] += stats[charIdx * 10];
    }

    /**
     * Returns item ids from..to inclusive: every id when all is set, otherwise only ids with a
     * nonzero count, in ascending order. A range with nothing owned gives an empty array, which
     * the lists show as empty.
     */
    private byte[] collectIndices(int from, int to, boolean all) {
        byte[] result;
        if (all) {
            result = new byte[to - from + 1];

            for (int idx = result.length - 1; idx >= 0; idx--) {
                result[idx] = (byte) (idx + from);
            }
        } else {
            byte count = 0;

            for (int idx = from; idx <= to; idx++) {
                if (itemCounts[idx] > 0) {
                    count++;
                }
            }

            result = new byte[count];
            byte filled = 0;

            for (int idx = from; idx <= to; idx++) {
                if (itemCounts[idx] > 0) {
                    result[filled] = (byte) idx;
                    filled++;
                }
            }
        }

        return result;
    }

    /**
     * Extracts one bonus from an item's packed word: kinds 1 and 2 read bits 6 to 11 and kinds 3
     * and 4 bits 0 to 5, where a field of 63 counts as 300; kind 5 reads bits 26 to 31, kind 6
     * bits 21 to 25, kind 8 bits 16 to 19, kind 9 bits 12 to 15 with 1 meaning -3, and kind 7 is
     * bit 20 times 6 plus 4 for item 19. Other kinds give 0.
     */
    private short getEquipBonus(byte itemIdx, int statKind) {
        short bonus = 0;
        switch (statKind) {
            case 1:
            case 2:
                bonus = (short) (packedItemBonuses[itemIdx] >> 6 & 0x3f);
                if (bonus == 63) {
                    bonus = 300;
                }
                break;
            case 3:
            case 4:
                bonus = (short) (packedItemBonuses[itemIdx] & 0x3f);
                if (bonus == 63) {
                    bonus = 300;
                }
                break;
            case 5:
                bonus = (short) (packedItemBonuses[itemIdx] >> 26 & 0x3f);
                break;
            case 6:
                bonus = (short) (packedItemBonuses[itemIdx] >> 21 & 0x1f);
                break;
            case 7:
                bonus = (short) ((packedItemBonuses[itemIdx] >> 20 & 1) * 6 + (itemIdx == 19 ? 4 : 0));
                break;
            case 8:
                bonus = (short) (packedItemBonuses[itemIdx] >> 16 & 0xf);
                break;
            case 9:
                bonus = (short) (packedItemBonuses[itemIdx] >> 12 & 0xf);
                if (bonus == 1) {
                    bonus = -3;
                }
                break;
            default:
                break;
        }

        return bonus;
    }

    /**
     * Base stat plus the bonuses of the owner's three equipment slots for offsets 0 to 19; enemy
     * stats come back as stored. The bonus kind is the offset within the character block, so
     * partner attack at 15 adds kind 5 from slots 3 to 5.
     */
    private short getTotalStat(int statIdx) {
        return (short) (statIdx > 19 ? stats[statIdx] :
                stats[statIdx] + getEquipBonus(equipment[0 + (statIdx >= 10 ? 3 : 0)], statIdx % 10)
                        + getEquipBonus(equipment[1 + (statIdx >= 10 ? 3 : 0)], statIdx % 10)
                        + getEquipBonus(equipment[2 + (statIdx >= 10 ? 3 : 0)], statIdx % 10));
    }

    /**
     * Draws the map, then the overlay for the current screenState.
     */
    private void paintScreen(Graphics graphics) {
        maps[activeMap].drawScene(graphics, facing, playerX, playerY);

        switch (screenState) {
            case 0:
                if (savingFlag == 1) {
                    drawMessage(graphics, "\u81ea\u52d5\u5b58\u6a94\u4e2d...");
                }
                break;
            case 1:
                if (menuCursor == -1) {
                    drawMessage(graphics, "\u5b58\u6a94\u4e2d\u8acb\u7a0d\u5019");
                    break;
                }
                if (menuCursor == -2) {
                    drawMessage(graphics, "\u5b58\u6a94\u5b8c\u7562");
                    break;
                }
                if (menuCursor == -3) {
                    drawMessage(graphics, "\u5b58\u6a94\u5931\u6557");
                    break;
                }
                uiSheet.draw(graphics, 23, 20, 35);
                uiSheet.draw(graphics, 30 + menuCursor, 50, 63 + menuCursor * 18);
                break;
            case 2:
                uiSheet.draw(graphics, 20, 45, 35);
                uiSheet.draw(graphics, 25 + menuCursor, 70, 72 + menuCursor * 16);
                break;
            case 3:
                paintCharStats(graphics, menuCursor);
                break;
            case 4:
                paintList(graphics, -1);
                break;
            case 5:
                paintItemDetail(graphics, true, selectedItem, Menu.selected);
                break;
            case 6:
                paintSkillMenu(graphics);
                break;
            case 7:
                paintHealTarget(graphics);
                break;
            case 8:
                drawMessage(graphics, questName);
                break;
            case 9:
                maps[activeMap].drawScene(graphics, facing, playerX, playerY);
                paintList(graphics, menuCursor);
                break;
            case 10:
                paintItemDetail(graphics, false, itemId, shopMode == 1 ? -1 : 3);
                break;
            case 11:
                paintEquipment(graphics, menuCursor);
                break;
            case 16:
                paintMusicMenu(graphics);
                break;
            default:
                break;
        }

        graphics.translate(0, 0);
    }

    /**
     * Gives each character at most one level per call when its experience reaches the next
     * threshold, unlocking skills at fixed levels. Returns 1 for a hero level, 2 for a partner
     * level and 3 for both, which endBattle tests as odd and at least 2.
     */
    private byte checkLevelUps() {
        byte ups = 0;
        if (stats[30] >= levelThresholds[stats[0] + 1]) {
            levelUpCharacter((byte) 0);
            ups++;
            if (stats[0] >= 4) {
                learnedFlags[1] = 1;
            }

            if (stats[0] >= 11) {
                learnedFlags[2] = 1;
            }
        }

        if (stats[31] >= levelThresholds[stats[10] + 1]) {
            levelUpCharacter((byte) 1);
            ups += 2;
            if (stats[10] >= 8) {
                learnedFlags[8] = 1;
            }

            if (stats[10] >= 15) {
                learnedFlags[9] = 1;
            }

            if (stats[10] >= 16) {
                learnedFlags[13] = 1;
            }
        }

        return ups;
    }

    /**
     * Fades to black, unpacks the enemy's stats into slots 20 to 29 with current hit points and
     * magic set to their maxima, resets the battle cursors and switches to the battle screen and
     * music. It runs on the main loop thread and blocks for the fade, about 400 ms.
     */
    private void startBattle(byte enemy, byte sprite) {
        fadeSteps = 1;
        while (fadeSteps <= 4) {
            repaintAndWait(100);
            fadeSteps++;
        }
        fadeSteps = 0;
        battleMode = (byte) (partySize - 1);
        enemyId = enemy;
        battleSprite = sprite;
        stats[20] = (short) (packedEnemyStatsA[enemy] >> 24 & 0xff);
        stats[21] = (short) (packedEnemyStatsA[enemy] >> 16 & 0xff);
        stats[22] = stats[21];
        stats[23] = (short) (packedEnemyStatsA[enemy] >> 8 & 0xff);
        stats[24] = stats[23];
        stats[25] = (short) (packedEnemyStatsA[enemy] & 0xff);
        stats[26] = (short) (packedEnemyStatsB[enemy] >> 24 & 0xff);
        stats[27] = (short) (packedEnemyStatsB[enemy] >> 16 & 0xff);
        stats[28] = (short) (packedEnemyStatsB[enemy] >> 8 & 0xff);
        stats[29] = (short) (packedEnemyStatsB[enemy] & 0xff);
        cachedLayer = -1;
        screen = 2;
        battlePhase = 0;
        battleCursor = 0;
        effectFrame = 0;
        activeActor = 0;
        actorTurn = 0;
        musicFile = "battle.mid";
        playMusic(musicFile);
        System.gc();
    }

    /**
     * Draws background, enemy and party, then the layer for battlePhase: results, the acting
     * skill's name and numbers, or the skill or item list. The enemy is drawn before the party
     * normally and after it while its pose offset is set, so an acting enemy appears in front.
     * Drawing the list also clamps choiceCursor and sets selectedSkill, which handleBattleKey then
     * relies on.
     */
    private void paintBattle(Graphics graphics) {
        int enemyX = 130;
        int enemyY = 137;
        if (shiftX == 1) {
            enemyX += 48;
        }

        int spriteFrame = battleSprite;
        if (battlePhase < 0) {
            spriteFrame += actorAnim[2];
        }

        graphics.drawImage(battleBackground, 0, 0, 20);
        if (stats[22] > 0 && actorAnim[2] == 0) {
            battleSheet.draw(graphics, spriteFrame, enemyX, enemyY);
        }

        if (effectFrame > 0) {
            uiSheet.draw(graphics, effectFrame, 130, 137);
        }

        if (battleMode == 1) {
            uiSheet.draw(graphics, (battlePhase >= 0 ? (byte) 0 : actorAnim[1]) + 12, 71, 74);
        }

        uiSheet.draw(graphics, (battlePhase >= 0 ? (byte) 0 : actorAnim[0]) + 9, 23, 74);
        if (stats[22] > 0 && actorAnim[2] > 0) {
            battleSheet.draw(graphics, spriteFrame, enemyX, enemyY);
        }

        if (battlePhase == 4) {
            paintParty(graphics, activeActor, battleCursor);
            if (resultType == 0) {
                // The box grows with resultCount lines, centered on y 104.
                drawPanel(graphics, 24, 104 - (font.getHeight() + 2) * resultCount / 2 - 10, 152,
                        104 + (font.getHeight() + 2) * resultCount / 2 + 10, true);
                graphics.setColor(5273087);

                for (byte row = 0; row < resultCount; row++) {
                    graphics.drawString(resultLines[row], 88,
                            104 - (font.getHeight() + 2) * resultCount / 2 - 10 + row * (font.getHeight() + 2) + 13, 17);
                }
            } else {
                drawMessage(graphics, resultType == 1 ? "\u6230\u9b25\u5931\u6557" : "\u4e0b\u6b21\u518d\u8ddf\u4f60\u6311\u6230!!");
            }
            return;
        }

        if (battlePhase < 0) {
            if (lastTarget < 2) {
                paintParty(graphics, lastTarget, battleCursor);
            } else {
                paintParty(graphics, activeActor, battleCursor);
            }

            if (lastAction > 0) {
                // The title box extends half a glyph per character of the name on each side of the
                // center.
                drawPanel(graphics, 82 - skillNames[lastAction].length() * (font.charWidth('\u4e2d') >> 1), 4,
                        94 + skillNames[lastAction].length() * (font.charWidth('\u4e2d') >> 1), 4 + font.getHeight() + 6, true);
                graphics.setColor(5273087);
                graphics.drawString(skillNames[lastAction], 88, 7, 17);
            }

            if (damageSlot >= 0) {
                int textX;
                int textY;
                // Slot groups of three map to the hero's, the partner's and the enemy's number
                // positions.
                if (damageSlot < 3) {
                    textX = 37;
                    textY = 69;
                } else if (damageSlot < 6) {
                    textX = 85;
                    textY = 69;
                } else {
                    textX = 144;
                    textY = 132;
                }

                graphics.setColor(255, 255, 255);
                String text;
                // A zero in a damage slot is drawn as the miss text.
                if (damageValue == 0 && damageSlot % 3 == 0) {
                    text = "\u5931\u8aa4";
                } else {
                    text = String.valueOf(damageValue);
                }

                // Four white copies at one-pixel offsets outline the number before the colored
                // copy is drawn on top.
                graphics.drawString(text, textX - 1, textY, 17);
                graphics.drawString(text, textX, textY - 1, 17);
                graphics.drawString(text, textX + 1, textY, 17);
                graphics.drawString(text, textX, textY + 1, 17);
                graphics.setColor(damageColors[damageSlot % 3]);
                graphics.drawString(text, textX, textY, 17);
            }
        } else {
            paintParty(graphics, actorTurn, battleCursor);
            if (battlePhase == 1 || battlePhase == 2) {
                byte count = 0;
                byte[] ids;
                byte total;
                String[] labels;
                byte[] values;
                if (battlePhase == 1) {
                    if (activeActor == 0) {
                        for (byte idx = 1; idx <= 6; idx++) {
                            if (learnedFlags[idx] == 1) {
                                count++;
                            }
                        }

                        ids = new byte[count];
                        total = 0;

                        for (byte idx = 1; idx <= 6; idx++) {
                            if (learnedFlags[idx] == 1) {
                                ids[total] = idx;
                                total++;
                            }
                        }
                    } else {
                        for (byte idx = 7; idx <= 13; idx++) {
                            if (learnedFlags[idx] == 1) {
                                count++;
                            }
                        }

                        ids = new byte[count];
                        total = 0;

                        for (byte idx = 7; idx <= 13; idx++) {
                            if (learnedFlags[idx] == 1) {
                                ids[total] = idx;
                                total++;
                            }
                        }
                    }

                    labels = new String[total];
                    values = new byte[total];

                    for (byte idx = 0; idx < total; idx++) {
                        labels[idx] = skillNames[ids[idx]];
                        values[idx] = skillCosts[ids[idx]];
                    }
                } else {
                    ids = collectIndices(20, 29, false);
                    total = (byte) ids.length;
                    labels = new String[total];
                    values = new byte[total];

                    for (byte idx = 0; idx < total; idx++) {
                        labels[idx] = itemNames[ids[idx]];
                        values[idx] = itemCounts[ids[idx]];
                    }
                }

                // Centered panel with the default 150 by 150 size, origin (13, 29).
                drawPanel(graphics, 176 - panelWidth >> 1, 208 - panelHeight >> 1, (176 - panelWidth >> 1) + panelWidth, (208 - panelHeight >> 1) + panelHeight, true);
                if (total == 0) {
                    graphics.setColor(5273087);
                    graphics.drawString("\u7121", (176 - panelWidth >> 1) + (panelWidth >> 1), (208 - panelHeight >> 1) + (panelHeight >> 1), 17);
                } else {
                    if (choiceCursor < 0) {
                        choiceCursor = 0;
                    }

                    if (choiceCursor >= total) {
                        choiceCursor = (byte) (total - 1);
                    }

                    selectedSkill = ids[choiceCursor];
                    if (battlePhase == 2) {
                        // Negative ids mark items so applySkill can tell them from skills.
                        selectedSkill = (byte) -selectedSkill;
                    }

                    // Rows that fit, e.g. with a 16-pixel font (150 - 8) / 18 = 7; the first
                    // visible row stays one above the cursor, clamped to the list.
                    int visible = (panelHeight - 8) / (font.getHeight() + 2);
                    byte first = (byte) (choiceCursor - 1);
                    if (first > total - visible) {
                        first = (byte) (total - visible);
                    }

                    if (first < 0) {
                        first = 0;
                    }

                    drawFrame(graphics, (176 - panelWidth >> 1) + 5, (choiceCursor - first) * (font.getHeight() + 2) + (208 - panelHeight >> 1) + 6,
                            (176 - panelWidth >> 1) + panelWidth - 10,
                            (choiceCursor - first) * (font.getHeight() + 2) + (208 - panelHeight >> 1) + 4 + font.getHeight());

                    for (byte row = 0; row < visible && first + row < total; row++) {
                        graphics.setColor(first + row == choiceCursor ? 16777215 : 5273087);
                        // Skills costing more than the actor's magic are drawn in the warning
                        // color.
                        if (battlePhase == 1 && skillCosts[ids[first + row]] > stats[4 + activeActor * 10]) {
                            graphics.setColor(15448511);
                        }

                        graphics.drawString(labels[first + row], (176 - panelWidth >> 1) + 9,
                                row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + 7, 20);
                        graphics.drawString(String.valueOf(values[first + row]), (176 - panelWidth >> 1) + panelWidth - 20,
                                row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + 7, 24);
                        // Three short vertical lines form a small arrow beside the chosen item,
                        // where RIGHT opens its details.
                        if (battlePhase == 2 && first + row == choiceCursor) {
                            graphics.drawLine((176 - panelWidth >> 1) + panelWidth - 50,
                                    row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 4,
                                    (176 - panelWidth >> 1) + panelWidth - 50,
                                    row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 8);
                            graphics.drawLine((176 - panelWidth >> 1) + panelWidth - 49,
                                    row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 5,
                                    (176 - panelWidth >> 1) + panelWidth - 49,
                                    row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 7);
                            graphics.drawLine((176 - panelWidth >> 1) + panelWidth - 48,
                                    row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 6,
                                    (176 - panelWidth >> 1) + panelWidth - 48,
                                    row * (font.getHeight() + 2) + (208 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 6);
                        }
                    }

                    if (total > visible) {
                        drawBar(graphics, (176 - panelWidth >> 1) + panelWidth - 10, 34, 3, (font.getHeight() + 2) * visible, first, total - first - visible,
                                visible);
                    }
                }
            }
        }

        if (magicLow) {
            drawMessage(graphics, "\u9b54\u6cd5\u503c\u4e0d\u5920");
        }

        System.gc();
    }

    /**
     * Handles one key in battle by battlePhase. A command leads through the skill or item list
     * and, for healing skills and for items in a two-person party, a target choice, before
     * takeTurn plays the round; in the result phase FIRE returns to the map, or after a defeat to
     * the main menu.
     */
    private void handleBattleKey(int key) {
        if (princeDead) {
            repaint();
        }

        // A key while the low-magic message shows only dismisses it.
        if (magicLow) {
            magicLow = false;
            return;
        }

        switch (battlePhase) {
            case 0:
                switch (key) {
                    case -22:
                    case FIRE:
                        switch (battleCursor) {
                            case 0:
                                takeTurn(activeActor, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battlePhase = 2;
                                choiceCursor = 0;
                                break;
                            case 2:
                                endBattle(2);
                                musicFile = "game.mid";
                                playMusic(musicFile);
                                break;
                            case 3:
                                battlePhase = 1;
                                choiceCursor = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case LEFT:
                        battleCursor--;
                        if (battleCursor < 0) {
                            battleCursor = 3;
                        }

                        redrawNeeded = true;
                        break;
                    case RIGHT:
                        battleCursor++;
                        if (battleCursor > 3) {
                            battleCursor = 0;
                        }

                        redrawNeeded = true;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (key) {
                    case -22:
                    case FIRE:
                        // selectedSkill here is the value paintBattle set for the row under the
                        // cursor.
                        if (skillCosts[selectedSkill] > stats[4 + activeActor * 10]) {
                            magicLow = true;
                            break;
                        }
                        if (selectedSkill >= 10 && selectedSkill <= 13) {
                            battlePhase = 3;
                            actorTurn = activeActor;
                            break;
                        }
                        takeTurn(activeActor, (byte) 2, selectedSkill);
                        break;
                    case -21:
                    case -7:
                        battlePhase = 0;
                        break;
                    case UP:
                        choiceCursor--;
                        break;
                    case DOWN:
                        choiceCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -22:
                    case FIRE:
                        // Using an item needs at least one consumable; alone, the hero is the only
                        // target.
                        if (collectIndices(20, 29, false).length == 0) {
                            break;
                        }
                        if (battleMode == 1) {
                            battlePhase = 3;
                            actorTurn = activeActor;
                            break;
                        }
                        // Target 0 with the negated item id as the kind.
                        takeTurn(activeActor, (byte) 0, selectedSkill);
                        break;
                    case -21:
                    case -7:
                        battlePhase = 0;
                        break;
                    case UP:
                        choiceCursor--;
                        break;
                    case RIGHT:
                        if (collectIndices(20, 29, false).length > 0) {
                            screen = 1;
                            screenState = 10;
                            shopMode = 0;
                            itemId = (byte) -selectedSkill;
                        }
                        break;
                    case DOWN:
                        choiceCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case -22:
                    case FIRE:
                        takeTurn(activeActor, actorTurn, selectedSkill);
                        break;
                    case -21:
                    case -7:
                        // Back returns to whichever list chose the action: positive ids are
                        // skills, negative ones items.
                        if (selectedSkill > 0) {
                            battlePhase = 1;
                            break;
                        }
                        battlePhase = 2;
                        break;
                    case UP:
                    case RIGHT:
                        if (battleMode == 1) {
                            actorTurn = 1;
                        }
                        break;
                    case LEFT:
                    case DOWN:
                        actorTurn = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (key != FIRE && key != -22) {
                    break;
                }

                // A fallen partner returns with at least 1 hit point once the result is confirmed.
                if (revivePending) {
                    revivePending = false;
                    battleMode = 1;
                    if (stats[12] <= 0) {
                        stats[12] = 1;
                    }
                }

                if (princeDead) {
                    showMenu();
                    princeDead = false;
                    repaint();
                } else {
                    // After a win or flight, triggerId lets a map script react to this enemy.
                    screen = 1;
                    triggerId = enemyId;
                    checkTriggers();
                    repaintAndWait(200);
                }

                musicFile = "game.mid";
                playMusic(musicFile);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the active party member's action, then ends the battle if the enemy fell or passes the
     * turn. After the last party member (index battleMode) the enemy acts at once on a random
     * party member; the hero falling ends the battle as a defeat, while the partner falling only
     * drops to solo mode until the battle ends.
     */
    private void takeTurn(byte actor, byte target, byte kind) {
        battlePhase = -1;
        applySkill(actor, target, kind);
        battleCursor = 0;
        if (stats[22] <= 0) {
            endBattle(0);
        } else {
            activeActor++;
            if (activeActor > battleMode) {
                activeActor = 2;
            } else {
                actorTurn = activeActor;
            }

            // The enemy acts after the party
            if (activeActor == 2) {
                // Half the time the enemy uses its entry in enemySkills, otherwise a plain attack;
                // an entry of 0 is a plain attack too.
                applySkill(2, randomInt(battleMode + 1), randomInt(2) == 0 ? enemySkills[enemyId] : 0);
                if (stats[2] <= 0) {
                    endBattle(1);
                    return;
                }

                if (stats[12] <= 0) {
                    battleMode = 0;
                    revivePending = true;
                }

                activeActor = 0;
                actorTurn = 0;
            }

            battlePhase = 0;
            actorTurn = activeActor;
        }
    }

    /**
     * Resolves one action of actor on target by kind: negative kinds use item -kind, 0 to 3 are
     * physical attacks, 10 to 13 heal, and the rest are magic. Each path animates in 500 ms steps,
     * shows its number through damageSlot and clamps hit points to 0 or the maximum; the display
     * fields are cleared at the end.
     */
    private void applySkill(int actor, int target, int kind) {
        lastTarget = (byte) target;
        lastAction = (byte) kind;
        shiftX = 0;
        damageSlot = -1;
        // The skill's magic cost is paid before it acts; kind 0 costs nothing.
        if (kind >= 0) {
            stats[4 + actor * 10] -= skillCosts[kind];
        }

        if (kind < 0) {
            // Negative kind: use an item
            actorAnim[actor] = 0;
            itemCounts[-kind]--;
            short hpBefore = stats[2 + target * 10];
            short mpBefore = stats[4 + target * 10];
            stats[2 + 10 * target] += getEquipBonus((byte) -kind, 1);
            stats[4 + 10 * target] += getEquipBonus((byte) -kind, 3);
            if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
                stats[2 + 10 * target] = stats[1 + 10 * target];
            }

            if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
                stats[4 + 10 * target] = stats[3 + 10 * target];
            }

            short hpGain = (short) (stats[2 + 10 * target] - hpBefore);
            short mpGain = (short) (stats[4 + 10 * target] - mpBefore);
            if (hpGain > 0) {
                damageValue = hpGain;
                damageSlot = (byte) (1 + target * 3);
                repaintAndWait(500);
            }

            if (mpGain > 0) {
                damageValue = mpGain;
                damageSlot = (byte) (2 + target * 3);
                repaintAndWait(500);
            }
        } else if (kind <= 3) {
            if (target == 0) {
                shiftX = -1;
            }

            if (target == 1) {
                shiftX = 1;
            }

            actorAnim[actor] = 1;
            repaintAndWait(500);
            damageSlot = (byte) (target * 3);
            int damage;
            // Miss test: the hit misses when randomInt(agility * (level + 1) / target level) falls
            // below target agility / (level + 1). E.g. agility 32 at level 2 against a level-3
            // target with agility 15 gives randomInt(32) < 5, a 5 in 32 chance. The target's level
            // must not be 0.
            if (randomInt(getTotalStat(9 + actor * 10) * (stats[actor * 10] + 1) / stats[target * 10]) < getTotalStat(9 + target * 10)
                    / (stats[actor * 10] + 1)) {
                damage = 0;
            } else {
                // When attack beats defense by less than 10 a squared formula keeps damage
                // positive; otherwise damage scales with the difference. E.g. level 2 with attack
                // 43 against defense 20 at level 3: 4 * 23 / 5 = 18 plus randomInt(4).
                if (getTotalStat(5 + actor * 10) - getTotalStat(6 + target * 10) < 10) {
                    damage = getTotalStat(5 + actor * 10) * getTotalStat(5 + actor * 10) / (getTotalStat(6 + target * 10) * 3)
                            + randomInt(stats[actor * 10] * 2);
                } else {
                    damage = (stats[actor * 10] + 2) * (getTotalStat(5 + actor * 10) - getTotalStat(6 + target * 10)) / (stats[target * 10] + 2)
                            + randomInt(stats[actor * 10] * 2);
                }

                // Skills 1, 2 and 3 multiply damage by 4/3, 8/5 and 23/10.
                if (kind == 1) {
                    damage = damage * 4 / 3;
                }

                if (kind == 2) {
                    damage = damage * 8 / 5;
                }

                if (kind == 3) {
                    damage = damage * 23 / 10;
                }

                // A plain attack doubles when randomInt(999) falls below the attacker's agility,
                // e.g. 32 in 999.
                if (kind == 0 && randomInt(999) < getTotalStat(9 + actor * 10)) {
                    damage *= 2;
                }

                if (damage < 1) {
                    damage = 1;
                }

                // Defense above 250 reduces any hit to 1, and while the enemy id is above 26 every
                // physical hit is cut to a third, whichever side attacks.
                if (getTotalStat(6 + target * 10) > 250) {
                    damage = 1;
                }

                if (enemyId > 26) {
                    damage /= 3;
                }
            }

            damageValue = (short) damage;
            repaintAndWait(500);
            stats[2 + 10 * target] -= damageValue;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
        } else if (kind > 9 && kind <= 13) {
            actorAnim[actor] = 2;
            repaintAndWait(500);
            short heroBefore = stats[2];
            short partnerBefore = stats[12];
            // Skills 10 and 11 heal the target by (1 + 4 * (kind - 10)) / 5 of its max, one fifth
            // and all of it; 12 and 13 heal both by 7/20 and 12/20.
            if (kind <= 11) {
                stats[2 + 10 * target] += stats[1 + 10 * target] * (1 + (kind - 10) * 4) / 5;
            } else {
                stats[2] += stats[1] * (7 + (kind - 12) * 5) / 20;
                stats[12] += stats[11] * (7 + (kind - 12) * 5) / 20;
            }

            if (stats[2] > stats[1]) {
                stats[2] = stats[1];
            }

            if (stats[12] > stats[11]) {
                stats[12] = stats[11];
            }

            // Gains are measured after clamping, so the numbers shown are the real increase.
            short heroGain = (short) (stats[2] - heroBefore);
            short partnerGain = (short) (stats[12] - partnerBefore);
            if (heroGain > 0) {
                damageValue = heroGain;
                damageSlot = 1;
                repaintAndWait(500);
            }

            if (partnerGain > 0) {
                damageValue = partnerGain;
                damageSlot = 4;
                repaintAndWait(500);
            }
        } else {
            if (kind > 13) {
                shiftX = 0;
            }

            // Skills 4 to 9 each show one of three effect frames over the enemy for the 500 ms
            // wait below.
            if (kind <= 13) {
                switch (kind) {
                    case 4:
                        effectFrame = 15;
                        break;
                    case 5:
                        effectFrame = 17;
                        break;
                    case 6:
                        effectFrame = 16;
                        break;
                    case 7:
                        effectFrame = 15;
                        break;
                    case 8:
                        effectFrame = 16;
                        break;
                    case 9:
                        effectFrame = 17;
                        break;
                    default:
                        break;
                }
            }

            actorAnim[actor] = 2;
            repaintAndWait(500);
            effectFrame = 0;
            int damage;
            // Magic power is magic attack times the skill's multiplier; beating magic defense by
            // less than 10 uses a squared formula, otherwise the excess scales. E.g. magic attack
            // 79 with multiplier 1 against magic defense 20: 79 * 59 * 2 / (20 * 5) = 93 plus
            // randomInt(2 * level). Magic defense must not be 0.
            if (getTotalStat(7 + actor * 10) * skillMultipliers[kind] - getTotalStat(8 + target * 10) < 10) {
                damage = getTotalStat(7 + actor * 10) * skillMultipliers[kind] * getTotalStat(7 + actor * 10)
                        / (getTotalStat(8 + target * 10) * 3) + randomInt(stats[actor * 10] * 2);
            } else {
                damage = getTotalStat(7 + actor * 10) * (getTotalStat(7 + actor * 10) * skillMultipliers[kind] - getTotalStat(8 + target * 10)) * 2
                        / (getTotalStat(8 + target * 10) * 5) + randomInt(stats[actor * 10] * 2);
            }

            // Against enemy id 30, magic damage in either direction is cut to a third.
            if (enemyId == 30) {
                damage /= 3;
            }

            damageValue = (short) damage;
            damageSlot = (byte) (target * 3);
            repaintAndWait(500);
            stats[2 + 10 * target] -= damageValue;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }

            // Skills above 22 also hit the other party member
            if (kind > 22) {
                // The second number goes over the other party member and uses that member's magic
                // defense.
                damageSlot = (byte) ((1 - target) * 3);
                int splash;
                if (getTotalStat(7 + actor * 10) * skillMultipliers[kind] - getTotalStat(8 + (1 - target) * 10) < 10) {
                    splash = getTotalStat(7 + actor * 10) * skillMultipliers[kind] * getTotalStat(7 + actor * 10)
                            / (getTotalStat(8 + (1 - target) * 10) * 3) + randomInt(stats[actor * 10] * 2);
                } else {
                    splash = getTotalStat(7 + actor * 10) * (getTotalStat(7 + actor * 10) * skillMultipliers[kind] - getTotalStat(8 + (1 - target) * 10))
                            * 2 / (getTotalStat(8 + (1 - target) * 10) * 5) + randomInt(stats[actor * 10] * 2);
                }

                if (enemyId == 30) {
                    splash /= 3;
                }

                damageValue = (short) splash;
                repaintAndWait(500);
                stats[2 + 10 * (1 - target)] -= damageValue;
                if (stats[2 + 10 * (1 - target)] < 0) {
                    stats[2 + 10 * (1 - target)] = 0;
                }
            }
        }

        actorAnim[actor] = 0;
        shiftX = 0;
        damageSlot = -1;
        lastAction = 0;
        repaintAndWait(500);
    }

    /**
     * Records the outcome and enters the result phase. Fleeing returns to the map with both
     * characters at 1 hit point or more; defeat sets princeDead. A win grants experience, levels,
     * gold and a possible drop, adding one result line for each.
     */
    private void endBattle(int result) {
        if (result == -1) {
            partySize = 2;
        }

        resultType = (byte) result;
        battlePhase = 4;
        if (result == 2) {
            repaintAndWait(500);
            screen = 1;
            if (stats[2] <= 0) {
                stats[2] = 1;
            }

            if (stats[12] <= 0) {
                stats[12] = 1;
            }

            repaintAndWait(200);
        } else if (result == 1) {
            princeDead = true;
            repaintAndWait(200);
        } else {
            activeActor = 0;
            actorTurn = 0;
            resultLines = new String[10];
            resultCount = 1;
            resultLines[1] = "\u7372\u5f97" + expReward[enemyId] + "\u9ede\u7d93\u9a57\u503c";
            resultLines[0] = "\u6230\u9b25\u52dd\u5229";
            stats[30] += expReward[enemyId];
            // 14745 splits into 147 and 45 for the save bytes, and loadGame reads the 147 back
            // unsigned.
            if (stats[30] > 14745) {
                stats[30] = 14745;
            }

            if (battleMode == 1) {
                stats[31] += expReward[enemyId];
            }

            if (stats[31] > 14745) {
                stats[31] = 14745;
            }

            byte ups = checkLevelUps();
            if (ups % 2 == 1) {
                resultCount++;
                resultLines[resultCount] = "\u96f7\u7279\u5347\u7d1a";
            }

            if (ups >= 2) {
                resultCount++;
                resultLines[resultCount] = "\u4f9d\u9e97\u5a1c\u5347\u7d1a";
            }

            // E.g. a reward of 660 gives 660 / 320 = 2 gold and may drop item 660 % 32 = 20; a
            // remainder of 0 drops nothing. Enemies above id 18 drop every time, others 4 times in
            // 10.
            gold += goldReward[enemyId] / 320;
            if (gold > 9999) {
                gold = 9999;
            }

            resultCount++;
            resultLines[resultCount] = "\u7372\u5f97" + goldReward[enemyId] / 320 + "\u91d1\u5e63";
            int dropItem = goldReward[enemyId] % itemCounts.length;
            if (dropItem > 0 && (enemyId > 18 || randomInt(10) < 4)) {
                itemCounts[dropItem]++;
                if (itemCounts[dropItem] > 99) {
                    itemCounts[dropItem] = 99;
                }

                resultCount++;
                resultLines[resultCount] = "\u7372\u5f97" + itemNames[dropItem];
            }

            // Turns the index of the last line into the line count that paintBattle draws.
            resultCount++;
        }
    }

    /**
     * Draws a scroll bar: a track line and a thumb whose height is bottom / (top + middle +
     * bottom) of h and whose offset is top / (top + middle) of the free track. E.g. h 90, top 2,
     * middle 3, bottom 5 gives a 45-pixel thumb 18 pixels down. top + middle must be positive, so
     * callers draw it only when rows overflow.
     */
    private static void drawBar(Graphics g, int x, int y, int w, int h, int top, int middle, int bottom) {
        int barH = h * bottom / (top + middle + bottom);
        g.setColor(10608633);
        g.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
        int barY = (h - barH) * top / (top + middle);
        g.setColor(16494867);
        g.fillRect(x, y + barY, w, barH);
    }

    /**
     * Draws the standard menu box between two corners: an optional black underlay, a fill and four
     * nested border rectangles, each one pixel further in.
     */
    public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }

        g.setColor(13556444);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(5464934);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(10529966);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
        g.setColor(5464934);
        g.drawRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4);
        g.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
    }

    /**
     * Draws the highlight behind a selected row: a shaded fill inside a border with cut corners.
     */
    private static void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(10608633);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
        g.setColor(12169125);
        g.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
        g.setColor(16494867);
        g.drawLine(x1 + 2, y1, x1, y1 + 2);
        g.drawLine(x2 - 2, y1, x2, y1 + 2);
        g.drawLine(x1 + 2, y2, x1, y2 - 2);
        g.drawLine(x2 - 2, y2, x2, y2 - 2);
        g.drawLine(x1 + 2, y1, x2 - 2, y1);
        g.drawLine(x1, y1 + 2, x1, y2 - 2);
        g.drawLine(x1 + 2, y2, x2 - 2, y2);
        g.drawLine(x2, y1 + 2, x2, y2 - 2);
    }

    /**
     * Draws the skill list of the character in menuCursor with that character's magic and each
     * skill's cost; skills it cannot afford get the warning color. Rows share the 90 pixels below
     * the header.
     */
    private void paintSkillMenu(Graphics graphics) {
        graphics.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        drawPanel(graphics, 0, 0, panelWidth - 1, panelHeight - 1, true);
        uiSheet.drawAnchored(graphics, menuCursor == 0 ? 8 : 18, 5, 8, 20, false);
        graphics.setColor(5273087);
        graphics.drawString("\u9b54:" + stats[menuCursor * 10 + 4] + '/' + stats[menuCursor * 10 + 3], 55, 26, 20);
        graphics.setColor(menuCursor == 0 ? 5273087 : 6711405);
        graphics.drawString("\u96f7\u7279", 55, 5, 20);
        if (partySize == 2) {
            graphics.setColor(menuCursor == 1 ? 5273087 : 6711405);
            graphics.drawString("\u4f9d\u9e97\u5a1c", panelWidth - 20, 5, 24);
        }

        int length = this.skillList.length;
        int first = listIndex - 1;
        int areaHeight = panelHeight - 60;
        // E.g. a 16-pixel line gives 5 rows of 18 pixels; an exact fit such as 18 gives 4 rows of
        // 22.
        int visible = areaHeight / lineHeight;
        if (areaHeight % lineHeight == 0) {
            visible--;
        }

        int rowHeight = areaHeight / visible;
        if (first > length - visible) {
            first = length - visible;
        }

        if (first < 0) {
            first = 0;
        }

        int frameY = (listIndex - first) * rowHeight + 53;
        drawFrame(graphics, 10, frameY, panelWidth - 14, frameY + rowHeight + 1);

        for (byte row = 0; row < visible && first + row < length; row++) {
            if (skillCosts[this.skillList[first + row]] > stats[4 + menuCursor * 10]) {
                graphics.setColor(15448511);
            } else if (first + row == listIndex) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(5273087);
            }

            graphics.drawString(skillNames[this.skillList[first + row]], 14, row * rowHeight + 56, 20);
            graphics.drawString(Integer.toString(skillCosts[this.skillList[first + row]]), panelWidth - 20, row * rowHeight + 56, 24);
        }

        if (length > visible) {
            drawBar(graphics, panelWidth - 10, 54, 3, areaHeight, listIndex, length - first - visible, visible);
        }
    }

    /**
     * Draws the bottom party panel, the given character's hit point and magic bars, and the
     * command icon for cursor. Bars scale to 55 and 52 pixels, e.g. 42 of 84 hit points is 27
     * pixels; the maxima must not be 0.
     */
    private void paintParty(Graphics graphics, int charIdx, int cursor) {
        // The icon strip order differs from the cursor order: cursor 0 to 2 show frames 1 to 3 and
        // cursor 3 shows frame 0.
        int frame = cursor + 1;
        if (cursor == 3) {
            frame = 0;
        }

        uiSheet.draw(graphics, 19, 10, 150);
        uiSheet.draw(graphics, 21, 5, 5);

        int hpWidth = stats[charIdx * 10 + 2] * 1000 * 55 / stats[charIdx * 10 + 1] / 1000;
        graphics.setColor(14286848);
        graphics.fillRect(36, 22, hpWidth, 2);
        int mpWidth = stats[charIdx * 10 + 4] * 1000 * 52 / stats[charIdx * 10 + 3] / 1000;
        graphics.setColor(1489);
        graphics.fillRect(38, 29, mpWidth, 2);

        // The clip shows one 27-pixel frame; the strip is shifted left by the frame index.
        graphics.setClip(23, 162, 27, 27);
        uiSheet.draw(graphics, 24, 23 - frame * 27, 162);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Previews the healing skill chosen in the skill menu as current and new hit points for both
     * characters, using the same twentieths as handleGameKey; for skills 10 and 11 the frame marks
     * skillTarget, for 12 and 13 both rows.
     */
    private void paintHealTarget(Graphics graphics) {
        graphics.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
        graphics.setColor(5273087);
        graphics.drawString("\u6280\u80fd", 15, 40, 20);
        graphics.setColor(16777215);
        graphics.drawString(skillNames[selectedItem], 60, 40, 20);
        int percent = 0;
        if (selectedItem == 10) {
            percent = 4;
        }

        if (selectedItem == 11) {
            percent = 16;
        }

        if (selectedItem == 12) {
            percent = 7;
        }

        if (selectedItem == 13) {
            percent = 12;
        }

        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);
        if (heroHp > stats[1]) {
            heroHp = stats[1];
        }

        if (partnerHp > stats[11]) {
            partnerHp = stats[11];
        }

        int rowStep = lineHeight + 4;
        if (selectedItem <= 11) {
            int rowY = 57 + skillTarget * rowStep;
            drawFrame(graphics, -2, rowY, panelWidth + 2, rowY + lineHeight + 5);
            graphics.setColor(skillTarget == 0 ? 16777215 : 5273087);
            graphics.drawString("\u96f7\u7279 \u547d: " + stats[2] + "->" + heroHp, 2, 60, 20);
            graphics.setColor(skillTarget == 1 ? 16777215 : 5273087);
            graphics.drawString("\u4f9d\u9e97\u5a1c \u547d: " + stats[12] + "->" + partnerHp, 2,
                    60 + rowStep, 20);
        } else {
            drawFrame(graphics, -2, 57, panelWidth + 2, 72 + rowStep);
            graphics.setColor(16777215);
            graphics.drawString("\u96f7\u7279 \u547d:" + stats[2] + "->" + heroHp, 2, 60, 20);
            graphics.drawString("\u4f9d\u9e97\u5a1c \u547d:" + stats[12] + "->" + partnerHp, 2,
                    60 + rowStep, 20);
        }
    }

    /**
     * Full-screen panel with the prepared error lines and the back hint in the corner.
     */
    private void paintError(Graphics graphics) {
        drawPanel(graphics, 0, 0, 174, 206, true);
        graphics.setColor(5273087);
        graphics.drawString("\u51fa\u932f\u4e86", 88, 9, 17);

        for (int row = 0; row < errorLines.length; row++) {
            graphics.drawString(errorLines[row], 9, 26 + row * lineHeight, 20);
        }

        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 173, 205, 40);
    }

    private void paintFade(Graphics graphics) {
        graphics.setColor(0);

        for (byte band = 0; band < 27; band++) {
            for (byte line = 0; line <= (fadeSteps << 1) - 1; line++) {
                int y = (band << 3) + line;
                graphics.drawLine(0, y, 176, y);
            }
        }
    }

    /**
     * Draws the chapter title and a progress bar that widens by 4 pixels per paint; the paint that
     * shows 112 pixels with loadStage 1 switches to the map. The loading thread in run repaints
     * every 100 ms.
     */
    private void paintLoading(Graphics graphics) {
        if (menuImage == null) {
            menuImage = loadImage("/menu.png");
        }

        graphics.drawImage(menuImage, 0, 208, 36);
        graphics.setColor(5273087);
        drawTextOutline(graphics, "\u7b2c" + (chapter + 1) + "\u7ae0", 88, 124, 17);
        drawTextOutline(graphics, "\u8b80\u53d6\u4e2d", 88, 144, 17);
        graphics.setColor(16777215);
        graphics.drawString("\u7b2c" + (chapter + 1) + "\u7ae0", 88, 124, 17);
        graphics.drawString("\u8b80\u53d6\u4e2d", 88, 144, 17);
        drawPanel(graphics, 28, 174, 148, 189, false);
        graphics.setColor(5273087);
        graphics.fillRect(32, 178, loadProgress, 8);
        if (loadStage == 1 && loadProgress == 112) {
            screen = 1;
        }

        loadProgress += 4;
    }

    /**
     * Draws text in a centered box: text longer than charsPerLine is wrapped to 146 pixels and the
     * box grows with the line count, shorter text gets a one-line box as wide as the text plus 12
     * pixels.
     */
    public static void drawMessage(Graphics g, String msg) {
        if (msg.length() > charsPerLine) {
            String[] lines = wrapText(msg, 146, font, '\n');
            int top = 208 - (lineHeight + 5) * lines.length - 10 >> 1;
            int endY = 208 + (lineHeight + 5) * lines.length + 30 >> 1;
            drawPanel(g, 6, top, 170, endY, false);
            g.setColor(5273087);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 88, (208 - lineHeight * lines.length >> 1) + i * (lineHeight + 5), 17);
            }
        } else {
            int boxW = font.stringWidth(msg) + 12;
            int startX = 176 - boxW >> 1;
            int startY = 208 - lineHeight - 10 >> 1;
            int endX = 176 + boxW >> 1;
            int endY = 208 + lineHeight + 10 >> 1;
            drawPanel(g, startX, startY, endX, endY, false);
            g.setColor(5273087);
            g.drawString(msg, 88, 208 - lineHeight >> 1, 17);
        }
    }

    /**
     * Shows the three equipped items of the chosen character below the shared character header.
     */
    private void paintEquipment(Graphics graphics, int charIdx) {
        paintCharHeader(graphics, charIdx);
        graphics.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);

        int labelX = 23;
        int labelY = 35;
        uiSheet.draw(graphics, 14, labelX - 25, labelY - 2);
        uiSheet.draw(graphics, 15, labelX - 25, labelY + 23);
        uiSheet.draw(graphics, 16, labelX - 25, labelY + 48);

        graphics.setColor(5273087);
        graphics.drawString("\u6b66\u5668\uff1a", labelX, labelY, 20);
        graphics.drawString("\u8eab\u9ad4\uff1a", labelX, labelY + 25, 20);
        graphics.drawString("\u98fe\u54c1\uff1a", labelX, labelY + 50, 20);
        graphics.setColor(6711405);

        int labelWidth = font.stringWidth("\u6b66\u5668\uff1a") + 3;
        graphics.drawString(itemNames[equipment[0 + charIdx * 3]], labelX + labelWidth, labelY, 20);
        graphics.drawString(itemNames[equipment[1 + charIdx * 3]], labelX + labelWidth, labelY + 25, 20);
        graphics.drawString(itemNames[equipment[2 + charIdx * 3]], labelX + labelWidth, labelY + 50, 20);
        graphics.translate(0, 0);
    }

    /**
     * Draws the panel with the hero's and, in a two-person party, the partner's name and level,
     * highlighting the selected one.
     */
    private void paintCharHeader(Graphics g, int selected) {
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        drawPanel(g, 0, 0, panelWidth, panelHeight, true);
        uiSheet.drawAnchored(g, selected == 0 ? 8 : 18, 5, 8, 20, false);
        g.setColor(selected == 0 ? 5273087 : 6711405);
        g.drawString("\u96f7\u7279", 55, 5, 20);
        g.drawString(stats[0] + "\u7d1a", panelWidth - 12, 5, 24);
        if (partySize == 2) {
            g.setColor(selected == 1 ? 5273087 : 6711405);
            g.drawString("\u4f9d\u9e97\u5a1c", 55, 5 + lineHeight + 1, 20);
            g.drawString(stats[10] + "\u7d1a", panelWidth - 12, 5 + lineHeight + 1, 24);
        }
        g.translate(0, 0);
    }

    /**
     * Lists the selected character's experience toward the next threshold, hit points, magic and
     * equipment-adjusted stats in two columns.
     */
    private void paintCharStats(Graphics g, int selected) {
        paintCharHeader(g, selected);

        int x1 = 7;
        int x2 = 82;
        int y0 = 40;
        int step = 19;

        g.setColor(5273087);
        StringBuffer buffer = new StringBuffer();

        g.drawString(buffer.append("\u7d93\u9a57: ").append(stats[30 + selected]).append('/').append(levelThresholds[stats[10 * selected] + 1]).toString(), x1, y0, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u547d: ").append(stats[selected * 10 + 2]).append('/').append(stats[selected * 10 + 1]).toString(), x1, y0 + step, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u9b54: ").append(stats[selected * 10 + 4]).append('/').append(stats[selected * 10 + 3]).toString(), x1, y0 + step * 2, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u653b\u64ca: ").append(getTotalStat(selected * 10 + 5)).toString(), x1, y0 + step * 3, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u9632\u79a6: ").append(getTotalStat(selected * 10 + 6)).toString(), x1, y0 + step * 4, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u9b54\u653b: ").append(getTotalStat(selected * 10 + 7)).toString(), x2, y0 + step, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u9b54\u9632: ").append(getTotalStat(selected * 10 + 8)).toString(), x2, y0 + step * 2, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u654f\u6377: ").append(getTotalStat(selected * 10 + 9)).toString(), x2, y0 + step * 3, 20);
    }

    /**
     * Draws an item's name, count, price and wrapped description. kind -1 derives the category
     * from the id: below 9, below 15, below 20, else consumables. With forSale set, a box lists
     * the party for the use or equip choice with subCursor marked.
     */
    private void paintItemDetail(Graphics g, boolean forSale, byte itemIdx, int kind) {
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        if (kind == -1) {
            if (itemIdx < 9) {
                kind = 0;
            } else if (itemIdx < 15) {
                kind = 1;
            } else if (itemIdx < 20) {
                kind = 2;
            } else {
                kind = 3;
            }
        }

        drawPanel(g, 0, 0, panelWidth, panelHeight, false);
        int lineGap = lineHeight + 1;
        int glyphW = font.charWidth('\u52c7');

        int boxX = 74;
        int boxY = 6;
        int boxW = glyphW * 3 + 10;
        if (forSale) {
            if (partySize == 1) {
                g.setColor(16494867);
                g.drawRect(boxX, boxY, boxW, (lineHeight << 1) + 7);
                g.drawRect(boxX, boxY, boxW, lineHeight + 3);
                g.drawString(kind == 3 ? "\u4f7f \u7528" : "\u88dd \u5099", boxX + (boxW >> 1), 8, 17);
                int rowY = boxY + lineHeight + 3;
                drawFrame(g, boxX + 2, rowY + 2, boxX + boxW - 2, rowY + lineHeight + 2);
                g.setColor(16777215);
                g.drawString("\u96f7\u7279", boxX + (boxW >> 1), boxY + lineHeight + 5, 17);
            } else {
                g.setColor(16494867);
                g.drawRect(boxX, boxY, boxW, lineHeight * 3 + 7);
                g.drawRect(boxX, boxY, boxW, lineHeight + 3);
                g.drawString(kind == 3 ? "\u4f7f \u7528" : "\u88dd \u5099", boxX + (boxW >> 1), 8, 17);
                int rowY = boxY + lineHeight + 3 + subCursor * (lineHeight + 2);
                drawFrame(g, boxX + 2, rowY + 2, boxX + boxW - 2, rowY + lineHeight + 2);
                g.setColor(subCursor == 0 ? 16777215 : 5273087);
                g.drawString("\u96f7\u7279", boxX + (boxW >> 1), boxY + lineHeight + 5, 17);
                g.setColor(subCursor == 1 ? 16777215 : 5273087);
                g.drawString("\u4f9d\u9e97\u5a1c", boxX + (boxW >> 1), boxY + (lineHeight << 1) + 6, 17);
            }
        }

        int nameY = 5;
        g.setColor(16777215);
        // Narrow fonts leave room for a category icon before the name.
        if (glyphW < 14) {
            uiSheet.draw(g, kind + 14, 5, nameY);
            g.drawString(itemNames[itemIdx], 20, nameY, 20);
        } else {
            g.drawString(itemNames[itemIdx], 5, nameY, 20);
        }

        g.setColor(5273087);
        g.drawString((forSale ? "\u6578\u91cf:" : "\u64c1\u6709\u6578\u91cf:") + itemCounts[itemIdx], 5, nameY + lineGap, 20);
        g.drawString((forSale ? "\u50f9\u683c:" : "\u8cfc\u8cb7\u50f9\u683c:") + prices[itemIdx], 5, nameY + (lineGap << 1), 20);
        String[] lines = wrapText(itemDescriptions[itemIdx], panelWidth - 8, font, '\n');
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 4, i * lineHeight + 70, 20);
        }
    }

    /**
     * Draws the about tabs and a window of wrappedLines starting at listIndex, clamped so the last
     * page stays full; the loop draws one row more than visible.
     */
    private void paintAbout(Graphics graphics) {
        Menu.draw(graphics, true);
        int rowStep = lineHeight + 4;
        byte visible = (byte) (165 / rowStep - 1);
        int first = listIndex;
        if (first + visible > wrappedLines.length) {
            first = wrappedLines.length - visible;
        }

        if (first < 0) {
            first = 0;
        }

        for (int row = 0; row <= visible && first + row < wrappedLines.length; row++) {
            graphics.setColor(16777215);
            graphics.drawString(wrappedLines[first + row], 8, 30 + row * rowStep, 20);
        }

        if (wrappedLines.length > visible) {
            drawBar(graphics, 160, 32, 5, 165 - rowStep + 4, first, wrappedLines.length - first - visible, visible);
        }
    }

    /**
     * Draws an item list. A negative category shows the inventory tabs over listItems; a shop
     * category 0 to 4 rebuilds listItems on every paint (every id in range for buying, owned ones
     * for selling) and adds the title and gold. Unaffordable rows turn the warning color, and the
     * sell list shows half prices.
     */
    private void paintList(Graphics graphics, int category) {
        graphics.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        if (category < 0) {
            Menu.draw(graphics, false);
        } else {
            // The end id is excluded here, unlike the inventory lists.
            listItems = collectIndices(categoryStart[category], categoryEnd[category] - 1, category < 4);
            drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
            graphics.setColor(16494867);
            graphics.drawLine(1, lineHeight + 8, panelWidth - 1, lineHeight + 8);
            graphics.setColor(5273087);
            graphics.drawString(shopTitles[category], 6, 6, 20);
            String goldText = Integer.toString(gold);
            int goldWidth = font.stringWidth(goldText);
            uiSheet.drawAnchored(graphics, 13, panelWidth - goldWidth - 30, 3, 20, false);
            graphics.drawString(goldText, panelWidth - goldWidth - 5, 6, 20);
        }

        int first = listIndex - 1;
        int areaHeight = panelHeight - 38;
        // Rows in 112 pixels: e.g. 16-pixel lines fit exactly 7, which drops to 6 rows of 18
        // pixels.
        int visible = areaHeight / lineHeight;
        if (areaHeight % lineHeight == 0) {
            visible--;
        }

        int rowHeight = areaHeight / visible;
        if (listItems.length != 0) {
            if (first + visible > listItems.length) {
                first = listItems.length - visible;
            }

            if (first < 0) {
                first = 0;
            }

            for (int row = 0; row < visible; row++) {
                int rowY = 32 + row * rowHeight;
                if (first + row >= listItems.length) {
                    break;
                }

                if (first + row == listIndex) {
                    drawFrame(graphics, 7, 29 + row * rowHeight, panelWidth - 5, 29 + row * rowHeight + lineHeight + 5);
                }

                graphics.setColor(first + row == listIndex ? 16777215 : 5273087);
                if (first + row == listIndex && category >= 0) {
                    graphics.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
                    graphics.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
                    graphics.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
                }

                if (category >= 0 && category < 4 && prices[listItems[first + row]] > gold) {
                    graphics.setColor(15448511);
                }

                if (category < 0) {
                    graphics.drawString(itemNames[listItems[first + row]], 8, rowY, 20);
                    graphics.drawString(Integer.toString(itemCounts[listItems[first + row]]), panelWidth - 22, rowY, 20);
                } else {
                    graphics.drawString(itemNames[listItems[first + row]] + " (" + itemCounts[listItems[first + row]] + ")", 8, rowY, 20);
                    graphics.drawString(Integer.toString(category == 4 ? prices[listItems[first + row]] >> 1 : prices[listItems[first + row]]),
                            panelWidth - 22, rowY, 24);
                }
            }
        } else {
            graphics.setColor(5273087);
            graphics.drawString("\u7a7a", panelWidth >> 1, 50, 17);
        }

        if (listItems.length > visible) {
            drawBar(graphics, panelWidth - 7, 32, 3, areaHeight, first, listItems.length - first - 5, 5);
        }
    }

    /**
     * Runs the first ready event script of the active map, in event order, when none is running;
     * events with a negative group are spent and skipped. A script that pauses stops the scan, one
     * that finishes lets later events be tested in the same pass.
     */
    private void checkTriggers() {
        if (ruleIndex >= 0) {
            return;
        }

        byte current = activeMap;
        byte count = maps[current].eventCount;
        for (byte idx = 0; idx < count; idx++) {
            // conditionsMet also needs the player settled on the anchor cell.
            if (maps[current].eventGroups[idx] >= 0 && conditionsMet(current, idx)) {
                ruleIndex = idx;
                ruleStep = 0;
                triggerX = -1;
                triggerY = -1;
                triggerId = -1;
                if (!runScript(current, false)) {
                    return;
                }
            }
        }
    }

    /**
     * True when every condition of the event holds. Kinds: 1 passes only on the first pass after
     * entering a map, 2 when the player is inside the rectangle from (arg, arg2) to (arg3, arg4),
     * 3 when FIRE aimed at cell (arg, arg2), 4 when flag arg equals arg2 > 0, 5 when enemy arg was
     * just fought. Unknown kinds pass, so an event with no conditions passes.
     */
    private boolean conditionsMet(int mapIdx, byte trigger) {
        if (anchorX == playerX && anchorY == playerY) {
            for (byte idx = 0; idx < maps[mapIdx].eventConditions[trigger].length; idx++) {
                byte condition = maps[mapIdx].eventConditions[trigger][idx];
                switch (maps[mapIdx].conditionKinds[condition]) {
                    case 1:
                        if (!turnStart) {
                            return false;
                        }
                        break;
                    case 2:
                        if (playerX <= maps[mapIdx].conditionArgs3[condition] && playerX >= maps[mapIdx].conditionArgs[condition]
                                && playerY <= maps[mapIdx].conditionArgs4[condition] && playerY >= maps[mapIdx].conditionArgs2[condition]) {
                            break;
                        }
                        return false;
                    case 3:
                        if (triggerX != maps[mapIdx].conditionArgs[condition]) {
                            return false;
                        }
                        if (triggerY != maps[mapIdx].conditionArgs2[condition]) {
                            return false;
                        }
                        break;
                    case 4:
                        if (eventFlags[maps[mapIdx].conditionArgs[condition]] != maps[mapIdx].conditionArgs2[condition] > 0) {
                            return false;
                        }
                        break;
                    case 5:
                        if (triggerId != maps[mapIdx].conditionArgs[condition]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Executes the current script from ruleStep, first stepping past the waited-on action when
     * advance is set. Most actions run and fall through; it returns false when the script pauses
     * for input or the chapter ends, and true when the script finishes or a map switch hands
     * control back. A finished script in group 0 is marked -1 so checkTriggers skips it from then
     * on.
     */
    private boolean runScript(int mapIdx, boolean advance) {
        if (advance) {
            ruleStep++;
        }
        while (ruleStep < maps[mapIdx].eventActions[ruleIndex].length) {
            byte action = maps[mapIdx].eventActions[ruleIndex][ruleStep];
            subCursor = 0;
            switch (maps[mapIdx].actionKinds[action]) {
                // 下一章
                case 1:
                    // In chapter 7 the chapter-end action returns to the main menu instead of
                    // loading another chapter.
                    if (chapter == 7) {
                        showMenu();
                        return false;
                    }
                    stepCounter = -5;
                    savingFlag = 1;
                    repaintAndWait(300);
                    // Code chapter + 101 saves the start of the next chapter: from chapter 2 it
                    // stores 103, which loadGame turns into chapter 103 % 100 = 3.
                    saveGame((byte) (chapter + 101));
                    savingFlag = 0;
                    fadeSteps = 1;
                    while (fadeSteps <= 4) {
                        repaintAndWait(100);
                        fadeSteps++;
                    }
                    fadeSteps = 0;
                    screen = 14;
                    TileMap.mapSheet = null;
                    try {
                        loadChapter((byte) (chapter + 1));
                    } catch (IOException e) {
                        screen = 15;
                    }
                    repaint();
                    return false;
                case 2:
                    eventFlags[maps[mapIdx].actionArgs[action]] = maps[mapIdx].actionArgs2[action] != 0;
                    break;
                // 切换地图
                case 3: {
                    fadeSteps = 1;
                    while (fadeSteps <= 4) {
                        repaintAndWait(100);
                        fadeSteps++;
                    }
                    fadeSteps = 0;
                    stepCounter = -5;
                    byte previous = activeMap;
                    // Destination map, cell and facing come from the action in the map being left;
                    // a negative x leaves the camera at fixed cells on maps 1 and 2 instead of on
                    // the player.
                    activeMap = maps[previous].actionArgs[action];
                    playerX = maps[previous].actionArgs2[action];
                    playerY = maps[previous].actionArgs3[action];
                    anchorX = playerX;
                    anchorY = playerY;
                    facing = maps[previous].actionArgs4[action];
                    turnStart = true;
                    prepareMapTiles(activeMap);
                    if (playerX >= 0) {
                        maps[activeMap].cellX = playerX;
                        maps[activeMap].cellY = playerY;
                    } else if (activeMap == 1) {
                        maps[1].cellX = 3;
                        maps[1].cellY = 4;
                    } else if (activeMap == 2) {
                        maps[2].cellX = 5;
                        maps[2].cellY = 5;
                    }
                    // The script ends here; after the fade-in, entry events of a different map are
                    // checked while turnStart still holds.
                    ruleIndex = -1;
                    fadeSteps = 4;
                    while (fadeSteps >= 0) {
                        repaintAndWait(100);
                        fadeSteps--;
                    }
                    fadeSteps = 0;
                    if (previous != activeMap) {
                        checkTriggers();
                    }
                    repaintAndWait(200);
                    turnStart = false;
                    return true;
                }
                // 主角走到指定位置
                case 4: {
                    byte targetX = maps[mapIdx].actionArgs[action];
                    byte targetY = maps[mapIdx].actionArgs2[action];
                    repaintAndWait(200);
                    while (playerX != targetX) {
                        facing = (byte) (playerX > targetX ? 1 : 5);
                        // Moves one cell per step toward the target, x first and then y, with a
                        // 200 ms walking pose and a 200 ms standing pose per cell.
                        playerX += (targetX - playerX) / Math.abs(targetX - playerX);
                        maps[mapIdx].cellX = playerX;
                        maps[mapIdx].cellY = playerY;
                        repaintAndWait(200);
                        facing = (byte) (facing == 1 ? 0 : 4);
                        anchorX = playerX;
                        repaintAndWait(200);
                    }
                    while (playerY != targetY) {
                        facing = (byte) (playerY > targetY ? 3 : 7);
                        playerY += (targetY - playerY) / Math.abs(targetY - playerY);
                        maps[mapIdx].cellX = playerX;
                        maps[mapIdx].cellY = playerY;
                        repaintAndWait(200);
                        facing = (byte) (facing == 3 ? 2 : 6);
                        anchorY = playerY;
                        repaintAndWait(200);
                    }
                    break;
                }
                case 5: {
                    byte targetX = maps[mapIdx].actionArgs[action];
                    byte targetY = maps[mapIdx].actionArgs2[action];
                    // An x of -1 pans to object arg2's cell, or to the player when both are -1;
                    // the camera then moves one cell per 200 ms, x before y.
                    if (targetX == -1) {
                        if (targetY != -1) {
                            targetX = maps[mapIdx].objX[targetY];
                            targetY = maps[mapIdx].objY[targetY];
                        } else {
                            targetX = playerX;
                            targetY = playerY;
                        }
                    }
                    while (maps[mapIdx].cellX > targetX) {
                        maps[mapIdx].cellX--;
                        repaintAndWait(200);
                    }
                    while (maps[mapIdx].cellX < targetX) {
                        maps[mapIdx].cellX++;
                        repaintAndWait(200);
                    }
                    while (maps[mapIdx].cellY > targetY) {
                        maps[mapIdx].cellY--;
                        repaintAndWait(200);
                    }
                    while (maps[mapIdx].cellY < targetY) {
                        maps[mapIdx].cellY++;
                        repaintAndWait(200);
                    }
                    break;
                }
                // Dialog and the two wait kinds stop here; handleGameKey resumes the script with
                // advance set on FIRE or -22.
                case 6:
                    subCursor = 0;
                    repaintAndWait(200);
                    return false;
                case 7:
                    subCursor = 0;
                    repaintAndWait(200);
                    return false;
                case 8:
                    subCursor = 0;
                    repaintAndWait(200);
                    return false;
                case 9:
                    // Changes to tiles, object types, object flags and event groups are map state
                    // that saveGame stores mid-chapter.
                    maps[mapIdx].tiles[maps[mapIdx].actionArgs[action]][maps[mapIdx].actionArgs2[action]] = maps[mapIdx].actionArgs3[action];
                    repaintAndWait(200);
                    break;
                case 10:
                    maps[mapIdx].objTypes[maps[mapIdx].actionArgs[action]] = maps[mapIdx].actionArgs2[action];
                    cachedLayer = -1;
                    repaintAndWait(200);
                    break;
                case 11:
                    maps[mapIdx].objFlags[maps[mapIdx].actionArgs[action]] = maps[mapIdx].actionArgs2[action];
                    cachedLayer = -1;
                    repaintAndWait(200);
                    break;
                // 获得金币或物品
                case 12:
                    // Arguments of 40 and above give (arg - 40) * 10 gold, e.g. 45 gives 50;
                    // smaller ones give one of that item id, up to 99.
                    if (maps[mapIdx].actionArgs[action] >= 40) {
                        gold += (maps[mapIdx].actionArgs[action] - 40) * 10;
                        break;
                    }
                    if (itemCounts[maps[mapIdx].actionArgs[action]] < 99) {
                        itemCounts[maps[mapIdx].actionArgs[action]]++;
                    }
                    break;
                case 13:
                    // startBattle returns once the battle screen is set, and the script goes on
                    // with its next actions in the same call.
                    startBattle(maps[mapIdx].actionArgs[action], maps[mapIdx].actionArgs2[action]);
                    break;
                // 打开商店
                case 14:
                    screenState = 9;
                    menuCursor = maps[mapIdx].actionArgs[action];
                    listIndex = 0;
                    return false;
                case 15:
                    return false;
                case 17:
                    // Argument 99 levels the partner up to the hero's level and sets its
                    // experience to that level's threshold; any other argument is a stats index
                    // that gains arg2.
                    if (maps[mapIdx].actionArgs[action] == 99) {
                        while (stats[10] < stats[0]) {
                            levelUpCharacter((byte) 1);
                        }
                        stats[31] = levelThresholds[stats[10]];
                        break;
                    }
                    stats[maps[mapIdx].actionArgs[action]] += maps[mapIdx].actionArgs2[action];
                    break;
                case 18:
                    facing = maps[mapIdx].actionArgs[action];
                    break;
                case 19:
                    questName = maps[mapIdx].text.substring(maps[mapIdx].textStarts[maps[mapIdx].actionArgs[action]],
                            maps[mapIdx].textEnds[maps[mapIdx].actionArgs[action]] + 1);
                    break;
                case 20:
                    learnedFlags[maps[mapIdx].actionArgs[action]] = 1;
                    break;
                case 21:
                    partySize = maps[mapIdx].actionArgs[action];
                    break;
                default:
                    break;
            }
            ruleStep++;
        }
        if (maps[mapIdx].eventGroups[ruleIndex] == 0) {
            maps[mapIdx].eventGroups[ruleIndex] = -1;
        }
        ruleIndex = -1;
        return true;
    }

    /**
     * Replaces the PrinceRMS store with a 168-byte state record, the quest name and, for codes
     * under 100, every map's tiles, object types, object flags and event groups. Deleting first
     * makes the new records ids 1 to 3, which loadGame reads by number. Returns false when the
     * store fails.
     */
    private boolean saveGame(byte chapterCode) {
        try {
            RecordStore.deleteRecordStore("PrinceRMS");
        } catch (RecordStoreException e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PrinceRMS", true);
            byte[] data = new byte[168];
            data[0] = chapterCode;
            data[1] = activeMap;
            data[2] = playerX;
            data[3] = playerY;
            data[4] = partySize;
            data[5] = (byte) questName.getBytes().length;
            // Numbers are stored as hundreds and remainder so each byte stays small: gold 1234
            // becomes 12 and 34.
            data[6] = (byte) (gold / 100);
            data[7] = (byte) (gold % 100);
            for (int i = 0; i < 20; i++) {
                data[8 + i * 2] = (byte) (stats[i] / 100);
                data[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }
            data[48] = (byte) (stats[30] / 100);
            data[49] = (byte) (stats[30] % 100);
            data[50] = (byte) (stats[31] / 100);
            data[51] = (byte) (stats[31] % 100);
            // Item 0 is "none": its byte would overwrite the partner's experience at 51.
            for (int i = 1; i < 32; i++) {
                data[51 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; i++) {
                data[83 + i] = equipment[i];
            }
            for (int i = 0; i < 14; i++) {
                data[89 + i] = learnedFlags[i];
            }
            for (int i = 0; i < 64; i++) {
                data[103 + i] = (byte) (eventFlags[i] ? 1 : 0);
            }
            data[167] = facing;
            store.addRecord(data, 0, data.length);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeUTF(questName);
            byte[] questData = stream.toByteArray();
            store.addRecord(questData, 0, questData.length);
            // Codes of 100 and above mark a chapter start; map state is not stored then
            if (chapterCode < 100) {
                stream.reset();
                for (int i = 0; i < mapCount; i++) {
                    for (byte row = 0; row < maps[i].width; row++) {
                        for (byte col = 0; col < maps[i].height; col++) {
                            out.writeByte(maps[i].tiles[row][col]);
                        }
                    }
                    out.write(maps[i].objTypes);
                    out.write(maps[i].objFlags);
                    out.write(maps[i].eventGroups);
                }
                byte[] mapData = stream.toByteArray();
                store.addRecord(mapData, 0, mapData.length);
            }
            return true;
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return false;
    }

    /**
     * Loads the chapter named by the save, then overwrites party, inventory and flags from record
     * 1. Mid-chapter saves also restore the map, position, all flags and each map's state from
     * record 3, while chapter-start saves keep the chapter's start cell and only flags 0 to 9.
     * Last it reapplies the stored sound setting to the player.
     */
    private void loadGame() {
        if (hasRecordStore("PrinceRMS")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("PrinceRMS", false);
                byte[] record = store.getRecord(1);
                loadChapter((byte) (record[0] % 100));
                if (record[0] < 100) {
                    activeMap = record[1];
                    playerX = record[2];
                    playerY = record[3];
                    for (int i = 0; i < 64; i++) {
                        eventFlags[i] = record[103 + i] == 1;
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        eventFlags[i] = record[103 + i] == 1;
                    }
                }
                partySize = record[4];
                gold = (short) (record[6] * 100 + record[7]);
                for (int i = 0; i < 20; i++) {
                    stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
                }
                // Experience is read unsigned because its hundreds byte can exceed 127.
                stats[30] = (short) ((record[48] & 0xFF) * 100 + record[49]);
                stats[31] = (short) ((record[50] & 0xFF) * 100 + record[51]);
                facing = record[167];
                for (int i = 1; i < 32; i++) {
                    itemCounts[i] = record[51 + i];
                }
                for (int i = 0; i < 6; i++) {
                    equipment[i] = record[83 + i];
                }
                for (int i = 0; i < 14; i++) {
                    learnedFlags[i] = record[89 + i];
                }
                byte[] questRecord = store.getRecord(2);
                questName = new DataInputStream(new ByteArrayInputStream(questRecord)).readUTF();
                if (record[0] < 100) {
                    byte[] mapRecord = store.getRecord(3);
                    ByteArrayInputStream stream = new ByteArrayInputStream(mapRecord);
                    DataInputStream in = new DataInputStream(stream);
                    for (int i = 0; i < mapCount; i++) {
                        for (byte row = 0; row < maps[i].width; row++) {
                            for (byte col = 0; col < maps[i].height; col++) {
                                maps[i].tiles[row][col] = in.readByte();
                            }
                        }
                        in.read(maps[i].objTypes);
                        in.read(maps[i].objFlags);
                        in.read(maps[i].eventGroups);
                    }
                }
                anchorX = playerX;
                anchorY = playerY;
                maps[activeMap].cellX = playerX;
                maps[activeMap].cellY = playerY;
                // Must follow the change of activeMap so the right tiles and battle background
                // load.
                prepareMapTiles(activeMap);
            } catch (IOException e) {
                screen = 15;
                repaint();
                // A failed chapter read shows the error screen, and a key still held is dropped.
                if (keyIdle) {
                    pendingKey = -1000;
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            soundOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        try {
            if (soundOn) {
                player.setMediaTime(0L);
                player.start();
            } else {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens a download of the named chapter file over HTTP and returns its stream; connection and
     * permission failures become an IOException. The connection object is closed once the stream
     * is open.
     */
    private static InputStream openResource(String name) throws IOException {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpConnection) Connector.open("http://downloads.example/rpg/" + name);
            stream = connection.openInputStream();
        } catch (IOException e) {
        } catch (SecurityException e) {
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        if (stream == null) {
            throw new IOException();
        }
        return stream;
    }

    /**
     * Draws the text at four one-pixel offsets in the current color; callers then draw it once
     * more, centered in another color, to get an outline.
     */
    public static void drawTextOutline(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
    }

    /**
     * Dispatches drawing by screen, with the fade overlay over any screen.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (screen) {
            case 1:
                paintScreen(graphics);
                break;
            case 2:
                // Without new input the battle repaint redraws only the party panel over the
                // previous frame.
                if (redrawNeeded) {
                    paintBattle(graphics);
                } else {
                    paintParty(graphics, activeActor, battleCursor);
                }
                if (princeDead) {
                    drawMessage(graphics, "\u738b\u5b50\u5728\u6230\u9b25\u4e2d\u8eab\u4ea1!");
                }
                break;
            case 11:
                graphics.drawImage(menuImage, 0, 208, 36);
                // An 96 by 18 window shows one entry of the vertical icon strip, moved up 18
                // pixels per menuIndex.
                graphics.setClip(40, 150, 96, 18);
                graphics.drawImage(iconImage, 47, 150 - menuIndex * 18, 20);
                if (purchased) {
                    graphics.setClip(0, 0, 50, 30);
                    graphics.drawImage(overlayImage, 0, 0, 0);
                }
                graphics.setClip(0, 0, 176, 208);
                break;
            case 12:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(menuImage, 88, 104, 3);
                break;
            case 13:
                paintAbout(graphics);
                break;
            case 14:
                paintLoading(graphics);
                break;
            case 15:
                paintError(graphics);
                break;
            case 16:
                paintMusicMenu(graphics);
                break;
            // 短信激活提示
            case 127:
                paintScreen(graphics);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 183, 176, 25);
                graphics.setColor(16777215);
                graphics.setClip(30, 183, 106, 25);
                // Both notices scroll left through a clipped strip; the second begins right after
                // the first's width.
                graphics.drawString(chargeNotice, 120 - scrollOffset, 186, 0);
                graphics.setColor(16711680);
                graphics.drawString(freeNotice, smsWidth + 120 - scrollOffset, 186, 0);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("\u53d6\u6d88", 0, 186, 0);
                graphics.drawString("\u64cd\u4f5c", 146, 186, 0);
                break;
            default:
                break;
        }
        if (fadeSteps > 0) {
            paintFade(graphics);
        }
    }

    private void paintMusicMenu(Graphics graphics) {
        drawPanel(graphics, 1, 1, 175, 207, true);
        graphics.setColor(0);
        graphics.drawString("\u97f3\u6a02:    " + (soundOn ? "\u958b" : "\u95dc"), 88, 94, 17);
    }

    /**
     * A repeat re-arms the same key so it is handled again on the next pass.
     */
    protected void keyRepeated(int keyCode) {
        pendingKey = keyCode;
        keyIdle = false;
    }

    /**
     * Key events only store the code for the run thread; presses during an activation send are
     * dropped.
     */
    protected void keyPressed(int keyCode) {
        if (checking) {
            return;
        }
        pendingKey = keyCode;
        keyIdle = false;
    }

    /**
     * Marks the key released so the main loop clears pendingKey after handling it.
     */
    protected void keyReleased(int keyCode) {
        keyIdle = true;
    }

    /**
     * Handles one pending key for the current screen, then repaints and waits 200 ms. With no key
     * it returns false at once, unless turnStart is set, in which case the map logic still runs.
     * Soft keys and -1000 pass through as raw codes; other keys become game actions.
     */
    private boolean handleInput(int keyCode) {
        if (keyCode == -1000 && !turnStart) {
            return false;
        }
        this.redrawNeeded = true;

        int action = 0;
        if (keyCode != -1000 && keyCode != -22 && keyCode != -7 && keyCode != -21) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            action = keyCode;
        }

        // Held movement keys on the map keep repeating
        if (screen != 1 || screenState != 0 || action != LEFT && action != RIGHT && action != UP && action != DOWN) {
            // Any other key counts as released, so it is handled once.
            keyIdle = true;
        }

        switch (screen) {
            case 1:
                // Entering the map releases the menu image and resets loading for the next
                // chapter.
                menuImage = null;
                loadProgress = 0;
                loadStage = 0;
                handleGameKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            // 主菜单：新游戏、读档、音乐、简介、退出
            case 11:
                switch (action) {
                    case -22:
                    case FIRE:
                        switch (menuIndex) {
                            case 0:
                                idleTicks = 0;
                                this.loading = true;
                                iconImage = null;
                                startNewGame();
                                musicFile = "game.mid";
                                playMusic(musicFile);
                                repaint();
                                break;
                            case 1:
                                idleTicks = 0;
                                this.loading = true;
                                iconImage = null;
                                loadGame();
                                musicFile = "game.mid";
                                playMusic(musicFile);
                                break;
                            case 2:
                                screen = 16;
                                break;
                            case 3:
                                screen = 13;
                                Menu.init(0, aboutTabs, null, 44);
                                this.wrappedLines = wrapText(aboutTexts[0], 155, font, '\n');
                                break;
                            case 4:
                                if (player != null) {
                                    player.close();
                                }
                                this.exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case LEFT:
                        menuIndex--;
                        // The load entry is skipped when no save exists.
                        if (menuIndex == 1 && !hasRecordStore("PrinceRMS")) {
                            menuIndex--;
                        }

                        if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                        break;
                    case RIGHT:
                        menuIndex++;
                        if (menuIndex == 1 && !hasRecordStore("PrinceRMS")) {
                            menuIndex++;
                        }

                        if (menuIndex == 5) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // Any key on the splash, including the one injected by run, reads the purchase
                // flag and opens the main menu.
                loadSmsFlag();
                showMenu();
                break;
            case 13: {
                byte visible = (byte) (165 / (lineHeight + 6) - 1);
                switch (action) {
                    case -21:
                    case -7:
                        screen = 11;
                        this.wrappedLines = null;
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    case DOWN:
                        // Scrolling down stops once the rest of the text fits.
                        if (listIndex < this.wrappedLines.length - visible) {
                            listIndex++;
                        }
                        break;
                    default:
                        if (Menu.handleKey(action)) {
                            listIndex = 0;
                            this.wrappedLines = wrapText(aboutTexts[Menu.selected], 155, font, '\n');
                        }
                        break;
                }
                break;
            }
            case 15:
                if (action != -7 && action != -21) {
                    break;
                }
                showMenu();
                break;
            case 16:
                switch (action) {
                    case -22:
                    case FIRE:
                        soundOn = !soundOn;
                        saveSoundSetting();
                        playMusic(musicFile);
                        break;
                    case -21:
                    case -7:
                        screen = 11;
                        break;
                    default:
                        break;
                }
                break;
            case 127:
                switch (action) {
                    case -22:
                    case FIRE: {
                        String number = "5550100";
                        String content = "SMS_BILLING_CODE";
                        if (!licensed) {
                            this.checking = true;
                            licensor = LicenseChecker.getInstance();
                            licensor.setMessage(number, content);
                            // Sends the activation message through the license checker; while
                            // trialCount is below 1 a successful send only counts a trial and
                            // leaves licensed false.
                            if (trialCount >= 1) {
                                licensed = licensor.send();
                            }
                            if (trialCount < 1) {
                                licensed = licensor.send();
                                if (licensed) {
                                    trialCount++;
                                }
                                licensed = false;
                            }
                            this.checking = false;
                        }
                        // Unlocking stores purchased, so the notice does not return, and goes back
                        // to the map.
                        if (licensed) {
                            purchased = true;
                            saveSmsFlag();
                            screen = 1;
                            repaint();
                            break;
                        }
                        licensor = null;
                        System.gc();
                        break;
                    }
                    case -21:
                        showMenu();
                        repaint();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        repaintAndWait(200);
        if (keyIdle) {
            pendingKey = -1000;
        }

        return true;
    }

    /**
     * Loads the menu images and opens the main menu on its first entry.
     */
    private void showMenu() {
        menuImage = loadImage("/menu.png");
        iconImage = loadImage("/i.png");
        // 游戏目录
        screen = 11;
        menuIndex = 0;
    }

    /**
     * Resets the party and loads chapter 0, showing the error screen if the chapter cannot be
     * read.
     */
    private void startNewGame() {
        resetGame();

        try {
            loadChapter((byte) 0);
        } catch (IOException e) {
            screen = 15;
            repaint();
        }
    }

    /**
     * Two roles: the first call runs the intro and then the main loop until exit, later calls from
     * loadChapter animate the loading screen until it ends. The main loop counts idle ticks,
     * scrolls the activation notice and handles pendingKey, sleeping 100 ms when there was nothing
     * to do.
     */
    public void run() {
        try {
            if (this.started) {
                // Loading animation thread
                while (screen == 14) {
                    repaint();
                    blinkToggle = !blinkToggle;
                    Thread.sleep(100L);
                }
            } else {
                this.started = true;
                loadUiImages();

                // The intro lasts up to 20 ticks of 100 ms, switching logos after tick 10; a key
                // ends it early, and tick 19 injects KEY_NUM5 so the splash closes by itself.
                while (pendingKey == -1000 && introTicks < 20) {
                    introTicks++;
                    if (introTicks > 10) {
                        menuImage = loadImage("/logo1.png");
                    }
                    repaint();
                    Thread.sleep(100L);
                    if (introTicks == 19) {
                        pendingKey = KEY_NUM5;
                    }
                }

                if (soundOn) {
                    playSong(musicFile);
                }

                while (!exitRequested) {
                    if (loading) {
                        idleTicks++;
                    }

                    // Trial period ends: show the activation notice
                    if (idleTicks == 200) {
                        if (!purchased) {
                            screen = 127;
                            licensed = false;
                            scrollOffset = 0;
                        }
                        repaint();
                    }

                    if (screen == 127) {
                        // Wraps once both notices have left the clip: their total width plus 106
                        // pixels.
                        if (scrollOffset < smsWidth + freeWidth + 176 - 70) {
                            scrollOffset += 5;
                        }

                        if (scrollOffset >= smsWidth + freeWidth + 176 - 70) {
                            scrollOffset = 0;
                        }

                        repaint();
                    }

                    if (!handleInput(pendingKey)) {
                        // An idle battle command phase repaints every 100 ms with redrawNeeded
                        // false, refreshing only the party panel, and skips the sleep.
                        if (screen == 2 && battlePhase == 0) {
                            repaintAndWait(100);
                            redrawNeeded = false;
                            continue;
                        }
                        Thread.sleep(100L);
                    }
                }

                // Whichever MIDlet set its instance is told to finish.
                if (RPGMIDlet.instance != null) {
                    RPGMIDlet.instance.destroyApp(true);
                } else {
                    AdMIDlet.instance.destroyApp(true);
                    AdMIDlet.instance.notifyDestroyed();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Paints synchronously and sleeps for the rest of duration ms, so a step takes at least that
     * long; all game animations block the run thread this way.
     */
    private void repaintAndWait(int duration) {
        long startTime = System.currentTimeMillis();// 获取开始时间

        repaint();
        serviceRepaints();// 立即完成重绘
        long measuredDuration = System.currentTimeMillis() - startTime;
        if (measuredDuration < duration) {
            try {
                Thread.sleep(duration - measuredDuration);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns 0 to bound - 1 by clearing the sign bit first; bound must be positive, or the
     * remainder throws ArithmeticException.
     */
    private static int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * listRecordStores gives null when the MIDlet has no stores, which counts as not found.
     */
    private static boolean hasRecordStore(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte idx = 0; idx < names.length; idx++) {
                if (names[idx].equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null when the image cannot be read.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at breakChar or before the character
     * that would overflow. A break at the start of a segment adds an empty line, and one character
     * wider than maxWidth still gets its own line. E.g. 12-pixel glyphs and width 146 give 12
     * characters per line; empty text gives an empty array.
     */
    public static String[] wrapText(String text, int maxWidth, Font textFont, char breakChar) {
        Vector<String> lines = new Vector<String>();
        int start = 0;
        int totalLen = text.length();
        while (start < totalLen) {
            if (text.charAt(start) == breakChar) {
                lines.addElement("");
                ++start;
                continue;
            }
            boolean broke = false;
            int span = 1;
            while (start + span < totalLen) {
                if (text.charAt(start + span) == breakChar) {
                    lines.addElement(text.substring(start, start + span));
                    start += span + 1;
                    broke = true;
                    break;
                }
                if (textFont.charsWidth(text.toCharArray(), start, span + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + span));
                    start += span;
                    broke = true;
                    break;
                }
                ++span;
            }
            if (!broke) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        int count = lines.size();
        String[] result = new String[count];
        for (int i = 0; i < count; ++i) {
            result[i] = lines.elementAt(i);
        }
        return result;
    }

    /**
     * Replaces any current player with a new one that loops the MIDI resource forever; any failure
     * leaves the game silent.
     */
    public void playSong(String midiFile) {
        InputStream in = getClass().getResourceAsStream(midiFile);
        try {
            if (player != null) {
                player.close();
                player = null;
            }
            // 播放mid
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Closes and drops the player so its resources can be collected.
     */
    public void stopMusic() {
        if (player != null) {
            player.close();
            player = null;
            System.gc();
        }
    }

    /**
     * Starts the named tune when sound is on, otherwise closes the player.
     */
    public void playMusic(String midiFile) {
        if (soundOn) {
            playSong(midiFile);
        } else {
            stopMusic();
        }
    }

    /**
     * Rewrites the sound store so its single record, id 1, holds 1 for on or 0 for off, as the
     * constructor and loadGame read it.
     */
    public void saveSoundSetting() {
        try {
            RecordStore.deleteRecordStore("sound");
        } catch (RecordStoreException e) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore("sound", true);
            byte[] data = new byte[1];
            data[0] = (byte) (soundOn ? 1 : 0);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * While the canvas is hidden the music is released and the held key counts as released, so
     * movement does not continue.
     */
    protected void hideNotify() {
        if (player != null && soundOn) {
            stopMusic();
        }

        keyIdle = true;
    }

    /**
     * Resumes the stored tune except on the splash, and forces a full battle redraw.
     */
    protected void showNotify() {
        if (screen != 12 && soundOn) {
            playSong(this.musicFile);
        }

        this.redrawNeeded = true;
        repaint();
    }

    /**
     * Stores purchased as a boolean in record 1 of the SMS store, replacing it if present.
     */
    public void saveSmsFlag() {
        try {
            smsStore = RecordStore.openRecordStore("SMS", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeBoolean(purchased);
            byte[] data = stream.toByteArray();
            if (smsStore.getNumRecords() > 0) {
                smsStore.setRecord(1, data, 0, data.length);
            } else {
                smsStore.addRecord(data, 0, data.length);
            }
            stream.close();
            smsStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads the purchase flag back; an empty store leaves purchased false.
     */
    public void loadSmsFlag() {
        try {
            smsStore = RecordStore.openRecordStore("SMS", true);
            if (smsStore.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(smsStore.getRecord(1));
                DataInputStream in = new DataInputStream(stream);
                purchased = in.readBoolean();
                in.close();
                stream.close();
            }
            smsStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }
}
