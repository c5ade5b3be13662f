/*
 * Shows a RenderCanvas when the platform starts the app; quit() ends the app through the static
 * instance that the constructor records.
 */
package quake;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet
{
    private RenderCanvas canvas_;
    private static MIDlet1 instance;

    public MIDlet1()
    {
        canvas_ = new RenderCanvas();
        instance = this;
    }
    public void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas_);
    }
    public void pauseApp()
    {
    }
    public void destroyApp(boolean unconditional)
    {
    }
    /**
     * Needs the constructor to have run first, since it acts only through instance.
     */
    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
