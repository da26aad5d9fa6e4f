/*
 * Unity game activity that forwards lifecycle, input, tracking, language and exit calls to
 * JniLib1511321111, each with this instance and its own integer tag. A few helpers run in plain
 * Java: one locates the installed APK, a worker thread hashes its META-INF entries, and one
 * transforms a string, AES-encrypts it and returns Base64.
 */
package com.rentevo.darknessreborn2.android.google.global.normal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.daldavel.module.activity.C2SModuleNativeActivity;
import com.mobileapptracker.MobileAppTracker;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.lenovo.banner_2;

public class UnityPlayerNativeActivity extends C2SModuleNativeActivity {
	protected UnityPlayer mUnityPlayer;
	
	protected String mNPlayToken = "";
    /**
     * Starts null, and AdvertisingIdRunnable calls it directly, so it must be assigned before that
     * runnable runs.
     */
    public MobileAppTracker mobileAppTracker = null;
    
    private boolean mApplyMAT = true;
    private boolean mMATInited = false;


    public UnityPlayerNativeActivity() {

	}
    
    public void MATInitSDK(boolean applyMAT)
    {
    	JniLib1511321111.cV(this, applyMAT, 5);
    }
    /**
	 * @brief 
	 * native call
	 */
	public void MATPurchaseCompleted(String curCode, String curName,
			float curPrice, String skuCode, String skuName)
    {
    	JniLib1511321111.cV(this, curCode, curName, curPrice, skuCode, skuName, 6);
    }

    private MetaInfMD5Thread md5thread;
    
	public String getMetaInfHash() {
		return (String)JniLib1511321111.cL(this, 13);
	}
    
	// Looks up this package's APK path among the installed applications
	public String getAppPath() {
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
			if (info.packageName.equals("com.rentevo.darknessreborn2.android.google.global.normal")) {
				return info.sourceDir;
			}
		}
		// With no match, MetaInfMD5Thread cannot open the empty path and stores an "exception: "
		// message.
		return "";
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent e) {
		return JniLib1511321111.cZ(this, e, 8);
	}
	
	public String VMPEncrypt( String str ) throws Exception {
		// Short inputs get an 8-character suffix so the substring calls below stay in range.
		if( str.length() < 8 )
			str += "@%&!fkad";

		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
		// Key and IV are the same 16 bytes: the literal's UTF-8 bytes, truncated or zero-padded to
		// 16.
		byte[] iv = new byte[16]; 
		{
			byte[] ivSrc = "REPLACE_WITH_KEY".getBytes("UTF-8"); 
			System.arraycopy(ivSrc, 0, iv, 0, ivSrc.length > iv.length ? iv.length : ivSrc.length);
		} 
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(iv, "AES"), new IvParameterSpec(iv)); 
	 
		// Drops the characters at indexes 3 and 6 and inserts "da" and "rk", so "abcdefgh" becomes
		// "abcdaefrkh".
		byte[] srcBytes = (str.substring(0, 3) + "da" + str.substring(4, 6) + "rk" + str.substring(7)).getBytes("UTF-8");
		
		for( int i = 0; i < srcBytes.length; i++ ) {
			// For bytes below 0x80, even positions rotate right by 3 bits and odd positions rotate
			// left by 1 bit; 'a' (0x61) at index 0 becomes 0x2C.
			srcBytes[i] = (byte) ((srcBytes[i] << (8-(i%2==0 ? 3 : 7))) | (srcBytes[i] >>> (i%2==0 ? 3 : 7)));
		}

		// Element i is swapped with element 2i in turn, so each swap sees the ones before it; with
		// 10 bytes, pairs (1,2), (2,4), (3,6) and (4,8) are exchanged in that order.
		for( int i = 0; i < srcBytes.length/2; i++ ) {
			if( i*2 < srcBytes.length ) {
				byte b = srcBytes[i];
				srcBytes[i] = srcBytes[i*2];
				srcBytes[i*2] = b;
			}
		}
		

		byte[] encBytes = c.doFinal(srcBytes);
		
		for( int i = 0; i < srcBytes.length/2; i++ ) {
			if( i*2 < srcBytes.length ) {
				byte b = srcBytes[i];
				srcBytes[i] = srcBytes[i*2];
				srcBytes[i*2] = b;
			}
		}
		
		for( int i = 0; i < srcBytes.length; i++ ) {
			srcBytes[i] = (byte) ((srcBytes[i] << (8-(i%2==0 ? 5 : 2))) | (srcBytes[i] >>> (i%2==0 ? 5 : 2)));
		}
		
		// Base64.DEFAULT wraps long output and ends it with a newline.
		return Base64.encodeToString(encBytes, Base64.DEFAULT);
	}
	
	public String getLanguage() {
		return (String)JniLib1511321111.cL(this, 9);
	}
	
	public String getLanguageISO_639_1() {
		return (String)JniLib1511321111.cL(this, 10);
	}
	
	public String getMccName() {	
		return (String)JniLib1511321111.cL(this, 12);
	}
	
    public String NPlayGetToken()
	{
    	return (String)JniLib1511321111.cL(this, 7);
	}
    
	/**
	 * getMd5 returns an empty string until run finishes, and afterwards either a lowercase hex
	 * digest or an error message.
	 */
	public class MetaInfMD5Thread extends Thread
	{
		/**
		 * ok and md5 are only touched inside synchronized(this), so a reader on another thread
		 * sees both updated together.
		 */
		private boolean ok = false;
		private String md5;

		public String getMd5()
		{
			synchronized (this) {
				return ok ? md5 : "";
			}
		}
		
		public void run()
		{

			String appPath = getAppPath();

			byte[] buf = new byte[1024 * 40];

			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				ZipInputStream in = new ZipInputStream(new BufferedInputStream(
						new FileInputStream(appPath), buf.length));
				
				try {
					ZipEntry entry = null;
					int nread;

					while ((entry = in.getNextEntry()) != null) {
						// Entries are digested in archive order, so reordering them changes the
						// hash; entries outside META-INF are not read.
						if (entry.getName().startsWith("META-INF/")) {
							while ((nread = in.read(buf, 0, buf.length)) != -1) {
								md.update(buf, 0, nread);
							}
							in.closeEntry();
						}
					}
				}				
				catch (Exception e) {
					// A read failure stores a message instead of a digest; the finally block still
					// closes the stream.
					synchronized (this) {
						md5 = "exception meta calcuate : " + e.getMessage();
						ok = true;
					}					
					return;
				}
				finally {
					in.close();
				}
				
				try {
					byte[] result = md.digest();
					StringBuffer md5sb = new StringBuffer();
					for (int i = 0; i < result.length; ++i) {
						// Adding 0x100 forces three hex digits, and substring(1) keeps a
						// zero-padded pair: 0x0A gives "10a", then "0a".
						md5sb.append(Integer.toString((result[i] & 0xFF) + 0x100, 16).substring(1));
					}
					synchronized (this) {
						md5 = md5sb.toString();
						ok = true;
					}
				}
				catch (Exception e) {
					synchronized (this) {
						md5 = "exception stringfy : " + e.getMessage();
						ok = true;
					}
				}
			}
			catch (Exception e) {
				// Reached when MD5 is unavailable or the APK cannot be opened.
				synchronized (this) {
					md5 = "exception: " + e.getMessage();
					ok = true;
				}
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);
		JniLib1511321111.cV(this, savedInstanceState, 15);
	}
	
    @Override protected void onNewIntent (Intent intent)
    {   
    	JniLib1511321111.cV(this, intent, 20);
	}

 @Override
    protected void onDestroy ()
    {
	JniLib1511321111.cV(this, 16);
    }
