/*
 * Lets the user buy either subscription and reports the outcome on screen. Both buttons share one
 * click handler, and the purchase goes through the shared IabHelper held on SplashScreen. A
 * successful purchase sets the matching static flag there.
 */
package com.zalmelia.capstesia;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.zalmelia.capstesia.util.IabHelper;

/**
 * Ofrece la suscripcion mensual y la anual. La compra la hace SplashScreen.mHelper; solo si se
 * completa se activa la suscripcion.
 */
public class BillingActivity extends SherlockActivity {

    TextView tvEstadoSuscripcion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        tvEstadoSuscripcion = (TextView) findViewById(R.id.tvEstadoSuscripcion);
    }

    public void btnSuscripcionOnClick(View v) {
        //Tras el onDestroy de MainActivity el helper ya no existe
        if (SplashScreen.mHelper == null) {
            SplashScreen.mHelper = new IabHelper(this);
        }

        // Any button other than the monthly one buys the annual subscription.
        boolean bMensual = v.getId() == R.id.btnSuscripcionMensual;
        String sku = bMensual ? SplashScreen.SKU_SUSCRIPCION_MENSUAL : SplashScreen.SKU_SUSCRIPCION_ANUAL;

        // The flag is only set in memory; nothing here stores it.
        if (SplashScreen.mHelper.comprarSuscripcion(this, sku)) {
            if (bMensual) {
                SplashScreen.mSuscripcionMensualActiva = true;
            } else {
                SplashScreen.mSuscripcionAnualActiva = true;
            }
            tvEstadoSuscripcion.setText(R.string.SuscripcionActivada);
        } else {
            tvEstadoSuscripcion.setText(R.string.CompraNoRealizada);
        }
    }
}
