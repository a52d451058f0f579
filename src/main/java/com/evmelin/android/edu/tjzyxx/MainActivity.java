/*
 * The activity's only work when created is handing itself to Push.check.
 */
package com.evmelin.android.edu.tjzyxx;

import android.app.Activity;
import android.os.Bundle;

import com.evmelin.android.edu.tjzyxx.push.Push;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Push.check(this);
    }
}
