/*
 * Shares process-wide module state through static fields and keeps one registered instance per
 * concrete module class. getLiveModules hands out a snapshot of that registry, so the hooks can be
 * forwarded without holding its lock. Completion handlers wait per API on a stack until a result
 * pops them, and each runs outside the lock.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of every module: the shared activity, result delegate, JSON parser and handler list, the
 * module instances, and the activity hooks that C2SModuleNativeActivity forwards to each live
 * module.
 */
public abstract class C2SModule {
	/**
	 * Weak, so this static does not keep a finished activity alive; get() can return null once the
	 * activity is collected.
	 */
	public static WeakReference<Activity> weakActivity;
	public static C2SModuleResultDelegate delegate;
	/**
	 * Registering the deserializer makes gson.fromJson(text, C2SModuleArgument.class) build nested
	 * arguments, Object[] arrays and Integer, Long or Double numbers.
	 */
	public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();
	public static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();
	public static C2SModulePush push;
	public static C2SModulePromotion promotion;
	public static C2SModuleSocial social;
	public static C2SModuleInapp inapp;
	public static C2SModuleEngagement engagement;
	public static C2SModuleSns sns;
	public static C2SModuleTracking tracking;

	/**
	 * Every module built so far, one per class: a new instance replaces the old one.
	 */
	private static final List<C2SModule> liveModules = new ArrayList<C2SModule>();

	/**
	 * The instance is listed as soon as this constructor runs, before the subclass constructor
	 * body. Only an earlier instance of exactly the same class is replaced, so a subclass counts
	 * as a separate entry.
	 */
	public C2SModule() {
		synchronized (liveModules) {
			for (int i = 0; i < liveModules.size(); i++) {
				if (liveModules.get(i).getClass() == getClass()) {
					liveModules.remove(i);
					break;
				}
			}
			liveModules.add(this);
		}
	}

	public static List<C2SModule> getLiveModules() {
		synchronized (liveModules) {
			// Returns a copy, so callers can iterate it while other threads construct modules.
			return new ArrayList<C2SModule>(liveModules);
		}
	}

	/**
	 * Handlers parked under their API until the result comes; the last one parked runs first.
	 */
	public static class C2SModuleCompletionHandlerList {
		private final EnumMap<C2SModuleApi, LinkedList<C2SModuleCompletionHandler>> handlers = new EnumMap<C2SModuleApi, LinkedList<C2SModuleCompletionHandler>>(C2SModuleApi.class);

		public static void Run(C2SModuleCompletionHandler handler, C2SModuleArgument arg, C2SModuleError error) {
			if (handler != null) {
				handler.onComplete(arg, error);
			}
		}

		public synchronized void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
			LinkedList<C2SModuleCompletionHandler> list = handlers.get(api);
			if (list == null) {
				list = new LinkedList<C2SModuleCompletionHandler>();
				handlers.put(api, list);
			}
			// LinkedList.push adds at the head and Pop polls the head, so two pending calls of one
			// API are answered newest first.
			list.push(handler);
		}

		public void Pop(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
			C2SModuleCompletionHandler handler;
			synchronized (this) {
				LinkedList<C2SModuleCompletionHandler> list = handlers.get(api);
				// A missing or empty list gives null, which Run ignores, so a Pop with nothing
				// parked does nothing.
				handler = (list == null) ? null : list.poll();
			}
			Run(handler, arg, error);
		}
	}

	public abstract void onStartInternal();
	public abstract void onRestartInternal();
	public abstract void onResumeInternal();
	public abstract void onPauseInternal();
	public abstract void onStopInternal();
	public abstract void onDestroyInternal();
	public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);
	public abstract void onNewIntentInternal(Intent intent);
	public abstract void onWindowFocusChangedInternal(boolean hasFocus);

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
