/*
 * Provides an abstract full-screen Nokia canvas that runs a fixed-delay frame loop on its own
 * thread and turns raw key events into a bitmask of logical keys. Key callbacks update keyState
 * through the keyCodes table, then dispatchKeys compares it with the previous mask and calls
 * onKeysHeld, onKeysPressed and onKeysReleased, which subclasses override. The frame thread calls
 * tick each frame and can poll the same mask through getHeldKeys. showNotify starts the loop, and
 * hideNotify clears the keys and stops it. Static helpers cover table-based sine and cosine,
 * clipped image drawing and copying, record store closing, and Nokia backlight, vibration and ARGB
 * colour calls.
 */
package pandora;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Base full-screen canvas with a frame thread, key state tracking and
 * drawing and device helper functions.
 */
public abstract class AppCanvas extends FullCanvas implements Runnable {
    public static final int KEY_FLAG_UP = 1;
    public static final int KEY_FLAG_DOWN = 2;
    public static final int KEY_FLAG_SELECT = 16;
    public static final int KEY_FLAG_SOFT_LEFT = 32;
    public static final int KEY_FLAG_SOFT_RIGHT = 64;
    public static final int KEY_FLAG_STAR = 128;
    public static final int KEY_FLAG_POUND = 256;
    public static final int KEY_FLAG_RIGHT = 8;
    public static final int KEY_FLAG_LEFT = 4;
    protected static final int COLOR_PALE_BLUE = 9231100;
    protected static final int COLOR_GRAY = 8421504;
    protected static final int COLOR_GREEN = 65280;
    protected static final int ANCHOR_NONE = 0;
    protected static final int ANCHOR_CENTER = 3;
    protected static final int ANCHOR_TOP_HCENTER = 17;
    protected static final int COLOR_ORANGE = 16753152;
    protected static final int COLOR_BROWN = 7811840;
    protected static final int COLOR_DARK_GRAY = 4210752;
    protected static final int COLOR_SILVER = 12632256;
    protected static final int COLOR_YELLOW = 16776960;
    protected static final int COLOR_BLUE = 255;
    protected static final int COLOR_WHITE = 16777215;
    protected static final int COLOR_RED = 16711680;
    protected static final int ANCHOR_TOP_LEFT = 20;
    protected static final int COLOR_SKY_BLUE = 8900346;
    /**
     * Read as (screenPolyX[i], screenPolyY[i]) these are the screen corners in order: (0,0), (w,0), (w,h),
     * (0,h). They are static, so each new canvas overwrites them.
     */
    public static final int[] screenPolyX = {0, 0, 0, 0};
    public static final int[] screenPolyY = {0, 0, 0, 0};
    // Quarter sine wave scaled to 256, 64 steps over 0..90 degrees
    private static final short[] SINE_TABLE = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 256};
    /**
     * Fixed at construction and used by fillBackground and the static corner arrays; they are not
     * read back from the canvas's reported size.
     */
    protected final int screenWidth;
    protected final int screenHeight;
    /**
     * Milliseconds the frame thread sleeps after each tick, so one frame lasts the tick time plus
     * this delay.
     */
    public final int frameDelay;
    /**
     * Bitmask of KEY_FLAG_ values for keys currently down; volatile because key callbacks write it
     * while the frame thread may read it through getHeldKeys.
     */
    private volatile int keyState = 0;
    public Font font;
    /**
     * Width of the CJK character measured in the constructor; neither this nor fontHeight is
     * recomputed if font is later replaced.
     */
    public int hanCharWidth;
    public int fontHeight;
    public int fontFace;
    public int fontStyle;
    public int fontSize;
    private volatile boolean running = false;
    /**
     * Key code for each logical key, indexed up, down, left, right, soft left, soft right, star,
     * pound, select; keyPressed, keyReleased, bindKey and initKeyCodes all rely on this slot
     * order.
     */
    private int[] keyCodes;
    /**
     * Zero until resetTimer runs, so before then getElapsedMillis returns the time since the
     * epoch.
     */
    private long startTime;
    public Princess midlet;
    /**
     * Mask as of the last dispatchKeys call, the baseline for telling new presses and releases
     * apart from held keys.
     */
    private volatile int prevKeyState = 0;
    /**
     * The current frame thread; run exits once this field no longer refers to the thread running
     * it.
     */
    private Thread thread;


    /**
     * initKeyCodes is called from here, so a subclass override runs before the subclass's own
     * field initialisers have run.
     */
    public AppCanvas(int screenWidth, int screenHeight, int frameDelay) {
        this.startTime = 0L;
        this.fontFace = Font.FACE_SYSTEM;
        this.fontStyle = Font.STYLE_PLAIN;
        this.fontSize = Font.SIZE_SMALL;
        this.font = Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
        this.fontHeight = this.font.getHeight();
        this.hanCharWidth = this.font.charWidth('确');
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.frameDelay = frameDelay;
        this.keyCodes = new int[9];
        this.initKeyCodes();
        screenPolyX[1] = screenWidth;
        screenPolyX[2] = screenWidth;
        screenPolyY[2] = screenHeight;
        screenPolyY[3] = screenHeight;
    }

    public void setMidlet(Princess midlet) {
        this.midlet = midlet;
    }

    public void fillBackground(int color, Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * RecordStoreNotOpenException is a subclass of RecordStoreException, so its catch must come
     * first; either failure is printed and reported as false instead of being thrown.
     */
    public static boolean closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
            return true;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the table from the far end, using cos(x) = sin(90 - x): cosine(0) gives index 0 and
     * SINE_TABLE[64] = 256, and cosine(45) gives index 32 and 181.
     */
    public static short cosine(int degrees) {
        // The absolute value is reduced modulo 91 before scaling, so the result is never negative
        // and inputs past 90 wrap: 100 becomes 9, then 9 * 64 / 90 = 6. Multiplying before
        // dividing keeps 90 exactly at index 64.
        int index = Math.abs(degrees) % 91 * 64 / 90;
        return SINE_TABLE[64 - index];
    }

    /**
     * Draws only a width by height cell of the image, the one whose top-left is at (xOffset,
     * yOffset) in the image, placed by (posX, posY) according to align. ANCHOR_CENTER centres the
     * cell on the point, ANCHOR_TOP_HCENTER centres it horizontally below the point, and any other
     * value treats the point as the top-left. For example, ANCHOR_CENTER at (100, 50) with a 20 by
     * 10 cell at offset (40, 0) clips to x 90..110, y 45..55 and draws the image at (50, 45).
     */
    public void drawImageAligned(Image image, int posX, int posY, int xOffset, int yOffset, int width, int height, int align, Graphics g) {
        // The old clip is saved because clipRect only intersects with it; restoring it afterwards
        // keeps later drawing from being confined to this cell.
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        int renderX = 0;
        int renderY = 0;
        switch (align) {
            case ANCHOR_CENTER:
                renderX = posX - xOffset - width / 2;
                renderY = posY - yOffset - height / 2;
                g.clipRect(posX - width / 2, posY - height / 2, width, height);
                break;
            case ANCHOR_TOP_HCENTER:
                renderX = posX - xOffset - width / 2;
                renderY = posY - yOffset;
                g.clipRect(posX - width / 2, posY, width, height);
                break;
            default:
                renderX = posX - xOffset;
                renderY = posY - yOffset;
                g.clipRect(posX, posY, width, height);
                break;
        }

        g.drawImage(image, renderX, renderY, ANCHOR_TOP_LEFT);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Pixels the source does not cover keep the ARGB value passed as background.
     * Image.createImage(section) returns an immutable copy.
     */
    public static Image copyImageSectionAlpha(Image source, int x, int y, int width, int height, int background) {
        // Drawing at (-x, -y) moves source pixel (x, y) to the origin; DirectUtils.createImage
        // lets the blank image carry an alpha channel, which a plain MIDP mutable image cannot.
        Image section = DirectUtils.createImage(width, height, background);
        section.getGraphics().drawImage(source, -x, -y, ANCHOR_TOP_LEFT);
        return Image.createImage(section);
    }

    /**
     * Image.createImage(width, height) gives a mutable image that MIDP fills with white, so the
     * copy is opaque and uncovered pixels come out white; drawing at (-x, -y) moves source pixel
     * (x, y) to the origin.
     */
    public static Image copyImageSection(Image source, int x, int y, int width, int height) {
        Image section = Image.createImage(width, height);
        section.getGraphics().drawImage(source, -x, -y, ANCHOR_TOP_LEFT);
        return Image.createImage(section);
    }

    /**
     * Returns the live mask, which the key callbacks can change between two reads.
     */
    public int getHeldKeys() {
        return this.keyState;
    }

    public long getElapsedMillis() {
        return System.currentTimeMillis() - this.startTime;
    }

    /**
     * Clears both masks first so no key counts as held when the canvas is shown again, then stops
     * the frame loop.
     */
    public void hideNotify() {
        this.prevKeyState = 0;
        this.keyState = 0;
        if (this.running) {
            this.stopThread();
        }
    }

    /**
     * Receives only the bits that went from up to down since the last dispatch; does nothing
     * unless overridden.
     */
    public void onKeysPressed(int flags) {
    }

    /**
     * Splits the change since the last call into three masks. With prevKeyState UP|LEFT (5) and
     * keyState UP|RIGHT (9): held = 1, diff = 12, pressed = 8, released = 12 ^ 8 = 4. Callbacks
     * run in the order held, pressed, released, and only for non-empty masks.
     */
    private final void dispatchKeys() {
        int held = this.prevKeyState & this.keyState;
        if (held != 0) {
            this.onKeysHeld(held);
        }

        int diff = this.prevKeyState ^ this.keyState;
        int pressed = diff & this.keyState;
        if (pressed != 0) {
            this.onKeysPressed(pressed);
        }

        int released = diff ^ pressed;
        if (released != 0) {
            this.onKeysReleased(released);
        }

        // Updating the baseline last means each transition is reported once; a later dispatch with
        // no change reports only held keys.
        this.prevKeyState = this.keyState;
    }

    /**
     * A code not in keyCodes leaves the mask unchanged but still dispatches, so held keys are
     * reported again. If two slots share a code, the first matching branch in slot order wins.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == this.keyCodes[0]) {
            this.keyState |= KEY_FLAG_UP;
        } else if (keyCode == this.keyCodes[1]) {
            this.keyState |= KEY_FLAG_DOWN;
        } else if (keyCode == this.keyCodes[2]) {
            this.keyState |= KEY_FLAG_LEFT;
        } else if (keyCode == this.keyCodes[3]) {
            this.keyState |= KEY_FLAG_RIGHT;
        } else if (keyCode == this.keyCodes[4]) {
            this.keyState |= KEY_FLAG_SOFT_LEFT;
        } else if (keyCode == this.keyCodes[5]) {
            this.keyState |= KEY_FLAG_SOFT_RIGHT;
        } else if (keyCode == this.keyCodes[6]) {
            this.keyState |= KEY_FLAG_STAR;
        } else if (keyCode == this.keyCodes[7]) {
            this.keyState |= KEY_FLAG_POUND;
        } else if (keyCode == this.keyCodes[8]) {
            this.keyState |= KEY_FLAG_SELECT;
        }

        this.dispatchKeys();
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == this.keyCodes[0]) {
            this.keyState &= ~KEY_FLAG_UP;
        } else if (keyCode == this.keyCodes[1]) {
            this.keyState &= ~KEY_FLAG_DOWN;
        } else if (keyCode == this.keyCodes[2]) {
            this.keyState &= ~KEY_FLAG_LEFT;
        } else if (keyCode == this.keyCodes[3]) {
            this.keyState &= ~KEY_FLAG_RIGHT;
        } else if (keyCode == this.keyCodes[4]) {
            this.keyState &= ~KEY_FLAG_SOFT_LEFT;
        } else if (keyCode == this.keyCodes[5]) {
            this.keyState &= ~KEY_FLAG_SOFT_RIGHT;
        } else if (keyCode == this.keyCodes[5]) {
            this.keyState &= ~KEY_FLAG_SOFT_LEFT;
        } else if (keyCode == this.keyCodes[4]) {
            this.keyState &= ~KEY_FLAG_SOFT_RIGHT;
        } else if (keyCode == this.keyCodes[6]) {
            this.keyState &= ~KEY_FLAG_STAR;
        } else if (keyCode == this.keyCodes[7]) {
            this.keyState &= ~KEY_FLAG_POUND;
        } else if (keyCode == this.keyCodes[8]) {
            this.keyState &= ~KEY_FLAG_SELECT;
        }

        this.dispatchKeys();
    }

    public void onKeysHeld(int flags) {
    }

    /**
     * Repeats do not change the mask, so this only re-reports keys still down through onKeysHeld.
     */
    public final void keyRepeated(int keyCode) {
        this.dispatchKeys();
    }

    public void onKeysReleased(int flags) {
    }

    /**
     * Called once per frame on the frame thread, not on the thread that delivers key events.
     */
    public abstract void tick();

    /**
     * These are Nokia FullCanvas codes. -1 to -4 are the arrows; -6, -7 and -5 are soft keys 1, 2
     * and 3.
     */
    public void initKeyCodes() {
        this.keyCodes[0] = -1;
        this.keyCodes[1] = -2;
        this.keyCodes[2] = -3;
        this.keyCodes[3] = -4;
        this.keyCodes[4] = -6;
        this.keyCodes[5] = -7;
        this.keyCodes[6] = KEY_STAR;
        this.keyCodes[7] = KEY_POUND;
        this.keyCodes[8] = -5;
    }

    public void resetTimer() {
        this.startTime = System.currentTimeMillis();
    }

    public final void run() {
        try {
            Thread currentThread;
            // The loop stops when running is cleared or when thread no longer points to this
            // thread, so a stopped thread finishes its current tick and sleep and then exits, even
            // if startThread has already made a new one. The sleep follows each tick, so the first
            // tick runs at once.
            for (currentThread = Thread.currentThread(); this.running && currentThread == this.thread; Thread.sleep(this.frameDelay)) {
                this.tick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the colour through Nokia DirectGraphics, where the top byte of color is alpha, which
     * Graphics.setColor would ignore.
     */
    public static void setGraphicsColor(int color, Graphics g) {
        DirectUtils.getDirectGraphics(g).setARGBColor(color);
    }

    /**
     * Flags map to the same slots that keyPressed uses. For example, KEY_FLAG_SELECT (16) goes to
     * slot 8. Any value that is not a single defined flag returns false.
     */
    public boolean bindKey(int code, int key) {
        boolean success = true;
        switch (key) {
            case KEY_FLAG_UP:
                this.keyCodes[0] = code;
                break;
            case KEY_FLAG_DOWN:
                this.keyCodes[1] = code;
                break;
            case KEY_FLAG_LEFT:
                this.keyCodes[2] = code;
                break;
            case KEY_FLAG_RIGHT:
                this.keyCodes[3] = code;
                break;
            case KEY_FLAG_SELECT:
                this.keyCodes[8] = code;
                break;
            case KEY_FLAG_SOFT_LEFT:
                this.keyCodes[4] = code;
                break;
            case KEY_FLAG_SOFT_RIGHT:
                this.keyCodes[5] = code;
                break;
            case KEY_FLAG_STAR:
                this.keyCodes[6] = code;
                break;
            case KEY_FLAG_POUND:
                this.keyCodes[7] = code;
                break;
            default:
                success = false;
        }
        return success;
    }

    /**
     * Light 0 is the display backlight in the Nokia UI API; level 100 is full brightness and 0 is
     * off.
     */
    public static void setBacklight(boolean state) {
        if (state) {
            DeviceControl.setLights(0, 100);
        } else {
            DeviceControl.setLights(0, 0);
        }

    }

    /**
     * Starts the frame loop when the canvas becomes visible, unless one is already running.
     */
    public void showNotify() {
        if (!this.running) {
            this.startThread();
        }
    }

    /**
     * sine(30): 30 * 64 / 90 = 21 after integer division, giving SINE_TABLE[21] = 126, about 0.49
     * of 256. The sign of degrees is dropped, so sine(-30) is also 126.
     */
    public static short sine(int degrees) {
        int index = Math.abs(degrees) % 91 * 64 / 90;
        return SINE_TABLE[index];
    }

    /**
     * Blocks the calling thread; an interruption is printed and the method returns early.
     */
    public void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a thread exists; running is set before start so the new thread's first
     * loop check passes.
     */
    public final void startThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.running = true;
            this.thread.start();
        }
    }

    public static void vibrate(int strength, long duration) {
        DeviceControl.startVibra(strength, duration);
    }

    /**
     * Clearing both fields lets the loop exit at its next check without waiting for it; the thread
     * may still be inside tick or sleep when this returns.
     */
    public final void stopThread() {
        if (this.thread != null) {
            this.running = false;
            this.thread = null;
        }
    }

    public static void stopVibrate() {
        DeviceControl.stopVibra();
    }
}
