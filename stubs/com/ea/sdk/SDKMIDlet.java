/*
 * Stand-in for the maker's SDK MIDlet base class, which is not available: it keeps only the two
 * members the game calls. a(String) answers the running MIDlet's application property and c()
 * ends the MIDlet.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet running;

    protected SDKMIDlet() {
        running = this;
    }

    public static String a(String name) {
        return running.getAppProperty(name);
    }

    public static void c() {
        try {
            running.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        running.notifyDestroyed();
    }
}
