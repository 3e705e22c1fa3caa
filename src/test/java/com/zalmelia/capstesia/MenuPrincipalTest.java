/*
 * Exercises the options menu of MainActivity: deleting the history with cancel and with accept,
 * the subscription screen, the help screen, and the demo video that opens only on the first
 * launch. Each test starts the app through Entorno after preparar. abrir clicks a menu item,
 * checks that the intent names the expected activity class, and builds that activity from the
 * intent, since Robolectric only records started intents.
 */
package com.zalmelia.capstesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmelia.capstesia.Utilidades.SistemaArchivos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Entorno.preparar();
    }

    /** Pulsa el elemento del menu de opciones y arranca la actividad que abre. */
    private <T extends Activity> T abrir(int idElemento, Class<T> clase) {
        shadowOf(main).clickMenuItem(idElemento);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    @Test
    public void eliminarDatosAceptarYCancelar() throws Exception {
        Entorno.guardarCaptura("a.jpg", "01/01/2026 10:00:00", "{ppv:8.5,id:\"a1\"}", "", "", "");
        main = Entorno.iniciarApp();
        SistemaArchivos sistArchivos = new SistemaArchivos();
        File fRecorte = new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES, "a.jpg");
        File fLog = new File(sistArchivos.RUTA_CARPETA_APP_LOGS, "Log-01-01-2026.txt");
        // (Robolectric crea vacio el fichero de la miniatura que no encuentra)
        fRecorte.createNewFile();
        // The log file is there to show that deleting the history leaves the Logs folder alone.
        fLog.createNewFile();
        ListView lvFotos = (ListView) main.findViewById(R.id.lvFotos);

        shadowOf(main).clickMenuItem(R.id.eliminar_datos);
        // Cancel must leave the crop file and the single row untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Entorno.esperarTareas();
        assertTrue(fRecorte.exists());
        assertEquals(1, lvFotos.getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.eliminar_datos);
        // Accept must remove the crop file and every row but keep the log file, then show the
        // HistEliminado toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Entorno.esperarTareas();
        assertFalse(fRecorte.exists());
        assertTrue(fLog.exists());
        assertEquals(0, lvFotos.getAdapter().getCount());
        assertEquals(main.getString(R.string.HistEliminado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suscripcionNoSeCompleta() {
        main = Entorno.iniciarApp();
        BillingActivity billing = abrir(R.id.ver_billing, BillingActivity.class);
        // Tras el onDestroy de MainActivity, BillingActivity crea el helper
        SplashScreen.mHelper = null;

        // Both purchases reach IabHelper.comprarSuscripcion, which always returns false, so
        // neither flag turns on and the status text must read CompraNoRealizada.
        billing.findViewById(R.id.btnSuscripcionMensual).performClick();
        billing.findViewById(R.id.btnSuscripcionAnual).performClick();
        assertFalse(SplashScreen.mSuscripcionMensualActiva || SplashScreen.mSuscripcionAnualActiva);
        assertEquals(billing.getString(R.string.CompraNoRealizada),
                ((TextView) billing.findViewById(R.id.tvEstadoSuscripcion)).getText().toString());
    }

    @Test
    public void ayuda() {
        main = Entorno.iniciarApp();
        AyudaActivity ayuda = abrir(R.id.ver_ayuda, AyudaActivity.class);
        // The help layout is a container at the content root whose first child holds the
        // TextoAyuda text.
        ViewGroup svAyuda = (ViewGroup) ((ViewGroup) ayuda.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ayuda.getString(R.string.TextoAyuda), ((TextView) svAyuda.getChildAt(0)).getText().toString());
    }

    @Test
    public void videoSoloEnElPrimerInicio() {
        // The first launch must start the demo video as an ACTION_VIEW of the UrlVideoDemo
        // address.
        main = Entorno.iniciarApp();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(main.getString(R.string.UrlVideoDemo), video.getDataString());

        // A second launch in the same test must start nothing, so the first launch leaves a mark
        // that outlives its activity.
        main = Entorno.iniciarApp();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
