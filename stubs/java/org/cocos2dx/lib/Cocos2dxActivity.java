/*
 * Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here. It holds only what
 * CocosGameActivity calls: the frame layout that carries the engine's view, and a GL thread of its
 * own that runs the tasks handed to runOnGLThread. The engine's native side is not part of it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    protected FrameLayout mFrameLayout;

    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(onCreateView());
        setContentView(mFrameLayout);
    }

    @Override
    protected void onDestroy() {
        mGLThread.shutdown();
        super.onDestroy();
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable task) {
        mGLThread.execute(task);
    }
}
