/*
 * Shared setup and user actions for the Robolectric tests. preparar resets static and device state
 * before each test, and iniciarApp starts the app from SplashScreen. hacerFoto chains the button
 * press, the camera and the crop, while enviar fills the popup, waits for background work and
 * reads the newest saved capture. AsyncTask work is queued on sEjecutor and only runs inside
 * esperarTareas, so any step that leads to a network call must be followed by it.
 */
package com.zalmelia.capstesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalmelia.capstesia.BBDD.capturasAD;
import com.zalmelia.capstesia.BBDD.capturasHelper;
import com.zalmelia.capstesia.Clases.Capturas;
import com.zalmelia.capstesia.Clases.DatosCapturas;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;

import eu.janmuller.android.simplecropimage.CropImage;

/**
 * Pasos comunes de las pruebas: el estado de partida del dispositivo y de la app, el arranque
 * desde SplashScreen, la espera de las AsyncTask, el servicio web stand-in y el papel de la camara
 * y del usuario al recortar.
 */
public class Entorno {

    /**
     * Replaced in every preparar, so queued tasks never carry over between tests.
     */
    static PausedExecutorService sEjecutor;

    /** Servicio stand-in arrancado, almacenamiento montado (la parte del dispositivo), BBDD nueva y estaticos de partida. */
    static void preparar() throws Exception {
        // Started once per JVM; later calls return straight away.
        iniciarServidor();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static fields outlive a single test in the same JVM, so the database singleton, the
        // subscription flags and the shared tab values are set back here. Clearing sInstancia
        // makes the next getInstance build a helper on the current test's context.
        Field fInstancia = capturasHelper.class.getDeclaredField("sInstancia");
        fInstancia.setAccessible(true);
        fInstancia.set(null, null);
        SplashScreen.mHelper = null;
        SplashScreen.mSuscripcionMensualActiva = false;
        SplashScreen.mSuscripcionAnualActiva = false;
        ValoresDerivadosActivity.sPeso = "";
        ValoresDerivadosActivity.sAltura = "";
        ValoresDerivadosActivity.sRVP = "";
        // Registers EscanerMedios under the "media" authority, so calls to that authority reach
        // this provider.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.buildContentProvider(EscanerMedios.class).create("media").get());
        sEjecutor = new PausedExecutorService();
        // AsyncTask background work is queued here instead of running, until esperarTareas runs
        // it.
        ShadowPausedAsyncTask.overrideExecutor(sEjecutor);
    }

    /**
     * El escaner de medios del dispositivo, al que Android pasa el fichero de la camara de una app
     * con targetSdk 19: lo deja como esta, file://.
     */
    public static class EscanerMedios extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle resultado = new Bundle();
            // Returns a file Uri for the path passed in arg, under EXTRA_STREAM.
            resultado.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return resultado;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The data methods are not used; they return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Ejecuta las AsyncTask pendientes y entrega sus onPostExecute, hasta que no queda ninguna. */
    static void esperarTareas() {
        do {
            // Idling the main looper delivers onPostExecute and other posted work, and runAll then
            // runs the queued background tasks and returns how many ran. The loop repeats because
            // a delivered result may start another task. It stops after a pass that ran none, by
            // which point the looper has already been idled.
            shadowOf(Looper.getMainLooper()).idle();
        } while (sEjecutor.runAll() > 0);
    }