@Override
    protected void onPause()
    {
	JniLib1511321111.cV(this, 21);
    }
    @Override protected void onResume()
    {
    	JniLib1511321111.cV(this, 23);
    }


    @Override
    public boolean onGenericMotionEvent(final MotionEvent ev) {
    	return JniLib1511321111.cZ(this, ev, 17);
    }
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent e) {
		return JniLib1511321111.cZ(this, keyCode, e, 18);
    }

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent e) {

		return JniLib1511321111.cZ(this, keyCode, e, 19);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {

		return JniLib1511321111.cZ(this, e, 24);
	}
	
    public String getMcc()
	{
    	return (String)JniLib1511321111.cL(this, 11);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	JniLib1511321111.cV(this, newConfig, 14);  	
    }
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
    	JniLib1511321111.cV(this, hasFocus, 25);
    }
	
	public void setToastText(final String text)
	{
		JniLib1511321111.cV(this, text, 26);
		
	}
	
	/**
	 * Holds the text and context that ToastRunnable reads directly.
	 */
	public class ToastThread extends Thread
	{
		String m_strText;
		Context m_cContext;
		
		public void SetContext(Context _e_Context)
		{
			m_cContext = _e_Context;
		}
		
		public void SetText(String _e_Text)
		{
			m_strText = _e_Text;
		}
		
		@Override
		public void run()
		{
			
			// Passes the ToastThread rather than the activity, so its stored fields travel with
			// the call.
			JniLib1511321111.cV(this, 3);
			
		
		}
	
	}

	public void GameExit() {
		JniLib1511321111.cV(this, 4);
	}
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		// The request code, permission names and grant results pass through unchanged.
		JniLib1511321111.cV(this, requestCode, permissions, grantResults, 22);		
    }
	
}
