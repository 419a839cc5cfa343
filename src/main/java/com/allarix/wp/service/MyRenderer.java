package com.allarix.wp.service;

import android.content.Context;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.lib.gl.IParams;
import com.allarix.wp.lib.gl.IScene;
import com.allarix.wp.lib.gl.JokoRenderer;
import com.allarix.wp.settings.MyParams;

/**
 * This wallpaper's renderer: MyParams drive a Scene.
 */
public class MyRenderer extends JokoRenderer {

	public MyRenderer(Context context, boolean standardRenderer, int depthBits) {
		super(context, standardRenderer, depthBits);
	}

	/**
	 * A standard renderer draws the wallpaper from the default preferences; a non-standard one
	 * renders offscreen (renderTo).
	 */
	public static MyRenderer generate(Context context, boolean standard, int depthBits) {
		return new MyRenderer(context, standard, depthBits);
	}

	@Override
	public IParams generateParamsObject() {
		return new MyParams();
	}

	@Override
	public IScene generateScene(Context c, IParams p) {
		return new Scene(c, p);
	}
}
