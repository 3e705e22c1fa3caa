/*
 * Lays out the app's storage tree under the external storage root and manages the files in it. The
 * constructor resolves eight folder paths (app root, capture folders, logs, temp) into public
 * fields, and CrearEstructuraCarpetas creates them and sorts loose root files into capture
 * subfolders. The other methods clean folders, create or delete two fixed temporary photos, and
 * copy files. Paths are resolved only when external storage reports mounted, otherwise the fields
 * stay empty strings and most methods do nothing. The relative folder list is a static array that
 * each constructor call rewrites and the cleaning methods walk.
 */
package com.zalmelia.capstesia.Utilidades;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SistemaArchivos {
    private static final String FOTO_TEMPORAL = "fotoTemp.jpg";
    private static final String FOTO_TEMPORAL_ORIGINAL = "fotoTempOriginal.jpg";

    /**
     * Shared by all instances, with each parent listed before its children, which
     * CrearEstructuraCarpetas relies on because it creates one level per call.
     */
    private static String[] sRutas = null;

    public String RUTA_CARPETA_APP = "";
    public String RUTA_CARPETA_APP_CAPTURAS = "";
    public String RUTA_CARPETA_APP_CAPTURAS_ORIGINALES = "";
    public String RUTA_CARPETA_APP_CAPTURAS_RECORTES = "";
    public String RUTA_CARPETA_APP_CAPTURAS_GC = "";
    public String RUTA_CARPETA_APP_CAPTURAS_VPP = "";
    public String RUTA_CARPETA_APP_LOGS = "";
    public String RUTA_CARPETA_APP_TEMP = "";

    /**
     * Kept so the loops can rebuild each folder path from sRutas.
     */
    private String RUTA_SD = "";

    public SistemaArchivos() {
        sRutas = new String[8];
        sRutas[0] = "/Capstesia/";
        sRutas[1] = "/Capstesia/Capturas/";
        sRutas[2] = "/Capstesia/Capturas/Originales/";
        sRutas[3] = "/Capstesia/Capturas/Recortes/";
        sRutas[4] = "/Capstesia/Capturas/GC/";
        sRutas[5] = "/Capstesia/Capturas/VPP/";
        sRutas[6] = "/Capstesia/Logs/";
        sRutas[7] = "/Capstesia/Temp/";

        if (isSDCARDMounted()) {
            RUTA_SD = Environment.getExternalStorageDirectory().getAbsolutePath();
            RUTA_CARPETA_APP = RUTA_SD + sRutas[0];
            RUTA_CARPETA_APP_CAPTURAS = RUTA_SD + sRutas[1];
            RUTA_CARPETA_APP_CAPTURAS_ORIGINALES = RUTA_SD + sRutas[2];
            RUTA_CARPETA_APP_CAPTURAS_RECORTES = RUTA_SD + sRutas[3];
            RUTA_CARPETA_APP_CAPTURAS_GC = RUTA_SD + sRutas[4];
            RUTA_CARPETA_APP_CAPTURAS_VPP = RUTA_SD + sRutas[5];
            RUTA_CARPETA_APP_LOGS = RUTA_SD + sRutas[6];
            RUTA_CARPETA_APP_TEMP = RUTA_SD + sRutas[7];
        }
    }

    /**
     * Returns null when storage is not mounted; otherwise getFicheroTemporal runs twice, and each
     * run creates the empty temp file if it is missing.
     */
    public Uri getFicheroTemporalUri() {
        return getFicheroTemporal() != null ? Uri.fromFile(getFicheroTemporal()) : null;
    }

    public Uri getFicheroTemporalOriginalUri() {
        return getFicheroTemporalOriginal() != null ? Uri.fromFile(getFicheroTemporalOriginal()) : null;
    }

    /**
     * Deletes only the files, not the subfolders, directly inside every app folder including the
     * root, and leaves the Logs folder untouched; nested folders are reached only through their
     * own sRutas entry.
     */
    public void limpiarCarpetasApp() {
        if (isSDCARDMounted()) {
            for (String ruta : sRutas) {
                File fDir = new File(RUTA_SD + ruta);
                // listFiles is null for a folder that cannot be listed, which is then skipped
                File[] fotos = fDir.listFiles();
                if (fDir.exists() && fotos != null && !fDir.getAbsolutePath().contains("Logs")) {
                    for (File foto : fotos) {
                        if (foto.isFile()) {
                            foto.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes any entry in any app folder, Logs included, whose name contains sNombre anywhere,
     * e.g. "GC" removes both GC_x.jpg and xGC.jpg; matching is case-sensitive.
     */
    public void limpiarImagenesPorSeccionNombre(String sNombre) {
        if (isSDCARDMounted()) {
            for (String ruta : sRutas) {
                File fDir = new File(RUTA_SD + ruta);
                File[] fotos = fDir.listFiles();
                if (fDir.exists() && fotos != null) {
                    for (File foto : fotos) {
                        if (foto.getName().contains(sNombre)) {
                            foto.delete();
                        }
                    }
                }
            }
        }
    }

    public boolean existeFichero(String rutaFich) {
        File f = new File(rutaFich);
        return f.exists();
    }

    /**
     * If the Temp folder does not exist yet, createNewFile throws, the exception is only printed
     * and the File is still returned, so callers may get a path to a file that does not exist.
     */
    private File getFicheroTemporal() {
        File f = null;
        if (isSDCARDMounted()) {
            f = new File(RUTA_CARPETA_APP_TEMP, FOTO_TEMPORAL);
            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    private File getFicheroTemporalOriginal() {
        File f = null;
        if (isSDCARDMounted()) {
            f = new File(RUTA_CARPETA_APP_TEMP, FOTO_TEMPORAL_ORIGINAL);
            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    /**
     * Uses the same two names as the temp-file getters, so it removes what they create; it does
     * nothing when storage is not mounted.
     */
    public void EliminarFicherosTemporales() {
        File fTemp = null;
        File fTempOrig = null;

        if (isSDCARDMounted()) {
            fTemp = new File(RUTA_CARPETA_APP_TEMP, FOTO_TEMPORAL);
            fTempOrig = new File(RUTA_CARPETA_APP_TEMP, FOTO_TEMPORAL_ORIGINAL);

            if (fTemp.exists()) {
                fTemp.delete();
            }

            if (fTempOrig.exists()) {
                fTempOrig.delete();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and an existing destination is truncated
     * and overwritten. Failures are logged and swallowed, so the caller cannot tell whether the
     * copy finished.
     */
    public void CopiarFicheros(File origen, File destino) {
        try {
            int length;

            if (!destino.exists()) {
                destino.createNewFile();
            }

            InputStream in = new FileInputStream(origen);
            OutputStream out = new FileOutputStream(destino);

            byte[] buf = new byte[1024];
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }

            in.close();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Utilidades.EscribeLog("CopiarFicheros", ex);
        }
    }

    public void CrearEstructuraCarpetas() {
        if (isSDCARDMounted()) {
            File f;

            try {
                // mkdir creates only the last level, so this depends on sRutas listing each parent
                // before its children, e.g. Capturas before Capturas/GC.
                for (String ruta : sRutas) {
                    f = new File(RUTA_SD + ruta);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                }

                // Move loose files from the app root into their capture subfolder by name prefix
                File fDir = new File(RUTA_CARPETA_APP);
                // The name prefix picks the target folder and is removed from the new name, e.g.
                // GC_foto.jpg becomes Capturas/GC/foto.jpg, while a name with no known prefix
                // moves to Recortes unchanged. The boolean result of renameTo is ignored.
                for (File fich : fDir.listFiles()) {
                    if (fich.isFile()) {
                        if (fich.getName().startsWith("GC")) {
                            fich.renameTo(new File(RUTA_CARPETA_APP_CAPTURAS_GC, fich.getName().replace("GC_", "")));
                        } else if (fich.getName().startsWith("VPP")) {
                            fich.renameTo(new File(RUTA_CARPETA_APP_CAPTURAS_VPP, fich.getName().replace("VPP_", "")));
                        } else if (fich.getName().startsWith("Original")) {
                            fich.renameTo(new File(RUTA_CARPETA_APP_CAPTURAS_ORIGINALES, fich.getName().replace("Original_", "")));
                        } else {
                            fich.renameTo(new File(RUTA_CARPETA_APP_CAPTURAS_RECORTES, fich.getName()));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Utilidades.EscribeLog("CrearEstructuraCarpetas", ex);
            }
        }
    }

    /**
     * True only for MEDIA_MOUNTED, so storage mounted read-only counts as unmounted.
     */
    public boolean isSDCARDMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
