/*
 * Boots the game for tests on MicroEmulator's MIDP classes with no window and reads back painted
 * pixels. start installs a J2SE device once per JVM, with this class as its context, then starts a
 * fresh MainMIDlet. It waits until the MIDlet's canvas is current and painted. The pixel helpers
 * assume a 240 by 300 image, the size MainCanvas uses, and compare colours with the alpha byte
 * masked off.
 */
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the game on MicroEmulator's MIDP classes without a window, and reads back what it drew. */
public class Midp implements EmulatorContext {

    // a mask and the value it must give, to pick out full pixels of the antialiased yellow text
    static final int[] YELLOW = {0xC0C080, 0xC0C000};

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    /** Starts the MIDlet as the host does and returns the canvas it shows. */
    public static MainCanvas start() throws Exception {
        if (DeviceFactory.getDevice() == null) { // one device for the whole run
            J2SEDevice device = new J2SEDevice();
            device.init(new Midp());
            DeviceFactory.setDevice(device);
        }
        MainMIDlet midlet = new MainMIDlet();
        // The call goes through MIDletBridge because startApp is protected; it runs the MIDlet's
        // start as the host would.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // the host shows the canvas on its event thread: wait for that, then for its first paint
        Display display = Display.getDisplay(midlet);
        CountDownLatch shown = new CountDownLatch(1);
        // The test thread blocks until the host's event thread has run this queued call.
        display.callSerially(shown::countDown);
        shown.await();
        MainCanvas canvas = (MainCanvas) display.getCurrent();
        // serviceRepaints returns only after any pending paint has finished, so the first frame is
        // drawn before tests read state.
        canvas.serviceRepaints();
        return canvas;
    }

    static int[] pixels(Image image) {
        int[] pixels = new int[240 * 300];
        // A scan length of 240 lays out the rows so that pixel (x,y) sits at y*240+x, as at and
        // count index it.
        image.getRGB(pixels, 0, 240, 0, 0, 240, 300);
        return pixels;
    }

    static int at(int[] pixels, int x, int y) {
        return pixels[y * 240 + x] & 0xFFFFFF;
    }

    /**
     * Bounds are half-open: rows top to bottom-1 and columns left to right-1. A pixel counts when
     * its value masked by colour[0] equals colour[1]. For example, {0xE0E0E0, 0xE0E0E0} accepts
     * any pixel whose three channels are each at least 0xE0.
     */
    static int count(int[] pixels, int[] colour, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if ((pixels[y * 240 + x] & colour[0]) == colour[1]) n++;
            }
        }
        return n;
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return Midp.class.getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
