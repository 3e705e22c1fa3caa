/*
 * Drives the per-row menu of the capture list and the derived-values screen it opens. setUp stores
 * a short capture (tipo2.jpg, only ppv and id) dated 01/01 and a full one (tipo1.jpg, with gc,
 * vss, FC, PS and PD) dated 02/01, so the full one is row 0 and the short one row 1. menuDeFila
 * opens a row's menu and optionally picks an entry. pestana and the text helpers then select tabs
 * of ValoresDerivadosActivity and read or fill their fields; tabs 0 to 3 are cardiac index, stroke
 * volume, RVP and RVS.
 */
package com.zalmelia.capstesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmelia.capstesia.Clases.Capturas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuCapturaTest {

    private MainActivity main;
    private ListView lvFotos;

    @Before
    public void setUp() throws Exception {
        Entorno.preparar();
        Entorno.guardarCaptura("tipo2.jpg", "01/01/2026 10:00:00", "{ppv:8.5,id:\"a1\"}", "", "", "");
        Entorno.guardarCaptura("tipo1.jpg", "02/01/2026 10:00:00",
                "{\"error\":\"\",\"gc\":5,\"id\":\"b2\",\"ppv\":12.1,\"vss\":68}", "70", "120", "80");
        main = Entorno.iniciarApp();
        lvFotos = (ListView) main.findViewById(R.id.lvFotos);
    }

    /** Abre el menu de la fila con su boton de opciones, o con una pulsacion larga, y pulsa el elemento. */
    private AlertDialog menuDeFila(int iFila, boolean bBoton, int iElemento) {
        if (bBoton) {
            lvFotos.getChildAt(iFila).findViewById(R.id.btnOpciones).performClick();
        } else {
            lvFotos.getChildAt(iFila).performLongClick();
        }
        // A negative iElemento leaves the menu open with nothing chosen, which the callers use to
        // count its entries.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        if (iElemento >= 0) {
            shadowOf(menu).clickOnItem(iElemento);
            // Entorno.esperarTareas runs after the choice so the caller's checks see what the
            // chosen entry did.
            Entorno.esperarTareas();
        }
        return menu;
    }

    @Test
    public void verDatosYMenuCortoDelTipo2() {
        // Row 1 is the short tipo2 capture and offers two entries even by long press; row 0, the
        // full capture, offers four through its button.
        assertEquals(2, menuDeFila(1, false, -1).getListView().getAdapter().getCount());
        assertEquals(4, menuDeFila(0, true, -1).getListView().getAdapter().getCount());

        menuDeFila(0, true, 0);
        // Entry 0 of the full capture shows the FC, PS and PD stored with it (70, 120 and 80), one
        // per line with their units.
        assertEquals("\n* FC: 70 bpm\n* PS: 120 mmHg\n* PD: 80 mmHg\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void graficasVppYGcDelServicio() throws Exception {
        // The annual flag is set by hand because IabHelper.estaSuscrito always returns false.
        SplashScreen.mSuscripcionAnualActiva = true;
        // The new capture is the newest, so it is row 0 in the loop below.
        Capturas captura = Entorno.enviar(Entorno.hacerFoto(main, Entorno.fotoCurva(150, 100, 150), ExifInterface.ORIENTATION_NORMAL), "70", "120", "80");

        // Entries 1 and 2 must each open, by ACTION_VIEW, an image named like the capture inside
        // the VPP folder (entry 1) or the GC folder (entry 2), and the image must decode 400
        // pixels wide.
        for (int i = 1; i <= 2; i++) {
            menuDeFila(0, true, i);
            Intent ver = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, ver.getAction());
            File fGrafica = new File(ver.getData().getPath());
            assertEquals(captura.getNombreFoto(), fGrafica.getName());
            assertEquals(i == 1 ? "VPP" : "GC", fGrafica.getParentFile().getName());
            assertEquals(400, BitmapFactory.decodeFile(fGrafica.getPath()).getWidth());
        }
    }

    /**
     * The fragment's view must already exist, so read or write a tab only after pestana has
     * selected it.
     */
    private static String texto(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static void escribir(Fragment fragment, int id, String texto) {
        ((EditText) fragment.getView().findViewById(id)).setText(texto);
    }

    /** Elige la pestaña como lo hace el usuario y devuelve su fragmento. */
    private static Fragment pestana(ValoresDerivadosActivity valores, int i) {
        valores.getSupportActionBar().selectTab(valores.getSupportActionBar().getTabAt(i));
        // Idling the main looper runs the pending fragment work of the tab change before the
        // fragment list is read; the fragment is taken by index i, so the list must follow tab
        // order.
        shadowOf(Looper.getMainLooper()).idle();
        return valores.getSupportFragmentManager().getFragments().get(i);
    }

    private ValoresDerivadosActivity valoresDerivados() {
        menuDeFila(0, false, 3);
        // Robolectric only records the started intent, so the activity is built from it by hand
        // and taken through setup.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ValoresDerivadosActivity.class, intent).setup().get();
    }

    @Test
    public void valoresDerivadosDeLaCaptura() {
        ValoresDerivadosActivity valores = valoresDerivados();

        // Indice cardiaco: GC 5 / superficie 1.81 (peso 70, altura 170); peso y altura pasan a las demas
        Fragment indice = pestana(valores, 0);
        // GC 5 is the capture's gc field; 5 / 1.81 gives 2.76 once rounded to two decimals.
        assertEquals("5", texto(indice, R.id.etGastoCardiaco));
        escribir(indice, R.id.etPeso, "70");
        escribir(indice, R.id.etAltura, "170");
        indice.getView().findViewById(R.id.btnCalcular).performClick();
        assertEquals("2.76 L/min/m2", texto(indice, R.id.tvResultado));
        // Peso and altura typed in tab 0 show up in tab 3, so these values are shared between
        // tabs.
        Fragment rvs = pestana(valores, 3);
        assertEquals("70", texto(rvs, R.id.etPeso));
        assertEquals("170", texto(rvs, R.id.etAltura));

        // Volumen sistolico: 5 x 1000 / 70
        Fragment volumen = pestana(valores, 1);
        assertEquals("70", texto(volumen, R.id.etPeso));
        // 5000 / 70 arrives unrounded, as the full text of a double.
        assertEquals("71.42857142857143", texto(volumen, R.id.etVolumenSistolico));
        volumen.getView().findViewById(R.id.btnCalcular).performClick();
        assertEquals("39.47 ml/m2", texto(volumen, R.id.tvResultado));

        // RVP: PAM (120 + 2 x 80) / 3; 80 x (93.33 - 5) / 5 pasa a la RVS, que calcula con ella
        Fragment rvp = pestana(valores, 2);
        // (120 + 160) / 3 is likewise unrounded here, while the RVP result passed to tab 3 is
        // rounded: 80 x 88.33 / 5 = 1413.33.
        assertEquals("93.33333333333333", texto(rvp, R.id.etPresionArterialMedia));
        escribir(rvp, R.id.etPresionVenosaCentral, "5");
        rvp.getView().findViewById(R.id.btnCalcular).performClick();
        rvs = pestana(valores, 3);
        assertEquals("1413.33", texto(rvs, R.id.etResistenciaVascularPeriferica));
        rvs.getView().findViewById(R.id.btnCalcular).performClick();
        // Only the unit is checked, not the RVS value.
        assertTrue(texto(rvs, R.id.tvResultado).endsWith(" dynas x sg x m2 / cm5"));

        // Borrar limpia peso y altura compartidos; Calcular con campos vacios no calcula
        volumen = pestana(valores, 1);
        volumen.getView().findViewById(R.id.btnBorrar).performClick();
        assertEquals("", ValoresDerivadosActivity.sPeso);
        volumen.getView().findViewById(R.id.btnCalcular).performClick();
        // Borrar also emptied the stroke volume, so that required field carries the error and no
        // result is shown.
        assertEquals(valores.getString(R.string.CampoRequerido), ((EditText) volumen.getView().findViewById(R.id.etVolumenSistolico)).getError().toString());
        assertEquals("", texto(volumen, R.id.tvResultado));
    }

    /** Un separador decimal solo no es un numero: no calcula ni cambia el peso y la altura compartidos. */
    @Test
    public void valoresNoNumericosNoSeCalculan() {
        ValoresDerivadosActivity valores = valoresDerivados();
        String sNoNumerico = valores.getString(R.string.ValorNoNumerico);
        // One row per tab, in tab order. The loop writes 70 in every field of a row but the last,
        // which gets a lone "."; for example, tab 0 gets peso 70 and altura ".".
        int[][] campos = {{R.id.etPeso, R.id.etAltura}, {R.id.etPeso, R.id.etAltura, R.id.etVolumenSistolico},
                {R.id.etPresionVenosaCentral}, {R.id.etResistenciaVascularPeriferica, R.id.etPeso, R.id.etAltura}};
        for (int i = 0; i < campos.length; i++) {
            Fragment pestana = pestana(valores, i);
            for (int j = 0; j < campos[i].length; j++) {
                escribir(pestana, campos[i][j], j == campos[i].length - 1 ? "." : "70");
            }
            pestana.getView().findViewById(R.id.btnCalcular).performClick();
            assertEquals("pestana " + i, sNoNumerico, texto(pestana, R.id.tvResultado));
            // sPeso stays empty even on tabs where peso 70 was typed, so a rejected calculation
            // never shares the weight.
            assertEquals("", ValoresDerivadosActivity.sPeso);
        }

        // Con coma decimal si calcula: 80 x (93.33 - 5.5) / 5
        Fragment rvp = pestana(valores, 2);
        // The comma is read as a decimal point: 80 x (93.33 - 5.5) / 5 = 80 x 87.83 / 5 = 1405.33.
        escribir(rvp, R.id.etPresionVenosaCentral, "5,5");
        rvp.getView().findViewById(R.id.btnCalcular).performClick();
        assertEquals("1405.33 dinas x sg x cm-5 / m2", texto(rvp, R.id.tvResultado));
    }
}
