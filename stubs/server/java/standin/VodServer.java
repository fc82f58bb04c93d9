/*
 * Stand-in for the video servers: the VOD API (vod-server.example/api/vod), the WebDAV files it
 * names, the netdisk search stream and the poster pages. Part of StandInServer.
 */
package standin;

final class VodServer {
    private VodServer() {}

    /** The answer for a VOD, WebDAV, netdisk or poster request, or null when the request is not one. */
    static StandInServer.Res route(StandInServer.Req r) throws Exception {
        return null;
    }
}
