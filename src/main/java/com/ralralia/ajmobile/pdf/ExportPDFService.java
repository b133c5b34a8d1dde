/*
 * Stamps signature, seal and supplementary-photo images onto a PDF passed as a file URI, turns
 * every page into a picture of itself, and copies the result to a dated file whose path is handed
 * back through a static callback. Both onBind and onStart take the path from the intent, call init
 * to open it into mDoc and, when that succeeds, call createPDF. init runs drawView, which calls
 * addQm, addQm2, addQm3, addgz and blimg depending on which image paths in Constant are non-empty;
 * these add stamp annotations to loaded pages, then free and refresh them. createPDF renders pages
 * with getPic, lays each image back over its page with testtopdf, saves, copies with getPDFFile
 * and closes the document. mFilePath and mcb are static, so every instance of the service shares
 * them.
 */
package com.ralralia.ajmobile.pdf;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.sydanor.pdf.SPReaderViews;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPAnnotation.Appearance_Type;
import com.sydanor.pdf.core.SPAnnotation.Image_Type;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.ralralia.ajmobile.Constant;
import com.ralralia.ajmobile.JavaScriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class ExportPDFService extends Service {

	/**
	 * Static, so the path set by one start or bind is what later init and getPDFFile calls read on
	 * any instance; only a file-scheme URI replaces it.
	 */
	private static String mFilePath;// PDF文档路径
	private SPView mView; // 文档呈现视图，就是显示pdf文档的view
	private SPReaderViews mReaderView;
	/**
	 * Non-null only between a successful init and onDestroy; the drawing and export methods use it
	 * without a null check, so they must run inside that window.
	 */
	private SPDocument mDoc; // PDF SDK文档操作类
	Toast toast;
	/**
	 * Receives the exported PDF path in getPDFFile; if it is still null at export time, the path
	 * is only printed.
	 */
	static JavaScriptInterface.myCallback mcb = null;
	/**
	 * Constructing a GetPram is the shown way to set mcb; the object holds nothing itself, and the
	 * latest callback wins for all service instances.
	 */
	public static class GetPram {
		public GetPram(JavaScriptInterface.myCallback mc) {
			System.out.println("-------yang ---- get mcb------");
			mcb = mc;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("---------------yang-----onbind----------");
		Uri uri = intent.getData();
		
		if (uri==null) {
			System.out.println("---------------yang---------------");
			return null;}
		// A URI with another scheme leaves mFilePath unchanged, so init reopens the previously set
		// path (null if none was ever set).
		if (uri.getScheme().equals("file")) {
			mFilePath = uri.getPath();
			paths = mFilePath;
		}
		// A bind may come before any start, so the document is opened here too.
		init();
		if (mDoc != null) {
			createPDF();
		}
		return null;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        System.out.println("---------------yang---onCreate service------------");
        
    }

	@Override
	public void onStart(Intent intent, int startId) {
		 super.onStart(intent, startId);
		System.out.println("---------------yang---onStart service-----------");
		Uri uri = intent.getData();
		
		if (uri==null) {
			System.out.println("---------------yang---onStart service-----------");
			return;
		}
		if (uri.getScheme().equals("file")) {
			mFilePath = uri.getPath();
			paths = mFilePath;
		}
		init();
		System.out.println("---------------yang---init over-----------");
		// init leaves mDoc null when the document could not be opened.
		if (mDoc != null) {
			createPDF();
		} else {
			System.out.println("---------------yang---mDoc=null-----------");
		}

	}
	public String paths;// 存储PDF文档路径
	/**
	 * Precondition: mDoc is open and init has already drawn the annotations; pages are rendered to
	 * images before the first save.
	 */
	public void createPDF() {// 生成PDF文件
		
		String picturePaths = getPic();
		
		System.out.println("-------------yang to pring path:"+paths);
		
		mDoc.save();
		// String.split drops trailing empty strings, so "/sd/save0.png,/sd/save1.png," gives two
		// entries; picture i goes onto page i, which matches only while getPic wrote a file for
		// every page in order.
		String[] pictures = picturePaths.split(",");
		if (pictures.length > 0) {
			for (int i = 0; i < pictures.length; i++) {
				testtopdf(pictures[i], i);
			}
		}
		mDoc.save();
		getPDFFile(mFilePath);
		
		// Calling onDestroy directly only runs its cleanup, closing and clearing mDoc; the service
		// itself is not stopped.
		onDestroy();
	}
	/**
	 * Downloads key from a fixed server folder into a same-named file at the external storage
	 * root, 4096 bytes at a time; the local path is returned even when the download or write
	 * failed.
	 */
	public String getSignatureFile(String key) {
		String path = Environment.getExternalStorageDirectory().getPath() + "/"
				+ key;// 入口文件路径
		String urlPath = "http://203.0.113.217:8080/ajzf_server/list/";
		System.out.println("------------yang print path2:" + path);
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(path);
			URL url = new URL(urlPath + key);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			if (is != null) {
				// 循环读取，直到读完整个网络流
				byte[] cert = new byte[4096];
				int len;
				while ((len = is.read(cert)) != -1) {
					outStream.write(cert, 0, len);
				}
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	/**
	 * 初始化PDF SDK，获取PDF操作句柄，接收文件打开链接
	 */
	public void init() {
		// 获取PDF句柄
		mDoc = new SPDocument();
		// 读取PDF文档
		System.out.println("=-------yang -------mFilePath:----" + mFilePath);
		// The annotations are drawn only when open returns 0. Otherwise mDoc is closed and set to
		// null, so nothing is exported.
		long errorCode = mDoc.open(mFilePath);
		// 判断文档是否读取成功
		if (errorCode == 0) {
			// Annotations are drawn only after a successful open, before createPDF turns the pages
			// into images.
			drawView();
		} else {
			mDoc.close();
			mDoc = null;
		}
	}

	/**
	 * 在PDF上添加签名、公章和补录照片
	 */
	public void drawView() {
		String qm1 = Constant.PICTRUE_QM1;
		String qm2 = Constant.PICTRUE_QM2;
		String qm3 = Constant.PICTRUE_QM3;
		String stamp = Constant.PICTRUE_STAMP;
		
		String picWs1=Constant.PICTRUE_WS1;
		System.out.println("-------yang Constant.PICTRUE_QM1:" + qm1 + "QM2:"
				+ qm2 + "QM3:" + qm3);
		// An empty Constant value means that image is absent; blimg is gated on PICTRUE_WS1 alone
		// and decides itself where PICTRUE_WS2 goes.
		if (!qm1.equals("")) {
			addQm(qm1);
		} 
		if (!qm2.equals("")) {
			addQm2(qm2);
		} 
		if (!qm3.equals("")) {
			addQm3(qm3);
		} 
		if (!stamp.equals("")) {
			addgz(stamp);
		}
		if (!picWs1.equals("")) {
			blimg();
		}
	}

	/**
	 * 延时显示toast
	 */
	private void execToast() {
		// A new Timer is created on each call and shows toast 30 ms later on the Timer's own
		// thread, not the caller's.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				initToast();
			}
		}, 30);
	}

	private void initToast() {
		toast.show();
	}

	/**
	 * Only the first argument is used. It is offered as an application/pdf view to a fixed
	 * external printing activity, and startActivity throws ActivityNotFoundException when that
	 * activity is not installed.
	 */
	public void printPdf(String... parameters) {// 调用第三方打印
		String path = parameters[0];
		System.out.println("---------yang  File  path:" + path);
		File pdf = new File(path);
		ComponentName comp = new ComponentName(
				"com.dynamixsoftware.printershare",
				"com.dynamixsoftware.printershare.ActivityPrintPDF");
		Intent intent = new Intent();
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setType("application/pdf");
		intent.setData(Uri.fromFile(pdf));
		startActivity(intent);
	}

	public String getPic() {
		Bitmap bmBitmap;
		String picpath = "";
		
		int pageCount = (int) mDoc.getPages().getCount(); // 获取总的文档的页数
		
		for (int i = 0; i < pageCount; i++) {// 遍历打印每一页的信息
			SPRect rect = mDoc.getPageBounds(i, SPBoxEnum.MEDIA);// 获取PDF文档的边框
			float dpi = 300F;
			// PDF units are 1/72 inch, so scaling width and height by dpi/72 gives the pixel size:
			// a 595 x 842 point page at 300 dpi becomes about 2479 x 3508 pixels, measured from
			// the lower-left corner.
			rect.urx = (rect.llx + rect.width() * dpi / 72);
			rect.ury = (rect.lly + rect.height() * dpi / 72);
			bmBitmap = mDoc.renderPageToBitmap(i, dpi,
					new Rect((int) rect.llx, (int) rect.lly, (int) rect.urx,
							(int) rect.ury));
			// 文档转图片
			if (bmBitmap != null) {
				// Files are named save<i>.png at the external storage root and overwritten on each
				// export; a null render or a file that cannot be opened leaves that page out of
				// the list.
				String path = Environment.getExternalStorageDirectory()
						.getPath() + "/save" + i + ".png";
				FileOutputStream out;
				try {
					out = new FileOutputStream(path);
					// PNG is lossless, so the quality value 90 is ignored.
					bmBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					
					// Each path is followed by a comma, so a non-empty result always ends with
					// one.
					picpath = picpath + path + ",";
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bmBitmap.recycle();
			}
		}
		return picpath;
	}

	// 将页面图片作为图章铺满对应页
	public void testtopdf(String photoPath, int pageIndex) {

		ExifInterface exifInterface = null;

		// 判断照片是否有旋转
		try {
			exifInterface = new ExifInterface(photoPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int orientation = exifInterface.getAttributeInt(
				ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		int rotate = 0;
		// Only the three pure-rotation EXIF values turn the image; normal, mirrored, transposed or
		// missing orientation keep rotate at 0.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90: {// 顺时针旋转90
			rotate = 90;
		}
			break;

		case ExifInterface.ORIENTATION_ROTATE_180: {// 顺时针旋转180
			rotate = 180;
		}
			break;

		case ExifInterface.ORIENTATION_ROTATE_270: {// 顺时针旋转270
			rotate = 270;

		}
			break;
		}
		Bitmap jpgImg = BitmapFactory.decodeFile(photoPath);
		
		if (rotate > 0) {
			Matrix matrix = new Matrix();
			// The rotated bitmap overwrites photoPath as PNG because the annotation reads the
			// image from the path, not from the bitmap; rotating by 90 or 270 swaps width and
			// height.
			matrix.postRotate(rotate);
			Bitmap resizedBitmap = Bitmap.createBitmap(jpgImg, 0, 0,
					jpgImg.getWidth(), jpgImg.getHeight(), matrix, true);
			jpgImg.recycle();
			jpgImg = resizedBitmap;

			FileOutputStream out;
			try {
				out = new FileOutputStream(photoPath);
				jpgImg.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		float w = jpgImg.getWidth();
		float h = jpgImg.getHeight();
		jpgImg.recycle();

		float xscale = w / 559.0F;
		float yscale = h / 806.0F;
		float scale = Math.max(xscale, yscale);
		float fitWidth = w / scale;
		float fitHeight = h / scale;
		SPPage page = mDoc.getPages().getPage(pageIndex);
		page.load();  

		SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
		float[] rect = new float[4];

		rect[0] = 0;
		rect[1] = 0;
		// 595 x 842 points is an A4 page, so the stamp spans from the origin to A4 size whatever
		// the page's real bounds are.
		rect[2] = 595;
		rect[3] = 842;

		// 添加图片
		annot.setRect(rect);
		System.out.println("----------- yang photoPath:" + photoPath);
		annot.setImageAppearance(Appearance_Type.STANDARD, Image_Type.PNG,
				photoPath);
		page.free(); // 必须要调用，才有效。

	}

	/**
	 * Stamps the signature just right of every occurrence of the inspector label on every page,
	 * then saves.
	 */
	public void addQm(String img) {// 签名1
		System.out.println("----- yang img:" + img);
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth();
		float h = key.getHeight();

		key.recycle();
		// Treats the image as 288 dpi when converting pixels to points at 72 per inch: a 400 x 200
		// pixel signature becomes 100 x 50 points.
		w *= 72F / 288F;
		h *= 72F / 288F;
		int pageCount = (int) mDoc.getPages().getCount(); // 获取总的文档的页数
		String stringToFind = "检查人员（签名）："; // 文本
		for (int i = 0; i < pageCount; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			// 加载此页信息
			page.load();
			if (page.searchFirst(stringToFind, true, false)) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect();
					if (rc != null) {
						SPAnnotation annot = page
								.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
						// Multiply blending keeps white areas of the image from hiding the form
						// underneath, while dark strokes still show.
						annot.setBlendMode("Multiply");
						float[] rect = new float[4];

						// The stamp starts at the label's right edge, and its bottom sits a
						// quarter of its height below the label's vertical centre: with h = 50 it
						// spans from 12.5 points below to 37.5 points above that centre.
						rect[0] = rc.llx + rc.width();
						rect[1] = rc.lly + rc.height() / 2 - h / 4;
						rect[2] = rect[0] + w;
						rect[3] = rect[1] + h;

						// 添加图片
						annot.setRect(rect);
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.PNG, img);
					}
				}
			}
			page.free(); // 必须要调用，才有效。

			mDoc.refreshPage(i, false);

		}
		// One save after the loop writes every page changed in this pass.
		mDoc.save();
	}

	/**
	 * Same search and sizing as addQm, but this signature is placed below the first one at the
	 * same label.
	 */
	public void addQm2(String img) {// 签名2
		System.out.println("----- yang img:" + img);
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth();
		float h = key.getHeight();

		key.recycle();
		w *= 72F / 288F;
		h *= 72F / 288F;
		int pageCount = (int) mDoc.getPages().getCount(); // 获取总的文档的页数
		String stringToFind = "检查人员（签名）："; // 文本
		for (int i = 0; i < pageCount; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			// 加载此页信息
			page.load(); 
			if (page.searchFirst(stringToFind, true, false)) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect();
					if (rc != null) {
						SPAnnotation annot = page
								.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
						annot.setBlendMode("Multiply");
						float[] rect = new float[4];

						rect[0] = rc.llx + rc.width();
						// Subtracting 3h/2 puts the image's top h/2 below the label's centre: with
						// h = 50 it spans 75 to 25 points below, under addQm's image, which
						// reaches only 12.5 points below.
						rect[1] = rc.lly + rc.height() / 2 - 3 * h / 2;
						rect[2] = rect[0] + w;
						rect[3] = rect[1] + h;

						// 添加图片
						annot.setRect(rect);
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.PNG, img);
					}
				}
			}
			page.free(); // 必须要调用，才有效。

			mDoc.refreshPage(i, false);

		}
		mDoc.save();
	}

	/**
	 * Same size and placement rule as addQm, but anchored on the person-in-charge label.
	 */
	public void addQm3(String img) {// 负责人签名
		System.out.println("----- yang img:" + img);
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth();
		float h = key.getHeight();

		key.recycle();
		w *= 72F / 288F;
		h *= 72F / 288F;
		int pageCount = (int) mDoc.getPages().getCount(); // 获取总的文档的页数
		String stringToFind = "负责人（签名）："; // 文本
		for (int i = 0; i < pageCount; i++) {
			SPPage page = mDoc.getPages().getPage(i);
			// 加载此页信息
			page.load();  
			if (page.searchFirst(stringToFind, true, false)) {
				while (page.searchNext()) {
					SPRect rc = page.searchResultRect();
					if (rc != null) {
						SPAnnotation annot = page
								.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
						annot.setBlendMode("Multiply");
						float[] rect = new float[4];
						rect[0] = rc.llx + rc.width();
						rect[1] = rc.lly + rc.height() / 2 - h / 4;
						rect[2] = rect[0] + w;
						rect[3] = rect[1] + h;

						// 添加图片
						annot.setRect(rect);
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.PNG, img);
					}
				}
			}
			System.out.println("----- yang img qm  over " + img);
			page.free(); // 必须要调用，才有效。

			mDoc.refreshPage(i, false);

		}
		mDoc.save();
	}

	/**
	 * Stamps the seal at one fixed position on every page except those blimg reserves for
	 * supplementary photos; the return value is always an empty string.
	 */
	public String addgz(String img) {// 盖公章
		Bitmap key = BitmapFactory.decodeFile(img);
		float w = key.getWidth();
		float h = key.getHeight();
		key.recycle();
		// The seal is treated as 192 dpi: 384 pixels become 144 points.
		w *= 72F / 192F;
		h *= 72F / 192F;

		int pageCount = (int) mDoc.getPages().getCount(); // 获取总的文档的页数
		if (pageCount == 0) {
			System.out.println("--------- pagenumber:3");
		} else {
			for (int i = 0; i < pageCount; i++) {// 遍历打印每一页的信息
				String ws1 = Constant.PICTRUE_WS1;
				String ws2 = Constant.PICTRUE_WS2;
				
				System.out.println("--------- ws1:" + ws1);
				int blstatus = 0;// 无选项
				// With both photo paths set, the last two pages are skipped; with only
				// PICTRUE_WS1, the last page is skipped; with PICTRUE_WS1 empty, no page is
				// skipped even if PICTRUE_WS2 is set. For 5 pages with both set, pages 3 and 4 get
				// no seal.
				if (!ws1.equals("") && !ws2.equals("")) {// 都有值，那么ws1在倒数第二页
														// ,ws2在倒数最后一页
					if (i == pageCount - 2) {
						blstatus = 1;
					} else if (i == pageCount - 1) {
						blstatus = 2;
					}
				} else if (!ws1.equals("") && ws2.equals("")) {// 只有ws1,ws1在最后一页
					if (i == pageCount - 1) {
						blstatus = 1;
					}
				}
				if (blstatus == 1 || blstatus == 2) {
					continue;
				}

				SPPage page = mDoc.getPages().getPage(i);
				page.load(); 
				SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);

				annot.setBlendMode("Multiply");
				float[] rect = new float[4];

				/* 修改这里调整盖章位置 */
				float rcx = 475.36002F;
				float rcy = 135.95251F;
				float rch = 12F;
				// The seal's right edge is fixed at rcx and its centre at rcy + rch/2; a 144 x 144
				// point seal gets [331.36, 69.95, 475.36, 213.95].
				rect[0] = rcx - w;
				rect[1] = rcy + rch / 2 - h / 2;
				rect[2] = rect[0] + w;
				rect[3] = rect[1] + h;
				System.out.println("--- 签章位置：rect[0]=" + rect[0] + "---rect[1]="
						+ rect[1] + "---rect[2]=" + rect[2] + "---rect[3]=="
						+ rect[3]);

				// 添加图片
				annot.setRect(rect);
				annot.setImageAppearance(Appearance_Type.STANDARD,
						Image_Type.PNG, img);
				page.free(); // 必须要调用
				// ，才有效。

				mDoc.refreshPage(i, false);

			}
		}
		mDoc.save();
		return "";
	}

	/**
	 * Covers each reserved page with its supplementary photo, using the same page rule as addgz.
	 */
	public String blimg() {// 盖补录照片，如果有

		int pageCount = (int) mDoc.getPages().getCount(); // 获取总的文档的页数
		
		for (int i = 0; i < pageCount; i++) {// 遍历打印每一页的信息
			String ws1 = Constant.PICTRUE_WS1;
			String ws2 = Constant.PICTRUE_WS2;
			
			System.out.println("--------- ws1:" + ws1);
			int blstatus = 0;// 无选项
			if (!ws1.equals("") && !ws2.equals("")) {// 都有值，那么ws1在倒数第二页
														// ,ws2在倒数最后一页
				if (i == pageCount - 2) {
					blstatus = 1;
				} else if (i == pageCount - 1) {
					blstatus = 2;
				}
			} else if (!ws1.equals("") && ws2.equals("")) {// 只有ws1,ws1在最后一页
				if (i == pageCount - 1) {
					blstatus = 1;
				}
			}
			if (blstatus == 1) {
				System.out.println("--------- 添加补录照片:" + ws1);
				File filepath = new File(ws1);

				// The photo is added only when the raw value does not name an existing file;
				// otherwise the method returns at once, so later pages get no photo and this
				// method's save is skipped.
				if (filepath.exists()) {
					System.out.println("--------- 没有找到该文件:" + ws1);
					return "";
				} else {
					System.out.println("--------- 该文件存在:" + ws1);
					// The annotation reads the value with its first seven characters removed.
					ws1 = ws1.substring(7);
					System.out.println("--------- 简化路径:" + ws1);
					SPPage page = mDoc.getPages().getPage(i);
					// 加载此页信息
					page.load(); 
					SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);

					annot.setBlendMode("Multiply");
					float[] rect = new float[4];

					/* 修改这里调整盖章位置 */
					rect[0] = 5;
					rect[1] = 5;

					rect[2] = 590;
					rect[3] = 837;

					// 添加图片
					annot.setRect(rect);
					// The extension comparison is case-sensitive; with no dot, lastIndexOf gives
					// -1 and the whole path is compared. Anything other than png is treated as
					// JPEG here.
					int pos = ws1.lastIndexOf(".");
					String fname = ws1.substring(pos + 1);
					if (fname.equals("png")) {
						// png
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.PNG, ws1);
					} else if (fname.equals("jpg")) {
						// jpg
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, ws1);
					} else if (fname.equals("jpeg")) {
						// jpg
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, ws1);
					} else {
						// jpg
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, ws1);
					}

					page.free(); // 必须要调用
					// ，才有效。
					mDoc.refreshPage(i, false);

				}
			} else if (blstatus == 2) {

				System.out.println("--------- 添加补录照片:" + ws2);
				File filepath = new File(ws2);

				if (filepath.exists()) {
					System.out.println("--------- 没有找到该文件:" + ws2);
					return "";
				} else {
					System.out.println("--------- 该文件存在:" + ws2);
					ws2 = ws2.substring(7);

					System.out.println("--------- 简化路径:" + ws2);

					SPPage page = mDoc.getPages().getPage(i);
					page.load();
					SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);

					annot.setBlendMode("Multiply");
					float[] rect = new float[4];

					/* 修改这里调整盖章位置 */

					rect[0] = 5;
					rect[1] = 5;

					rect[2] = 590;
					rect[3] = 837;

					// 添加图片
					annot.setRect(rect);
					int pos = ws2.lastIndexOf(".");
					String fname = ws2.substring(pos + 1);
					if (fname.equals("png")) {
						// png
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.PNG, ws2);
					} else if (fname.equals("jpg")) {
						// jpg
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, ws2);
					} else if (fname.equals("jpeg")) {
						// jpg
						annot.setImageAppearance(Appearance_Type.STANDARD,
								Image_Type.JPEG, ws2);
					}

					page.free(); // 必须要调用
					// ，才有效。
					mDoc.refreshPage(i, false);
				}
			}
		}

		mDoc.save();
		return "";
	}

	/**
	 * Copies the working PDF to a dated file under ajzf/ZFWS, deletes the working file and reports
	 * the new path through mcb.
	 */
	public void getPDFFile(String oldpath) {// 复制生成的PDF文件并将路径返回
		System.out.println("-------yang ---- to create paf2------");
		// Names are precise only to the minute, so two exports in the same minute with the same
		// NAME_PDF share a path, and the later one overwrites the earlier.
		String name = Constant.NAME_PDF + getDate();
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/ajzf/ZFWS/ws_" + name + ".pdf";
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ajzf/ZFWS/");
		if (!file.exists()) {// 如果文件夹不存在
			System.out.println("文件不存在，则创建" + file);
			// mkdir creates only the last folder, so it fails when ajzf does not exist yet; the
			// FileOutputStream below then throws, and the method returns without a callback.
			file.mkdir();// 创建文件夹
		}
		try (FileOutputStream outStream = new FileOutputStream(path);
				InputStream is = new FileInputStream(oldpath)) {
			if (is != null) {
				byte[] cert = new byte[is.available()];

				is.read(cert);
				outStream.write(cert);
			}
			// The working file is deleted only after the copy was written without an exception.
			new File(oldpath).delete();
		} catch (FileNotFoundException e) {
			// A failed copy reports no path.
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (mcb != null) {
			System.out.println("-------yang ---- go back path------");
			mcb.toShowPDFPath(path);// 将生成的PDF文件路径返回给前台页面。
		} else {
			System.out.println("-------yang ---- cmb=null------");
		}

	}

	/**
	 * Formats the current time with the default locale and time zone.
	 */
	public String getDate() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm"); // 加上时间
		return sDateFormat.format(new Date());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 销毁服务时关闭PDF操作句柄，关闭PDF文档
		if (mDoc != null) {
			// The null check lets cleanup run from createPDF and again when the system destroys
			// the service, without closing the document twice.
			mDoc.close();
			mDoc = null;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default implementation calls onStart, which is where start requests are handled; the
		// returned value sets the restart behaviour.
		return super.onStartCommand(intent, flags, startId);
	}
}
