/*
 * Draws a single horizontal menu bar across the top of the panel and tracks which item is
 * selected. All of its state is static, so only one menu exists at a time. init must run before
 * draw or handleKey, because both use the arrays and layout it sets. draw reads the shared
 * selected index that handleKey changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Menu {
    public static void init(int canvasMode, String[] menuItems, int[] icons, int option) {
        mode = canvasMode;
        Menu.menuItems = menuItems;
        Menu.icons = icons;
        selected = 0;
        int textW = RpgCanvas.font.stringWidth(menuItems[0]);
        // Every item is assumed to be as wide as the first one, and the leftover width is split
        // into equal gaps. Example: panel 176, three items 24 wide gives (170 - 72) / 4 = 24, so
        // startX is 27 and itemSpacing is 48.
        int buttonW = ((RpgCanvas.panelWidth - 6) - (menuItems.length * textW)) / (menuItems.length + 1);
        startX = buttonW + 3;
        itemSpacing = textW + buttonW;
    }

    public static void draw(Graphics g, boolean isPhotoMode) {
        int w = RpgCanvas.panelWidth;
        int h = RpgCanvas.panelHeight;
        // Photo mode overwrites startX and itemSpacing, and they stay that way until init runs
        // again.
        if (isPhotoMode) {
            w = 176;
            h = 208;
            startX = 15;
            itemSpacing = 60;
        }

        RpgCanvas.drawPanel(g, 0, 0, w, h, true);
        g.setColor(0x00fbb113);
        g.drawLine(1, RpgCanvas.lineHeight + 8, w - 2, RpgCanvas.lineHeight + 8);
        for (int i = 0; i < menuItems.length; i++) {
            // In mode 0 every item is text: the selected one is black and raised by two pixels,
            // the rest are grey. In other modes only the selected item is text and the others are
            // icons.
            if (mode == 0) {
                int yPos;
                int color;
                if (selected == i) {
                    yPos = 4;
                    color = 0x00000000;
                } else {
                    yPos = 6;
                    color = 0x0066686d;
                }
                g.setColor(color);
                // Anchor 20 is TOP|LEFT.
                g.drawString(menuItems[i], startX + i * itemSpacing, yPos, 20);
            } else if (selected == i) {
                g.drawString(menuItems[i],
                        startX + i * itemSpacing,
                        6, 20);
            } else {
                RpgCanvas.uiSheet.draw(g, icons[i], startX + i * itemSpacing, 5);
            }
        }
    }

    /**
     * LEFT moves left, RIGHT right, stopping at the ends; returns whether the selection changed.
     */
    public static boolean handleKey(int key) {
        if (key == Canvas.LEFT && selected > 0) {
            selected--;
            return true;
        } else if (key == Canvas.RIGHT && selected < menuItems.length - 1) {
            selected++;
            return true;
        }
        return false;
    }

    /**
     * Reset to 0 by init. handleKey keeps it between 0 and menuItems.length - 1.
     */
    public static int selected;
    private static int mode;
    private static int startX;
    private static int itemSpacing;
    private static String[] menuItems;
    private static int[] icons;
}
