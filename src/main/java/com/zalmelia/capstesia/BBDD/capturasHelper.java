/*
 * Creates and opens capturas.db for capturasAD. The table and column names come from capturasAD,
 * so the schema and the queries share one set of constants. All access goes through one lazily
 * created instance.
 */
package com.zalmelia.capstesia.BBDD;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Crea la tabla Capturas con las columnas que usa capturasAD. Una sola instancia para toda la app.
 */
public class capturasHelper extends SQLiteOpenHelper {

    private static final String NOMBRE_BBDD = "capturas.db";
    /**
     * onCreate only runs when capturas.db does not exist yet. While this stays 1, a change to
     * CREAR_TABLA_CAPTURAS reaches no database that is already installed.
     */
    private static final int VERSION_BBDD = 1;

    /**
     * Every measurement column is TEXT, so values come back as the strings they were stored as;
     * only the id and the capture type are integers.
     */
    private static final String CREAR_TABLA_CAPTURAS = "create table " + capturasAD.TABLA_CAPTURAS + " ("
            + capturasAD.COLUMNA_IDCAPTURA + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + capturasAD.COLUMNA_NOMBREFOTO + " TEXT, "
            + capturasAD.COLUMNA_FECHAFOTO + " TEXT, "
            + capturasAD.COLUMNA_IDGRAFICO + " TEXT, "
            + capturasAD.COLUMNA_PULSOCARDIACO + " TEXT, "
            + capturasAD.COLUMNA_PRESIONSANGMAX + " TEXT, "
            + capturasAD.COLUMNA_PRESIONSANGMIN + " TEXT, "
            + capturasAD.COLUMNA_GASTOCARDIACO + " TEXT, "
            + capturasAD.COLUMNA_VARIACIONPRESIONPULSO + " TEXT, "
            + capturasAD.COLUMNA_VARIACIONLATIDO + " TEXT, "
            + capturasAD.COLUMNA_TIPOCAPTURA + " INTEGER)";

    private static capturasHelper sInstancia;

    public static synchronized capturasHelper getInstance(Context context) {
        if (sInstancia == null) {
            // The application context is kept, never the caller's, so the single instance does not
            // hold on to an activity. synchronized keeps two threads from building two instances.
            sInstancia = new capturasHelper(context.getApplicationContext());
        }
        return sInstancia;
    }

    private capturasHelper(Context context) {
        super(context, NOMBRE_BBDD, null, VERSION_BBDD);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREAR_TABLA_CAPTURAS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Solo existe la version 1 de la BBDD
    }
}
