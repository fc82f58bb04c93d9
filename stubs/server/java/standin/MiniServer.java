/*
 * Stand-in for the mini-game servers (RenvorioMiniApi, RenvorioMiniPlayActivity): the remote config
 * (config.apihost.example/api/mini/apis, listing the api.php addresses), each api.php game list,
 * the icons on the api site (<site>/game_icons/) and on its oss sibling (oss.<parent>/game_icons/),
 * and the game page (<site>/play.html?id=). Computed from stubs/data/mini: config.json (the api.php
 * addresses), games.json (the games), game_icons/ and play.html (the page, filled per game). Part
 * of StandInServer.
 */
package standin;

import standin.StandInServer.Json;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MiniServer {
    static final String CONFIG_HOST = "config.apihost.example";

    private MiniServer() {}

    /** The answer for a mini-game request, or null when the request is not one. */
    static StandInServer.Res route(StandInServer.Req r) throws Exception {
        if (r.host.equals(CONFIG_HOST)) {
            if (!r.path.equals("/api/mini/apis")) return StandInServer.err(404, "接口不存在");
            return StandInServer.json(200, Json.map("ok", true, "apis", apis()));
        }
        for (Object a : apis()) {
            URL api = new URL(String.valueOf(a));
            String host = api.getHost().toLowerCase(), site = api.getPath().substring(0, api.getPath().lastIndexOf('/'));
            if (r.host.equals("oss." + host.substring(host.indexOf('.') + 1)) && r.path.startsWith("/game_icons/")) {
                return icon(r.path.substring(12));
            }
            if (!r.host.equals(host)) continue;
            if (r.path.equals(api.getPath())) return list(r, "https://" + host + site);
            if (r.path.startsWith(site + "/game_icons/")) return icon(r.path.substring(site.length() + 12));
            if (r.path.equals(site + "/play.html")) return page(r.q("id"));
            return StandInServer.json(404, Json.map("success", false, "message", "接口不存在"));
        }
        return null;
    }

    static List<Object> apis() throws Exception {
        return Json.list(Json.obj(StandInServer.load("mini/config.json")).get("apis"));
    }

    static List<Object> games() throws Exception {
        return Json.list(Json.obj(StandInServer.load("mini/games.json")).get("games"));
    }

    /** The whole list, as the app reads it; category, keyword, page (from 1) and size narrow it when given. */
    static StandInServer.Res list(StandInServer.Req r, String site) throws Exception {
        String cat = StandInServer.ALL_LABELS.contains(r.q("category")) ? "" : r.q("category"), kw = r.q("keyword").toLowerCase();
        List<Object> out = new ArrayList<>();
        for (Object o : games()) {
            Map<String, Object> g = Json.obj(o);
            String id = Json.str(g, "id", ""), title = Json.str(g, "title", "");
            if (!cat.isEmpty() && !Json.list(g.get("category")).contains(cat)) continue;
            if (!kw.isEmpty() && !title.toLowerCase().contains(kw)) continue;
            out.add(Json.map("id", id, "title", title, "name", title, "game_url", site + "/play.html?id=" + id,
                    "icon", site + "/game_icons/" + Json.str(g, "icon", ""), "category", g.get("category"),
                    "reminder", g.get("reminder"), "views", g.get("views"), "updated_at", g.get("updated_at"), "created_at", g.get("created_at")));
        }
        int size = r.qi("size", 0), page = Math.max(1, r.qi("page", 1)), total = out.size();
        if (size > 0) out = new ArrayList<>(out.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size)));
        return StandInServer.json(200, Json.map("success", true, "message", "ok", "total", total, "data", out));
    }

    static StandInServer.Res icon(String name) throws Exception {
        File dir = new File(StandInServer.data, "mini/game_icons").getCanonicalFile(), f = new File(dir, name).getCanonicalFile();
        if (!f.getParentFile().equals(dir) || !f.isFile()) return StandInServer.err(404, "文件不存在");
        return new StandInServer.Res(200, "image/png", Files.readAllBytes(f.toPath()));
    }

    /** play.html filled with the game's title, colour and canvas shape. */
    static StandInServer.Res page(String id) throws Exception {
        for (Object o : games()) {
            Map<String, Object> g = Json.obj(o);
            if (!id.equals(Json.str(g, "id", ""))) continue;
            boolean land = "landscape".equals(Json.str(g, "orientation", ""));
            String html = new String(Files.readAllBytes(new File(StandInServer.data, "mini/play.html").toPath()), StandardCharsets.UTF_8)
                    .replace("{{title}}", Json.str(g, "title", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .replace("{{color}}", Json.str(g, "color", "#000").replaceAll("[^#0-9a-fA-F]", ""))
                    .replace("{{width}}", land ? "640" : "360").replace("{{height}}", land ? "360" : "640");
            return new StandInServer.Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return new StandInServer.Res(404, "text/html; charset=utf-8", "<h1>游戏不存在</h1>".getBytes(StandardCharsets.UTF_8));
    }
}
