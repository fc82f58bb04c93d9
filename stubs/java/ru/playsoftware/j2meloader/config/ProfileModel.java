// Stand-in for the J2ME engine's ProfileModel: one game's settings, the fields the float menu reads
// and writes. Built on a config folder it holds the defaults; ProfilesManager.loadConfig builds it
// from what that folder's config.json already holds.
package ru.playsoftware.j2meloader.config;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds only the settings listed here; the engine's ProfileModel has more, such as the virtual
 * keyboard options, and this stub has no fields for those.
 */
public class ProfileModel {
    public final File dir;
    public int screenWidth = 240;
    public int screenHeight = 320;
    public boolean forceFullscreen;
    public boolean screenScaleToFit = true;
    public boolean screenKeepAspectRatio = true;
    public int screenScaleType = 1;
    public int screenScaleRatio = 100;
    public int graphicsMode = 1;
    public boolean screenFilter;
    public ShaderInfo shader;
    public int fontSizeSmall = 18;
    public int fontSizeMedium = 22;
    public int fontSizeLarge = 26;
    public boolean fontAA = true;
    public int fpsLimit;
    public boolean showFps;

    public ProfileModel(File dir) {
        this.dir = dir;
    }

    ProfileModel(File dir, JSONObject j) {
        this.dir = dir;
        screenWidth = j.optInt("ScreenWidth", screenWidth);
        screenHeight = j.optInt("ScreenHeight", screenHeight);
        forceFullscreen = j.optBoolean("ForceFullscreen", forceFullscreen);
        screenScaleToFit = j.optBoolean("ScreenScaleToFit", screenScaleToFit);
        screenKeepAspectRatio = j.optBoolean("ScreenKeepAspectRatio", screenKeepAspectRatio);
        screenScaleType = j.optInt("ScreenScaleType", screenScaleType);
        screenScaleRatio = j.optInt("ScreenScaleRatio", screenScaleRatio);
        graphicsMode = j.optInt("GraphicsMode", graphicsMode);
        screenFilter = j.optBoolean("ScreenFilter", screenFilter);
        fontSizeSmall = j.optInt("FontSizeSmall", fontSizeSmall);
        fontSizeMedium = j.optInt("FontSizeMedium", fontSizeMedium);
        fontSizeLarge = j.optInt("FontSizeLarge", fontSizeLarge);
        fontAA = j.optBoolean("FontAA", fontAA);
        fpsLimit = j.optInt("FpsLimit", fpsLimit);
        showFps = j.optBoolean("ShowFps", showFps);
        JSONObject s = j.optJSONObject("Shader");
        if (s != null) {
            shader = new ShaderInfo(s.optString("Name", ""), s.optString("Author", ""));
            shader.fragment = s.optString("Fragment", null);
            shader.vertex = s.optString("Vertex", null);
            shader.dir = s.optString("Dir", null);
        }
    }
}
