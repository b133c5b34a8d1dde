/*
 * Wraps a native form-field handle and forwards it, unchanged, to a native call in every accessor
 * and setter. Fields form a chain that callers walk with getNext, starting from the root that
 * SPFields hands out, until it returns null. Flag setters read the current flags, OR in one bit
 * and write them back, so other bits survive. Widget info is fetched once and then cached in a
 * public field.
 */
package com.sydanor.pdf.core;

public final class SPField {
	/**
	 * Native handle; delete sets it to 0, and any method called afterwards still passes that 0 to
	 * native code.
	 */
	private long mNativeField;

	public  SPField(long nativeField) {
		mNativeField = nativeField;
	}

	public long getHandle() {
		return mNativeField;
	}
	/**
	 * Frees the native field and then zeroes the handle, so getHandle returns 0 from then on.
	 */
	public void delete() {

		nativeFieldDelete(mNativeField);
		mNativeField = 0;
	}

	/**
	 * Each call wraps a fresh SPField, so two calls give distinct Java objects over the same
	 * handle; null marks the end of the chain.
	 */
	public SPField getNext() {
		long nativeField = nativeFieldNext(mNativeField);
		return nativeField != 0 ? new SPField(nativeField) : null;
	}

	public int getFlags() {
		return nativeFieldGetFlags(mNativeField);
	}
	

	/**
	 * Native code fills four floats, which go to the SPRect constructor in the same order.
	 */
	public SPRect getRect() {
		float[] bds = new float[4];
		nativeFieldGetRect(mNativeField, bds);
		return new SPRect(bds[0], bds[1], bds[2], bds[3]);
	}

	
	/**
	 * SPFields compares this to FieldType ordinals, e.g. 6 for SIGNATURE.
	 */
	public long getType() {

		return nativeFieldGetType(mNativeField);
	}

	public String getName() {

		return nativeFieldGetName(mNativeField);
	}
	
	public String getAlternateName() {

		return nativeFieldGetAlternateName(mNativeField);
	}
	
	public String getMappingName() {

		return nativeFieldGetMappintName(mNativeField);
	}

	public String getValue() {

		return nativeFieldGetValue(mNativeField);
	}
	
	public long setValue(String value) {
		return nativeFieldSetValue(mNativeField,value);
	}

	/**
	 * The signature keeps the field handle too, because its verify call needs both.
	 */
	public SPSignature createSignature() {
		long signature = nativeFieldCreateSig(mNativeField);
		return signature != 0 ? new SPSignature(mNativeField, signature) : null;
	}
	
	public long setName(String name) {
		return nativeFieldSetName(mNativeField, name);
	}
	
	public SPSignature getSignature() {
		long signature = nativeFieldGetSignature(mNativeField);
		return signature != 0 ? new SPSignature(mNativeField, signature) : null;
	}

	public int getPageIndex() {
		return nativeFieldGetPageIndex(mNativeField);
	}
	
	/**
	 * Tests bit 0 only, e.g. flags 0x1001 & 1 == 1 gives true.
	 */
	public boolean isReadOnly(){
		final int Ff_ReadOnly = 1;
		int Ff = nativeFieldGetFlags(mNativeField);
		return ((Ff&Ff_ReadOnly)==1);
	}
	
	public void checkButtonState() {
		nativeFieldCheckBtn(mNativeField);
	}
	
	public long clearSignature(){
		return nativeFieldClearSignature(mNativeField);
	}
	
	/**
	 * Returns null, not an empty array, when the native count is 0 or negative; otherwise it makes
	 * one native call per option index.
	 */
	public String[] getComboxContent(){
		int strLen = nativeFieldGetOptLen(mNativeField);
		String strArray[]=null;
		if(strLen > 0){
			strArray = new String[strLen];
			for(int i =0; i< strLen; i++){
				strArray[i] = nativeFieldGetOptString(mNativeField,i);
			}
		}
		
		return strArray;
	}
	
	public SPFieldInfo mInfo;
	/**
	 * Fills mInfo on the first call only; later native changes are not seen unless mInfo is reset
	 * to null.
	 */
	public SPFieldInfo getFieldInfo(){
		if(mInfo == null){
			mInfo = new SPFieldInfo();
			nativeFieldGetWidgetInfo(mNativeField,mInfo);
		}
		return mInfo;
	}
	
	/**
	 * OR keeps the other bits, e.g. 0x1000 becomes 0x1001; nothing here clears the bit again.
	 */
	public void setReadOnly(){
		final int Ff_ReadOnly = 1;
		int Ff = nativeFieldGetFlags(mNativeField);
		nativeFieldSetFlags(mNativeField,Ff|Ff_ReadOnly);
	}
	
	public String getDefaultAppearance(){
		return nativeFieldGetDA(mNativeField);
	}
	
	public void setDefaultAppearance(String da){
		nativeFieldSetDA(mNativeField,da);
	}

	public void setMulitiline(){
		// Bit 12, i.e. 4096.
		final int Ff_Multiline = 1<<12;
		int Ff = nativeFieldGetFlags(mNativeField);
		nativeFieldSetFlags(mNativeField,Ff|Ff_Multiline);
	}
	
	public boolean isMulitiline(){
		final int Ff_Multiline = 1<<12;
		int Ff = nativeFieldGetFlags(mNativeField);
		return ((Ff&Ff_Multiline)!=0);
	}
	
	
	public native String nativeFieldGetDA(long field);
	public native long nativeFieldSetDA(long field,String da);
	public native long nativeFieldSetFlags(long field,int flag);
	public native long nativeFieldGetWidgetInfo(long field, SPFieldInfo info);
	public native String nativeFieldGetOptString(long field,int optIndex);
	public native int nativeFieldGetOptLen(long field);
	public native long nativeFieldClearSignature(long field);
	public native long nativeFieldDelete(long field);

	public native long nativeFieldNext(long field);

	public native int nativeFieldGetFlags(long field);
	public native long nativeFieldGetRect(long field, float[] rect);

	public native long nativeFieldGetType(long field);

	public native String nativeFieldGetName(long field);
	
	public native String nativeFieldGetAlternateName(long field);
	
	public native String nativeFieldGetMappintName(long field);
	
	
	
	public native String nativeFieldGetValue(long field);
	public native long nativeFieldSetValue(long field,String value);

	public native long nativeFieldCreateSig(long field);

	public native long nativeFieldSetName(long field, String name);
	public native long nativeFieldGetSignature(long field);
	public native int nativeFieldGetPageIndex(long field);
	public native long nativeFieldCheckBtn(long field);

}
