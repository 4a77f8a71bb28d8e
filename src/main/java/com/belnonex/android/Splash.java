/*
 * Shows the splash layout without a title bar, then a background thread waits two seconds, starts
 * MainActivity and finishes the splash even if starting fails.
 */
package com.belnonex.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class Splash extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        Thread restore = new Thread(){
            @Override
            public void run() {
                try{
                    sleep(2000);
                    Intent open = new Intent(Splash.this, MainActivity.class);
                    startActivity(open);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
        };

        restore.start();
    }
}
