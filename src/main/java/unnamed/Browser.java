package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Opens links outside the MIDlet.
 */
public final class Browser {

    /**
     * Static helpers only; never instantiated.
     */
    private Browser() {
    }

    /**
     * Hands url to the platform (browser) through MIDlet.platformRequest. A platform that cannot
     * open it throws; SaveData.platformRequest catches that.
     */
    public static void openUrl(Object midlet, String url) throws ConnectionNotFoundException {
        ((MIDlet) midlet).platformRequest(url);
    }
}
