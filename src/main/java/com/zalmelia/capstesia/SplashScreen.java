/*
 * Runs once at launch. It reads the app version, creates the folder structure, builds the shared
 * IabHelper and reads both subscription states into static fields. It then opens MainActivity and
 * finishes. Other screens, such as BillingActivity, read and change these static fields for the
 * whole process.
 */
package com.zalmelia.capstesia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalmelia.capstesia.Utilidades.SistemaArchivos;
import com.zalmelia.capstesia.Utilidades.Utilidades;
import com.zalmelia.capstesia.util.IabHelper;

public class SplashScreen extends Activity {

    public static final String SKU_SUSCRIPCION_MENSUAL = "suscripcion_mensual";
    public static final String SKU_SUSCRIPCION_ANUAL = "suscripcion_anual";

    public static String versionAPP = "";
    public static IabHelper mHelper;
    public static boolean mSuscripcionMensualActiva = false;
    public static boolean mSuscripcionAnualActiva = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the lookup fails, the error is logged and versionAPP stays empty.
            versionAPP = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utilidades.EscribeLog("SplashScreen - versionAPP", e);
        }

        new SistemaArchivos().CrearEstructuraCarpetas();

        //Estado de las suscripciones
        mHelper = new IabHelper(this);
        mSuscripcionMensualActiva = mHelper.estaSuscrito(SKU_SUSCRIPCION_MENSUAL);
        mSuscripcionAnualActiva = mHelper.estaSuscrito(SKU_SUSCRIPCION_ANUAL);

        //El video de demostracion solo se ve la primera vez que se inicia la app
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        boolean bPrimerInicio = prefs.getBoolean("PrimerInicio", true);
        // The flag is written on every launch, after it is read, so only the very first launch
        // sees true. commit() writes synchronously, before MainActivity starts.
        prefs.edit().putBoolean("PrimerInicio", false).commit();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("EsInicio", true);
        intent.putExtra("VerVideo", bPrimerInicio);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }
}
