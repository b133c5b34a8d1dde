package com.sydanor.pdf.core;

/**
 * Page boxes; the ordinal is the box number the engine takes.
 */
public enum SPBoxEnum {
	MEDIA
}
