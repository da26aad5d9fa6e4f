/*
 * Shows a short toast with the text and context stored in a ToastThread, then logs that text at
 * verbose level. That thread's SetContext and SetText must run first.
 */
package com.rentevo.darknessreborn2.android.google.global.normal;

import android.util.Log;
import android.widget.Toast;

class ToastRunnable implements Runnable {

    final UnityPlayerNativeActivity.ToastThread toastThread;

    ToastRunnable(UnityPlayerNativeActivity.ToastThread toastThread)
    {
        this.toastThread = toastThread;
    }

    @Override
    public void run() {
		Toast.makeText(toastThread.m_cContext, toastThread.m_strText, Toast.LENGTH_SHORT).show();

		Log.v(" run() SetText", toastThread.m_strText );
	
    }

}
