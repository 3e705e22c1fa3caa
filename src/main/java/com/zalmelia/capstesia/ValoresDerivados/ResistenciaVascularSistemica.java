/*
 * Calculates an indexed systemic vascular resistance by multiplying an entered peripheral
 * resistance by body surface area from weight and height. onCreateView binds the inputs and wires
 * a calculate button and a clear button. The shared static text in ValoresDerivadosActivity links
 * it to the other screens: peso and altura are read and written here, while sRVP is only read,
 * both in onResume and in ActualizaUI. ResistenciasVascularesPerifericas calls ActualizaUI after
 * it computes a resistance, so that value appears in this screen's input without the user retyping
 * it.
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
import com.zalmelia.capstesia.Utilidades.Utilidades;
import com.zalmelia.capstesia.ValoresDerivadosActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ResistenciaVascularSistemica extends SherlockFragment {

    EditText etResistenciaVascularPeriferica;
    EditText etAltura;
    EditText etPeso;
    TextView tvResultado;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_indice_resistencia_vascular_sistemica, container, false);

        etResistenciaVascularPeriferica = (EditText)view.findViewById(R.id.etResistenciaVascularPeriferica);
        etAltura = (EditText)view.findViewById(R.id.etAltura);
        etPeso = (EditText)view.findViewById(R.id.etPeso);
        tvResultado = (TextView) view.findViewById(R.id.tvResultado);



        Button btnCalcular = (Button) view.findViewById(R.id.btnCalcular);
        btnCalcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean bCancelar = false;
                View focusView = null;


                // Every empty field gets an error, and focus goes to the last one found in the
                // order peso, altura, resistance.
                if (etResistenciaVascularPeriferica != null && etAltura != null && etPeso != null) {
                    String sResistenciaVascularPeriferica = etResistenciaVascularPeriferica.getText().toString();
                    String sAltura = etAltura.getText().toString();
                    String sPeso = etPeso.getText().toString();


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

                    if (TextUtils.isEmpty(sResistenciaVascularPeriferica)) {
                        etResistenciaVascularPeriferica.setError(getString( R.string.CampoRequerido));
                        focusView = etResistenciaVascularPeriferica;
                        bCancelar = true;
                    }



                    // bCancelar is only set alongside focusView, so focusView is not null when it
                    // is used.
                    if (bCancelar) {
                        focusView.requestFocus();
                    } else {
                        double dResistenciaVascularPeriferica = 0;
                        try {
                            // The French format reads ',' as the decimal separator, and a '.' is
                            // turned into one, so "1408,5" and "1408.5" give 1408.5. Parsing stops
                            // at the first character it cannot use and throws only if nothing can
                            // be read. On ParseException a message is shown and nothing is
                            // calculated.
                            NumberFormat format = NumberFormat.getInstance(Locale.FRANCE);
                            Number number = format.parse(sResistenciaVascularPeriferica.replace(".", ","));
                            dResistenciaVascularPeriferica = number.doubleValue();

                        } catch (ParseException ex) {
                            // The failure is logged through Utilidades before the message replaces
                            // the result text.
                            Utilidades.EscribeLog( "ResistenciaVascularSistemica", ex);
                            tvResultado.setText(getString(R.string.ValorNoNumerico));
                            return;
                        }

                        // Unlike the resistance, these go through parseDouble, with a comma read as
                        // the decimal separator. Other text shows a message.
                        double dAltura, dPeso;
                        try {
                            dAltura = Double.parseDouble(sAltura.replace(",", "."));
                            dPeso = Double.parseDouble(sPeso.replace(",", "."));
                        } catch (NumberFormatException ex) {
                            tvResultado.setText(getString(R.string.ValorNoNumerico));
                            return;
                        }

                        // Stored only after both parses have succeeded, so text that failed to
                        // parse never reaches the other screens.
                        ValoresDerivadosActivity.sPeso = sPeso;
                        ValoresDerivadosActivity.sAltura = sAltura;

                        // Du Bois body surface area from kg and cm; 70 kg and 170 cm give about
                        // 1.81 m2.
                        double dSuperficieCorporal = 0.007184 * Math.pow(dPeso, 0.425) * Math.pow(dAltura, 0.725);

                        // Multiplied, not divided: a resistance of 1200 with 1.81 m2 gives about
                        // 2172.5, which ###.## prints as 2172.5 with no grouping separator, since
                        // the pattern has none.
                        double dResultado = dResistenciaVascularPeriferica * dSuperficieCorporal;
                        DecimalFormat df = new DecimalFormat("###.##");
                        String sResultado = df.format(dResultado) + " dynas x sg x m2 / cm5";
                        tvResultado.setText(sResultado);
                    }
                }
            }
        });

        Button btnBorrar = (Button) view.findViewById(R.id.btnBorrar);
        btnBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resistance field is emptied here but sRVP is left unchanged, so the next
                // onResume can refill it.
                etResistenciaVascularPeriferica.setText("");
                etAltura.setText("");
                etPeso.setText("");
                tvResultado.setText("");

                // Emptying the shared text stops onResume here and in the sibling fragments from
                // refilling these fields.
                ValoresDerivadosActivity.sPeso = "";
                ValoresDerivadosActivity.sAltura = "";
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Shared text replaces the inputs only when it is non-empty, so values typed earlier
        // survive when nothing has been shared.
        if (!ValoresDerivadosActivity.sPeso.equals("") ) etPeso.setText( ValoresDerivadosActivity.sPeso);
        if (!ValoresDerivadosActivity.sAltura.equals("") ) etAltura.setText( ValoresDerivadosActivity.sAltura);
        // sRVP holds DecimalFormat output from the resistance screen, which may use a comma
        // decimal separator; the French-locale parse in onClick accepts either form.
        if (!ValoresDerivadosActivity.sRVP.equals("") ) etResistenciaVascularPeriferica.setText( ValoresDerivadosActivity.sRVP);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    /**
     * Unlike onResume, this copies sRVP even when it is empty, and it relies on onCreateView
     * having already bound the field.
     */
    public void ActualizaUI () {
        etResistenciaVascularPeriferica.setText(ValoresDerivadosActivity.sRVP);
    }
}
