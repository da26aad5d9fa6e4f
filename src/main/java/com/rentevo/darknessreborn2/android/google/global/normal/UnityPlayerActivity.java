/*
 * Declares no members, so all behaviour comes from UnityPlayerNativeActivity.
 */
package com.rentevo.darknessreborn2.android.google.global.normal;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
