/*
 * Drives the photo flow end to end through Entorno: button press, camera result, crop, popup,
 * sending and saving. setUp starts the app as the user would, then turns the monthly subscription
 * flag on so the photo button leads to the camera. The one test that needs no subscription turns
 * it back off.
 */
package com.zalmelia.capstesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalmelia.capstesia.Clases.Capturas;
import com.zalmelia.capstesia.Utilidades.SistemaArchivos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import eu.janmuller.android.simplecropimage.CropImage;

@RunWith(RobolectricTestRunner.class)
public class FotoTest {

    private MainActivity main;
    private SistemaArchivos sistArchivos;

    @Before
    public void setUp() throws Exception {
        Entorno.preparar();
        main = Entorno.iniciarApp();
        sistArchivos = new SistemaArchivos();
        // Set after iniciarApp, so the launch itself ran without a subscription.
        SplashScreen.mSuscripcionMensualActiva = true;
    }

    @Test
    public void sinSuscripcionAbreBillingActivity() {
        SplashScreen.mSuscripcionMensualActiva = false;
        main.findViewById(R.id.btnFoto).performClick();
        // Without a subscription the button starts BillingActivity instead of the camera.
        assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fotoGiradaPorExifRecortadaYPopup() throws Exception {
        Dialog popup = Entorno.hacerFoto(main, Entorno.fotoCurva(100, 90), ExifInterface.ORIENTATION_ROTATE_90);

        assertTrue(popup.isShowing());
        // There is one crop file per photo, and the original is stored under the same name in the
        // originals folder.
        File[] recortes = new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES).listFiles();
        assertEquals(1, recortes.length);
        // 600x400 girada 90 grados y reducida a la mitad: 200x300; el recorte quita la cuarta parte de arriba
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size, without decoding pixels.
        BitmapFactory.decodeFile(new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_ORIGINALES, recortes[0].getName()).getPath(), opciones);
        assertEquals(200, opciones.outWidth);
        assertEquals(300, opciones.outHeight);
    }

    @Test
    public void popupVerOriginalYEliminar() throws Exception {
        Dialog popup = Entorno.hacerFoto(main, Entorno.fotoCurva(100, 90), ExifInterface.ORIENTATION_NORMAL);
        // The crop and the original share this name.
        String sNombre = new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES).listFiles()[0].getName();
        File fOriginal = new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_ORIGINALES, sNombre);

        popup.findViewById(R.id.ibVerOriginal).performClick();
        Intent ver = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(fOriginal.getPath(), ver.getData().getPath());

        // Deleting closes the popup and removes both files.
        popup.findViewById(R.id.btnEliminar).performClick();
        assertFalse(popup.isShowing());
        assertFalse(fOriginal.exists());
        assertFalse(new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES, sNombre).exists());
        // The popup still responds after being closed; with the original gone, it only shows a
        // toast.
        popup.findViewById(R.id.ibVerOriginal).performClick();
        assertEquals(main.getString(R.string.ImagenNoExiste), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enviarConDatosGuardaCapturaTipo1() throws Exception {
        Capturas captura = Entorno.enviar(Entorno.hacerFoto(main, Entorno.fotoCurva(150, 100, 150, 100), ExifInterface.ORIENTATION_NORMAL), "70", "120", "80");

        assertEquals(1, captura.getTipoCaptura());
        // The test only checks the length of the id.
        assertEquals(8, captura.getIdGrafica().length());
        // PP 150 y 100: PPV = 50 / 125 x 100 = 40; vss = 1.7 x 40 = 68; gc = 68 x 70 / 1000 = 4.76
        assertEquals(40, Float.parseFloat(captura.getVariacionPresionPulso()), 4);
        assertEquals(4.76, Float.parseFloat(captura.getGastoCardiaco()), 0.001);
        assertEquals("68.00", captura.getVariacionLatido());
        assertEquals("70", captura.getPulsoCardiaco());
        ListView lvFotos = (ListView) main.findViewById(R.id.lvFotos);
        // The list is refreshed after saving, and the new capture is its first row.
        assertEquals(captura.getIdGrafica(), ((Capturas) lvFotos.getItemAtPosition(0)).getIdGrafica());
    }

    @Test
    public void enviarSinDatosGuardaCapturaTipo2() throws Exception {
        // PS is left empty, and the test expects a type 2 capture with no cardiac output.
        Capturas captura = Entorno.enviar(Entorno.hacerFoto(main, Entorno.fotoCurva(150, 100, 150), ExifInterface.ORIENTATION_NORMAL), "70", "", "80");

        assertEquals(2, captura.getTipoCaptura());
        assertEquals(8, captura.getIdGrafica().length());
        assertEquals(40, Float.parseFloat(captura.getVariacionPresionPulso()), 4);
        assertEquals("", captura.getGastoCardiaco());

        // La forma con la VPP entre comillas y coma decimal
        captura = Entorno.guardarCaptura("c.jpg", "01/01/2026 10:00:00", "{\"ppv\":\"43,3\",\"id\":\"pc3uw9zx\"}", "", "", "");
        assertEquals("pc3uw9zx", captura.getIdGrafica());
        assertEquals("43.3", captura.getVariacionPresionPulso());
    }

    @Test
    public void girarConLaCamaraDelanteNoLaRelanzaYRecibeLaFoto() throws Exception {
        // Inicio con suscripcion: la camara se abre sola (y el video, por ser el primer inicio)
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        ShadowActivity.IntentForResult camara = shadowOf(controlador.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // Clears what the first MainActivity started, so it does not mix with the checks below.
        shadowOf(main).clearNextStartedActivities();

        controlador.recreate();
        // After recreating, the camera is not started again.
        assertNull(shadowOf(controlador.get()).getNextStartedActivityForResult());
        // The pending camera result is delivered to the recreated activity and still leads to the
        // crop and the popup.
        Entorno.camara(controlador.get(), camara, Entorno.fotoCurva(100, 90), ExifInterface.ORIENTATION_NORMAL);
        Entorno.recortar(controlador.get(), 0.25f);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void respuestaDeErrorNoGuardaNada() throws Exception {
        // fotoCurva with no amplitudes draws no beats, and the test expects an error toast and no
        // saved capture.
        assertEquals(null, Entorno.enviar(Entorno.hacerFoto(main, Entorno.fotoCurva(), ExifInterface.ORIENTATION_NORMAL), "70", "120", "80"));
        assertEquals("Error en los datos recibidos: No se encuentran dos latidos en la curva", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vppMayorQue100VuelveARecortarElOriginal() throws Exception {
        // Three small beats and one large one. With FC, PS and PD left empty, the test expects the
        // values to be refused.
        Dialog popup = Entorno.hacerFoto(main, Entorno.fotoCurva(40, 40, 150, 40), ExifInterface.ORIENTATION_NORMAL);
        assertEquals(null, Entorno.enviar(popup, "", "", ""));

        assertEquals(main.getString(R.string.ErrorValoresErroneos), ShadowToast.getTextOfLatestToast());
        // peek leaves the intent queued, so Entorno.recortar can take it below.
        Intent recorte = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), recorte.getComponent().getClassName());
        String sNombre = new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES).listFiles()[0].getName();
        // The new crop starts from the stored original, not from the previous crop.
        assertEquals(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_ORIGINALES + sNombre, recorte.getStringExtra("image-path"));

        // El nuevo recorte (la mitad de abajo del original) sale en un popup nuevo
        int iAltoOriginal = BitmapFactory.decodeFile(recorte.getStringExtra("image-path")).getHeight();
        // A value of 0.5 keeps the bottom half of the original.
        Entorno.recortar(main, 0.5f);
        Dialog nuevo = ShadowDialog.getLatestDialog();
        assertNotSame(popup, nuevo);
        assertTrue(nuevo.isShowing());
        Drawable imagen = ((ImageView) nuevo.findViewById(R.id.imvFoto)).getDrawable();
        // The test expects a quarter of the original's height, within 2 px.
        assertEquals(iAltoOriginal / 4, imagen.getIntrinsicHeight(), 2);
    }
}
