/*
 * Holds, in static fields the whole process shares, the values the inspection page last handed
 * over; setValues overwrites all eight at once, so each call replaces every earlier value, blanks
 * included.
 */
package com.ralralia.ajmobile;

/**
 * Values the inspection page hands over (JavaScriptInterface.setValues); "" means not given.
 */
public class Constant {
	/** The inspector's region; the seal button shows only for 北京市. */
	public static String RYSZ_QX = "";
	/** Signature images: two inspectors, then the person in charge. */
	public static String PICTRUE_QM1 = "";
	public static String PICTRUE_QM2 = "";
	public static String PICTRUE_QM3 = "";
	/** The official seal image. */
	public static String PICTRUE_STAMP = "";
	/** Supplementary photos, as file: URIs. */
	public static String PICTRUE_WS1 = "";
	public static String PICTRUE_WS2 = "";
	/** The name part of the exported file ws_<NAME_PDF><date>.pdf. */
	public static String NAME_PDF = "";
}
