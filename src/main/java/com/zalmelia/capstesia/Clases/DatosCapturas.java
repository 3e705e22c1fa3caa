/*
 * Parses one raw capture result into a new Capturas plus pulse, pressure and capture-type values,
 * the shape that capturasAD.insertarFoto reads when storing a row. All the work happens in the
 * constructor: element 0 of the input array is a JSON-like text parsed by string replacement and
 * splitting, and elements 1 to 3 are copied as pulse, maximum and minimum pressure. The capture
 * date is taken from the clock at construction.
 */
package com.zalmelia.capstesia.Clases;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("ALL")
public class DatosCapturas
{
    /**
     * Stays null if parsing throws before the new Capturas is created.
     */
    private Capturas captura;

    public Capturas getCaptura() {
        return captura;
    }

    public void setCaptura(Capturas captura) {
        this.captura = captura;
    }

    private String PulsoCardiaco;

    public String getPulsoCardiaco() {
        return PulsoCardiaco;
    }

    public void setPulsoCardiaco(String pulsoCardiaco) {
        PulsoCardiaco = pulsoCardiaco;
    }

    private String PresionSangMax;

    public String getPresionSangMax() {
        return PresionSangMax;
    }

    public void setPresionSangMax(String presionSangMax) {
        PresionSangMax = presionSangMax;
    }

    private String PresionSangMin;

    public String getPresionSangMin() {
        return PresionSangMin;
    }

    public void setPresionSangMin(String presionSangMin) {
        PresionSangMin = presionSangMin;
    }

    private int TipoCaptura;

    public int getTipoCaptura() {
        return TipoCaptura;
    }

    public void setTipoCaptura(int tipoCaptura) {
        TipoCaptura = tipoCaptura;
    }


    /**
     * Overwrites datosCaptura[0] in the caller's array while stripping it. Exceptions are
     * swallowed, so an input like {"error":""}, which has no id part, leaves captura null and
     * TipoCaptura 0.
     */
    public DatosCapturas(String[] datosCaptura)
    {
        try
        {
            // Fecha actual
            Date dtActual = new Date();
            // Same pattern that Capturas.compareTo parses, so stored dates stay sortable.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            //los datos pueden venir con el siguiente formato (identificaor y referencias están entre comillas), a partir de aquí:

            // {"error":"","gc":10.3066,"id":"k7ljeiqf","ppv":12.2983,"vss":528.87}
            // {"error":""}
            // {"ppv":4.179926,"id":"n08of8u9"}
            // {"ppv":"43,3","id":"pc3uw9zx"}
            //
            String gastoCardiaco = "";
            String idGrafico = ""; //k7ljeiqf
            String varPresionPulso = ""; //12.2983
            String varLatido = ""; //528.87
            int iTipoCaptura = 1;

            // Positional parse of the full layout: after removing the prefix and closing brace the
            // example becomes "gc":10.3066,"id":"k7ljeiqf","ppv":12.2983,"vss":528.87, and its
            // four comma parts give gc 10.3066, id k7ljeiqf, ppv 12.2983 and vss 528.87, so the
            // keys must come in that order.
            if(datosCaptura[0].startsWith("{\"error\":\"\","))
            {
                datosCaptura[0] = datosCaptura[0].replace("{\"error\":\"\",","");
                datosCaptura[0] = datosCaptura[0].replace("}","");

                String[] datosSplit = datosCaptura[0].split(",");
                gastoCardiaco = datosSplit[0].replace("\"gc\":","");
                idGrafico = datosSplit[1].replace("\"id\":","").replace("\"","");
                varPresionPulso = datosSplit[2].replace("\"ppv\":","");
                varLatido = datosSplit[3].replace("\"vss\":","");
            }
            else
            {
                // Positions here are ppv first, then id. gc and vss stay empty strings. Keys may
                // come quoted or not, and a quoted ppv may use a decimal comma ("43,3").
                datosCaptura[0] = datosCaptura[0].replace("{","");
                datosCaptura[0] = datosCaptura[0].replace("}","");

                // Splits only on a comma followed by an optional quote and id, so the decimal
                // comma in "ppv":"43,3" survives; that example yields id pc3uw9zx and ppv 43.3
                // once the comma becomes a dot.
                String[] datosSplit = datosCaptura[0].split(",(?=\"?id)");
                idGrafico = datosSplit[1].replace("\"","").replace("id:","");
                varPresionPulso = datosSplit[0].replace("\"","").replace("ppv:","").replace(",",".");
                iTipoCaptura = 2;
            }

            captura= new Capturas();
            captura.setIdGrafica(idGrafico);
            captura.setGastoCardiaco(gastoCardiaco);
            captura.setVariacionPresionPulso(varPresionPulso);
            captura.setVariacionLatido(varLatido);

            captura.setFechaFoto(sdf.format(dtActual));

            // Elements 1 to 3 are taken as they are; an array with fewer than four elements throws
            // here, after captura is already set.
            PulsoCardiaco = datosCaptura[1];
            PresionSangMax = datosCaptura[2];
            PresionSangMin = datosCaptura[3];
            TipoCaptura = iTipoCaptura;
        }
        catch(Exception ex)
        {
        }
    }
}
