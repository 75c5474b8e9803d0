/*
 * Shows a new MainCanvas when the host starts the MIDlet. An IOException while loading its images
 * or map is rethrown as MIDletStateChangeException, which reports the failed start to the host.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {

    protected void startApp() throws MIDletStateChangeException {
        try {
            Display.getDisplay(this).setCurrent(new MainCanvas());
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
