/*
 * Static and instance helpers for the app's ajzf folder and for file writing. setMkdir chooses
 * external storage when it is mounted, otherwise the app cache, and creates the folder.
 * writeFileFromInput creates the target folder and file, then streams the input into it in 4 KB
 * chunks.
 */
package com.ralralia.ajmobile;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/** 检查SD卡 */
	public static boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	// 创建文件夹
	public static String setMkdir(Context context) {
		String pathFile = "";
		if (checkSDCard()) {
			// File.separator is added here, so the returned folder path has no trailing separator.
			pathFile = Environment.getExternalStorageDirectory()+ File.separator + "ajzf";
		} else {
			pathFile = context.getCacheDir().getAbsolutePath() + File.separator
					+ "ajzf";
		}
		File file = new File(pathFile);

		// 判断文件是否存在
		if (!file.exists()) {
			// mkdirs also creates missing parent folders; the result is only logged, and the path
			// is returned even if creation failed.
			boolean isCreated = file.mkdirs();
			Log.e("file", "文件不存\ufffd? 创建文件    " + isCreated);
		} else {
			Log.e("file", "文件存在");
		}
		return pathFile;
	}

	// 判断文件是否存在
	public boolean isFileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	// 将下载的流输入文件,并返回文件
	public File writeFileFromInput(String filePath, String filename,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			creatDir(filePath);
			// The name is joined to filePath without a separator, so filePath must end with one.
			file = creatFile(filePath + filename);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A copy that failed returns null, never an incomplete file.
			file = null;
		} finally {
			try {
				// If the output was never opened, close fails here and the error is only logged.
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	// 创建文件，并返回文件
	public File creatFile(String filePath ) throws IOException {
		File file = new File(filePath );

		// createNewFile does nothing when the file already exists; the stream opened in
		// writeFileFromInput then overwrites its contents.
		file.createNewFile();
		return file;
	}

	// 创建文件夹
	public File creatDir(String dirPath) {
		File dir = new File(dirPath);
		dir.mkdirs();
		return dir;
	}
}
