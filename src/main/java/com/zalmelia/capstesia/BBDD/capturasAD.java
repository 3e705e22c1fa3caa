/*
 * Stores and reads capture records in the SQLite table Capturas, mapping each row to a Capturas
 * object. A caller builds the object with a Context, calls abrir to get the writable database,
 * then uses insertarFoto, eliminarFoto, limpiarTablaFotos or getTodasFotos, and finally cerrar.
 * Every read goes through cursorToCaptura, which reads columns by position, so the order of the
 * columnas array ties the queries to that mapping. Each insert merges values from a DatosCapturas
 * and its nested Capturas into one row.
 */
package com.zalmelia.capstesia.BBDD;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalmelia.capstesia.Clases.Capturas;
import com.zalmelia.capstesia.Clases.DatosCapturas;
import com.zalmelia.capstesia.Utilidades.Utilidades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ALL")
public class capturasAD {

    public static final String TABLA_CAPTURAS = "Capturas";

    /**
     * idCaptura is the key used by every WHERE clause in this class; COLUMNA_IDGRAFICO maps to a
     * column named idGrafica.
     */
    public static final String COLUMNA_IDCAPTURA = "idCaptura";
    public static final String COLUMNA_NOMBREFOTO = "NombreFoto";
    public static final String COLUMNA_FECHAFOTO = "FechaFoto";
    public static final String COLUMNA_IDGRAFICO = "idGrafica";
    public static final String COLUMNA_PULSOCARDIACO = "PulsoCardiaco";
    public static final String COLUMNA_PRESIONSANGMAX = "PresionSangMax";
    public static final String COLUMNA_PRESIONSANGMIN = "PresionSangMin";
    public static final String COLUMNA_GASTOCARDIACO = "GastoCardiaco";
    public static final String COLUMNA_VARIACIONPRESIONPULSO = "VariacionPresionPulso";
    public static final String COLUMNA_VARIACIONLATIDO = "VariacionLatido";
    public static final String COLUMNA_TIPOCAPTURA = "TipoCaptura";

    // Contexto
    private Context mContext;

    // Base de datos
    private SQLiteDatabase database;

    // Objeto BBDD_helper
    private capturasHelper dbHelper;

    // Todas las columnas de la tabla
    private String[] columnas = {
            COLUMNA_IDCAPTURA,COLUMNA_NOMBREFOTO,
            COLUMNA_FECHAFOTO,COLUMNA_IDGRAFICO,
            COLUMNA_PULSOCARDIACO, COLUMNA_PRESIONSANGMAX, COLUMNA_PRESIONSANGMIN,
            COLUMNA_GASTOCARDIACO, COLUMNA_VARIACIONPRESIONPULSO, COLUMNA_VARIACIONLATIDO,
            COLUMNA_TIPOCAPTURA
    };

    // Constructor
    public capturasAD(Context context) {
        mContext = context;
        // The helper comes from capturasHelper.getInstance and no database is opened yet, so abrir
        // must run before any query or write.
        dbHelper = capturasHelper.getInstance(context);
    }

    /**
     * Sets the database field that every other data method uses; until this runs that field is
     * null.
     */
    public void abrir() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper, not the database field, which keeps its old reference, so call
     * abrir again before further use.
     */
    public void cerrar() {
        dbHelper.close();
    }

