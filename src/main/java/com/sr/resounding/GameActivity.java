package com.sr.resounding;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher Activity. It shows the game's surface full screen and hands the lifecycle to it,
 * so the GL thread and the music pause and resume with the app.
 */
public class GameActivity extends Activity {
    private GameSurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new GameSurfaceView(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
    }
}
