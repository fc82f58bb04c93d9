// Stand-in for the J2ME engine's game screen. It runs no MIDlet: it takes the app folder (Intent
// data) and "midletName" the launcher passes, reads the MIDlet from the manifest the installer left
// there and the screen size from the game's config, and shows them with the MIDlet's icon. Keys
// posted to getCurrent() are kept there.
package javax.microedition.shell;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Displayable;
import javax.microedition.util.ContextHolder;

import ru.playsoftware.j2meloader.config.ProfileModel;
import ru.playsoftware.j2meloader.config.ProfilesManager;
import ru.playsoftware.j2meloader.util.AppUtils;

public class MicroActivity extends Activity {
    private String appPath;
    private final Displayable current = new Displayable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextHolder.setCurrentActivity(this);
        Uri data = getIntent().getData();
        appPath = data == null ? null : data.getScheme() == null ? data.toString() : data.getPath();
        String title = getIntent().getStringExtra("midletName");
        File dir = new File(appPath == null ? "" : appPath);
        Attributes a = AppUtils.readManifest(dir);
        String[] m1 = a != null && a.getValue("MIDlet-1") != null ? a.getValue("MIDlet-1").split(",") : new String[0];
        File work = dir.getAbsoluteFile().getParentFile();
        work = work != null && work.getParentFile() != null ? work.getParentFile() : dir;
        ProfileModel cfg = ProfilesManager.loadConfig(new File(work, "configs/" + dir.getName()));
        if (cfg == null) cfg = new ProfileModel(new File(work, "configs/" + dir.getName()));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        if (m1.length > 1) {
            File icon = new File(dir, AppUtils.RES_DIR + "/" + m1[1].trim());
            if (icon.isFile()) {
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(BitmapFactory.decodeFile(icon.getPath()));
                root.addView(iv);
            }
        }
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setText((title != null ? title : dir.getName()) + "\n"
                + (m1.length > 2 ? m1[2].trim() : "未找到 MIDlet") + "\n" + cfg.screenWidth + "×" + cfg.screenHeight);
        root.addView(tv);
        setContentView(root);
    }

    /**
     * Always returns the one Displayable created with this activity, never null; the engine's
     * getCurrent returns whatever the running MIDlet last set as current, which is null until the
     * MIDlet shows a screen.
     */
    public Displayable getCurrent() {
        return current;
    }

    @Override
    protected void onDestroy() {
        if (ContextHolder.getActivity() == this) ContextHolder.setCurrentActivity(null);
        super.onDestroy();
    }
}
