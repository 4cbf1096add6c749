/*
 * A bare screen that ExampleRun launches first; when created it only prints its intent extras,
 * which are null for that launch.
 */
package tv.belsario.example;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example's home screen.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("[app] home screen " + getIntent().getExtras());
    }
}
