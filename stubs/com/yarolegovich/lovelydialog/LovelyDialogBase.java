// Stand-in for LovelyDialog (not served here): the shared part of its dialogs, a coloured top bar with an icon, a title and a message.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds an android.app.Dialog whose content is made in code, top to bottom: the top bar holding
 * the icon, the title, the message, then the space for subclasses (a custom view, buttons). Parts
 * left unset stay hidden. Constructing shows nothing; show() does.
 *
 * @param <T> the subclass, returned by the setters so they chain
 */
public abstract class LovelyDialogBase<T extends LovelyDialogBase<T>> {

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout root;
    private final FrameLayout topBar;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;

    protected LovelyDialogBase(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        topBar = new FrameLayout(context);
        topBar.setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        topBar.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        title = addText(padding);
        title.setTextSize(20);
        message = addText(padding);

        dialog.setContentView(root);
    }

    private TextView addText(int padding) {
        TextView text = new TextView(context);
        text.setPadding(padding, padding, padding, 0);
        text.setVisibility(View.GONE);
        root.addView(text);
        return text;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** Adds a part below the message, for subclasses. */
    protected void addContent(View view) {
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public T setTopColorRes(int colorRes) {
        topBar.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return self();
    }

    public T setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        return self();
    }

    public T setTitle(int stringRes) {
        title.setText(stringRes);
        title.setVisibility(View.VISIBLE);
        return self();
    }

    public T setMessage(int stringRes) {
        message.setText(stringRes);
        message.setVisibility(View.VISIBLE);
        return self();
    }

    public Context getContext() {
        return context;
    }

    /** The dialog's content, for subclasses to look up views in. */
    protected View getContentView() {
        return root;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
