package pl.com.solrolia.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class MessageGenerator {

    /**
     * displays a toast with message defined as resource string
     *
     * @param context - current activity
     * @param id      - resource id
     */
    public static void make(Context context, int id) {
        String message = "";
        // Id 0 is not a valid resource id, so it shows only the prefix with an empty message.
        if (id != 0) {
            message = context.getResources().getString(id);
        }

        Toast.makeText(context, getPrefix(context) + message, Toast.LENGTH_LONG).show();
    }

    /**
     * displays a toast with message defined as string
     *
     * @param context - current activity
     * @param message - message to display
     */
    public static void make(Context context, String message) {
        Toast.makeText(context, getPrefix(context) + message, Toast.LENGTH_LONG).show();
    }

    /**
     * get a prefix based on user settings
     *
     * @param context current activity context
     * @return prefix followed by a space, or an empty string
     */
    private static String getPrefix(Context context) {

        // The prefix is added only when "is_prefix_preference" is on. For example, prefix "RR" and
        // message "Saved" show "RR Saved". An empty stored prefix still adds one leading space.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPrefix = sharedPref.getBoolean("is_prefix_preference", false);

        String prefix = "";
        if (isPrefix) {
            // if is it set, get prefix from user preferences
            prefix = sharedPref.getString("prefix_preference", "") + " ";
        }

        return prefix;
    }


}
