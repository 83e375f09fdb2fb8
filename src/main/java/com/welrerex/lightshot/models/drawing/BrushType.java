/*
 * Names the eight drawing tools an annotation can be made with.
 */
package com.welrerex.lightshot.models.drawing;

public enum BrushType {
	arrow,
	text,
	line,
	rectangle,
	oval,
	blur,
	marker,
	brush
}
