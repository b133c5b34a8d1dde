package com.sydanor.pdf.core;

/**
 * Annotation class. Provides a wrapper to the annotation native handle.
 */
public class SPAnnotation {
	/**
	 * Set to 0 by delete. Later calls still pass that 0 to native code.
	 */
	private long mNativeAnnot;
	private SPPage mPage;

	/**
	 * Passed to native code by ordinal (STANDARD 0, SIG 1), so reordering the constants changes
	 * the values sent.
	 */
	public enum Appearance_Type {
		STANDARD, SIG
	}

	/**
	 * Passed by ordinal (JPEG 0, PNG 1); the constant order is significant.
	 */
	public enum Image_Type {
		JPEG, PNG,
	}

	/**
	 * The page supplies coordinate transforms and the document handle, so it must stay usable as
	 * long as this annotation is.
	 */
	public SPAnnotation(long annotHandle, SPPage page) {
		mNativeAnnot = annotHandle;
		mPage = page;
	}

	/**
	 * Get subtype.
	 * 
	 * @return
	 */
	public String getSubtype() {
		return nativeAnnotSubtype(mNativeAnnot);
	}

	/**
	 * Get outlined type number of the present annotation.
	 * 
	 * @return
	 */
	public long getType() {
		return nativeAnnotType(mNativeAnnot);
	}

	/**
	 * 得到批注所在的页码
	 * 
	 * @return page index
	 */
	public int getPageIndex() {
		return mPage.getIndex();
	}

	/**
	 * Get next annotation.
	 * 
	 * @return
	 */
	public SPAnnotation getNext() {
		// A native result of 0 ends the chain. The next annotation shares this annotation's page.
		long annot = nativeAnnotNext(mNativeAnnot);
		SPAnnotation nextAnnot = null;
		if (annot != 0)
			nextAnnot = new SPAnnotation(annot, mPage);

		return nextAnnot;
	}

	public int getFlags() {
		return nativeAnnotFlags(mNativeAnnot);
	}

