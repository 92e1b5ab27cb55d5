/*
 * Handles the widget's own click broadcast and refresh requests. A click checks whether
 * RecordingService is running, stops it or starts it in the foreground with startAutomatically,
 * then redraws with the flipped state instead of asking again, since the start or stop is not in
 * effect yet. Every redraw rebuilds the whole RemoteViews and applies it to all placed instances,
 * re-attaching the click intent each time.
 */
package pl.com.solrolia.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.services.RecordingService;

/**
 * Home-screen button that starts and stops background recording.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so that the standard widget update action still reaches onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if ("ClickRecordingWidget".equals(action)) {
            boolean isRunning = StaticFunctions.isMyServiceRunning(context);
            Intent service = new Intent(context, RecordingService.class);
            if (isRunning) {
                context.stopService(service);
            } else {
                service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.putExtra("startAutomatically", true);
                ContextCompat.startForegroundService(context, service);
            }
            context.sendBroadcast(new Intent("REFRESH_ICONS"));
            refresh(context, !isRunning);
        } else if ("UpdateRecordingWidget".equals(action) || "eu.solrolia.pro.WIDGET_UPDATE".equals(action)) {
            refresh(context, StaticFunctions.isMyServiceRunning(context));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refresh(context, StaticFunctions.isMyServiceRunning(context));
    }

    private void refresh(Context context, boolean isRecording) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_recording);
        views.setImageViewResource(R.id.widgetButton, isRecording ? R.drawable.a1_disabled : R.drawable.a1);
        Intent click = new Intent(context, WidgetProvider.class);
        click.setAction("ClickRecordingWidget");
        // Same request code, same intent and no flags give the same PendingIntent on each redraw,
        // so re-attaching it does not pile up intents.
        views.setOnClickPendingIntent(R.id.widgetButton, PendingIntent.getBroadcast(context, 0, click, 0));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // All instances get the one view, so they always show the same state.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), views);
    }
}
