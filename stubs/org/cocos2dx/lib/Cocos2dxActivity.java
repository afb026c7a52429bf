// Stand-in for the Cocos2d-x engine's activity: shows the view that onCreateView() makes and loads the
// game's native side, whose stand-in is stubs/game_native.c (libgame).
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    static {
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set directly here; Cocos2d-x puts it inside a FrameLayout.
        setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();
}
