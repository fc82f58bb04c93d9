// Stand-in for the J2ME engine's media Manager: it plays no sound, but keeps every player it made
// until closed (field "players"), which RenvorioJarAudio stops when the game leaves the screen.
package javax.microedition.media;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Manager {
    private static final Set<Player> players = Collections.synchronizedSet(new LinkedHashSet<Player>());

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) {
        Player p = new Player() {
            // Starts REALIZED and never reads the stream, where MIDP's Manager returns an
            // UNREALIZED player.
            private int state = REALIZED;

            public synchronized void start() {
                if (state != CLOSED) state = STARTED;
            }

            public synchronized void stop() {
                if (state == STARTED) state = PREFETCHED;
            }

            public synchronized void close() {
                state = CLOSED;
                players.remove(this);
            }

            public synchronized int getState() {
                return state;
            }
        };
        players.add(p);
        return p;
    }
}