	/**
	 * 获取批注所所矩形区域
	 * 
	 * @return 批注矩形
	 */
	public SPRect getRect() {
		// Native code fills page-space values; they are converted to user space in place before
		// building the rectangle.
		float[] rect = new float[4];
		nativeAnnotRect(mNativeAnnot, rect);
		mPage.transformPageToUser(rect);
		return new SPRect(rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Get unique name.
	 * 
	 * @return
	 */
	public String getUniqueName() {
		return nativeAnnotUniqueName(mNativeAnnot);
	}

	/**
	 * Get contents.
	 * 
	 * @return
	 */
	public String getContents() {
		return nativeAnnotContents(mNativeAnnot);
	}

	/**
	 * Get annotation title.
	 * 
	 * @return
	 */
	public String getTitle() {
		return nativeAnnotTitle(mNativeAnnot);
	}

	/**
	 * Get annotation subject.
	 * 
	 * @return
	 */
	public String getSubject() {
		return nativeAnnotSubject(mNativeAnnot);
	}

	/**
	 * Set annotation rectangle.
	 * 
	 * @param rect
	 * @return
	 */
	public long setRect(float rect[]) {
		// The caller's array is converted to page space in place, so afterwards it no longer holds
		// user coordinates.
		mPage.transformUserToPage(rect);
		return nativeAnnotSetRect(mNativeAnnot, rect);
	}

	/**
	 * Set annotation blend mode.
	 * 
	 * @param mode
	 * @return
	 */
	public long setBlendMode(String mode) {
		return nativeAnnotSetBlendMode(mNativeAnnot, mode);
	}

	public long setRotation(long rotate) {
		return nativeAnnotSetRotation(mNativeAnnot, rotate);
	}

	/**
	 * Delete an annotation.
	 */
	public void delete() {
		nativeAnnotDelete(mNativeAnnot);
		// Cleared so the wrapper no longer holds the deleted native handle.
		mNativeAnnot = 0;
	}

	public void setFlags(int f) {
		nativeAnnotSetFlags(mNativeAnnot, f);
	}

	public boolean isVisible() {
		int flags = nativeAnnotFlags(mNativeAnnot);
		// Visible unless the Invisible (1) or Hidden (2) flag bit is set; other bits leave the
		// result unchanged.
		if ((flags & 3) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 设置批注的 ap流
	 * 
	 * @param apType
	 *            ap流类型（STANDARD 或 SIG）
	 * @param imgType
	 *            图片类型（JPEG 或 PNG）
	 * @param pathOrName
	 *            图片路径或者图片名称
	 */
	public long setImageAppearance(Appearance_Type apType, Image_Type imgType,
			String pathOrName) {
		// The enums go over as ordinals, and the document handle comes from the owning page.
		return nativeAnnotSetImageAppearance(mPage.getDocumentHandle(),
				mNativeAnnot, apType.ordinal(), imgType.ordinal(), pathOrName);
	}

	public boolean isReadOnly() {
		int flags = nativeAnnotFlags(mNativeAnnot);
		// 0x40 is the PDF annotation ReadOnly flag.
		if ((flags & 0x40) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Set annotation read only status.
	 * 
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly) {
		// Read-modify-write keeps the other flag bits. For example, 0x44 with readOnly false
		// becomes 0x04.
		int flags = nativeAnnotFlags(mNativeAnnot);
		if (readOnly) {
			flags |= 0x40;
		} else {
			flags &= ~0x40;
		}
		nativeAnnotSetFlags(mNativeAnnot, flags);
	}

	/**
	 * Get annotation created date.
	 * 
	 * @return
	 */
	public String getCreationDate() {
		return nativeAnnotCreationDate(mNativeAnnot);
	}

	/**
	 * Get annotation modified date.
	 * 
	 * @return
	 */
	public String getModifiedDate() {
		return nativeAnnotModifiedDate(mNativeAnnot);
	}

	/**
	 * Set contents.
	 * 
	 * @param contents
	 * @return
	 */
	public long setContents(String contents) {
		return nativeAnnotSetContents(mNativeAnnot, contents);
	}

	/**
	 * Set transparency.
	 * 
	 * @param val
	 * @return
	 */
	public long setTransparency(float val) {
		return nativeAnnotSetTransparency(mNativeAnnot, val);
	}

	/**
	 * Set annotation color.
	 * 
	 * @param c
	 * @return
	 */
	public long setColor(float c[]) {
		return nativeAnnotSetColor(mNativeAnnot, c);
	}

	/**
	 * Set border width.
	 * 
	 * @param w
	 * @return
	 */
	public long setBorderWidth(float w) {
		return nativeAnnotBorderWidth(mNativeAnnot, w);
	}

	/**
	 * Set the annotation's InkList.
	 * 
	 * @param inkList
	 * @param counts
	 * @param ncount
	 * @return
	 */
	public long setInkList(float[][] inkList, int[] counts, int ncount) {
		// ncount and counts are passed through unchecked; native code relies on them matching
		// inkList.
		return nativeAnnotSetInkList(mNativeAnnot, inkList, counts, ncount);
	}

	/**
	 * Re-update present annotation appearance(ap).
	 * 
	 * @return
	 */
	public long updateAppearance() {
		return nativeAnnotUpdateAppearance(mNativeAnnot);
	}

	/**
	 * Set present appearance.
	 * 
	 * @param apType
	 * @param width
	 * @param height
	 * @param data
	 * @return
	 */
	public long setFormAppearance(Appearance_Type apType, float width,
			float height, byte[] data) {
		// Same ordinal encoding of apType as setImageAppearance.
		return nativeAnnotSetFormAppearance(mPage.getDocumentHandle(),
				mNativeAnnot, apType.ordinal(), width, height, data);
	}

	public SPField getAssociatedField() {
		long field = nativeAnnotGetField(mNativeAnnot);
		SPField fd = null;
		// Returns null when there is no field. Each call builds a new wrapper.
		if (field != 0)
			fd = new SPField(field);
		return fd;
	}

	public long setFormApByAbsoluteCoordinate(float llx, float lly, float urx,
			float ury, byte[] data) {
		// Coordinates go through as given, with no user-to-page transform, unlike setRect.
		return nativeAnnotSetFormApAbsoluteCoordinate(mNativeAnnot, llx, lly,
				urx, ury, data);
	}

	/**
	 * <p>
	 * 对指定的注释进行设置文本字体颜色。
	 * </p>
	 */
	public long setFontColor(float r, float g, float b) {
		return nativeAnnotSetFontColor(mNativeAnnot, r, g, b);
	}

	/**
	 * <p>
	 * 对指定的注释进行设置文本字体大小。
	 * </p>
	 */
	public long setFontSize(float fontsize) {
		return nativeAnnotSetFontSize(mNativeAnnot, fontsize);
	}

	public float getFontSize() {
		return nativeAnnotGetFontSize(mNativeAnnot);
	}

	public int getFontColor() {
		return nativeAnnotGetFontColor(mNativeAnnot);
	}

	public void setTitle(String title) {
		nativeAnnotSetTitle(mNativeAnnot, title);
	}

	/**
	 * Save the annotation to a png image.
	 * 
	 * @param dpi
	 * @param filepath
	 *            png format image file path
	 * @return
	 */
	public long saveToPNG(float dpi, String filepath) {
		// The image is rendered against the page's media box.
		SPRect bounds = mPage.getBounds(SPBoxEnum.MEDIA);
		return nativeAnnotSaveToPNG(mNativeAnnot, dpi, filepath, bounds.llx,
				bounds.lly, bounds.urx, bounds.ury);
	}

	/*------------------------- native interface --------------------------*/
	/**
	 * Use native method to get annotation subtype.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native String nativeAnnotSubtype(long annotHandle);

	/**
	 * Use native method to get annotation type.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native long nativeAnnotType(long annotHandle);

	/**
	 * Use native method to get next annotation.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native long nativeAnnotNext(long annotHandle);

	public native int nativeAnnotFlags(long annotHandle);

	/**
	 * Use native method to get annotation rect.
	 * 
	 * @param annotHandle
	 * @param rect
	 * @return
	 */
	public native long nativeAnnotRect(long annotHandle, float[] rect);

	/**
	 * Use native method to get unique name.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native String nativeAnnotUniqueName(long annotHandle);

	/**
	 * Use native method to get annotation contents.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native String nativeAnnotContents(long annotHandle);

	/**
	 * Use native method to get annotation title.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native String nativeAnnotTitle(long annotHandle);

	/**
	 * Use native method to get annotation subject.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native String nativeAnnotSubject(long annotHandle);

	/**
	 * Use native method to set annotation rectangle.
	 * 
	 * @param annotHandle
	 * @param rect
	 * @return
	 */
	public native long nativeAnnotSetRect(long annotHandle, float[] rect);

	/**
	 * Use native method to set annotation blend mode.
	 * 
	 * @param annotHandle
	 * @param mode
	 * @return
	 */
	public native long nativeAnnotSetBlendMode(long annotHandle, String mode);

	/**
	 * 设置矩形相对于正方向得旋转角度
	 * 
	 * @param annotHandle
	 * @param rotate
	 * @return
	 */
	public native long nativeAnnotSetRotation(long annotHandle, long rotate);

	/**
	 * Use native method to delete annotation.
	 * 
	 * @param annotHandle
	 */
	public native long nativeAnnotDelete(long annotHandle);

	public native long nativeAnnotSetFlags(long annotHandle, int flags);

	/**
	 * Use native method to get annotation created date.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native String nativeAnnotCreationDate(long annotHandle);

	/**
	 * Use native method to get annotation modifies date.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native String nativeAnnotModifiedDate(long annotHandle);

	/**
	 * Use native method to set annotation content.
	 * 
	 * @param annotHandle
	 * @param contents
	 * @return
	 */
	public native long nativeAnnotSetContents(long annotHandle,
			String contents);

	/**
	 * Use native method to set annotation transparency.
	 * 
	 * @param annotHandle
	 * @param val
	 * @return
	 */
	public native long nativeAnnotSetTransparency(long annotHandle, float val);

	/**
	 * Use native method to set annotation color.
	 * 
	 * @param annotHandle
	 * @param c
	 * @return
	 */
	public native long nativeAnnotSetColor(long annotHandle, float c[]);

	/**
	 * Use native method to set annotation border width.
	 * 
	 * @param annotHandle
	 * @param w
	 * @return
	 */
	public native long nativeAnnotBorderWidth(long annotHandle, float w);

	/**
	 * Use native method to set the annotation's inklist.
	 * 
	 * @param annotHandle
	 * @param inkList
	 * @param counts
	 * @param ncount
	 * @return
	 */
	public native long nativeAnnotSetInkList(long annotHandle,
			float[][] inkList, int[] counts, int ncount);

	/**
	 * Use native method to re-update annotation's present appearance.
	 * 
	 * @param annotHandle
	 * @return
	 */
	public native long nativeAnnotUpdateAppearance(long annotHandle);

	/**
	 * Use native method to set annotation present appearance.
	 * 
	 * @param docHandle
	 * @param annotHandle
	 * @param apType
	 * @param width
	 * @param height
	 * @param data
	 * @return
	 */
	public native long nativeAnnotSetFormAppearance(long docHandle,
			long annotHandle, int apType, float width, float height, byte[] data);

	public native long nativeAnnotGetField(long annotHandle);

	public native long nativeAnnotSetFontColor(long annotHandle, float r,
			float g, float b);

	public native long nativeAnnotSetFontSize(long annotHandle, float fontSize);

	public native float nativeAnnotGetFontSize(long annotHandle);

	public native int nativeAnnotGetFontColor(long annotHandle);

	public native int nativeAnnotSaveToPNG(long annotHandle, float dpi,
			String filepath, float llx, float lly, float urx, float ury);

	public native long nativeAnnotSetImageAppearance(long docHandle,
			long annotHandle, int apType, int imgType, String value);

	public native long nativeAnnotSetFormApAbsoluteCoordinate(
			long annotHandle, float llx, float lly, float urx, float ury,
			byte[] data);

	public native long nativeAnnotSetTitle(long annotHandle, String title);
}
