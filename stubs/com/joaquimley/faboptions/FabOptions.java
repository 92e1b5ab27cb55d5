// Stand-in for FabOptions (not served here): a toggle button that opens and closes a row of buttons built from a menu resource.
package com.joaquimley.faboptions;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The row of buttons starts closed. Each button has its menu item's id and icon, and its clicks go
 * to the listener given to setOnClickListener, with the button as the view.
 */
public class FabOptions extends LinearLayout {

    private final LinearLayout buttons;
    private OnClickListener listener;

    public FabOptions(Context context) {
        this(context, null);
    }

    public FabOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        buttons = new LinearLayout(context);
        buttons.setVisibility(GONE);
        addView(buttons);

        ImageButton toggle = new ImageButton(context);
        toggle.setImageResource(android.R.drawable.ic_input_add);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttons.setVisibility(buttons.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        addView(toggle);
    }

    /** Takes the listener for the menu buttons, those there now and those built later. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setOnClickListener(listener);
        }
    }

    /** Replaces the buttons with one per item of the menu resource. */
    public void setButtonsMenu(int menuRes) {
        MenuBuilder menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);

        buttons.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            ImageButton button = new ImageButton(getContext());
            button.setId(item.getItemId());
            button.setImageDrawable(item.getIcon());
            button.setContentDescription(item.getTitle());
            button.setOnClickListener(listener);
            buttons.addView(button);
        }
    }

    public void close() {
        buttons.setVisibility(GONE);
    }
}
