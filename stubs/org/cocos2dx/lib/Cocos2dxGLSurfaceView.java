/* Stand-in for Cocos2d-x's GL view (the engine's renderer, not rebuilt): one solid colour. */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x12, 0x4E, 0x78));
	}
}
