/*
 * Wraps a native document handle to count signatures, create form fields and walk the field chain
 * from its root. The walks group field rectangles by page index into TreeMaps, so the keys come
 * out in ascending page order. Rectangles of signature fields with no signature go into the
 * mUnsignedField cache, which getUnsignedFieldsRects and getFieldsRects both rebuild.
 */
package com.sydanor.pdf.core;

import java.util.ArrayList;
import java.util.TreeMap;

public final class SPFields {
	private long mNativeDoc;

	public  SPFields(long nativeDoc) {
		mNativeDoc = nativeDoc;
	}

	public int getSigFlags() {
			return nativeFieldsSigFlags(mNativeDoc);
	}

	public SPField getRootField() {

		long nativeField = nativeFieldsLoad(mNativeDoc);
		return nativeField != 0 ? new SPField(nativeField) : null;
	}

	/**
	 * Passes the enum ordinal, so FieldType order must match native numbering: PUSH_BTN is 0,
	 * SIGNATURE 6, UNKNOWN 7.
	 */
	public SPField createFormField(FieldType type) {

		long nativeField = nativeFieldsCreate(mNativeDoc, type.ordinal());
		return nativeField != 0 ? new SPField(nativeField) : null;
	}

	public long getSignatureCount() {
		return  nativeFieldsSignatureCount(mNativeDoc);
	}
	
	/**
	 * Page index to rectangles of unsigned signature fields; the same map object is returned every
	 * time.
	 */
	private TreeMap<Integer,ArrayList<SPRect>>  mUnsignedField = new TreeMap<Integer,ArrayList<SPRect>>();
	
	/**
	 * With reLoad false it returns the cache as it stands, which stays empty until one of the
	 * walks has run.
	 */
	public TreeMap<Integer,ArrayList<SPRect>> getUnsignedFieldsRects(boolean reLoad){
           if(reLoad){
               mUnsignedField.clear();
   			SPField field = getRootField();
   			SPSignature  sign =null;
   			while (field != null) {
   				if (field.getType() == SPFields.FieldType.SIGNATURE.ordinal()) {
   					sign = field.getSignature();
   					// A null signature counts as unsigned; e.g. two such fields on page 2 give {2:
   					// [r1, r2]}.
   					if(sign == null){
   						int index =field.getPageIndex();
   						
   						if(mUnsignedField.containsKey(index)){
   							ArrayList<SPRect> rcs = mUnsignedField.get(index);
   							rcs.add(field.getRect());
   						}else{
   							ArrayList<SPRect> rcs = new ArrayList<SPRect>();
   							rcs.add(field.getRect());
   							mUnsignedField.put(field.getPageIndex(), rcs);
   						}
   					}		
   				}
   				field = field.getNext();
   			}
           }		
		return mUnsignedField;
	}
	
	/**
	 * Collects rectangles of fields that are neither signatures nor read-only into a new map, and
	 * as a side effect refills the unsigned-signature cache.
	 */
	public TreeMap<Integer,ArrayList<SPRect>> getFieldsRects(){
		TreeMap<Integer,ArrayList<SPRect>> map = new TreeMap<Integer,ArrayList<SPRect>>();
		// The walk below rebuilds the cached unsigned map too, so it starts empty.
		mUnsignedField.clear();
		SPField field = getRootField();
        SPSignature  sign =null;
		while (field != null) {
			if (field.getType() != SPFields.FieldType.SIGNATURE.ordinal()) {
				if(field.isReadOnly()) {
					// Advance before continue, or the loop would test the same field forever.
					field = field.getNext();
					continue;
				}
				else{
					
					int index = field.getPageIndex();
					
					if(map.containsKey(index)){
						ArrayList<SPRect> rcs = map.get(index);
						rcs.add(field.getRect());
					}else{
						ArrayList<SPRect> rcs = new ArrayList<SPRect>();
						rcs.add(field.getRect());
						map.put(field.getPageIndex(), rcs);
					}
				}	
			}else{
				sign = field.getSignature();
				if(sign == null){
					int index =field.getPageIndex();
					
					if(mUnsignedField.containsKey(index)){
						ArrayList<SPRect> rcs = mUnsignedField.get(index);
						rcs.add(field.getRect());
					}else{
						ArrayList<SPRect> rcs = new ArrayList<SPRect>();
						rcs.add(field.getRect());
						mUnsignedField.put(field.getPageIndex(), rcs);
					}
				}
				
			}
			
			field = field.getNext();
			
			
		}
		
		return map;
	}
	
	public native int nativeFieldsSigFlags(long document);

	public native long nativeFieldsLoad(long document);

	public native long nativeFieldsCreate(long document, int type);

	public native long nativeFieldsSignatureCount(long document);

	/**
	 * Ordinals are sent to native code and compared with getType, so do not reorder.
	 */
	public enum FieldType {
		PUSH_BTN, CHECK_BTN, RADIO_BTN, TEXT, COMBOX, LISTBOX, SIGNATURE,UNKNOWN
	};
}
