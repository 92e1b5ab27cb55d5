// Stand-in for LovelyDialog (not served here): a dialog that shows a layout of the caller's below the title and message.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class LovelyCustomDialog extends LovelyDialogBase<LovelyCustomDialog> {

    private final FrameLayout customView;

    public LovelyCustomDialog(Context context) {
        super(context);
        customView = new FrameLayout(context);
        addContent(customView);
    }

    /** Inflates the layout in place of any earlier one, so findView finds its views at once. */
    public LovelyCustomDialog setView(int layoutRes) {
        customView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, customView, true);
        return this;
    }

    public <T extends View> T findView(int id) {
        return getContentView().findViewById(id);
    }
}
