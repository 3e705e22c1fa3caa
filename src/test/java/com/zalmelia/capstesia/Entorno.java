package com.zalmelia.capstesia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalmelia.capstesia.BBDD.capturasAD;
import com.zalmelia.capstesia.BBDD.capturasHelper;
import com.zalmelia.capstesia.Clases.Capturas;
import com.zalmelia.capstesia.Clases.DatosCapturas;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Pasos comunes de las pruebas: el estado de partida del dispositivo y de la app, el arranque
 * desde SplashScreen y la espera de las AsyncTask.
 */
public class Entorno {

    static PausedExecutorService sEjecutor;

    /** Almacenamiento montado (la parte del dispositivo), BBDD nueva y estaticos de partida. */
    static void preparar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field fInstancia = capturasHelper.class.getDeclaredField("sInstancia");
        fInstancia.setAccessible(true);
        fInstancia.set(null, null);
        SplashScreen.mHelper = null;
        SplashScreen.mSuscripcionMensualActiva = false;
        SplashScreen.mSuscripcionAnualActiva = false;
        ValoresDerivadosActivity.sPeso = "";
        ValoresDerivadosActivity.sAltura = "";
        ValoresDerivadosActivity.sRVP = "";
        sEjecutor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(sEjecutor);
    }

    /** Ejecuta las AsyncTask pendientes y entrega sus onPostExecute, hasta que no queda ninguna. */
    static void esperarTareas() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (sEjecutor.runAll() > 0);
    }

    /** Arranca la app como el usuario, desde SplashScreen, y devuelve la MainActivity que abre. */
    static MainActivity iniciarApp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        esperarTareas();
        return main;
    }

    static Capturas guardarCaptura(String nombreFoto, String fecha, String respuesta, String fc, String ps, String pd) {
        DatosCapturas datos = new DatosCapturas(new String[]{respuesta, fc, ps, pd});
        datos.getCaptura().setFechaFoto(fecha);
        capturasAD capturasAD1 = new capturasAD(RuntimeEnvironment.getApplication());
        capturasAD1.abrir();
        Capturas captura = capturasAD1.insertarFoto(nombreFoto, datos);
        capturasAD1.cerrar();
        return captura;
    }
}
