/*
 * Calculates peripheral vascular resistance as 80 × (mean arterial pressure − central venous
 * pressure) / cardiac output. onCreateView binds three inputs and wires a calculate button and a
 * clear button. onResume prefills mean arterial pressure from the systolic and diastolic arguments
 * and prefills cardiac output from "ValGC". Each calculation publishes its formatted result in the
 * static ValoresDerivadosActivity.sRVP. It then calls ActualizaUI on the fragment at position 3 of
 * the fragment manager, cast to ResistenciaVascularSistemica, so that the value appears there as
 * an input.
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

public class ResistenciasVascularesPerifericas extends SherlockFragment {

    EditText etPresionArterialMedia;
    EditText etPresionVenosaCentral;
    EditText etRVPGastoCardiaco;
    TextView tvResultado;


    /**
     * Argument texts for cardiac output, diastolic pressure and systolic pressure, read in
     * onResume; each is null when its key is absent.
     */
    String sValGC = "";
    String sValPD = "";
    String sValPS = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_indice_resistencias_vasculares_perifericas, container, false);

        etPresionArterialMedia = (EditText)view.findViewById(R.id.etPresionArterialMedia);
        etPresionVenosaCentral = (EditText)view.findViewById(R.id.etPresionVenosaCentral);
        etRVPGastoCardiaco = (EditText)view.findViewById(R.id.etRVPGastoCardiaco);
        tvResultado = (TextView) view.findViewById(R.id.tvResultado);


        Button btnCalcular = (Button) view.findViewById(R.id.btnCalcular);
        btnCalcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean bCancelar = false;
                View focusView = null;

                if (etPresionArterialMedia != null && etPresionVenosaCentral != null && etRVPGastoCardiaco != null) {
                    String sPresionArterialMedia = etPresionArterialMedia.getText().toString();
                    String sPresionVenosaCentral = etPresionVenosaCentral.getText().toString();
                    String sRVPGastoCardiaco = etRVPGastoCardiaco.getText().toString();


                    // Every empty field gets an error, and focus goes to the last one found in the
                    // order PVC, PAM, cardiac output.
                    if (TextUtils.isEmpty(sPresionVenosaCentral)) {
                        etPresionVenosaCentral.setError(getString( R.string.CampoRequerido));
                        focusView = etPresionVenosaCentral;
                        bCancelar = true;
                    }

                    if (TextUtils.isEmpty(sPresionArterialMedia)) {
                        etPresionArterialMedia.setError(getString( R.string.CampoRequerido));
                        focusView = etPresionArterialMedia;
                        bCancelar = true;
                    }

                    if (TextUtils.isEmpty(sRVPGastoCardiaco)) {
                        etRVPGastoCardiaco.setError(getString( R.string.CampoRequerido));
                        focusView = etRVPGastoCardiaco;
                        bCancelar = true;
                    }


                    // bCancelar is only set alongside focusView, so focusView is not null when it
                    // is used.
                    if (bCancelar) {
                        focusView.requestFocus();
                    } else {
                        // A comma is read as the decimal separator. Other text that is not a
                        // number shows a message and calculates nothing.
                        double dPAM, dPVC, dGastoCardiaco;
                        try {
                            dPAM = Double.parseDouble(sPresionArterialMedia.replace(",", "."));
                            dPVC = Double.parseDouble(sPresionVenosaCentral.replace(",", "."));
                            dGastoCardiaco = Double.parseDouble(sRVPGastoCardiaco.replace(",", "."));
                        } catch (NumberFormatException ex) {
                            tvResultado.setText(getString(R.string.ValorNoNumerico));
                            return;
                        }


                        // With PAM 93, PVC 5 and cardiac output 5, this gives 80 × 88 / 5 = 1408.
                        double dResultado = 80 * (dPAM - dPVC) / dGastoCardiaco ;
                        DecimalFormat df = new DecimalFormat("###.##");

                        // The text is formatted with the default locale's decimal separator, so it
                        // may contain a comma; the receiving screen parses either form.
                        ValoresDerivadosActivity.sRVP = df.format(dResultado);
                        String sResultado = df.format(dResultado) + " dinas x sg x cm-5 / m2";
                        tvResultado.setText(sResultado);

                        // Pushes the new sRVP into the fragment at position 3 immediately rather
                        // than waiting for its onResume.
                        ResistenciaVascularSistemica rvs = (ResistenciaVascularSistemica) getFragmentManager().getFragments().get(3);
                        rvs.ActualizaUI ();
                    }
                }
            }
        });

        Button btnBorrar = (Button) view.findViewById(R.id.btnBorrar);
        btnBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the inputs and result are cleared; sRVP keeps the last calculated value.
                etPresionArterialMedia.setText("");
                etPresionVenosaCentral.setText("");
                etRVPGastoCardiaco.setText("");
                tvResultado.setText("");
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        sValGC = getArguments().getString("ValGC");
        sValPD = getArguments().getString("ValPD");
        sValPS =  getArguments().getString("ValPS");
        // The PAM field is filled only when both pressures are present and non-empty.
        if (sValPS != null && sValPD != null && !sValPS.equals("") && !sValPD.equals(""))
        {
            // These are parsed as given, without the comma replacement used in onClick.
            Double dPS = Double.parseDouble(sValPS);
            Double dPD = Double.parseDouble(sValPD);
            // Mean arterial pressure as (systolic + 2 × diastolic) / 3: 120 and 80 give 280 / 3,
            // which toString shows unrounded as 93.33333333333333.
            Double dPAM=  (dPS + (2 * dPD)) / 3;
            etPresionArterialMedia.setText( dPAM.toString());
        }
        // Only null is checked here, so an empty ValGC argument empties the cardiac output field.
        if (sValGC != null ) etRVPGastoCardiaco.setText(sValGC);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }
}
