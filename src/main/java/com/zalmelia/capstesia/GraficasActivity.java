/*
 * Builds a scrolling column with a title and a line chart for each of three series read from the
 * launching intent. Each series is an ArrayList of {value, date} pairs under the extra named in
 * SERIES, and TITULOS gives the title at the same index, so the two arrays must keep the same
 * order. Grafica scales the values to its own height and spaces the points evenly across its
 * width.
 */
package com.zalmelia.capstesia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

/**
 * Graficas de lineas de las capturas elegidas: GC, PPV y variacion del GC respecto al primero.
 * Cada serie llega como ArrayList de {valor, fecha}.
 */
public class GraficasActivity extends SherlockActivity {

    /**
     * Index i here pairs with index i in TITULOS.
     */
    private static final String[] SERIES = {"DatosGC", "DatosPPV", "DatosGCPorcentaje"};
    private static final String[] TITULOS = {"GC (L/min)", "PPV (%)", "Variación GC (%)"};

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        float fDensidad = getResources().getDisplayMetrics().density;
        LinearLayout llGraficas = new LinearLayout(this);
        llGraficas.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < SERIES.length; i++) {
            TextView tvTitulo = new TextView(this);
            tvTitulo.setText(TITULOS[i]);
            tvTitulo.setPadding((int) (8 * fDensidad), (int) (8 * fDensidad), 0, 0);
            llGraficas.addView(tvTitulo);

            // A missing extra gives null, which Grafica turns into an empty list.
            Grafica grafica = new Grafica(this, (ArrayList<String[]>) getIntent().getSerializableExtra(SERIES[i]));
            // Each chart gets a height of 200 dp; its width fills the screen.
            llGraficas.addView(grafica, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * fDensidad)));
        }

        ScrollView svGraficas = new ScrollView(this);
        svGraficas.addView(llGraficas);
        setContentView(svGraficas);
    }

    /**
     * Un punto por captura, en el orden recibido, unidos por lineas. Cada punto lleva su valor encima
     * y su fecha debajo del eje, el dia encima de la hora.
     */
    public static class Grafica extends View {

        private ArrayList<String[]> lDatos;
        private Paint mPincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fDensidad;

        public Grafica(Context context, ArrayList<String[]> datos) {
            super(context);
            // Null data becomes an empty list, so onDraw can loop without checks.
            lDatos = datos != null ? datos : new ArrayList<String[]>();
            fDensidad = context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            //Margenes para las fechas a los lados y los valores arriba y abajo
            float fLado = 60 * fDensidad;
            float fMargen = 30 * fDensidad;
            // The drawing area is the view minus 60 dp on each side and 30 dp above and below,
            // converted to pixels through the density.
            float fAncho = getWidth() - 2 * fLado;
            float fAlto = getHeight() - 2 * fMargen;

            // Min and max start at the extremes so the first value replaces both. With no data
            // they stay that way and only the axis is drawn.
            float fMin = Float.MAX_VALUE;
            float fMax = -Float.MAX_VALUE;
            for (String[] dato : lDatos) {
                float fValor = Float.parseFloat(dato[0]);
                fMin = Math.min(fMin, fValor);
                fMax = Math.max(fMax, fValor);
            }
            // With one point, or with all values equal, the range would be zero and the scaling
            // below would divide by zero. Widening it by 1 each way puts those points at mid
            // height.
            if (fMax == fMin) {
                fMax += 1;
                fMin -= 1;
            }

            //Eje horizontal
            mPincel.setColor(Color.GRAY);
            mPincel.setStrokeWidth(fDensidad);
            canvas.drawLine(fLado, fMargen + fAlto, fLado + fAncho, fMargen + fAlto, mPincel);

            mPincel.setTextSize(11 * fDensidad);
            mPincel.setTextAlign(Paint.Align.CENTER);
            float fXAnterior = 0;
            float fYAnterior = 0;
            for (int i = 0; i < lDatos.size(); i++) {
                // Points are spread evenly from the left margin to the right one, and a single
                // point goes in the middle. Example: three points on a 300 px area land at 0, 150
                // and 300 px from fLado.
                float fX = fLado + (lDatos.size() > 1 ? i * fAncho / (lDatos.size() - 1) : fAncho / 2);
                // Maps the minimum to the axis and the maximum to the top margin. Example: for
                // values 4, 5 and 6, the point for 5 sits halfway up the area.
                float fY = fMargen + fAlto - (Float.parseFloat(lDatos.get(i)[0]) - fMin) / (fMax - fMin) * fAlto;

                mPincel.setColor(Color.BLUE);
                mPincel.setStrokeWidth(3 * fDensidad);
                // Each point after the first is joined to the previous one, whose position is kept
                // in fXAnterior and fYAnterior.
                if (i > 0) {
                    canvas.drawLine(fXAnterior, fYAnterior, fX, fY, mPincel);
                }
                canvas.drawCircle(fX, fY, 4 * fDensidad, mPincel);

                mPincel.setColor(Color.BLACK);
                canvas.drawText(lDatos.get(i)[0], fX, fY - 8 * fDensidad, mPincel);
                String[] sFecha = lDatos.get(i)[1].split(" ");
                for (int j = 0; j < sFecha.length; j++) {
                    canvas.drawText(sFecha[j], fX, fMargen + fAlto + (14 + 12 * j) * fDensidad, mPincel);
                }

                fXAnterior = fX;
                fYAnterior = fY;
            }
        }
    }
}
