/*
 * Shows a fixed layout and offers one menu entry that closes the screen; other menu items get
 * default handling.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class GiftActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903062);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, android.R.id.home, 1, "退出该页");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The entry uses the platform home id, so the action-bar home button also finishes the
        // activity here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
