/*
 * Checks capturasAD against a fresh database, plus the selection map of ListAdapterCapturas.
 * Captures are written through Entorno.guardarCaptura, which parses a service response, and read
 * back with getTodasFotos, which returns the most recent first.
 */
package com.zalmelia.capstesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalmelia.capstesia.Adapters.ListAdapterCapturas;
import com.zalmelia.capstesia.BBDD.capturasAD;
import com.zalmelia.capstesia.Clases.Capturas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CapturasADTest {

    /**
     * A full response: an empty error plus gc, ppv and vss, which the test expects as the cardiac
     * output, the PPV and the latido variation.
     */
    private static final String RESPUESTA = "{\"error\":\"\",\"gc\":4.8,\"id\":\"b2\",\"ppv\":12.1,\"vss\":68}";

    private capturasAD capturasAD1;

    @Before
    public void setUp() throws Exception {
        Entorno.preparar();
        capturasAD1 = new capturasAD(RuntimeEnvironment.getApplication());
    }

    @Test
    public void insertarLeerYEliminar() {
        Capturas guardada = Entorno.guardarCaptura("a.jpg", "01/02/2026 09:00:00", RESPUESTA, "70", "120", "80");
        // This response has unquoted keys and only ppv and id. The test expects this capture to be
        // type 2, while the full one with FC, PS and PD is type 1.
        Entorno.guardarCaptura("b.jpg", "02/02/2026 09:00:00", "{ppv:8.5,id:\"a1\"}", "", "", "");

        capturasAD1.abrir();
        List<Capturas> lFotos = capturasAD1.getTodasFotos();
        assertEquals(2, lFotos.size());
        // The second capture has the later date, so the first one saved sits at index 1.
        Capturas leida = lFotos.get(1);
        assertEquals(guardada.getIdCaptura(), leida.getIdCaptura());
        assertEquals("a.jpg", leida.getNombreFoto());
        assertEquals("4.8", leida.getGastoCardiaco());
        assertEquals("12.1", leida.getVariacionPresionPulso());
        assertEquals("68", leida.getVariacionLatido());
        assertEquals("120", leida.getPresionSangMax());
        assertEquals(1, leida.getTipoCaptura());
        assertEquals(2, lFotos.get(0).getTipoCaptura());

        // Removes only the row with that id; the other capture stays.
        capturasAD1.eliminarFoto(leida);
        lFotos = capturasAD1.getTodasFotos();
        assertEquals(1, lFotos.size());
        assertEquals("b.jpg", lFotos.get(0).getNombreFoto());

        capturasAD1.limpiarTablaFotos();
        assertTrue(capturasAD1.getTodasFotos().isEmpty());
        capturasAD1.cerrar();
    }

    @Test
    public void ordenMasRecientePrimeroEntreMeses() {
        // Ordenadas como texto saldrian 31/01, 15/12, 01/02
        Entorno.guardarCaptura("enero.jpg", "31/01/2026 10:00:00", RESPUESTA, "70", "120", "80");
        Entorno.guardarCaptura("febrero.jpg", "01/02/2026 09:00:00", RESPUESTA, "70", "120", "80");
        Entorno.guardarCaptura("diciembre.jpg", "15/12/2025 23:59:59", RESPUESTA, "70", "120", "80");

        // The order must follow the real date, across both a month change and a year change.
        capturasAD1.abrir();
        List<Capturas> lFotos = capturasAD1.getTodasFotos();
        capturasAD1.cerrar();

        assertEquals("febrero.jpg", lFotos.get(0).getNombreFoto());
        assertEquals("enero.jpg", lFotos.get(1).getNombreFoto());
        assertEquals("diciembre.jpg", lFotos.get(2).getNombreFoto());
    }

    @Test
    public void seleccionDelAdaptador() {
        Entorno.guardarCaptura("a.jpg", "01/02/2026 09:00:00", RESPUESTA, "70", "120", "80");
        Entorno.guardarCaptura("b.jpg", "02/02/2026 09:00:00", RESPUESTA, "70", "120", "80");
        capturasAD1.abrir();
        // The list is already read into memory, so closing the database afterwards does not affect
        // the adapter.
        ListAdapterCapturas adaptador = new ListAdapterCapturas(RuntimeEnvironment.getApplication(), R.layout.elemento_foto, capturasAD1.getTodasFotos());
        capturasAD1.cerrar();

        // Turns 0 on, then 1 on, then 0 off.
        adaptador.toggleSelection(0);
        adaptador.toggleSelection(1);
        adaptador.toggleSelection(0);
        assertEquals(1, adaptador.getSelectedCount());
        assertTrue(adaptador.getSelectedIds().get(1));

        adaptador.removeSelection();
        assertEquals(0, adaptador.getSelectedCount());
    }
}
