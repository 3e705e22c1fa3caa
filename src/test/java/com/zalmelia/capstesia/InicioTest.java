/*
 * Checks the first screen after a launch through Entorno. The start intent must carry EsInicio and
 * neither subscription flag may be set. The Capstesia folder tree must exist under external
 * storage. The list must show both stored captures with the newest on top, with its date and PPV
 * in the first row.
 */
package com.zalmelia.capstesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmelia.capstesia.Clases.Capturas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Before
    public void setUp() throws Exception {
        Entorno.preparar();
    }

    @Test
    public void inicioMuestraLasCapturasMasRecientesPrimero() {
        // The later capture is stored second, and both its date and its file name sort later, so
        // finding b2 in row 0 shows newest-first ordering rather than insertion order.
        Entorno.guardarCaptura("20260110101010.jpg", "10/01/2026 10:10:10", "{ppv:8.5,id:\"a1\"}", "", "", "");
        Entorno.guardarCaptura("20260305090000.jpg", "05/03/2026 09:00:00",
                "{\"error\":\"\",\"gc\":4.8,\"id\":\"b2\",\"ppv\":12.1,\"vss\":68}", "70", "120", "80");

        MainActivity main = Entorno.iniciarApp();

        assertTrue(main.getIntent().getBooleanExtra("EsInicio", false));
        assertFalse(SplashScreen.mSuscripcionMensualActiva);
        assertFalse(SplashScreen.mSuscripcionAnualActiva);
        String sRaiz = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Capstesia/";
        for (String sCarpeta : new String[]{"Capturas/Originales", "Capturas/Recortes", "Capturas/GC", "Capturas/VPP", "Logs", "Temp"}) {
            assertTrue(sCarpeta, new File(sRaiz + sCarpeta).isDirectory());
        }

        ListView lvFotos = (ListView) main.findViewById(R.id.lvFotos);
        assertEquals(2, lvFotos.getAdapter().getCount());
        assertEquals("b2", ((Capturas) lvFotos.getItemAtPosition(0)).getIdGrafica());
        // Row view 0 matches adapter position 0 here because nothing has scrolled the list.
        TextView tvFecha = (TextView) lvFotos.getChildAt(0).findViewById(R.id.tvFecha);
        assertEquals("05/03/2026 09:00:00", tvFecha.getText().toString());
        TextView tvResultados = (TextView) lvFotos.getChildAt(0).findViewById(R.id.tvResultados);
        // Only checks that 12.1 appears somewhere in the row's result text.
        assertTrue(tvResultados.getText().toString().contains("12.1"));
    }
}
