/*
 * Keeps one open SPDocument per service instance and exposes it over a binder: init opens the
 * document at a path, and saveAs, save, getFileName and close pass their calls to it. Those four
 * calls use mDoc without a null check, so init must be called before any of them. A later init
 * closes the previous document first. When the service is destroyed, it closes whatever document
 * it still holds.
 */
package com.sydanor.pdf.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.sydanor.pdf.core.SPDocument;

/**
 * 支持AIDL方式的服务应用端
 */
public class SPAIDLDocumentService extends Service {
	// 记录上一次初始化的文档路径
	private String mFileName;
	// 当前服务操作的文档
	private SPDocument mDoc;
	// 新文档接口对象
	private SPAIDLDocument.Stub mBinder = new SPAIDLDocument.Stub() {
		public void saveAs(String path) throws RemoteException {
			mDoc.saveAs(path);
		}
		
		public void save() throws RemoteException {
			mDoc.save();
		}
		
		public String getFileName() throws RemoteException {
			return mDoc.getFileName();
		}
		
		public void close() throws RemoteException {
			System.out.println("====close method before");
			mDoc.close();
			System.out.println("====close method behind!");
		}
		
		// 在这里指定当前服务将要操作的文档
		public void init(String path) throws RemoteException {
			System.out.println("====init method called before!");
			mFileName = path;
			// 先关闭上一次初始化时打开的文档
			if (mDoc != null) {
				// Without this close, each repeated init would leave the earlier SPDocument open
				// once mDoc is replaced.
				mDoc.close();
			}
			mDoc = new SPDocument();
			mDoc.open(path);
			System.out.println("====init method called behind!");
		}
	}; 

    @Override
    public IBinder onBind(Intent intent) {
    	System.out.println("====service document onBind!");
        return mBinder;
    }

    @Override
    public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("====DocService onStart!");
	}
	
	@Override
	public void onDestroy() {
		System.out.println("====DocService onDestroy!");
		// mDoc stays null when no client ever called init, so this guard lets teardown run without
		// a document.
		if (mDoc != null) {
			mDoc.close();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		System.out.println("====DocService onUnbind!");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		System.out.println("====DocService onRebind!");
		super.onRebind(intent);
	}
}
