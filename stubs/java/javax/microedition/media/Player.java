// Stand-in for the J2ME Player interface, with the states and calls a player of the engine
// stand-in keeps.
package javax.microedition.media;

/**
 * MIDP's Player also declares realize, prefetch, deallocate and listener calls, absent here.
 */
public interface Player {
    int CLOSED = 0;
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    void start();

    void stop();

    void close();

    int getState();
}
