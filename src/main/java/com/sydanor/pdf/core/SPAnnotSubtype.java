package com.sydanor.pdf.core;

/**
 * Annotation subtypes; the ordinal is the type number the engine takes and answers
 * (nativePageAddAnnotation, nativeAnnotType).
 */
public enum SPAnnotSubtype {
	SP_ANNOT_TEXT, SP_ANNOT_FREE_TEXT, SP_ANNOT_STAMP, SP_ANNOT_INK, SP_ANNOT_WIDGET
}
