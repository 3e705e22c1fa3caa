/*
 * One lazily created instance is shared by all callers, and the context is ignored.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in del servicio de analitica: no envia nada, solo deja en el log el inicio y el fin de
 * cada actividad.
 */
public class EasyTracker {
    private static EasyTracker sInstancia;

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (sInstancia == null) {
            sInstancia = new EasyTracker();
        }
        return sInstancia;
    }

    public void activityStart(Activity activity) {
        Log.i("EasyTracker", "activityStart: " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i("EasyTracker", "activityStop: " + activity.getClass().getSimpleName());
    }
}
