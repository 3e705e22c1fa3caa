/*
 * Shared helpers: an append-only daily log file on external storage, a one-button alert dialog and
 * a toast. EscribeLog is where the storage helpers send the exceptions they catch.
 */
package com.zalmelia.capstesia.Utilidades;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.zalmelia.capstesia.SplashScreen;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utilidades {
    /**
     * Holds the most recent toast, and each mostrarToast call replaces it.
     */
    static Toast toast;

    public static void EscribeLog(String textoLog) {
        EscribeLog(textoLog, null);
    }

    /**
     * Writes to Capstesia/Logs/Log-dd-MM-yyyy.txt, one file per day at a fixed GMT+01:00 offset,
     * in the same folder that SistemaArchivos creates. Each entry repeats the Android version,
     * device model and app version before the timestamped message, then adds the exception message
     * and stack trace when ex is not null, then a dashed separator.
     */
    public static void EscribeLog(String textoLog, Exception ex) {
        Date dtActual = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        String sNombreFichLog = "Log-" + sdf.format(dtActual) + ".txt";

        File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Capstesia/Logs/" + sNombreFichLog);

        // If the Logs folder is missing, creation fails here and the FileWriter below fails too;
        // both failures are only printed, so the entry is lost without any error reaching the
        // caller.
        if (!logFile.exists()) {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            sdf1.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));

            StringBuilder sb = new StringBuilder();

            String versionAndroid = Build.VERSION.RELEASE;
            String modeloTelefono = Build.MODEL;

            sb.append("Versión de Android: " + versionAndroid);
            sb.append("\r\n");
            sb.append("Dispositivo: " + modeloTelefono);
            sb.append("\r\n");
            sb.append("Versión de APP: " + SplashScreen.versionAPP);
            sb.append("\r\n");
            sb.append(sdf1.format(dtActual));
            sb.append(" --> ");
            sb.append(textoLog);
            sb.append("\r\n");

            if (ex != null) {
                sb.append("Excepcion: ");
                sb.append(ex.getMessage());
                sb.append("\r\n");
                sb.append("Excepcion StackTrace: ");

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                sb.append(sw.toString());
            }

            sb.append("\r\n -------------------------------------");
            sb.append("\r\n");

            // Opened in append mode and closed on every call, so entries accumulate across calls
            // and no file handle stays open.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(sb.toString());
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The OK button has no listener, so it only closes the dialog; any exception while building or
     * showing the dialog is logged, not thrown.
     */
    public static void cargarMensage(Context ctx, String mensaje) {
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
            bld.setMessage(mensaje);
            bld.setNeutralButton("OK", null);
            bld.create().show();
        } catch (Exception ex) {
            EscribeLog("cargarMensage", ex);
        }
    }

    /**
     * iDuracion goes straight to Toast.makeText, so it is expected to be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void mostrarToast(Context ctx, String mensaje, int iDuracion){
        toast = Toast.makeText(ctx, mensaje, iDuracion);
        toast.show();
    }
}
