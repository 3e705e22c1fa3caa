/*
 * Turns each Capturas into a list row and tracks which rows are selected. getView fills a row from
 * its item and from the selection map. toggleSelection and removeSelection change that map and
 * call notifyDataSetChanged, so the visible rows are redrawn with the new background. Selection is
 * keyed by row position, not by the item.
 */
package com.zalmelia.capstesia.Adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmelia.capstesia.Clases.Capturas;
import com.zalmelia.capstesia.R;
import com.zalmelia.capstesia.Utilidades.SistemaArchivos;

import java.util.List;

/**
 * Filas del listado de capturas: miniatura del recorte, fecha, datos del paciente y resultados.
 * Las filas seleccionadas se guardan por posicion.
 */
public class ListAdapterCapturas extends ArrayAdapter<Capturas> {

    /**
     * Layout resource inflated for every row, taken from the constructor.
     */
    private int mResource;
    /**
     * Holds only the selected positions. Deselected ones are deleted rather than set to false, so
     * size() is the selected count.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    private SistemaArchivos sistArchivos = new SistemaArchivos();

    public ListAdapterCapturas(Context context, int resource, List<Capturas> lFotos) {
        super(context, resource, lFotos);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the views and background of the item it showed before, so every
        // field below is set again.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }

        Capturas foto = getItem(position);

        //Miniatura del recorte
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, a sixteenth of the pixels, which is enough
        // for a thumbnail.
        options.inSampleSize = 4;
        ImageView ivMiniatura = (ImageView) view.findViewById(R.id.ivMiniatura);
        // decodeFile returns null when the file can't be read, which leaves the image view empty.
        ivMiniatura.setImageBitmap(BitmapFactory.decodeFile(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES + foto.getNombreFoto(), options));

        ((TextView) view.findViewById(R.id.tvFecha)).setText(foto.getFechaFoto());
        ((TextView) view.findViewById(R.id.tvDatos)).setText("FC: " + foto.getPulsoCardiaco() + "  PS: " + foto.getPresionSangMax() + "  PD: " + foto.getPresionSangMin());
        ((TextView) view.findViewById(R.id.tvResultados)).setText("VPP: " + foto.getVariacionPresionPulso() + " %  GC: " + foto.getGastoCardiaco() + " L/min");

        // Both branches set a colour, so a reused row never keeps the highlight of another
        // position.
        view.setBackgroundColor(mSelectedItemsIds.get(position) ? Color.rgb(153, 204, 255) : Color.TRANSPARENT);
        return view;
    }

    public void toggleSelection(int position) {
        // Example: toggling 0, then 1, then 0 leaves only position 1.
        if (mSelectedItemsIds.get(position)) {
            mSelectedItemsIds.delete(position);
        } else {
            mSelectedItemsIds.put(position, true);
        }
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // A new map replaces the old one, so a map obtained earlier from getSelectedIds keeps the
        // old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live map, not a copy.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
