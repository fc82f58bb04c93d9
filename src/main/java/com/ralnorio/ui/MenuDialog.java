/*
 * Shows a dialog of three to eight menu entries laid out on two rows of up to four text views,
 * each labelled from a string resource id. The constructor stores the id list; onCreate inflates
 * dialog_menu and fills the rows, picking which views and line views to hide from the list size.
 * Tapping an entry passes its resource id to the registered MenuClickListener, while tapping the
 * blank area or preparing the options menu dismisses the dialog, which also drops the list and the
 * listener.
 */
package com.ralnorio.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnorio.R;
import com.ralnorio.utils.DialogTool;
import com.ralnorio.utils.EmuLog;

import java.util.ArrayList;

public class MenuDialog extends DialogTool{

    /**
     * String resource ids, used both as entry labels and as the value reported on click; must be
     * set before onCreate, since initDialogData reads its size.
     */
    private ArrayList<Integer> menuIds = null;

    private View top_line2;
    private View bottom_line1;
    private View bottom_line2;

    private LinearLayout top_ll;
    private LinearLayout bottom_ll;
    private TextView top_tv0;
    private TextView top_tv1;
    private TextView top_tv2;
    private TextView top_tv3;

    private TextView bottom_tv0;
    private TextView bottom_tv1;
    private TextView bottom_tv2;
    private TextView bottom_tv3;

    private MenuClickListener clickListener = null;
    public interface MenuClickListener {
        void onClick(int id);
    }

    /**
     * The list is kept by reference and only read in onCreate, so changes made before the dialog
     * is shown still shape the layout.
     */
    public MenuDialog(Context context, ArrayList<Integer> ids) {
        super(context, true);
        menuIds = ids;
    }

    /**
     * Runs after setDialogView so findViewById can resolve the views. The sizes map as 3 to the
     * bottom row only, 4 to the top row only, 5 to three top plus two bottom, 6 to three plus
     * three, 7 to four plus three and 8 to four plus four; views given no text keep their layout
     * state and get no click listener.
     */
    private void initDialogData()
    {
        findViewById(R.id.menu_blank_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuDialog.this.dismiss();
            }
        });

        top_ll = findViewById(R.id.menu_ll_top);
        bottom_ll = findViewById(R.id.menu_ll_bottom);
        top_tv0 = findViewById(R.id.menu_ll_top_tv0);
        top_tv1 = findViewById(R.id.menu_ll_top_tv1);
        top_tv2 = findViewById(R.id.menu_ll_top_tv2);
        top_tv3 = findViewById(R.id.menu_ll_top_tv3);
        bottom_tv0 = findViewById(R.id.menu_ll_bottom_tv0);
        bottom_tv1 = findViewById(R.id.menu_ll_bottom_tv1);
        bottom_tv2 = findViewById(R.id.menu_ll_bottom_tv2);
        bottom_tv3 = findViewById(R.id.menu_ll_bottom_tv3);

        top_line2 = findViewById(R.id.menu_ll_top_line2);
        bottom_line1 = findViewById(R.id.menu_ll_bottom_line1);
        bottom_line2 = findViewById(R.id.menu_ll_bottom_line2);

        // For example, with three ids the top row is hidden and ids 0, 1 and 2 go to bottom_tv0,
        // bottom_tv1 and bottom_tv2.
        if(menuIds.size() == 3)
        {
            top_ll.setVisibility(View.GONE);
            setText(bottom_tv0, menuIds.get(0));
            setText(bottom_tv1, menuIds.get(1));
            setText(bottom_tv2, menuIds.get(2));
        }

        if(menuIds.size() == 4)
        {
            bottom_ll.setVisibility(View.GONE);
            setText(top_tv0, menuIds.get(0));
            setText(top_tv1, menuIds.get(1));
            setText(top_tv2, menuIds.get(2));
            setText(top_tv3, menuIds.get(3));
        }

        if(menuIds.size() == 5)
        {
            setText(top_tv0, menuIds.get(0));
            setText(top_tv1, menuIds.get(1));
            setText(top_tv2, menuIds.get(2));
            setText(bottom_tv0, menuIds.get(3));
            setText(bottom_tv1, menuIds.get(4));

            // With five entries the fourth top slot and the third and fourth bottom slots are
            // hidden, together with the line views top_line2, bottom_line1 and bottom_line2.
            top_tv3.setVisibility(View.GONE);
            top_line2.setVisibility(View.GONE);
            bottom_tv2.setVisibility(View.GONE);
            bottom_tv3.setVisibility(View.GONE);
            bottom_line1.setVisibility(View.GONE);
            bottom_line2.setVisibility(View.GONE);
        }

        if(menuIds.size() == 6)
        {
            setText(top_tv0, menuIds.get(0));
            setText(top_tv1, menuIds.get(1));
            setText(top_tv2, menuIds.get(2));
            setText(bottom_tv0, menuIds.get(3));
            setText(bottom_tv1, menuIds.get(4));
            setText(bottom_tv2, menuIds.get(5));

            top_tv3.setVisibility(View.GONE);
            top_line2.setVisibility(View.GONE);
        }

        if(menuIds.size() == 7)
        {
            setText(top_tv0, menuIds.get(0));
            setText(top_tv1, menuIds.get(1));
            setText(top_tv2, menuIds.get(2));
            setText(top_tv3, menuIds.get(3));
            setText(bottom_tv0, menuIds.get(4));
            setText(bottom_tv1, menuIds.get(5));
            setText(bottom_tv2, menuIds.get(6));
        }

        if(menuIds.size() == 8)
        {
            setText(top_tv0, menuIds.get(0));
            setText(top_tv1, menuIds.get(1));
            setText(top_tv2, menuIds.get(2));
            setText(top_tv3, menuIds.get(3));
            setText(bottom_tv0, menuIds.get(4));
            setText(bottom_tv1, menuIds.get(5));
            setText(bottom_tv2, menuIds.get(6));
            setText(bottom_tv3, menuIds.get(7));
        }
    }

    /**
     * The id is stored as the tag (boxed to Integer) so itemClickListener can cast it back and
     * report it.
     */
    private void setText(TextView tv, int id)
    {
        tv.setText(id);
        tv.setTag(id);
        tv.setOnClickListener(itemClickListener);
    }
    /**
     * Shared by every entry; if no listener is registered, taps do nothing and the dialog stays
     * open.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(clickListener != null)
                clickListener.onClick((Integer) view.getTag());
        }
    };

    @Override
    public void dismiss() {
        EmuLog.i("dismiss");

        // Releases the list and the listener, so taps arriving after dismissal reach no listener.
        menuIds = null;
        clickListener = null;
        super.dismiss();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EmuLog.i("onCreate");

        // Lets the back key and touches outside the window close the dialog.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setDialogView(R.layout.dialog_menu);

        initDialogData();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        EmuLog.i("onPrepareOptionsMenu");

        dismiss();
        return false;
    }

    /**
     * A later call replaces the earlier listener; dismiss clears it.
     */
    public void setOnMenuClickListener(MenuClickListener listener)
    {
        this.clickListener = listener;
    }
}
