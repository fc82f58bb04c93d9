// Stand-in for the J2ME engine's Canvas: the static display settings the float menu pushes live
// (fps limit and counter, graphics mode, bitmap filtering, shader). It draws nothing.
package javax.microedition.lcdui;

import ru.playsoftware.j2meloader.config.ShaderInfo;

/**
 * Unlike MIDP's Canvas, this one is not abstract and has no paint to implement.
 */
public class Canvas extends Displayable {
    private static ShaderInfo shaderFilter;
    static int limitFps;
    static boolean showFps;
    static int graphicsMode = 1;
    static boolean parallelRedraw;
    static boolean filterBitmap;

    public static void setLimitFps(int fps) {
        limitFps = fps;
    }

    public static void setShowFps(boolean show) {
        showFps = show;
    }

    public static void setGraphicsMode(int mode, boolean parallel) {
        graphicsMode = mode;
        parallelRedraw = parallel;
    }

    public static void setFilterBitmap(boolean filter) {
        filterBitmap = filter;
    }

    public static void setShaderFilter(ShaderInfo info) {
        shaderFilter = info;
    }
}
