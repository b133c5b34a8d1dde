package com.sydanor.pdf.core;

/**
 * Wraps a native destination handle (the target of a bookmark).
 */
public final class SPDestination {
	/** A coordinate the destination leaves open: the viewer keeps its own value there. */
	public static final float DEST_USE_DEFAULT = -32768f;

	/** Destination types; the ordinal is the type number the engine answers. */
	public enum DestType {
		GOTO
	}

	private long mNativeDest;

	public SPDestination(long dest) {
		mNativeDest = dest;
	}

	public long getType() {
		return nativeDestGetType(mNativeDest);
	}

	public int getGotoPageIndex() {
		return nativeDestGetPageIndex(mNativeDest);
	}

	/** The target rectangle in user space; open coordinates are DEST_USE_DEFAULT. */
	public SPRect getGotoPageRect() {
		float[] bds = new float[4];
		nativeDestGetRect(mNativeDest, bds);
		return new SPRect(bds[0], bds[1], bds[2], bds[3]);
	}

	public native long nativeDestGetType(long dest);

	public native int nativeDestGetPageIndex(long dest);

	public native long nativeDestGetRect(long dest, float[] rect);
}
