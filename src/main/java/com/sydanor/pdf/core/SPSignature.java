/*
 * Holds a native signature handle and the handle of its owning field. signSave signs and writes to
 * newPath, with the key read from a file path or from bytes, and signVerify passes both handles
 * with a certificate file.
 */
package com.sydanor.pdf.core;

public final class SPSignature {


	private String mCommonName;

	private long mNativeSig;
	private long mNativeField;
	public SPSignature(long field, long signature) {
		mNativeSig = signature;
		mNativeField = field;
	}

	/**
	 * Zeroes the handle, so a second call makes no native call.
	 */
	public void free() {
		if (mNativeSig != 0)
			nativeSigFree(mNativeSig);
		mNativeSig = 0;
	}

	public String getVerifiedCertCN() {

		return mCommonName;
	}
	
	public long setName(String name){
		return nativeSigSetName(mNativeSig, name);
	}
	
	/**
	 * The key comes from a file path; the overload below takes key bytes instead.
	 */
	public long signSave(String newPath, String keyFile, String keyPwd) {
		return nativeSigSaveByFile(mNativeSig, newPath, keyFile, keyPwd);
	}

	public long signSave(String newPath, byte[] keyBytes, String keyPwd) {
		return nativeSigSaveByMem(mNativeSig, newPath, keyBytes, keyPwd);
	}

	/**
	 * Unlike the other calls, this one also needs the field handle.
	 */
	public long signVerify(String certFile) {
		return nativeSigVerify(mNativeField,mNativeSig, certFile);
	}
	
	public String getSubFilter(){
		return nativeSigGetSubFilter(mNativeSig);
	}
	public native String nativeSigGetSubFilter(long sig);
	
	
	public native long nativeSigFree(long sig);

	public native long nativeSigSaveByFile(long sig, String newPath, String keyFile, String keyPwd);

	public native long nativeSigSaveByMem(long sig, String newPath, byte[] keyBytes, String keyPwd);

	public native long nativeSigVerify(long field,long sig, String certFile);
	
	public native long nativeSigSetName(long sig,String name);

}
