/*
 * Calculates a cardiac index in L/min/m2 by dividing an entered cardiac output by a body surface
 * area derived from weight and height. onCreateView binds the three inputs and the result view to
 * fields and wires a calculate button and a clear button. onResume later refills the inputs from
 * the "ValGC" argument and from the static peso and altura text kept in ValoresDerivadosActivity,
 * which sibling fragments also read and write. A successful calculation stores that text back and
 * asks the fragment at position 1 of the fragment manager, cast to VolumenSistolico, to copy it
 * into its own fields.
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

public class IndiceCardiaco extends SherlockFragment {

    EditText etGastoCardiaco;
    EditText etAltura;
    EditText etPeso;
    TextView tvResultado;
    /**
     * Cardiac output text taken from the arguments in onResume; it is null when the key is absent.
     */
    String sValGC = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_indice_cardiaco, container, false);

        etGastoCardiaco = (EditText)view.findViewById(R.id.etGastoCardiaco);
        etAltura = (EditText)view.findViewById(R.id.etAltura);
        etPeso = (EditText)view.findViewById(R.id.etPeso);
        tvResultado = (TextView) view.findViewById(R.id.tvResultado);


        Button btnCalcular = (Button) view.findViewById(R.id.btnCalcular);
        btnCalcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every empty field gets its own error, but focusView keeps only the last one
                // found, so with several fields empty the check order altura, peso, gasto decides
                // which field is focused.
                boolean bCancelar = false;
                View focusView = null;

                if (etGastoCardiaco != null && etAltura != null && etPeso != null) {
                    String sGastoCardiaco = etGastoCardiaco.getText().toString();
                    String sAltura = etAltura.getText().toString();
                    String sPeso = etPeso.getText().toString();

                    if (TextUtils.isEmpty(sAltura)) {
                        etAltura.setError(getString( R.string.CampoRequerido));
                        focusView = etAltura;
                        bCancelar = true;
                    }

                    if (TextUtils.isEmpty(sPeso)) {
                        etPeso.setError(getString( R.string.CampoRequerido));
                        focusView = etPeso;
                        bCancelar = true;
                    }

                    if (TextUtils.isEmpty(sGastoCardiaco)) {
                        etGastoCardiaco.setError(getString(R.string.CampoRequerido));
                        focusView = etGastoCardiaco;
                        bCancelar = true;
                    }
                    // bCancelar is set only together with focusView, so focusView is not null
                    // here.
                    if (bCancelar) {
                        focusView.requestFocus();
                    } else {
                        // A comma is read as the decimal separator. Other text that is not a
                        // number shows a message and calculates nothing.
                        double dGastoCardiaco, dAltura, dPeso;
                        try {
                            dGastoCardiaco = Double.parseDouble(sGastoCardiaco.replace(",", "."));
                            dAltura = Double.parseDouble(sAltura.replace(",", "."));
                            dPeso = Double.parseDouble(sPeso.replace(",", "."));
                        } catch (NumberFormatException ex) {
                            tvResultado.setText(getString(R.string.ValorNoNumerico));
                            return;
                        }

                        // Only reached once all three values have parsed; the raw text is stored
                        // rather than the number, so a comma entry is passed on as typed.
                        ValoresDerivadosActivity.sPeso = etPeso.getText().toString();
                        ValoresDerivadosActivity.sAltura = etAltura.getText().toString();


                        // Du Bois body surface area, with weight in kg and height in cm: 70 kg and
                        // 170 cm give about 0.007184 × 6.08 × 41.4 ≈ 1.81 m2.
                        double dSuperficieCorporal = 0.007184 * Math.pow(dPeso, 0.425) * Math.pow(dAltura, 0.725);

                        // With 5 L/min and 1.81 m2 this is about 2.762, which the ###.## pattern
                        // rounds to at most two decimals, 2.76, shown with the default locale's
                        // decimal separator.
                        double dResultado = dGastoCardiaco / dSuperficieCorporal;
                        DecimalFormat df = new DecimalFormat("###.##");
                        String sResultado = df.format(dResultado) + " L/min/m2";
                        tvResultado.setText(sResultado);

                        // Pushes the peso and altura just stored into the fragment at position 1,
                        // so its fields match this screen without waiting for its onResume.
                        VolumenSistolico vs = (VolumenSistolico) getFragmentManager().getFragments().get(1);
                        vs.ActualizaUI ();
                    }
                }
            }
        });

        Button btnBorrar = (Button) view.findViewById(R.id.btnBorrar);
        btnBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etGastoCardiaco.setText("");
                etAltura.setText("");
                etPeso.setText("");
                tvResultado.setText("");

                // Emptying the shared text as well means the onResume of this and the sibling
                // fragments no longer refills peso and altura.
                ValoresDerivadosActivity.sPeso = "";
                ValoresDerivadosActivity.sAltura = "";
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView, so the fields exist; shared peso and altura and a non-empty
        // ValGC overwrite whatever the inputs held before.
        sValGC = getArguments().getString("ValGC");
        if (!ValoresDerivadosActivity.sPeso.equals("") ) etPeso.setText( ValoresDerivadosActivity.sPeso);
        if (!ValoresDerivadosActivity.sAltura.equals("") ) etAltura.setText( ValoresDerivadosActivity.sAltura);
        if (sValGC != null && !sValGC.equals ("")) etGastoCardiaco.setText(sValGC);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Sets the user-visible hint back to true every time state is saved.
        setUserVisibleHint(true);
    }
}
