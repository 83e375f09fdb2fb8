/*
 * A mutable 2D point with a size field that the constructor leaves at zero.
 */
package com.welrerex.lightshot.models.drawing;

public class DrawingPoint {

	public float x, y;
	public float size;


	public DrawingPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
