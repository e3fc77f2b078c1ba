/*
 * Shows a fixed screen from the activity_no_internet layout and has no behaviour of its own.
 */
package ru.prileria.rateme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NoInternet extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
    }
}
