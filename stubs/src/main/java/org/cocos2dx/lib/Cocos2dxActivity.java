// Stand-in for the Cocos2d-x engine's host activity: it only shows the view that onCreateView gives.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    /**
     * Only sets the view; Cocos2d-x's onCreate also loads the native library.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();
}
