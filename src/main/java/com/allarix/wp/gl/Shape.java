/*
 * The FracturePlane the scene uses as its surface, placed at the origin with unit scale; it
 * carries state for movement, neighbours, colouring and wave propagation, which Scene reads and
 * writes directly.
 */
package com.allarix.wp.gl;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class Shape extends FracturePlane {
	
	protected static final String TAG = "Shape";
	
	// Constants
	public static final int MOVING_STATE_NONE	= 0;
	public static final int MOVING_STATE_IN		= 1;
	public static final int MOVING_STATE_WAIT	= 2;

	PointF center = new PointF();
	
	int count;
	
	// Square specific vars
	boolean alt = false;
	float shrinkScale = 1f;
	int movingState = MOVING_STATE_NONE;
	
	// Movement stuff
	Shape movingPartner = null;
	int numNeighbors = 4;
	int neighbors[] = new int[6];
	int movingCount = 0;	
	PointF moveOffset = new PointF();

	int partnerIndex = 0;
	
	float canvasScale = 1.0f;

	public Paint.Style fillStyle = Paint.Style.FILL;

	public float iconRotate, iconMirrorScale;

	Path iconPath = null;

	boolean iconAndShape = false;

	int framesPerCycle;

	/**
	 * Moved from 0 to 1 by Scene.touchShape.
	 */
	int touchCount = 0;

	/**
	 * Starting at -1 lets the first wave, id 0 or above, count as newer in Scene.touchShape.
	 */
	int waveId = -1;
	int waveDist = -1;
	
	int colorScaleIndex;
	int colorScaleIndexNext;

	boolean mRotate;

	int id;

	public float mBaseScaleX = 1.0f;
	public float mBaseScaleY = 1.0f;
	
	public Shape(Scene scene, int color) {
		super(scene);

		this.x = 0;
		this.y = 0;
		this.sx = 1;
	    this.sy = 1;		
	}

	@Override
	public void onSceneSizeChanged() {
		super.onSceneSizeChanged();
	}
	
	@Override
	public float[] getTexCoordsAtlasData() {
		// Supplies no atlas texture coordinates.
		return null;
	}

}
