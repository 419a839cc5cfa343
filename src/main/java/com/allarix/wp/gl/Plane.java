package com.allarix.wp.gl;

import com.allarix.wp.lib.gl.SceneBase;

/**
 * A flat size-by-size quad at the origin, made of two triangles.
 */
public abstract class Plane extends FractureModel {
	protected float halfSize;
	protected float[] mPosData;

	public Plane(SceneBase scene, float size) {
		super(scene);
		halfSize = size * 0.5f;
	}

	protected void genPositionData() {
		final float h = halfSize;
		mPosData = new float[] {
				-h, -h, 0, h, -h, 0, h, h, 0,
				-h, -h, 0, h, h, 0, -h, h, 0 };
	}

	/**
	 * Generated on first use; the same array after that.
	 */
	@Override
	public float[] getPositionData() {
		if (mPosData == null) {
			genPositionData();
		}
		return mPosData;
	}
}
