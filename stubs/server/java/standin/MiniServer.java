/*
 * Stand-in for the mini-game servers: the remote config, the game lists and their pages. Part of
 * StandInServer.
 */
package standin;

final class MiniServer {
    private MiniServer() {}

    /** The answer for a mini-game request, or null when the request is not one. */
    static StandInServer.Res route(StandInServer.Req r) throws Exception {
        return null;
    }
}
