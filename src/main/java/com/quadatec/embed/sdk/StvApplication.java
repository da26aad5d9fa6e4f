/*
 * On startup this Application clears an extracted SDK directory if its version is outdated. The
 * directory is under external storage when it is mounted, otherwise under the app's data path. It
 * then calls StvLib.call(this) and, by reflection, an analysis init method. It also holds static
 * helpers for recursive deletion, a time-based id and a delayed keyboard request.
 */
package com.quadatec.embed.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;

import com.quadatec.embed.sdk.jni.StvLib;

import java.io.File;
import java.lang.reflect.Method;

public class StvApplication extends Application {

	/**
	 * 清除超版本的sdk包
	 */
	private void cleanOutdatedSdk() {
		String sdkDir = "";
		boolean sdcardStatus = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdcardStatus) {
			sdkDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoy" + "/sdk/";
		} else {
			sdkDir = "/data/data/" + getPackageName() + "/stvres/sdk/";
		}

		// 当前SDK包的版本
		int myVersion = 0;

		File dir = new File(sdkDir + "res/");
		if (dir.exists()) {
			File[] filelist = dir.listFiles();

			for (File f : filelist) {
				String name = f.getName();
				if (name.startsWith("xiaoy_") && name.endsWith(".zip")) {
					// The version is the text between "xiaoy_" and the first dot, so
					// "xiaoy_305.zip" gives 305; a file whose version is no number is skipped.
					String res = name.substring(name.indexOf("xiaoy_") + 6,
							name.indexOf("."));
					int version;
					try {
						version = Integer.valueOf(res);
					} catch (NumberFormatException e) {
						continue;
					}
					// myVersion ends as the version of the last matching file in listing order,
					// not the largest one.
					myVersion = version;
				}
			}
			//清理
			if (myVersion != 0) {
				// Versions below 300 wipe the whole SDK directory. Otherwise it is wiped only when
				// the manifest meta-data value SDKVersion is greater, and a missing key reads as
				// -1, so nothing is deleted.
				if (myVersion < 300) {
					deleteRecursively(new File(sdkDir));
					System.gc();
				} else {
					try {
						PackageItemInfo info = getPackageManager()
								.getApplicationInfo(getPackageName(),
										PackageManager.GET_META_DATA);
						if (info.metaData != null) {
							int metaDataVersion = info.metaData.getInt("SDKVersion", -1);
							if (metaDataVersion > myVersion)
							{
								deleteRecursively(new File(sdkDir));
								System.gc();
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}
	/**
	 * 重命名后删除
	 * @param file
	 */
	private static final void deleteByRename(File file){
		// The file is first renamed to its path with the current time in milliseconds appended,
		// then the renamed path is deleted.
		File rename = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(rename);
		rename.delete();
	}
	/**
	 * 递归删除文件
	 */
	public static final void deleteRecursively(File who) {
		if (who.exists()) {
			if (who.isDirectory()) {
				File[] files = who.listFiles();
				// Children are removed before their parent because a directory can only be deleted
				// once it is empty.
				for (int i = 0; i < files.length; i++) {
					deleteRecursively(files[i]);
				}
			}
			deleteByRename(who);
		}
	}
	/**
	 * 根据当前时间生成id
	 * @return
	 */
    public static String generateId() {
        String time = String.valueOf(System.currentTimeMillis());
        // The id is "y" plus the last five digits of the millisecond clock, so ids repeat every
        // 100000 ms and within the same millisecond.
        return "y"+time.substring(time.length()-5);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Application", "onCreate__" + Build.CPU_ABI);
		cleanOutdatedSdk();
		StvLib.call(this);
		//stv 统计
		try {
			// If the analysis class or its init(Context) method is absent, the exception is
			// printed and startup continues.
			Class analysis = Class.forName("com.ttInject.adapt.analysis.Analysis");
			Method init = analysis.getMethod("init",
					new Class<?>[] {Context.class } );//获得函数类型
			init.invoke(null, this);
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	public static void showKeyboardDelayed(final EditText item)  {  
        if(item != null){  
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; the runnable fires after 1000 ms.
            new Handler().postDelayed(new ShowKeyboardRunnable(item), 1000L);
        }  
    }  
}
