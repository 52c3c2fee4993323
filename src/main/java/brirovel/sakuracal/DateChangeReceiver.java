/*
 * Handles an incoming broadcast by refreshing every placed SakuraCal widget and then scheduling
 * the next one-time update alarm.
 */
package brirovel.sakuracal;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DateChangeReceiver  extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisWidget = new ComponentName(context, SakuraCal.class);
        // Fetches the IDs of all placed instances of the widget, so each one is redrawn.
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // A new provider instance is created because onUpdate is called directly here, not through
        // the widget framework.
        final SakuraCal sakuraWidget = new SakuraCal();
        sakuraWidget.onUpdate(context, appWidgetManager, allWidgetIds);
        SakuraCal.UpdateService.setOneTimeAlarm(context);
    }
}
