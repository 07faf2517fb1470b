/*
 * MIDlet entry point: the first startApp builds the single TrackCanvas and stores this MIDlet and
 * its version and vendor in static fields, and every call then shows that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Ducati extends MIDlet {

    public static TrackCanvas mainCanvas;

    public static MIDlet midlet;

    public static boolean initialized = false;

    public static String vendor;

    public static String appVersion;

    public static String contactEmail = "Email: help@vendor.example";

    public void startApp() {
        // Guarded so that a resume after pauseApp reuses the existing canvas rather than building
        // a new one.
        if (!initialized) {
            mainCanvas = new TrackCanvas();
            midlet = this;
            appVersion = getAppProperty("MIDlet-Version");
            vendor = getAppProperty("MIDlet-Vendor");
            initialized = true;
        }
        Display.getDisplay(this).setCurrent(mainCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
