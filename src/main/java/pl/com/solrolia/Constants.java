/*
 * Two shared formatters with a fixed US locale: a full date and time to the second, which
 * MainActivityTest uses to parse and store the rating-prompt date, and a minutes-and-seconds time.
 */
package pl.com.solrolia;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {
    public static final SimpleDateFormat fullDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat shortTimeFormatter = new SimpleDateFormat("mm:ss", Locale.US);
}
