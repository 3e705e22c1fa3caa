/*
 * Hosts four fragments, one per tab, each given the GC, PS, PD and FC extras of the launching
 * intent. They are added once under the tags pestana0 to pestana3. Selecting a tab attaches the
 * fragment whose tag number equals the tab position and detaches the rest. sPeso, sAltura and sRVP
 * are static, so every tab reads and writes the same values.
 */
package com.zalmelia.capstesia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalmelia.capstesia.ValoresDerivados.IndiceCardiaco;
import com.zalmelia.capstesia.ValoresDerivados.ResistenciaVascularSistemica;
import com.zalmelia.capstesia.ValoresDerivados.ResistenciasVascularesPerifericas;
import com.zalmelia.capstesia.ValoresDerivados.VolumenSistolico;

/**
 * Las cuatro pestañas de valores derivados. Los cuatro fragmentos se crean a la vez y en este
 * orden, porque se buscan por su posicion en getFragments(); la pestaña elegida vuelve a unir el
 * suyo, cuyo onResume lee de nuevo los valores compartidos, y separa los demas.
 */
public class ValoresDerivadosActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

    //Valores compartidos entre las pestañas
    public static String sPeso = "";
    public static String sAltura = "";
    public static String sRVP = "";

    /**
     * The order must match the fragment array below, since tab position i selects the tag pestana
     * i.
     */
    private static final int[] TITULOS_PESTANAS = {R.string.TabIndiceCardiaco, R.string.TabVolumenSistolico,
            R.string.TabResistenciasVascularesPerifericas, R.string.TabResistenciaVascularSistemica};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valores_derivados);

        // After a recreation the fragment manager restores the fragments with their tags, so
        // adding them again would duplicate them.
        if (savedInstanceState == null) {
            Fragment[] fragments = {new IndiceCardiaco(), new VolumenSistolico(),
                    new ResistenciasVascularesPerifericas(), new ResistenciaVascularSistemica()};

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                //Valores de la captura elegida (null si se abre desde el menu)
                Bundle args = new Bundle();
                // Each fragment gets its own Bundle, and extras absent from the intent are stored
                // as null.
                args.putString("ValGC", getIntent().getStringExtra("GC"));
                args.putString("ValPS", getIntent().getStringExtra("PS"));
                args.putString("ValPD", getIntent().getStringExtra("PD"));
                args.putString("ValFC", getIntent().getStringExtra("FC"));
                fragments[i].setArguments(args);

                // The tag number is the array index, which is what onTabSelected looks up.
                ft.add(R.id.contenedorFragmentos, fragments[i], "pestana" + i);
            }
            ft.commit();
            // Runs the add now, so the fragments can be found by tag when addTab below selects the
            // first tab and calls onTabSelected.
            getSupportFragmentManager().executePendingTransactions();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int iTitulo : TITULOS_PESTANAS) {
            actionBar.addTab(actionBar.newTab().setText(iTitulo).setTabListener(this));
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Detaching keeps each fragment and its state but drops its view; attaching rebuilds the
        // view.
        for (int i = 0; i < TITULOS_PESTANAS.length; i++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("pestana" + i);
            if (i == tab.getPosition()) {
                ft.attach(fragment);
            } else {
                ft.detach(fragment);
            }
        }
    }

    /**
     * Nothing needs undoing here, because onTabSelected already detaches every tab but the chosen
     * one.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
