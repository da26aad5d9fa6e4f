/*
 * Runs tool detection through a MemDbg instance, passing it the app context, package manager,
 * package name and version name, and returns that call's string result. The constructor creates a
 * handler and stores it in a static field. That handler is passed to the detection call, and every
 * message it handles starts install_recv.toastActivity with msg.obj and msg.arg1 as extras. A
 * private helper hashes files with SHA-256 so that libDbgMem.so in the native library directory
 * can be matched against two fixed digests.
 */
package com.meldelor.Appzerver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class MedusahBasic {
	MemDbg memDbg = null;
	/**
	 * Static, so each new instance replaces the handler that earlier instances set.
	 */
	public static Handler mHandler = null;
	Context context = null;
	
	public MedusahBasic(Context ctx){
		context = ctx;
		memDbg = new MemDbg();
		// The no-argument Handler constructor binds to the calling thread's Looper, so
		// construction must happen on a looper thread.
		mHandler = new MsgHandler();
	}
	
	private String Filehash(String filePath){
		MessageDigest md = null;
		InputStream is = null;
		String hash = null;
		
		try{
			md = MessageDigest.getInstance("SHA-256");
			is = new FileInputStream(filePath);
			DigestInputStream dis = new DigestInputStream(is, md);

			byte[] buffer = new byte[10000];
			while( dis.read(buffer) > 0);
			
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i=0;i < digest.length;i++)
            {
               // Masking with 0xff makes each byte two lowercase hex digits, so byte -1 becomes
               // "ff" and the whole digest is 64 characters.
               sb.append(String.format("%02x", digest[i] & 0xff));
            }
            hash = sb.toString();
		}catch(Exception e){
			// any failure yields a null hash
		}finally{
			if(is != null)try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return hash;
	}
	
	private boolean checkFile(){
		boolean ret = false;
		
		String filePath = context.getApplicationInfo().nativeLibraryDir + "/libDbgMem.so";
		
		String hash_i = Filehash(filePath);
		
		// SHA-256 of libDbgMem.so must match one of the known builds
		if(hash_i.equals("490cc79aa85a3f80118bdaadd46f6e5cf9de5eebe2da6b78e80bf19dad28bc62")||
		   hash_i.equals("10e55f0e82430dc66bd0f87e8ec6ef08430d33f1d3da825b99267944b84e47d2")){
			ret = true;
		
		}else{
			ret = false;
		}
		
		return ret;
	}
	
	
    public String Check() 
    { 
    	String ret = null;
    	
    	try{
			ret = memDbg.CheckAllInstalledTools(context,
												mHandler,
												context.getPackageManager(),
												context.getPackageName(), 
												context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName==null?"null":context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
    	
    	return ret;
    } 
	
    public class MsgHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Intent intent = new Intent(context,install_recv.toastActivity.class);  
			intent.putExtra("pack", (String)msg.obj);
			intent.putExtra("count", msg.arg1);
			// NEW_TASK is needed because the context need not be an Activity, and CLEAR_TASK
			// clears any task the activity already has.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);  
			context.startActivity(intent); 
		}
		
	}
    
    	
}
