/*
 * Drives the app under Robolectric from a calls file. play turns each line into a back key, a web
 * link, a view tap, a constructor or a reflective method call. settle then advances the main
 * looper by the real time that has passed until posts and output have been quiet for 700 ms,
 * giving up after 20 seconds. Meanwhile showScreens reports new toasts and dialogs and builds any
 * started activity of the app's own package.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleResultDelegate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's Unity scripts, used by the README's start command. It launches the
 * app's launcher activity through the manifest under Robolectric (the application class first),
 * starts the stand-in servers of stubs/, sets the activity and a result delegate that prints, then
 * plays each line of a calls file:
 *   ClassName.method ARGUMENT   a static method, or one of the live activity, or of an instance
 *                               built with "new"; a one-String method gets the rest of the line,
 *                               others get it split at commas
 *   new ClassName               builds an instance, as Unity scripts do with AndroidJavaObject
 *   wait MILLISECONDS           lets the app work longer
 *   press WORD                  taps the view showing WORD (its text or description) in the
 *                               dialog on top, else in the activity on top: an item of a list
 *                               through its list, a view that acts on touch by a touch down and up
 *   tap URL                     follows a link of the web page on top, as its user would
 *   back                        the back key, down and up, for the dialog or activity on top
 * It prints what each call returns and every result that reaches the game. The main looper's
 * clock follows the time that really passes, so delayed posts run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScripts {
	private static final String[] PACKAGES = {
		"com.daldavel.module.", "com.rentevo.darknessreborn2.android.google.global.normal.", "com.quadatec.embed.sdk.", "stubs.",
	};

	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
	private Activity activity;
	private ActivityController<? extends Activity> game;
	private ActivityController<? extends Activity> shown;
	private volatile long lastOutput;
	private CharSequence lastToast;
	private Dialog lastDialog;
	private long clock;

	public static void main(String[] args) throws Exception {
		System.setProperty("calls", args[0]);
		Result result = JUnitCore.runClasses(UnityScripts.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println("start failed: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		stubs.StubServers.startAll();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		game = Robolectric.buildActivity(launcher, launch).setup();
		activity = game.get();
		clock = System.currentTimeMillis();
		print("started " + launcher.getSimpleName() + " (application " + activity.getApplication().getClass().getSimpleName() + ")");
		C2SModuleResultDelegate delegate = new C2SModuleResultDelegate() {
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				print("  result " + api + " " + describe(arg) + " " + describe(error));
			}
		};
		try {
			Class<?> social = Class.forName("com.daldavel.module.C2SModuleSocial");
			social.getMethod("SetMainActivity", Activity.class).invoke(null, activity);
			social.getMethod("SetCommonResultDelegate", C2SModuleResultDelegate.class).invoke(null, delegate);
		} catch (ClassNotFoundException e) {
			C2SModule.weakActivity = new java.lang.ref.WeakReference<Activity>(activity);
			C2SModule.delegate = delegate;
		}
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			print("> " + line);
			try {
				play(line);
			} catch (java.lang.reflect.InvocationTargetException e) {
				print("  error: " + e.getCause());
			} catch (Exception e) {
				print("  error: " + e.getMessage());
			}
			settle(line.startsWith("wait ") ? Long.parseLong(line.substring(5).trim()) : 0);
		}
	}

	private void play(String line) throws Exception {
		if (line.startsWith("wait ")) {
			return;
		}
		if (line.equals("back")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			Window.Callback receiver = dialog != null && dialog.isShowing() ? dialog : (shown != null ? shown.get() : activity);
			receiver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			receiver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
		if (line.startsWith("tap ")) {
			WebView page = (WebView) findView(top(), WebView.class);
			if (page == null) {
				throw new IllegalStateException("no web page is shown");
			}
			// Only the client's shouldOverrideUrlLoading runs; nothing loads the URL here even
			// when it returns false, as a WebView would.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, line.substring(4).trim());
			return;
		}
		if (line.startsWith("press ")) {
			String word = line.substring(6).trim();
			View view = findView(top(), word);
			if (view == null) {
				throw new IllegalArgumentException("nothing shows \"" + word + "\"");
			}
			print("  clicked " + view.getClass().getSimpleName());
			View item = view;
			while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
				item = (View) item.getParent();
			}
			if (item.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) item.getParent();
				int position = list.getPositionForView(item);
				list.performItemClick(item, position, list.getItemIdAtPosition(position));
			} else if (!view.hasOnClickListeners() && shadowOf(view).getOnTouchListener() != null) {
				long now = SystemClock.uptimeMillis();
				// Down and up share one timestamp and land at 0,0 of the view, unlike a finger's
				// tap at the view's position.
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
			} else {
				view.performClick();
			}
			return;
		}
		if (line.startsWith("new ")) {
			Class<?> cls = find(line.substring(4).trim());
			Constructor<?> constructor = cls.getConstructor();
			instances.put(cls, constructor.newInstance());
			print("  built " + cls.getSimpleName());
			return;
		}
		int space = line.indexOf(' ');
		String call = space < 0 ? line : line.substring(0, space);
		String argument = space < 0 ? "" : line.substring(space + 1).trim();
		int dot = call.lastIndexOf('.');
		if (dot < 0) {
			throw new IllegalArgumentException("not Class.method: " + call);
		}
		Class<?> cls = find(call.substring(0, dot));
		String name = call.substring(dot + 1);
		Method[] methods = cls.getMethods();
		java.util.Arrays.sort(methods, new java.util.Comparator<Method>() {
			public int compare(Method a, Method b) {
				return Boolean.compare(!Arrays.asList(a.getParameterTypes()).equals(Arrays.asList(String.class)), !Arrays.asList(b.getParameterTypes()).equals(Arrays.asList(String.class)));
			}
		});
		for (Method method : methods) {
			if (!method.getName().equals(name)) {
				continue;
			}
			Object[] values = arguments(method.getParameterTypes(), argument);
			if (values == null) {
				continue;
			}
			Object target = null;
			if (!Modifier.isStatic(method.getModifiers())) {
				target = cls.isInstance(activity) ? activity : instances.get(cls);
				if (target == null) {
					throw new IllegalStateException(cls.getSimpleName() + " is not built: use \"new " + cls.getSimpleName() + "\" first");
				}
			}
			Object value = method.invoke(target, values);
			print("  = " + (method.getReturnType() == void.class ? "(void)" : describe(value)));
			return;
		}
		throw new NoSuchMethodException("unknown method " + cls.getSimpleName() + "." + name + " for \"" + argument + "\"");
	}

	private View top() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return (shown != null ? shown.get() : activity).getWindow().getDecorView();
	}

	private static View findView(View view, Object wanted) {
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
		if (wanted instanceof Class ? ((Class<?>) wanted).isInstance(view)
				: ((String) wanted).equalsIgnoreCase(String.valueOf(text)) || ((String) wanted).equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findView(((ViewGroup) view).getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Class<?> find(String name) throws ClassNotFoundException {
		for (String pkg : PACKAGES) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
			}
		}
		throw new ClassNotFoundException("unknown class " + name);
	}

	private static Object[] arguments(Class<?>[] types, String argument) {
		if (types.length == 0) {
			return argument.isEmpty() ? new Object[0] : null;
		}
		if (types.length == 1 && types[0] == String.class) {
			return new Object[] { argument };
		}
		if (types.length == 1 && types[0] == int[].class) {
			String[] items = argument.split(",");
			int[] numbers = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				numbers[i] = Integer.parseInt(items[i].trim());
			}
			return new Object[] { numbers };
		}
		if (types.length == 1 && types[0] == C2SModuleArgument.class) {
			return new Object[] { C2SModule.gson.fromJson(argument.isEmpty() ? "{}" : argument, C2SModuleArgument.class) };
		}
		String[] parts = argument.split(",", -1);
		if (argument.isEmpty() || parts.length != types.length) {
			return null;
		}
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			String part = parts[i].trim();
			Class<?> type = types[i];
			if (type == String.class) values[i] = part;
			else if (type == boolean.class) values[i] = Boolean.parseBoolean(part);
			else if (type == int.class) values[i] = Integer.parseInt(part);
			else if (type == long.class) values[i] = Long.parseLong(part);
			else if (type == float.class) values[i] = Float.parseFloat(part);
			else if (type == double.class) values[i] = Double.parseDouble(part);
			else return null;
		}
		return values;
	}

	private static String describe(Object value) {
		if (value instanceof C2SModuleError) {
			C2SModuleError error = (C2SModuleError) value;
			return "error " + error.getCode() + (error.getMessage() == null || error.getMessage().isEmpty() ? "" : " \"" + error.getMessage() + "\"");
		}
		if (value instanceof C2SModuleArgument) {
			return new JSONObject((C2SModuleArgument) value).toString();
		}
		if (value instanceof String) {
			return "\"" + ((String) value).replace("\n", "\\n") + "\"";
		}
		return String.valueOf(value);
	}

	private void print(String text) {
		lastOutput = System.currentTimeMillis();
		System.out.println(text);
		System.out.flush();
	}

	/**
	 * Runs what the app posted to the main thread, moving its clock with the real one, until it
	 * has been quiet for a while, and shows the toasts, dialogs and activities that came up meanwhile.
	 */
	private void settle(long atLeast) throws InterruptedException {
		long start = System.currentTimeMillis();
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 20000) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(now - clock, TimeUnit.MILLISECONDS);
			clock = now;
			showScreens();
			if (busy) {
				quiet = System.currentTimeMillis();
			}
			now = System.currentTimeMillis();
			if (now - start >= atLeast && now - Math.max(quiet, lastOutput) > 700) {
				return;
			}
			Thread.sleep(20);
		}
	}

	private void showScreens() {
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && ShadowToast.shownToastCount() > 0 && !toast.equals(lastToast)) {
			lastToast = toast;
			print("  toast \"" + toast + "\"");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			print("  dialog " + dialog.getClass().getSimpleName() + " shown");
		}
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started == null) {
			started = shadowOf(activity).getNextStartedActivity();
		}
		if (started == null && shown != null) {
			started = shadowOf(shown.get()).getNextStartedActivity();
		}
		if (started != null) {
			print("  activity started " + started);
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) {
				try {
					Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
					if (shown == null) {
						// The game activity is only paused, never stopped, while another activity
						// is shown, unlike Android, which also stops an activity once it is
						// covered.
						game.pause();
					}
					shown = Robolectric.buildActivity(cls, started).setup();
				} catch (Exception e) {
					print("  activity not shown: " + e);
				}
			}
		}
		if (shown != null && shown.get().isFinishing()) {
			print("  activity closed " + shown.get().getClass().getSimpleName());
			shown.pause().stop().destroy();
			shown = null;
			game.resume();
		}
	}
}
