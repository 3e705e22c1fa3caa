/*
 * Every check and every purchase returns false, whatever the SKU or activity.
 */
package com.zalmelia.capstesia.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in del servicio de facturacion de la tienda. No hay tienda a la que preguntar, asi que
 * responde siempre "no pagado": ninguna suscripcion comprada y ninguna compra se completa.
 */
public class IabHelper {
    public IabHelper(Context ctx) {
    }

    public boolean estaSuscrito(String sku) {
        return false;
    }

    public boolean comprarSuscripcion(Activity activity, String sku) {
        Log.i("IabHelper", "Compra no completada: " + sku);
        return false;
    }

    public void dispose() {
        //Sin conexion con la tienda no hay nada que liberar
    }
}