    /**
     * Date, graph id, cardiac output and the two variations come from the nested Capturas, while
     * pulse, pressures and capture type come from datosCaptura itself, and nombreFoto is passed
     * apart. The result is the row as read back, with its generated idCaptura, or null if any step
     * throws.
     */
    public Capturas insertarFoto(String nombreFoto, DatosCapturas datosCaptura)
    {
        Capturas valorRetorno;

        try
        {

            // Crear un ContentValues
            ContentValues valores = new ContentValues();
            valores.put(COLUMNA_NOMBREFOTO, nombreFoto);
            valores.put(COLUMNA_FECHAFOTO, datosCaptura.getCaptura().getFechaFoto());
            valores.put(COLUMNA_IDGRAFICO, datosCaptura.getCaptura().getIdGrafica());
            valores.put(COLUMNA_PULSOCARDIACO, datosCaptura.getPulsoCardiaco());
            valores.put(COLUMNA_PRESIONSANGMAX, datosCaptura.getPresionSangMax());
            valores.put(COLUMNA_PRESIONSANGMIN, datosCaptura.getPresionSangMin());
            valores.put(COLUMNA_GASTOCARDIACO,datosCaptura.getCaptura().getGastoCardiaco());
            valores.put(COLUMNA_VARIACIONPRESIONPULSO , datosCaptura.getCaptura().getVariacionPresionPulso());
            valores.put(COLUMNA_VARIACIONLATIDO, datosCaptura.getCaptura().getVariacionLatido());
            valores.put(COLUMNA_TIPOCAPTURA, datosCaptura.getTipoCaptura());

            // insertar la fila
            long insertID = database.insert(TABLA_CAPTURAS,null,valores);

            // consultar el registro en la BBDD
            Cursor cursor = database.query(TABLA_CAPTURAS, columnas, COLUMNA_IDCAPTURA + " = " + insertID, null,null,null,null);

            // The query matches only the row just inserted, so the first position is that row.
            cursor.moveToFirst();
            valorRetorno = cursorToCaptura(cursor);
            cursor.close();
        } catch (Exception e)
        {
            e.printStackTrace();
            // Null signals a failure at any step; the error is also written through
            // Utilidades.EscribeLog.
            valorRetorno = null;
            Utilidades.EscribeLog("Error al insertar datos en la BBDD.", e);
        }

        return valorRetorno;
    }

    public void eliminarFoto(Capturas foto){
        // Only the id of foto is used and its other fields are ignored; an id with no matching row
        // deletes nothing.
        long id = foto.getIdCaptura();
        System.out.println("Captura eliminada con id: "+id);
        database.delete(TABLA_CAPTURAS,COLUMNA_IDCAPTURA + " = " + id,null);
    }

    public void limpiarTablaFotos(){
        System.out.println("Vaciando tabla de capuras");
        // A null WHERE clause deletes every row of the table.
        database.delete(TABLA_CAPTURAS, null,null);
    }

    public List<Capturas> getTodasFotos(){
        List<Capturas> lFotos = new ArrayList<>();

        try
        {
            // SQL compares FechaFoto as text, which for the dd/MM/yyyy HH:mm:ss strings built in
            // DatosCapturas is not chronological; the later Collections.sort by parsed date
            // decides the final order.
            String orderBy = COLUMNA_FECHAFOTO +" DESC";
            Cursor cursor = database.query(TABLA_CAPTURAS,columnas,null,null,null,null,orderBy);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop does
            // not run and an empty list is returned.
            cursor.moveToFirst();//Nos ponemos al principio del cursor
            Capturas foto;

            while(!cursor.isAfterLast())
            {
                foto = cursorToCaptura(cursor);
                lFotos.add(foto);
                cursor.moveToNext();
            }
            // Sorts with Capturas.compareTo, newest date first; that method needs every fechaFoto
            // to parse with its dd/MM/yyyy HH:mm:ss pattern.
            Collections.sort(lFotos);
            cursor.close();
        }

        catch(SQLException e)
        {
            // After an error the list still holds the rows added before it, and that list is
            // returned.
            Log.e("getTodasCapturas", e.getMessage());
            Utilidades.EscribeLog("Error al obtener las Capturas de la BBDD.", e);
        }
        catch(Exception e)
        {
            Log.e("getTodasCapturas", e.getMessage());
            Utilidades.EscribeLog("Error al obtener las Capturas de la BBDD.", e);
        }

        return lFotos;
    }

    /*====================================================================================
    =============	Metodos de la clase privadas
    ====================================================================================*/
    private Capturas cursorToCaptura(Cursor cursor)
    {
        // Indexes 0 to 10 must follow the order of columnas; an exception stops the mapping,
        // keeping the fields already set and defaults for the rest.
        Capturas captura = new Capturas();

        try
        {
            captura.setIdCaptura(cursor.getInt(0));
            captura.setNombreFoto(cursor.getString(1));
            captura.setFechaFoto(cursor.getString(2));
            captura.setIdGrafica(cursor.getString(3));
            captura.setPulsoCardiaco(cursor.getString(4));
            captura.setPresionSangMax(cursor.getString(5));
            captura.setPresionSangMin(cursor.getString(6));
            captura.setGastoCardiaco(cursor.getString(7));
            captura.setVariacionPresionPulso( cursor.getString(8));
            captura.setVariacionLatido(cursor.getString(9));
            captura.setTipoCaptura(cursor.getInt(10));
        } catch (Exception e) {
            Log.e("cursorToCaptura", e.getMessage());
            Utilidades.EscribeLog("Error al leer datos de la BBDD.", e);
        }
        return captura;
    }

}
