/*
 * Holds one capture record: photo name and date, graph id, cardiac readings kept as strings, and
 * an integer capture type, matching a row of the Capturas table. Besides plain accessors it has a
 * copy constructor and a natural order by photo date, newest first, which is used when capture
 * lists are sorted.
 */
package com.zalmelia.capstesia.Clases;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Raw Comparable, so compareTo takes any Object and casts it; comparing with anything that is not
 * a Capturas throws ClassCastException.
 */
public class Capturas implements Comparable
{
    private int idCaptura;
    private String nombreFoto;
    /**
     * Date text in the dd/MM/yyyy HH:mm:ss pattern that compareTo parses.
     */
    private String fechaFoto;
    private String idGrafica;
    private String pulsoCardiaco;
    private String presionSangMax;
    private String presionSangMin;
    private String gastoCardiaco;
    private String variacionPresionPulso;
    private String variacionLatido;
    /**
     * DatosCapturas sets 1 for the layout that starts with the error key and 2 for the other
     * layout.
     */
    private int tipoCaptura;

    public Capturas()
    {

    }

    /**
     * Copies every field of captura; they are Strings and ints, so the copy shares no mutable
     * state with it.
     */
    public Capturas(Capturas captura)
    {
        idCaptura = captura.getIdCaptura();
        nombreFoto = captura.getNombreFoto();
        fechaFoto = captura.getFechaFoto();
        idGrafica = captura.getIdGrafica();
        pulsoCardiaco = captura.getPulsoCardiaco();
        presionSangMax = captura.getPresionSangMax();
        presionSangMin = captura.getPresionSangMin();
        gastoCardiaco = captura.getGastoCardiaco();
        variacionPresionPulso = captura.getVariacionPresionPulso();
        variacionLatido = captura.getVariacionLatido();
        tipoCaptura = captura.getTipoCaptura();
    }

    public int getIdCaptura() {
        return idCaptura;
    }

    public void setIdCaptura(int idCaptura) {
        this.idCaptura = idCaptura;
    }

    public String getNombreFoto() {
        return nombreFoto;
    }

    public void setNombreFoto(String nombreFoto) {
        this.nombreFoto = nombreFoto;
    }

    public String getIdGrafica() {
        return idGrafica;
    }

    public void setIdGrafica(String idGrafica) {
        this.idGrafica = idGrafica;
    }

    public String getFechaFoto() {
        return fechaFoto;
    }

    public void setFechaFoto(String fechaFoto) {
        this.fechaFoto = fechaFoto;
    }

    public String getPulsoCardiaco() {
        return pulsoCardiaco;
    }

    public void setPulsoCardiaco(String pulsoCardiaco) {
        this.pulsoCardiaco = pulsoCardiaco;
    }

    public String getPresionSangMax() {
        return presionSangMax;
    }

    public void setPresionSangMax(String presionSangMax) {
        this.presionSangMax = presionSangMax;
    }

    public String getPresionSangMin() {
        return presionSangMin;
    }

    public void setPresionSangMin(String presionSangMin) {
        this.presionSangMin = presionSangMin;
    }

    public String getGastoCardiaco() {
        return gastoCardiaco;
    }

    public void setGastoCardiaco(String gastoCardiaco) {
        this.gastoCardiaco = gastoCardiaco;
    }

    public String getVariacionPresionPulso() {
        return variacionPresionPulso;
    }

    public void setVariacionPresionPulso(String variacionPresionPulso) {
        this.variacionPresionPulso = variacionPresionPulso;
    }

    public String getVariacionLatido() {
        return variacionLatido;
    }

    public void setVariacionLatido(String variacionLatido) {
        this.variacionLatido = variacionLatido;
    }

    public int getTipoCaptura() {
        return tipoCaptura;
    }

    public void setTipoCaptura(int tipoCaptura) {
        this.tipoCaptura = tipoCaptura;
    }

    // Orden descendente por fecha: las capturas más recientes primero
    @Override
    public int compareTo(Object other) {

        Capturas capt = (Capturas)other;
        Date captFecha = null;
        Date fecha = null;


        try {

            // A new formatter on each call; its pattern must match the one DatosCapturas uses to
            // write fechaFoto.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            captFecha = sdf.parse(capt.fechaFoto);
            fecha = sdf.parse(this.fechaFoto);

        }
        catch (Exception e){
        }

        // Reverses the usual date order: an earlier this gives 1 and places this after other, so
        // between 10:00:00 and 11:00:00 on the same day the 11:00:00 capture sorts first.
        if(fecha.before(captFecha))
        {
            return 1;
        }
        else if(captFecha.before(fecha))
        {
            return -1;
        }
        else
        {
            // Dates equal to the second give 0, and Collections.sort, being stable, keeps their
            // input order.
            return 0;
        }

    }

}
