/*
 * Writes Android bitmaps as JPEG files at maximum quality into a folder, creating the folder tree
 * first if it is missing, and deletes a saved image by folder and name. Each method catches every
 * exception, prints it and records it through Utilidades.EscribeLog, so callers learn of failure
 * from the return value and not from a throw. Returned paths are the folder and the name joined by
 * plain string concatenation.
 */
package com.zalmelia.capstesia.Utilidades;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GestionFotos {

    public GestionFotos() {

    }

    /**
     * Names the file from the current time to the second, in the yyyyMMddHHmmss pattern at a fixed
     * GMT+01:00 offset, so two saves within the same second get the same name and the second
     * replaces the first. Returns {full path, file name}, or both entries null when the folder
     * cannot be made or the write fails.
     */
    public String[] GrabarFotoCortada(Bitmap bmp, String rutaCarpeta) {
        String rutaFoto = "";
        String nombreFoto = "";
        String[] datosFoto = new String[2];
        try {
            File dir = new File(rutaCarpeta);
            boolean bOk = true;

            if (!dir.exists()) {
                bOk = dir.mkdirs();
            }

            if (bOk) {
                Date dtActual = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
                nombreFoto = sdf.format(dtActual) + ".jpg";
                File file = new File(dir, nombreFoto);
                FileOutputStream fOut = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
                // Concatenated rather than joined through File, so rutaCarpeta must end in a
                // separator for this path to point at the file just written.
                rutaFoto = rutaCarpeta + nombreFoto;
                datosFoto[0] = rutaFoto;
                datosFoto[1] = nombreFoto;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilidades.EscribeLog("Error al grabar la foto recortada.", e);
        }

        return datosFoto;
    }

    /**
     * Like GrabarFotoCortada but uses the caller's name, replacing any file of that
     * name. Returns "" on failure, so check for empty rather than null.
     */
    public String GrabarFotoGrafico(Bitmap bmp, String rutaCarpeta, String nombreFoto) {
        String rutaFoto = "";
        try {
            File dir = new File(rutaCarpeta);
            boolean bOk = true;

            if (!dir.exists()) {
                bOk = dir.mkdirs();
            }

            if (bOk) {
                File file = new File(dir, nombreFoto);
                // FileOutputStream truncates an existing file, which is how a same-named image
                // gets replaced.
                FileOutputStream fOut = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
                rutaFoto = rutaCarpeta + nombreFoto;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilidades.EscribeLog("Error al grabar el grafico.", e);
        }

        return rutaFoto;
    }

    public void EliminarFotoActual(String rutaCarpeta, String nombreFoto) {
        try {
            File dir = new File(rutaCarpeta);

            // Nothing happens and nothing is logged when the folder or the file is missing; the
            // file path again assumes rutaCarpeta ends in a separator.
            if (dir.exists()) {
                String fotoEliminar = rutaCarpeta + nombreFoto;
                File file = new File(fotoEliminar);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilidades.EscribeLog("Error al eliminar la foto actual.", e);
        }
    }
}
