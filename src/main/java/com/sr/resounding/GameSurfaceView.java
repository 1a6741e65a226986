/*
 * Hosts an OpenGL ES 2.0 surface drawn by a GameBoardRenderer and turns touch input into renderer
 * calls. A press records the start point. Each move passes the change since the previous event to
 * handleDrag directly on the UI thread. A release queues handleTouch with the start and end points
 * onto the GL thread. Pausing switches to on-demand rendering before notifying the renderer, and
 * resuming restores continuous rendering.
 */
package com.sr.resounding;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GameSurfaceView extends GLSurfaceView {
    private static final String TAG = "SURFACE_VIEW";

    private final Context context;
    private GameBoardRenderer renderer;

    private float previousX = 0;
    private float previousY = 0;
    private float dx = 0, dy = 0;

    private float startX = 0, startY = 0, x, y;

    public GameSurfaceView(Context context) {
        super(context);
        this.context = context;

        // Must be called before setRenderer so that the context GLSurfaceView creates is ES 2.0.
        setEGLContextClientVersion(2);

        renderer = new GameBoardRenderer(this);

        setRenderer(renderer);
    }

    @Override
    public void onPause() {
        super.onPause();
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        renderer.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getX();
        y = event.getY();

        switch(event.getAction()) {
            case(MotionEvent.ACTION_DOWN):
                startX = x;
                startY = y;
                break;
            case(MotionEvent.ACTION_UP):
                // Runs on the GL thread, with the points as they were when queued, so a touch
                // that arrives first cannot change them.
                final float touchStartX = startX, touchStartY = startY, touchX = x, touchY = y;
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.handleTouch(touchStartX, touchStartY, touchX, touchY);
                    }
                });

                break;
            case(MotionEvent.ACTION_MOVE):
                // previousX and previousY hold the last event's point, so a move from x 100 to x
                // 104 gives dx 4.
                dx = x - previousX;
                dy = y - previousY;

                renderer.handleDrag(dx, dy);

                break;

        }

        // Updated after every action, including a press, so the first move's delta is measured
        // from the press point.
        previousX = x;
        previousY = y;

        return true;
    }

    public GameBoardRenderer getRenderer() {
        return renderer;
    }
}
