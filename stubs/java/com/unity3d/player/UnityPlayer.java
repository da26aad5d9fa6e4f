package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view, which ships only inside the Unity editor: a plain
 * view that takes the activity's input and lifecycle calls and keeps what the engine would know of
 * them (paused, focus, configuration, the events it was given); it renders nothing.
 */
public class UnityPlayer extends FrameLayout {

	public boolean paused;
	public boolean quit;
	public boolean windowFocused;
	public Configuration configuration;
	public final List<InputEvent> events = new ArrayList<InputEvent>();

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
	}

	/** The engine takes every event it is given. */
	public boolean injectEvent(InputEvent event) {
		events.add(event);
		return true;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/** The engine's quit ends the process; the stand-in only stops. */
	public void quit() {
		quit = true;
	}

	public void configurationChanged(Configuration newConfig) {
		configuration = newConfig;
	}

	public void windowFocusChanged(boolean hasFocus) {
		windowFocused = hasFocus;
	}
}