    /** Arranca la app como el usuario, desde SplashScreen, y devuelve la MainActivity que abre. */
    static MainActivity iniciarApp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // SplashScreen finishes right after starting MainActivity. Its intent carries EsInicio and
        // VerVideo, so MainActivity is built from that intent, not from a bare one.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets the work MainActivity starts on launch finish before the test continues.
        esperarTareas();
        return main;
    }

    static Capturas guardarCaptura(String nombreFoto, String fecha, String respuesta, String fc, String ps, String pd) {
        // The array order is the response, then FC, PS and PD.
        DatosCapturas datos = new DatosCapturas(new String[]{respuesta, fc, ps, pd});
        // Overwrites the date so that tests control the order of getTodasFotos.
        datos.getCaptura().setFechaFoto(fecha);
        capturasAD capturasAD1 = new capturasAD(RuntimeEnvironment.getApplication());
        capturasAD1.abrir();
        Capturas captura = capturasAD1.insertarFoto(nombreFoto, datos);
        capturasAD1.cerrar();
        return captura;
    }

    /** Arranca una vez el stand-in del servicio web en el puerto de servidor.ws. */
    private static void iniciarServidor() throws Exception {
        // servidor.puerto names the port. servidor.iniciado is a JVM-wide flag, so test classes
        // sharing the JVM reuse one server process.
        String sPuerto = System.getProperty("servidor.puerto");
        if (System.getProperty("servidor.iniciado") != null) {
            return;
        }
        // Runs the server source file directly with the current Java, sharing this process's
        // console.
        final Process proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/servidor/ServidorWS.java", sPuerto).inheritIO().start();
        // The hook stops the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
        // Tries to connect up to 100 times, 200 ms apart, about 20 seconds in all, and returns on
        // the first connection.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(sPuerto))) {
                System.setProperty("servidor.iniciado", "1");
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("El servicio stand-in no arranca");
    }

    /**
     * Foto del monitor: una franja negra arriba (la cabecera, que el recorte quita) y debajo la
     * curva, un latido de 100 px por cada amplitud.
     */
    static Bitmap fotoCurva(int... amplitudes) {
        // The default Paint fills in black, so the rectangle is the 80 px header, a fifth of the
        // 400 px height.
        Bitmap foto = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(foto);
        canvas.drawColor(Color.WHITE);
        Paint pincel = new Paint();
        canvas.drawRect(0, 0, 600, 80, pincel);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(4);
        Path curva = new Path();
        // Each beat rises from the 380 px baseline to its amplitude at x = 70 + 100 i and falls
        // back at x = 130 + 100 i. Example: amplitudes 150 and 100 give peaks at (70, 230) and
        // (170, 280).
        curva.moveTo(0, 330);
        curva.lineTo(30, 380);
        for (int i = 0; i < amplitudes.length; i++) {
            curva.lineTo(70 + i * 100, 380 - amplitudes[i]);
            curva.lineTo(130 + i * 100, 380);
        }
        // With no amplitudes only the header is drawn, leaving a blank area below it.
        if (amplitudes.length > 0) {
            canvas.drawPath(curva, pincel);
        }
        return foto;
    }

    /** Pulsa el boton de la foto, hace de camara con esa foto y recorta quitando la cabecera. */
    static Dialog hacerFoto(MainActivity main, Bitmap foto, int iOrientacion) throws Exception {
        // Needs a subscription flag set, as FotoTest.setUp does; without one the button opens
        // BillingActivity instead.
        main.findViewById(R.id.btnFoto).performClick();
        camara(main, shadowOf(main).getNextStartedActivityForResult(), foto, iOrientacion);
        // A value of 0.25 drops the top quarter, which covers the 80 px header of fotoCurva.
        recortar(main, 0.25f);
        return ShadowDialog.getLatestDialog();
    }

    /** Hace de camara: guarda la foto donde la pide el intent y devuelve el resultado a main. */
    static void camara(MainActivity main, ShadowActivity.IntentForResult camara, Bitmap foto, int iOrientacion) throws Exception {
        // The camera writes to the path the app put in EXTRA_OUTPUT.
        String sRuta = ((Uri) camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        FileOutputStream out = new FileOutputStream(sRuta);
        foto.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The orientation tag is added after the JPEG is written, since compress stores none.
        ExifInterface exif = new ExifInterface(sRuta);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(iOrientacion));
        exif.saveAttributes();
        // The result data is null, because with EXTRA_OUTPUT the picture is found through the
        // path, not the intent.
        shadowOf(main).receiveResult(camara.intent, Activity.RESULT_OK, null);
    }

    /** Hace de usuario en CropImage: arrastra desde fArriba (fraccion del alto) hasta abajo y guarda. */
    static void recortar(MainActivity main, float fArriba) {
        ShadowActivity.IntentForResult recorte = shadowOf(main).getNextStartedActivityForResult();
        CropImage crop = Robolectric.buildActivity(CropImage.class, recorte.intent).setup().get();
        // raiz is the first child of the content view. Its first child is the image view, and its
        // second child holds the buttons, the second of which is clicked below to save.
        ViewGroup raiz = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        View vista = raiz.getChildAt(0);
        Bitmap imagen = android.graphics.BitmapFactory.decodeFile(recorte.intent.getStringExtra("image-path"));
        // The image is fitted to the view keeping its ratio, so the scale is the smaller ratio and
        // fTop is the empty band above the image. Example: a 600x400 image in a 480x800 view
        // scales by 0.8 and shows 320 px high. fTop is then 240, and fArriba 0.25 puts the touch
        // at 240 + 80 = 320.
        float fEscala = Math.min((float) vista.getWidth() / imagen.getWidth(), (float) vista.getHeight() / imagen.getHeight());
        float fTop = (vista.getHeight() - imagen.getHeight() * fEscala) / 2;
        long t = SystemClock.uptimeMillis();
        // The drag goes from the left edge at that height to the view's bottom right corner, which
        // sets the crop box.
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, fTop + fArriba * imagen.getHeight() * fEscala, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, vista.getWidth(), vista.getHeight(), 0));
        ((ViewGroup) raiz.getChildAt(1)).getChildAt(1).performClick();
        // Hands CropImage's result code and intent back to MainActivity as the crop result.
        shadowOf(main).receiveResult(recorte.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Rellena el popup, pulsa Enviar y devuelve la captura mas reciente de la BBDD (o null). */
    static Capturas enviar(Dialog popup, String fc, String ps, String pd) {
        ((EditText) popup.findViewById(R.id.etPulsoCardiaco)).setText(fc);
        ((EditText) popup.findViewById(R.id.etPresionSangMax)).setText(ps);
        ((EditText) popup.findViewById(R.id.etPresionSangMin)).setText(pd);
        // Sending starts background work, so esperarTareas runs it and delivers its result before
        // the database is read.
        popup.findViewById(R.id.btnEnviar).performClick();
        esperarTareas();
        capturasAD capturasAD1 = new capturasAD(RuntimeEnvironment.getApplication());
        capturasAD1.abrir();
        List<Capturas> lFotos = capturasAD1.getTodasFotos();
        capturasAD1.cerrar();
        // getTodasFotos lists the most recent first, and an empty list means nothing was saved.
        return lFotos.isEmpty() ? null : lFotos.get(0);
    }
}
