// Stand-in for the J2ME engine's profiles screen, which the float menu opens by class name: it
// lists each game's config folder with its screen size.
package ru.playsoftware.j2meloader.config;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public class ProfilesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("配置文件");
        StringBuilder sb = new StringBuilder();
        File[] dirs = null;
        try {
            dirs = new File(Config.getConfigsDir()).listFiles();
        } catch (Throwable ignored) {
        }
        if (dirs != null) {
            for (File d : dirs) {
                ProfileModel m = ProfilesManager.loadConfig(d);
                if (m != null) sb.append(d.getName()).append("  ").append(m.screenWidth).append('x').append(m.screenHeight).append('\n');
            }
        }
        TextView tv = new TextView(this);
        tv.setPadding(32, 32, 32, 32);
        tv.setText(sb.length() > 0 ? sb.toString() : "暂无配置");
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        setContentView(sv);
    }
}
