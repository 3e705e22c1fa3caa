/*
 * Calculates an indexed stroke volume in ml/m2 by dividing an entered stroke volume by body
 * surface area from weight and height. onCreateView binds the inputs and wires a calculate button
 * and a clear button. onResume refills peso and altura from the static text in
 * ValoresDerivadosActivity. When the "ValGC" and "ValFC" arguments are both present, onResume also
 * prefills stroke volume as cardiac output × 1000 / heart rate. ActualizaUI, which IndiceCardiaco
 * calls after its own calculation, copies the shared peso and altura into the fields.
 */
package com.zalmelia.capstesia.ValoresDerivados;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalmelia.capstesia.R;
import com.zalmelia.capstesia.ValoresDerivadosActivity;

import java.text.DecimalFormat;

public class VolumenSistolico extends SherlockFragment {

    EditText etVolumenSistolico;
    EditText etAltura;
    EditText etPeso;
    TextView tvResultado;
    /**
     * Argument texts for cardiac output and heart rate, read in onResume; each is null when its
     * key is absent.
     */
    String sValGC = "";
    String sValFC = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_indice_volumen_sistolico, container, false);
        etVolumenSistolico = (EditText)view.findViewById(R.id.etVolumenSistolico);
        etAltura = (EditText)view.findViewById(R.id.etAltura);
        etPeso = (EditText)view.findViewById(R.id.etPeso);
        tvResultado = (TextView) view.findViewById(R.id.tvResultado);


        Button btnCalcular = (Button) view.findViewById(R.id.btnCalcular);
        btnCalcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean bCancelar = false;
                View focusView = null;

                if (etVolumenSistolico != null && etAltura != null && etPeso != null) {
                    String sVolumenSistolico = etVolumenSistolico.getText().toString();
                    String sAltura = etAltura.getText().toString();
                    String sPeso = etPeso.getText().toString();

                    // Every empty field gets an error, and focus goes to the last one found in the
                    // order peso, altura, stroke volume.
                    if (TextUtils.isEmpty(sPeso)) {
                        etPeso.setError(getString( R.string.CampoRequerido));
                        focusView = etPeso;
                        bCancelar = true;
                    }

                    if (TextUtils.isEmpty(sAltura)) {
                        etAltura.setError(getString( R.string.CampoRequerido));
                        focusView = etAltura;
                        bCancelar = true;
                    }

                    if (TextUtils.isEmpty(sVolumenSistolico)) {
                        etVolumenSistolico.setError(getString( R.string.CampoRequerido));
                        focusView = etVolumenSistolico;
                        bCancelar = true;
                    }

                    // bCancelar is only set alongside focusView, so focusView is not null when it
                    // is used.
                    if (bCancelar) {
                        focusView.requestFocus();
                    } else {
                        // A comma is read as the decimal separator. Other text that is not a
                        // number shows a message, and the shared peso and altura stay as they were.
                        double dAltura, dPeso, dVolumenSistolico;
                        try {
                            dAltura = Double.parseDouble(sAltura.replace(",", "."));
                            dPeso = Double.parseDouble(sPeso.replace(",", "."));
                            dVolumenSistolico = Double.parseDouble(sVolumenSistolico.replace(",", "."));
                        } catch (NumberFormatException ex) {
                            tvResultado.setText(getString(R.string.ValorNoNumerico));
                            return;
                        }

                        // The raw text is stored, so other screens receive exactly what was typed,
                        // comma included.
                        ValoresDerivadosActivity.sPeso = sPeso;
                        ValoresDerivadosActivity.sAltura = sAltura;

                        // Du Bois body surface area from kg and cm; 70 kg and 170 cm give about
                        // 1.81 m2.
                        double dSuperficieCorporal = 0.007184 * Math.pow(dPeso, 0.425) * Math.pow(dAltura, 0.725);

                        // A stroke volume of 70 ml over 1.81 m2 gives about 38.67 ml/m2 after
                        // ###.## rounding to two decimals.
                        double dResultado = dVolumenSistolico / dSuperficieCorporal;
                        DecimalFormat df = new DecimalFormat("###.##");
                        String sResultado = df.format(dResultado) + " ml/m2";
                        tvResultado.setText(sResultado);
                    }
                }
            }
        });

        Button btnBorrar = (Button) view.findViewById(R.id.btnBorrar);
        btnBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etVolumenSistolico.setText("");
                etAltura.setText("");
                etPeso.setText("");
                tvResultado.setText("");

                // Emptying the shared text stops onResume here and in the sibling fragments from
                // refilling peso and altura.
                ValoresDerivadosActivity.sPeso = "";
                ValoresDerivadosActivity.sAltura = "";
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        sValGC = getArguments().getString("ValGC");
        sValFC =  getArguments().getString("ValFC");
        // Shared text replaces the inputs only when non-empty, so typed values survive when
        // nothing has been shared.
        if (!ValoresDerivadosActivity.sPeso.equals("") ) etPeso.setText( ValoresDerivadosActivity.sPeso);
        if (!ValoresDerivadosActivity.sAltura.equals("") ) etAltura.setText( ValoresDerivadosActivity.sAltura);
        if (sValGC != null && sValFC != null && !sValGC.equals("") && !sValFC.equals(""))
        {
            // Both arguments are parsed as given, without the comma replacement used in onClick.
            Double dGastoCardiaco = Double.parseDouble(sValGC);
            Double dFrecuenciaCardiaca = Double.parseDouble(sValFC);
            // Converts litres per minute to ml per beat: 5 L/min at 70 beats/min gives 5000 / 70,
            // shown unrounded as 71.42857142857143.
            Double dVolumenSistolico =  (dGastoCardiaco * 1000) / dFrecuenciaCardiaca;

            etVolumenSistolico.setText( dVolumenSistolico.toString());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    /**
     * Copies the shared text even when it is empty, so after a clear elsewhere it empties these
     * fields; it relies on onCreateView having already bound them.
     */
    public void ActualizaUI () {
        etAltura.setText(ValoresDerivadosActivity.sAltura);
        etPeso.setText(ValoresDerivadosActivity.sPeso);
    }
}
