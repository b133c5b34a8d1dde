/*
 * Stand-in for the native PDF engine's JNI bridge (libistylepdfengine-jni): the engine itself
 * can't be had. Each JNI function forwards the native method of the same name of a
 * com.sydanor.pdf.core class to the static method pdfengine.Engine.NAME(Object self, args...),
 * which does the work in Java with Apache PDFBox. FindClass resolves through the class loader
 * of the calling class, so the forward also works inside Robolectric's sandbox.
 */
#include <jni.h>

#define UNPAREN(...) __VA_ARGS__
#define FORWARD(TYPE, CALL, CLASS, NAME, SIG, PARAMS, ARGS)                                     \
    JNIEXPORT TYPE JNICALL Java_com_sydanor_pdf_core_##CLASS##_##NAME(JNIEnv *env,            \
                                                                     jobject self UNPAREN PARAMS) { \
        jclass engine = (*env)->FindClass(env, "pdfengine/Engine");                         \
        if (engine == NULL) return (TYPE) 0;                                                   \
        jmethodID method = (*env)->GetStaticMethodID(env, engine, #NAME, "(Ljava/lang/Object;" SIG); \
        if (method == NULL) return (TYPE) 0;                                                   \
        return (*env)->CallStatic##CALL##Method(env, engine, method, self UNPAREN ARGS);       \
    }

#define STR "Ljava/lang/String;"

/* SPDocument */
FORWARD(jlong, Long, SPDocument, nativeDocumentOpen, STR ")J", (, jstring a), (, a))
FORWARD(jlong, Long, SPDocument, nativeDocumentClose, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPDocument, nativeDocumentAuthenticate, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jlong, Long, SPDocument, nativeDocumentRenderPageToBitmap, "JJF[ILandroid/graphics/Bitmap;)J",
        (, jlong a, jlong b, jfloat c, jintArray d, jobject e), (, a, b, c, d, e))
FORWARD(jlong, Long, SPDocument, nativeDocumentModified, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPDocument, nativeDocumentSave, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPDocument, nativeDocumentSaveAs, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jlong, Long, SPDocument, nativeDocumentRefreshPage, "JJZ)J", (, jlong a, jlong b, jboolean c), (, a, b, c))
FORWARD(jlong, Long, SPDocument, nativeDocumentInsertBlankPage, "JFFII)J",
        (, jlong a, jfloat b, jfloat c, jint d, jint e), (, a, b, c, d, e))
FORWARD(jlong, Long, SPDocument, nativeDocumentGetPageBounds, "JJJ[F)J",
        (, jlong a, jlong b, jlong c, jfloatArray d), (, a, b, c, d))
FORWARD(jlong, Long, SPDocument, nativeDocumentGetPageRotate, "JJ)J", (, jlong a, jlong b), (, a, b))

/* SPPages */
FORWARD(jlong, Long, SPPages, nativePagesCount, "J)J", (, jlong a), (, a))

/* SPPage */
FORWARD(jlong, Long, SPPage, nativePageLoad, "JJ)J", (, jlong a, jlong b), (, a, b))
FORWARD(jlong, Long, SPPage, nativePageFree, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPPage, nativePageBounds, "JJ[F)J", (, jlong a, jlong b, jfloatArray c), (, a, b, c))
FORWARD(jlong, Long, SPPage, nativePageRotation, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPPage, nativePageTransformUser, "JI[F)J", (, jlong a, jint b, jfloatArray c), (, a, b, c))
FORWARD(jlong, Long, SPPage, nativePageTransformUserPt, "JI[F)J", (, jlong a, jint b, jfloatArray c), (, a, b, c))
FORWARD(jlong, Long, SPPage, nativePageTransformDevPt, "JFJI[F)J",
        (, jlong a, jfloat b, jlong c, jint d, jfloatArray e), (, a, b, c, d, e))
FORWARD(jlong, Long, SPPage, nativePageAddAnnotation, "JJ)J", (, jlong a, jlong b), (, a, b))
FORWARD(jlong, Long, SPPage, nativePageIsOverlapAnnot, "JFF)J", (, jlong a, jfloat b, jfloat c), (, a, b, c))
FORWARD(jlong, Long, SPPage, nativePageLoadText, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPPage, nativePageFreeText, "JJJ)J", (, jlong a, jlong b, jlong c), (, a, b, c))
FORWARD(jlong, Long, SPPage, nativePageSearchFirst, "JJ" STR "ZZ)J",
        (, jlong a, jlong b, jstring c, jboolean d, jboolean e), (, a, b, c, d, e))
FORWARD(jlong, Long, SPPage, nativePageSearchNext, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPPage, nativePageSearchResultRect, "JJJ[F)J",
        (, jlong a, jlong b, jlong c, jfloatArray d), (, a, b, c, d))

/* SPAnnotation */
FORWARD(jstring, Object, SPAnnotation, nativeAnnotSubtype, "J)" STR, (, jlong a), (, a))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotType, "J)J", (, jlong a), (, a))
FORWARD(jint, Int, SPAnnotation, nativeAnnotFlags, "J)I", (, jlong a), (, a))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetFlags, "JI)J", (, jlong a, jint b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotRect, "J[F)J", (, jlong a, jfloatArray b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetRect, "J[F)J", (, jlong a, jfloatArray b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetBlendMode, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotDelete, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetImageAppearance, "JJII" STR ")J",
        (, jlong a, jlong b, jint c, jint d, jstring e), (, a, b, c, d, e))

/* SPFields, SPField */
FORWARD(jlong, Long, SPFields, nativeFieldsLoad, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPField, nativeFieldNext, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPField, nativeFieldGetType, "J)J", (, jlong a), (, a))
FORWARD(jint, Int, SPField, nativeFieldGetFlags, "J)I", (, jlong a), (, a))
FORWARD(jlong, Long, SPField, nativeFieldGetRect, "J[F)J", (, jlong a, jfloatArray b), (, a, b))
FORWARD(jint, Int, SPField, nativeFieldGetPageIndex, "J)I", (, jlong a), (, a))
FORWARD(jlong, Long, SPField, nativeFieldGetSignature, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotNext, "J)J", (, jlong a), (, a))
FORWARD(jstring, Object, SPAnnotation, nativeAnnotContents, "J)" STR, (, jlong a), (, a))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetContents, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetTitle, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetRotation, "JJ)J", (, jlong a, jlong b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotBorderWidth, "JF)J", (, jlong a, jfloat b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetColor, "J[F)J", (, jlong a, jfloatArray b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetTransparency, "JF)J", (, jlong a, jfloat b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetFontSize, "JF)J", (, jlong a, jfloat b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetFontColor, "JFFF)J", (, jlong a, jfloat b, jfloat c, jfloat d),
        (, a, b, c, d))
FORWARD(jfloat, Float, SPAnnotation, nativeAnnotGetFontSize, "J)F", (, jlong a), (, a))
FORWARD(jint, Int, SPAnnotation, nativeAnnotGetFontColor, "J)I", (, jlong a), (, a))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetInkList, "J[[F[II)J", (, jlong a, jobjectArray b, jintArray c, jint d),
        (, a, b, c, d))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetFormApAbsoluteCoordinate, "JFFFF[B)J",
        (, jlong a, jfloat b, jfloat c, jfloat d, jfloat e, jbyteArray f), (, a, b, c, d, e, f))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotSetFormAppearance, "JJIFF[B)J",
        (, jlong a, jlong b, jint c, jfloat d, jfloat e, jbyteArray f), (, a, b, c, d, e, f))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotUpdateAppearance, "J)J", (, jlong a), (, a))

/* certificates, signatures, form fields, bookmarks */
FORWARD(jstring, Object, SPDocument, nativeDocumentVerifyPfxBytePwd, "[B" STR ")" STR, (, jbyteArray a, jstring b), (, a, b))
FORWARD(jlong, Long, SPFields, nativeFieldsSignatureCount, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPFields, nativeFieldsCreate, "JI)J", (, jlong a, jint b), (, a, b))
FORWARD(jlong, Long, SPField, nativeFieldSetName, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jlong, Long, SPPage, nativePageAddField, "JJ)J", (, jlong a, jlong b), (, a, b))
FORWARD(jlong, Long, SPAnnotation, nativeAnnotGetField, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPField, nativeFieldDelete, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPField, nativeFieldCreateSig, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPSignature, nativeSigFree, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPSignature, nativeSigSetName, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jstring, Object, SPSignature, nativeSigGetSubFilter, "J)" STR, (, jlong a), (, a))
FORWARD(jlong, Long, SPSignature, nativeSigSaveByMem, "J" STR "[B" STR ")J",
        (, jlong a, jstring b, jbyteArray c, jstring d), (, a, b, c, d))
FORWARD(jlong, Long, SPSignature, nativeSigVerify, "JJ" STR ")J", (, jlong a, jlong b, jstring c), (, a, b, c))
FORWARD(jstring, Object, SPField, nativeFieldGetValue, "J)" STR, (, jlong a), (, a))
FORWARD(jlong, Long, SPField, nativeFieldSetValue, "J" STR ")J", (, jlong a, jstring b), (, a, b))
FORWARD(jint, Int, SPField, nativeFieldGetOptLen, "J)I", (, jlong a), (, a))
FORWARD(jstring, Object, SPField, nativeFieldGetOptString, "JI)" STR, (, jlong a, jint b), (, a, b))
FORWARD(jlong, Long, SPField, nativeFieldGetWidgetInfo, "JLjava/lang/Object;)J", (, jlong a, jobject b), (, a, b))
FORWARD(jlong, Long, SPDocument, nativeDocumentGetBookmarks, "J)J", (, jlong a), (, a))
FORWARD(jstring, Object, SPBookmark, nativeBookmarkGetTitle, "J)" STR, (, jlong a), (, a))
FORWARD(jlong, Long, SPBookmark, nativeBookmarkGetChild, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPBookmark, nativeBookmarkGetNext, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPBookmark, nativeBookmarkGetDest, "J)J", (, jlong a), (, a))
FORWARD(jlong, Long, SPDestination, nativeDestGetType, "J)J", (, jlong a), (, a))
FORWARD(jint, Int, SPDestination, nativeDestGetPageIndex, "J)I", (, jlong a), (, a))
FORWARD(jlong, Long, SPDestination, nativeDestGetRect, "J[F)J", (, jlong a, jfloatArray b), (, a, b))
