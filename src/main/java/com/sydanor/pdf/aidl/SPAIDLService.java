/*
 * Client-facing binder service that takes a file path and does four things: it binds the
 * in-package document service, tells that service which file to open, starts the reader activity
 * on the same file, and returns the document binder to the caller. openDocument and the connection
 * callback share state through mPath and mAidlDocument. Only one binding is held at a time.
 */
package com.sydanor.pdf.aidl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.sydanor.pdf.SPReaderViewActivity;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 支持AIDL方式的客户端服务应用
 */
public class SPAIDLService extends Service {
	// 与服务端文档接口建立连接的接口对象
	private ServiceConnection mConnection;
	// 服务端文档接口
	private SPAIDLDocument mAidlDocument;
	// 记录要打开的文档路径
	private String mPath;
	// 新建文档接口
	private SPAIDL.Stub mBinder = new SPAIDL.Stub() {

		public SPAIDLDocument openDocument(String path, Intent intent,
				int fontSize, int editorType) throws RemoteException {
			// 上一次打开文档时建立的绑定先解除
			if (mConnection != null) {
				// The old binding is dropped before a new one is made, so only one connection
				// stays alive. The old document handle is cleared so it is never returned for the
				// new path.
				unbindService(mConnection);
				mAidlDocument = null;
			}
			// The connection callback counts this latch down after it has called init, which lets
			// a waiting caller know the remote document is ready.
			final CountDownLatch connected = new CountDownLatch(1);
			mConnection = new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {
					System.out.println("====mDoc service disconnected!");
					mAidlDocument = null;
				}
				public void onServiceConnected(ComponentName name, IBinder service) {
					System.out.println("====mDoc service connected!");
					mAidlDocument = SPAIDLDocument.Stub.asInterface(service);
					try {
						// 在这里把要打开的文件告诉给与之绑定的AIDLDocumentService
						mAidlDocument.init(mPath);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					connected.countDown();
				}
				
			};
			
			// mPath must be set before bindService, because onServiceConnected reads it to call
			// init on the newly bound document.
			mPath = path;
			Intent bindIntent = new Intent(SPAIDLDocument.class.getName());
			bindIntent.setPackage(getPackageName());
			// 绑定服务端的AIDLDocumentService服务
			bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
			
			File file = new File(path);
			Uri uri = Uri.fromFile(file);
			
			// A caller-supplied intent keeps its extras, but its data, action and target class are
			// overwritten. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
			// service context rather than an activity.
			if (intent == null) {
				intent = new Intent();
			}
			intent.setData(uri);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClass(getApplicationContext(), SPReaderViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
			
			// 绑定在主线程上完成：客户端的调用在Binder线程上等它完成，才返回这次打开的文档
			if (Looper.myLooper() != Looper.getMainLooper()) {
				// Waiting on the main thread would hold up the very callback that releases the
				// latch, so the wait happens only on other threads and gives up after 10 seconds.
				// If the thread is interrupted, the interrupt flag is restored and the method goes
				// on without waiting further.
				try {
					connected.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The result is null when the connection has not arrived yet, which is always the case
			// on the main thread or after the wait times out.
			return mAidlDocument;
		}
	};
	
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	@Override
	
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		System.out.println("====SPAIDLService onDestory!");
		// 只有打开过文档时才建立了绑定
		if (mConnection != null) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
}
