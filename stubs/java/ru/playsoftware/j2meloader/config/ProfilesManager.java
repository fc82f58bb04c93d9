// Stand-in for the J2ME engine's ProfilesManager: reads and writes a game's config.json. Keys it
// does not know (e.g. those of the launcher's fallback file) are kept on save.
package ru.playsoftware.j2meloader.config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;

public final class ProfilesManager {
    private ProfilesManager() {
    }

    /** The game's settings, or null when its folder has no config.json yet. */
    public static ProfileModel loadConfig(File dir) {
        JSONObject j = readJson(dir);
        return j != null ? new ProfileModel(dir, j) : null;
    }

    public static boolean saveConfig(ProfileModel p) {
        try {
            JSONObject j = readJson(p.dir);
            if (j == null) j = new JSONObject().put("Version", 3);
            j.put("ScreenWidth", p.screenWidth).put("ScreenHeight", p.screenHeight)
                    .put("ForceFullscreen", p.forceFullscreen).put("ScreenScaleToFit", p.screenScaleToFit)
                    .put("ScreenKeepAspectRatio", p.screenKeepAspectRatio)
                    .put("ScreenScaleType", p.screenScaleType).put("ScreenScaleRatio", p.screenScaleRatio)
                    .put("GraphicsMode", p.graphicsMode).put("ScreenFilter", p.screenFilter)
                    .put("FontSizeSmall", p.fontSizeSmall).put("FontSizeMedium", p.fontSizeMedium)
                    .put("FontSizeLarge", p.fontSizeLarge).put("FontAA", p.fontAA)
                    .put("FpsLimit", p.fpsLimit).put("ShowFps", p.showFps);
            if (p.shader == null) {
                j.remove("Shader");
            } else {
                j.put("Shader", new JSONObject().put("Name", p.shader.name).put("Author", p.shader.author)
                        .put("Fragment", p.shader.fragment).put("Vertex", p.shader.vertex).put("Dir", p.shader.dir));
            }
            p.dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(p.dir, "config.json"));
            try {
                out.write(j.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static JSONObject readJson(File dir) {
        File f = new File(dir, "config.json");
        if (!f.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
