// Stand-in for LovelyDialog (not served here): a dialog with up to three buttons; a click runs its listener, if any, and closes the dialog.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stacks three hidden buttons in a right-aligned row below the caller's content, neutral,
 * negative, then positive, so the positive one ends up rightmost; each stays hidden until its
 * setter gives it text.
 */
public class LovelyStandardDialog extends LovelyDialogBase<LovelyStandardDialog> {

    private final Button neutralButton;
    private final Button negativeButton;
    private final Button positiveButton;

    public LovelyStandardDialog(Context context) {
        super(context);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        neutralButton = addButton(buttons);
        negativeButton = addButton(buttons);
        positiveButton = addButton(buttons);
        addContent(buttons);
    }

    private Button addButton(LinearLayout buttons) {
        Button button = new Button(getContext());
        button.setVisibility(View.GONE);
        buttons.addView(button);
        return button;
    }

    private LovelyStandardDialog setButton(Button button, int textRes, final View.OnClickListener listener) {
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setButton(positiveButton, textRes, listener);
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setButton(negativeButton, textRes, listener);
    }

    public LovelyStandardDialog setNeutralButton(int textRes, View.OnClickListener listener) {
        return setButton(neutralButton, textRes, listener);
    }
}
