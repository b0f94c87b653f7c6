package com.selvolix.gamejs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.selvolix.gamejs.gl.GameJSView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helper: the Android host's part that Robolectric does not do.
 */
public class Host {
	/** The renderer the view handed to GLSurfaceView, which the GL thread would drive. */
	public static GLSurfaceView.Renderer renderer(GameJSView view) throws Exception {
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		return (GLSurfaceView.Renderer) field.get(view);
	}

	/** Runs the main looper until the condition holds; fails after twenty seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Waits until the latest alert dialog shows the message; that dialog. */
	public static AlertDialog awaitDialog(final String message) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until the latest toast shows the text. */
	public static void awaitToast(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the engine stand-in was told something containing the text. */
	public static void awaitCall(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(text) >= 0;
			}
		});
	}

	/** How many clock ticks the engine stand-in was told of. */
	public static int ticks() {
		int n = 0;
		for (String call : NgJNI.calls()) {
			if (call.equals("doClockTick")) {
				n++;
			} else if (call.startsWith("doClockTick (x")) {
				n += Integer.parseInt(call.substring(14, call.length() - 1));
			}
		}
		return n;
	}

	/** Waits until the clock ticks at least n times more. */
	public static void awaitTicks(int n) throws Exception {
		final int target = ticks() + n;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ticks() >= target;
			}
		});
	}

	/** Where the stand-in was first told the call (alone or repeated), or -1. */
	public static int indexOf(String text) {
		int i = 0;
		for (String call : NgJNI.calls()) {
			if (call.equals(text) || call.startsWith(text + " (x")) {
				return i;
			}
			i++;
		}
		return -1;
	}
}
