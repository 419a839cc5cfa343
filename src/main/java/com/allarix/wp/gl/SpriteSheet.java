package com.allarix.wp.gl;

import com.allarix.fracturelib.R;

public class SpriteSheet {

	/** An image and the sprite's rectangle in it. */
	public enum Sprite {
		grain(R.drawable.grain, 0, 0, 64, 64);

		public final int res, x, y, width, height;

		Sprite(int res, int x, int y, int width, int height) {
			this.res = res;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
}
