/*
 * Covers multi-selection in the capture list. Tapping rows toggles them into an action mode, read
 * from MainActivity's private mActionMode. That mode's menu deletes the chosen captures or builds
 * GC, PPV and GC-change chart data from them. Captures are stored through Entorno before iniciar
 * launches the app and caches the list, and rows run newest first.
 */
package com.zalmelia.capstesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.zalmelia.capstesia.Clases.Capturas;
import com.zalmelia.capstesia.Utilidades.SistemaArchivos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SeleccionTest {

    /**
     * Full-capture JSON whose gc and ppv are filled in by String.format, both as text.
     */
    private static final String TIPO1 = "{\"error\":\"\",\"gc\":%s,\"id\":\"b2\",\"ppv\":%s,\"vss\":68}";

    private MainActivity main;
    private ListView lvFotos;

    @Before
    public void setUp() throws Exception {
        Entorno.preparar();
    }

    private void iniciar() {
        main = Entorno.iniciarApp();
        lvFotos = (ListView) main.findViewById(R.id.lvFotos);
    }

    private void tocarFila(int iFila) {
        lvFotos.performItemClick(lvFotos.getChildAt(iFila), iFila, iFila);
    }

    private ActionMode modoAccion() {
        // Null means no action mode is open.
        return ReflectionHelpers.getField(main, "mActionMode");
    }

    @Test
    public void seleccionarYEliminar() throws Exception {
        SistemaArchivos sistArchivos = new SistemaArchivos();
        String[] nombres = {"20260101100000.jpg", "20260102100000.jpg", "20260103100000.jpg"};
        for (int i = 0; i < nombres.length; i++) {
            // Dates 01 to 03/01/2026 are built by prefixing "0", so rows run nombres[2],
            // nombres[1], nombres[0].
            Entorno.guardarCaptura(nombres[i], "0" + (i + 1) + "/01/2026 10:00:00", "{ppv:8.5,id:\"a1\"}", "", "", "");
        }
        iniciar();
        // Crop files are created after launch so the deletion can be seen on disk.
        for (String sNombre : nombres) {
            new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES, sNombre).createNewFile();
        }

        tocarFila(1);
        // A second tap on the same row deselects it, and with nothing selected the action mode
        // must be gone.
        tocarFila(1);
        assertNull(modoAccion());
        tocarFila(0);
        tocarFila(2);
        // Rows 0 and 2 together give the count of 2 in the title.
        assertEquals("2 seleccionados", modoAccion().getTitle().toString());

        modoAccion().getMenu().performIdentifierAction(R.id.eliminar_seleccionados, 0);
        assertNull(modoAccion());
        // Rows 0 and 2 held nombres[2] and nombres[0], so only nombres[1] remains, both in the
        // list and among the crop files.
        assertEquals(1, lvFotos.getAdapter().getCount());
        assertEquals(nombres[1], ((Capturas) lvFotos.getItemAtPosition(0)).getNombreFoto());
        assertFalse(new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES, nombres[0]).exists());
        assertTrue(new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES, nombres[1]).exists());
        assertFalse(new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES, nombres[2]).exists());
        // A fresh launch still lists one capture, so the deletion reached storage and not only the
        // adapter.
        assertEquals(1, ((ListView) Entorno.iniciarApp().findViewById(R.id.lvFotos)).getAdapter().getCount());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void graficasDeLasCapturasSeleccionadas() {
        Entorno.guardarCaptura("a.jpg", "01/01/2026 10:00:00", String.format(TIPO1, "4", "12.5"), "70", "120", "80");
        // Rows are b (gc 5) then a (gc 4); both get selected below.
        Entorno.guardarCaptura("b.jpg", "02/01/2026 10:00:00", String.format(TIPO1, "5", "9.5"), "70", "120", "80");
        iniciar();
        tocarFila(0);
        tocarFila(1);
        modoAccion().getMenu().performIdentifierAction(R.id.generar_grafica, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        ArrayList<String[]> lGC = (ArrayList<String[]>) intent.getSerializableExtra("DatosGC");
        ArrayList<String[]> lPPV = (ArrayList<String[]>) intent.getSerializableExtra("DatosPPV");
        ArrayList<String[]> lPorcentaje = (ArrayList<String[]>) intent.getSerializableExtra("DatosGCPorcentaje");
        // Chart data run oldest first whatever the list order: a's gc 4 comes first, and b's date
        // is second.
        assertEquals("4", lGC.get(0)[0]);
        assertEquals("02/01/2026 10:00:00", lGC.get(1)[1]);
        assertEquals("9.5", lPPV.get(1)[0]);
        assertEquals("0", lPorcentaje.get(0)[0]);
        // GC change is relative to the first point: (5 - 4) / 4 x 100 = 25.0, and the first point
        // itself is 0.
        assertEquals("25.0", lPorcentaje.get(1)[0]);

        GraficasActivity graficas = Robolectric.buildActivity(GraficasActivity.class, intent).setup().get();
        // The loop reads the chart views at indexes 1, 3 and 5 of this inner container.
        ViewGroup llGraficas = (ViewGroup) ((ViewGroup) ((ViewGroup) graficas.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 1; i < 6; i += 2) {
            View grafica = llGraficas.getChildAt(i);
            // Bitmap.createBitmap throws on a zero size, so each chart must already have been laid
            // out by setup.
            Bitmap bmp = Bitmap.createBitmap(grafica.getWidth(), grafica.getHeight(), Bitmap.Config.ARGB_8888);
            grafica.draw(new Canvas(bmp));
            int iAzules = 0;
            for (int x = 0; x < bmp.getWidth(); x++) {
                for (int y = 0; y < bmp.getHeight(); y++) {
                    iAzules += bmp.getPixel(x, y) == Color.BLUE ? 1 : 0;
                }
            }
            // More than 100 pure blue pixels is taken as a drawn series.
            assertTrue("grafica " + i, iAzules > 100);
        }
    }

    @Test
    public void graficasSinCapturasTipo1() {
        // The only selected capture is a short one without gc, so charting must fail with the
        // ErrorCargarGraficos toast.
        Entorno.guardarCaptura("a.jpg", "01/01/2026 10:00:00", "{ppv:8.5,id:\"a1\"}", "", "", "");
        iniciar();
        tocarFila(0);
        modoAccion().getMenu().performIdentifierAction(R.id.generar_grafica, 0);
        assertEquals(main.getString(R.string.ErrorCargarGraficos), ShadowToast.getTextOfLatestToast());
    }
}
