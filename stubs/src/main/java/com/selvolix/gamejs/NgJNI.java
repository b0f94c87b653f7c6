package com.selvolix.gamejs;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the native game engine (a C++ library reached through JNI, not part of this
 * source). It runs no game: it records, in order, what the Java side tells it, so that a run can
 * show it. Repeated calls in a row are kept as one entry with a count. The two pause flags are the
 * engine's own state, which this stand-in keeps and lets a run set.
 */
public class NgJNI {
	private static final List<String> sCalls = new ArrayList<String>();
	private static final List<Integer> sCounts = new ArrayList<Integer>();
	private static boolean sGamePaused = false;
	private static boolean sKeepEngineRunning = false;

	private static synchronized void record(String call) {
		int last = sCalls.size() - 1;
		if (last >= 0 && sCalls.get(last).equals(call)) {
			sCounts.set(last, sCounts.get(last) + 1);
		} else {
			sCalls.add(call);
			sCounts.add(1);
		}
	}

	/** What the engine was told, in order, a repeated call as "call (xN)". */
	public static synchronized List<String> calls() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < sCalls.size(); i++) {
			int n = sCounts.get(i);
			out.add(n == 1 ? sCalls.get(i) : sCalls.get(i) + " (x" + n + ")");
		}
		return out;
	}

	public static synchronized void clear() {
		sCalls.clear();
		sCounts.clear();
		sGamePaused = false;
		sKeepEngineRunning = false;
	}

	public static synchronized void setGamePaused(boolean paused) {
		sGamePaused = paused;
	}

	public static synchronized void setKeepEngineRunning(boolean keep) {
		sKeepEngineRunning = keep;
	}

	public static void initGL(int width, int height, int glesVersion) {
		record("initGL " + width + "x" + height + " gles" + glesVersion);
	}

	public static void reloadGL(int width, int height, int glesVersion) {
		record("reloadGL " + width + "x" + height + " gles" + glesVersion);
	}

	public static void updateGL(int width, int height) {
		record("updateGL " + width + "x" + height);
	}

	public static void resumeGL() {
		record("resumeGL");
	}

	public static void pauseGL() {
		record("pauseGL");
	}

	public static void resumeGLRendering() {
		record("resumeGLRendering");
	}

	public static void pauseGLRendering() {
		record("pauseGLRendering");
	}

	public static void eglContextStart() {
		record("eglContextStart");
	}

	public static void eglContextFinish() {
		record("eglContextFinish");
	}

	public static void doGLTick() {
		record("doGLTick");
	}

	public static void doClockTick() {
		record("doClockTick");
	}

	public static synchronized boolean jsKeepEngineRunning() {
		return sKeepEngineRunning;
	}

	public static synchronized boolean isGamePaused() {
		return sGamePaused;
	}

	public static void pauseProcedure() {
		record("pauseProcedure");
	}

	public static void setCompositorRetained(boolean retained) {
		record(retained ? "retainCompositor" : "releaseCompositor");
	}

	public static void triggerCustomEvent(String name, String json) {
		record("event " + name + " " + json);
	}

	public static void touchEvent(int action, int pointerId, float x, float y) {
		record("touch action=" + action + " pointer=" + pointerId + " at " + x + "," + y);
	}

	public static void keyEvent(int action, int keyCode) {
		record("key action=" + action + " code=" + keyCode);
	}

	public static void SendLcmLid(String lid) {
		record("SendLcmLid " + lid);
	}

	public static void GameRunJSString(String js) {
		record("GameRunJSString " + js);
	}
}
