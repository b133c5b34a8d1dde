/*
 * Has one value, SINGLE, so every adapter reports the same type.
 */
package com.sydanor.pdf.viewer;

/**
 * How an SPAdapter shows the pages.
 */
public enum SPAdapterType {
	SINGLE
}
