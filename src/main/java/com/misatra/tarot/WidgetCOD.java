/*
 * Draws the card of the day into every home-screen widget of this provider. The image is turned
 * upside down when the stored card is flagged reversed and reversals are enabled in Prefs. A tap
 * on the widget opens MainMenuAct in cod mode.
 */
package com.misatra.tarot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.RemoteViews;

import app.cards.CardDeck;
import app.cards.IdRes;
import app.cards.LayoutIds;

/**
 * A widget for the card of the day.
 */
public class WidgetCOD extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Get card of the day.
        CardDeck deck = CardDeck.getCurrentDeck();
        int cardInfo = TarotApp.getCardOfTheDay();
        // Bit 0x8000 flags a reversed card and the low 15 bits hold the card id; for example,
        // 0x8005 is card 5 reversed, drawn upside down only if Prefs.reversals is on.
        boolean reversedCOD = (cardInfo & 0x8000) != 0 && Prefs.reversals;
        Bitmap bm = deck.getCardBitmap(cardInfo & 0x7fff, 360);
        if (reversedCOD) {
            // Reverse.
            Matrix mat = new Matrix();
            mat.postRotate(180f, bm.getWidth() / 2, bm.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                    bm.getHeight(), mat, true);
            // If createBitmap returns null, the unrotated image is kept.
            if (rotatedBitmap != null) bm = rotatedBitmap;
        }
        // Ids are fetched from the manager instead of using appWidgetIds, so every placed widget
        // of this provider is refreshed.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetCOD.class));
        for (int appWidgetId : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.widgetCod);
            views.setBitmap(IdRes.widgetImage, "setImageBitmap", bm);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Intent intent = new Intent(context, MainMenuAct.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.misatra.tarot.mode", "cod");
            // Using the widget id as the request code gives each widget its own PendingIntent, and
            // FLAG_CANCEL_CURRENT replaces an older one.
            views.setOnClickPendingIntent(IdRes.widgetImage, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // The views are pushed again so the click intent attached after the first update
            // reaches the widget.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


}
