// Stand-in for the J2ME Displayable that MicroActivity.getCurrent returns: it runs no MIDlet and
// only keeps the keys posted to it (RenvorioPadOverlay posts the on-screen pad's keys).
package javax.microedition.lcdui;

import java.util.HashSet;
import java.util.Set;

public class Displayable {
    private final Set<Integer> pressed = new HashSet<Integer>();

    public synchronized void postKeyPressed(int keyCode) {
        pressed.add(keyCode);
    }

    public synchronized void postKeyReleased(int keyCode) {
        pressed.remove(keyCode);
    }

    public synchronized boolean isKeyPressed(int keyCode) {
        return pressed.contains(keyCode);
    }
}
