package quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the game once, as its host does, in MicroEmulator's Headless; the render thread runs by
 * itself and keys go through the canvas. Quitting runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MIDlet1Test {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MIDlet1 midlet;
    static RenderCanvas canvas;

    @BeforeClass
    public static void startInHost() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "quake.MIDlet1"});
        for(int i = 0; i < 100 && !(current() instanceof RenderCanvas); i++) {
            Thread.sleep(50);
        }
        midlet = (MIDlet1) MIDletBridge.getCurrentMIDlet();
        canvas = (RenderCanvas) current();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Puts the player at a pose and waits a few frames. */
    static void place(int posX, int posY, int heading) throws InterruptedException {
        canvas.posX = posX;
        canvas.posY = posY;
        canvas.heading = heading;
        Thread.sleep(300);
    }

    /** Holds a key, then waits until the frame that saw its release is done. */
    static void hold(int key, int millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(300);
    }

    /** The first heading that a held key turns to, read between frames. */
    static int firstTurn(int key, int from) throws InterruptedException {
        canvas.heading = from;
        canvas.keyPressed(key);
        int heading = from;
        for(int i = 0; i < 2000 && (heading == from || heading < 0 || heading > 63); i++) {
            Thread.sleep(1);
            heading = canvas.heading;
        }
        canvas.keyReleased(key);
        Thread.sleep(300);
        return heading;
    }

    static void assertClearOfWalls() {
        for(int dx = -9000; dx <= 9000; dx += 18000) {
            for(int dy = -9000; dy <= 9000; dy += 18000) {
                assertTrue(canvas.map[(canvas.posX + dx) / 30000][(canvas.posY + dy) / 30000] <= 20);
            }
        }
    }

    /** Mirrored around rows 31/32, with a wall on the left of row 32 and none on the right. */
    static boolean screenShowsTheFrame() {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] top = new int[96], bottom = new int[96];
        for(int k = 0; k < 32; k++) {
            screen.getRGB(top, 0, 96, 0, 31 - k, 96, 1);
            screen.getRGB(bottom, 0, 96, 0, 32 + k, 96, 1);
            if(!Arrays.equals(top, bottom)) {
                return false;
            }
        }
        screen.getRGB(top, 0, 96, 0, 32, 96, 1);
        return top[0] != top[95];
    }

    @Test
    public void test1StartShowsTheCanvas() {
        assertTrue(current() instanceof RenderCanvas);
        assertTrue(canvas.isShown());
    }

    @Test
    public void test2RenderDrawsWallsAndMirrorsTheBuffer() throws Exception {
        // The placeholder sheet is #C0C0C0, 0xFCCC in 4444.
        for(short[] strip : canvas.wallStrips) {
            for(short pixel : strip) {
                assertEquals((short) 0xFCCC, pixel);
            }
        }
        place(330000, 135000, 0); // facing the wall of map row 12
        assertEquals(0xCCC, canvas.frameBuffer[48] & 0xFFF);

        place(135000, 135000, 0); // the start: a wall on the left, none on the right
        for(int row = 0; row < 33; row++) {
            assertEquals(canvas.fillRow[row], canvas.frameBuffer[95 + row * 96]);
        }
        assertEquals(0xCCC, canvas.frameBuffer[0] & 0xFFF);
        // A frame may be mid-paint when read, so a few are tried.
        boolean shown = false;
        for(int i = 0; i < 20 && !shown; i++) {
            shown = screenShowsTheFrame();
            Thread.sleep(7);
        }
        assertTrue(shown);
    }

    @Test
    public void test3WalkForwardAndBackAlongTheHeading() throws Exception {
        int stepX = canvas.cosTable[4] / 3, stepY = canvas.sinTable[4] / 3;
        place(135000, 135000, 4);
        hold(UP, 200);
        int steps = (canvas.posX - 135000) / stepX;
        assertTrue(steps > 0);
        assertEquals(steps * stepX, canvas.posX - 135000);
        assertEquals(steps * stepY, canvas.posY - 135000);
        hold(DOWN, 80);
        int stepsLeft = (canvas.posX - 135000) / stepX;
        assertTrue(stepsLeft < steps);
        assertEquals(stepsLeft * stepX, canvas.posX - 135000);
        assertEquals(stepsLeft * stepY, canvas.posY - 135000);
    }

    @Test
    public void test4WallsStopAndSlideThePlayer() throws Exception {
        // Forward at heading 0 and back at heading 32 both head for the wall of map row 12.
        int[][] walks = {{UP, 0}, {DOWN, 32}};
        for(int[] walk : walks) {
            place(330000, 135000, walk[1]);
            hold(walk[0], 600);
            assertEquals(135000, canvas.posY);
            // Stopped short: within one step of the wall, kept 9000 units off it.
            int gap = 360000 - 9000 - canvas.posX;
            assertTrue(gap > 0 && gap <= 3333);
            assertClearOfWalls();
        }
        // Held into that wall at an angle, the player slides along it.
        place(350000, 200000, 2);
        hold(UP, 200);
        assertEquals(350000, canvas.posX);
        assertTrue(canvas.posY > 200000);
        assertClearOfWalls();
    }

    @Test
    public void test5TurnTwoStepsAFrame() throws Exception {
        assertEquals(22, firstTurn(RIGHT, 20));
        assertEquals(18, firstTurn(LEFT, 20));
    }

    @Test
    public void test6TurnWrapsAroundZero() throws Exception {
        assertEquals(62, firstTurn(LEFT, 0));
        assertEquals(0, firstTurn(RIGHT, 62));
    }

    @Test
    public void test9QuitEndsTheMidlet() throws Exception {
        MIDlet1.quit();
        for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
