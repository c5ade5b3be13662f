package quake;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once, as its host does, in MicroEmulator's Headless; quitting runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MIDlet1Test {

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

    @Test
    public void test1StartShowsTheCanvas() {
        assertTrue(current() instanceof RenderCanvas);
        assertTrue(canvas.isShown());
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
