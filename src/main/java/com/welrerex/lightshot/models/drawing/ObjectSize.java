/*
 * Three ordered size steps: small, medium and big.
 */
package com.welrerex.lightshot.models.drawing;

public enum ObjectSize {
	small,
	medium,
	big
}
