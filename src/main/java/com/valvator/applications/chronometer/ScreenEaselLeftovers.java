/*
 * Shows a menu activity with twelve buttons, each starting one matching activity from Screen1 to
 * Screen12. onCreate sets the main layout, builds one click listener that maps a button id to its
 * target class, and attaches that same listener to each of the twelve buttons found in the layout.
 * Each click starts a new activity on top of this one, so Back returns to this menu. The debug
 * settings screen opens this activity with an explicit Intent.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ScreenEaselLeftovers extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain button1 through button12. If an id is missing, findViewById
        // returns null and the setOnClickListener call for that button throws a
        // NullPointerException.
        setContentView(R.layout.main);

        // the callback received when the user "clicks" on a button.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            // One listener serves all twelve buttons and picks the target by comparing the view
            // id. An id outside button1 to button12 matches no branch, so nothing starts.
            public void onClick(View v) {

                if (v.getId() == R.id.button1) {
                    // ScreenEaselLeftovers.this is needed because a plain this would refer to the
                    // anonymous listener, which is not a Context.
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen1.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button2) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen2.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button3) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen3.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button4) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen4.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button5) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen5.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button6) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen6.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button7) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen7.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button8) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen8.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button9) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen9.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button10) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen10.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button11) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen11.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.button12) {
                    Intent intent = new Intent(ScreenEaselLeftovers.this, Screen12.class);
                    startActivity(intent);
                }
            }
        };

        // Setup listeners for the buttons which come from the xml layout.
        Button btn1 = (Button) this.findViewById(R.id.button1);
        // Because the listener is shared, adding a button needs both a new id branch in onClick
        // above and a lookup with setOnClickListener here.
        btn1.setOnClickListener(buttonListener);

        Button btn2 = (Button) this.findViewById(R.id.button2);
        btn2.setOnClickListener(buttonListener);

        Button btn3 = (Button) this.findViewById(R.id.button3);
        btn3.setOnClickListener(buttonListener);

        Button btn4 = (Button) this.findViewById(R.id.button4);
        btn4.setOnClickListener(buttonListener);

        Button btn5 = (Button) this.findViewById(R.id.button5);
        btn5.setOnClickListener(buttonListener);

        Button btn6 = (Button) this.findViewById(R.id.button6);
        btn6.setOnClickListener(buttonListener);

        Button btn7 = (Button) this.findViewById(R.id.button7);
        btn7.setOnClickListener(buttonListener);

        Button btn8 = (Button) this.findViewById(R.id.button8);
        btn8.setOnClickListener(buttonListener);

        Button btn9 = (Button) this.findViewById(R.id.button9);
        btn9.setOnClickListener(buttonListener);

        Button btn10 = (Button) this.findViewById(R.id.button10);
        btn10.setOnClickListener(buttonListener);

        Button btn11 = (Button) this.findViewById(R.id.button11);
        btn11.setOnClickListener(buttonListener);

        Button btn12 = (Button) this.findViewById(R.id.button12);
        btn12.setOnClickListener(buttonListener);
    }
}
