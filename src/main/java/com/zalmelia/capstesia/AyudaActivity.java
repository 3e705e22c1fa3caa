/*
 * Shows the static help layout and does nothing else.
 */
package com.zalmelia.capstesia;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class AyudaActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
    }
}
