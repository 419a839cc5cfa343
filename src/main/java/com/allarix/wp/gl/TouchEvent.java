package com.allarix.wp.gl;

/** A touch on the screen, in pixels. */
public class TouchEvent {
	public float x, y;
}
