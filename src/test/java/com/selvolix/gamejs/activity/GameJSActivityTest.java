/*
 * Tests GameJSActivity and GameJSView lifecycles without a real GL thread. Setup launches the
 * activity, starts the game core directly, and pulls the view's renderer out by reflection. Tests
 * then call onSurfaceCreated, onSurfaceChanged and onDrawFrame on the test thread with a proxy
 * GL10. NgJNI records every engine call in order. Host.indexOf and Host.ticks read that record to
 * check sequence and clock ticks, and Host.await idles the main looper while polling.
 */
package com.selvolix.gamejs.activity;

import static com.selvolix.gamejs.Host.await;
import static com.selvolix.gamejs.Host.awaitCall;
import static com.selvolix.gamejs.Host.awaitTicks;
import static com.selvolix.gamejs.Host.ticks;
import static com.selvolix.gamejs.Host.indexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selvolix.gamejs.Host;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.SplashScreen;
import com.selvolix.gamejs.gl.GameJSView;
import com.selvolix.gamejs.ui.ScreenShotter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameJSActivityTest {
	private ActivityController<GameJSActivity> controller;
	private GameJSActivity activity;
	private GameJSView view;
	private GLSurfaceView.Renderer renderer;
	/**
	 * Incremented on each glReadPixels call, so the screenshot test can prove the frame was read
	 * only once.
	 */
	private final AtomicInteger pixelReads = new AtomicInteger();
	/** A GL whose frame is all red; counts the reads of it. */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, new InvocationHandler() {
				// Every GL call returns null. Only glReadPixels does work: it fills the buffer the
				// caller passed.
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("glReadPixels")) {
						pixelReads.incrementAndGet();
						// The pixels buffer is the seventh argument of glReadPixels. Setting bytes
						// 0 and 3 of each 4-byte pixel to 0xff gives opaque red in RGBA order; a
						// 4x2 read fills 32 bytes, or 8 pixels.
						ByteBuffer buffer = (ByteBuffer) args[6];
						for (int i = 0; i < buffer.capacity(); i += 4) {
							buffer.put(i, (byte) 0xff).put(i + 3, (byte) 0xff);
						}
					}
					return null;
				}
			});

	@Before
	public void launch() throws Exception {
		// Clears the recorded calls so indexOf and ticks see only this test's engine traffic.
		NgJNI.clear();
		controller = Robolectric.buildActivity(GameJSActivity.class).setup();
		activity = controller.get();
		// No login happens here, so the core is started by hand.
		activity.startNgCore(); // as the SDK's handler does after login
		view = activity.getView();
		renderer = Host.renderer(view);
	}

	@After
	public void finish() {
		// Some tests destroy the activity themselves; this skips a second teardown in that case.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Switching the view to the GL thread queue happens asynchronously after onSurfaceCreated, so
	 * this waits until the switch is visible.
	 */
	private void createSurface() throws Exception {
		renderer.onSurfaceCreated(gl, null);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return view.isUsingGLThreadQueue();
			}
		});
	}

	private void firstFrame() throws Exception {
		createSurface();
		renderer.onSurfaceChanged(gl, 640, 480);
		renderer.onDrawFrame(gl);
	}

	@Test
	public void launchAttachesTheViewAndTicksTheGameThread() throws Exception {
		assertSame(activity, GameJSActivity.getActivity());
		assertSame(activity.getRootLayout(), view.getParent());
		awaitCall("doClockTick");
	}

	@Test
	public void rotatingKeepsTheRunningGame() {
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertSame(activity, GameJSActivity.getActivity());
	}

	@Test
	public void glLifeCycleRunsInitLoadFramesPauseResumeAndDestroy() throws Exception {
		createSurface();
		// Rendering is paused before the EGL context start is reported.
		assertTrue(indexOf("pauseGLRendering") < indexOf("eglContextStart"));
		renderer.onSurfaceChanged(gl, 640, 480);
		assertTrue(activity.getRootLayout().isLayoutRequested());
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		// initGL carries the size from onSurfaceChanged. The next three recorded calls must follow
		// it in exactly this order.
		int init = indexOf("initGL 640x480 gles2");
		assertTrue(init >= 0);
		assertEquals(init + 1, indexOf("event load {}"));
		assertEquals(init + 2, indexOf("event activeChanged {\"active\":true}"));
		assertEquals(init + 3, indexOf("resumeGLRendering"));
		// Repeated calls are recorded as one entry with a count, the form Host.ticks parses for
		// clock ticks.
		assertTrue(NgJNI.calls().contains("doGLTick (x2)"));

		controller.pause();
		awaitCall("pauseProcedure");
		assertTrue(indexOf("event activeChanged {\"active\":false}") > init);
		awaitCall("retainCompositor");

		controller.resume();
		awaitCall("pauseGL");
		// After resume the window keeps the screen on.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// events go to the game thread again until the surface comes back
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !view.isUsingGLThreadQueue();
			}
		});
		assertTrue(SplashScreen.getSplashVisible());
		// The splash is the last child of the root layout. Drawing it into an 8x8 bitmap exercises
		// its draw path.
		View splash = activity.getRootLayout().getChildAt(activity.getRootLayout().getChildCount() - 1);
		splash.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// The GL thread brings the surface back: the pending resume finishes once.
		renderer.onSurfaceChanged(gl, 640, 480);
		awaitCall("resumeGL");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !SplashScreen.getSplashVisible();
			}
		});

		controller.pause().stop().destroy();
		// After destroy, the final engine call must be a rendering pause.
		assertTrue(NgJNI.calls().get(NgJNI.calls().size() - 1).startsWith("pauseGLRendering"));
	}

	@Test
	public void screenshotIsTakenFromTheNextFrameOnce() throws Exception {
		firstFrame();
		File file = new File(activity.getCacheDir(), "shot.png");
		// A 4x2 shot is requested. Two frames are then drawn, but only the first reads pixels, so
		// the count is 1.
		view.setScreenShotter(new ScreenShotter(4, 2, file));
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		assertEquals(1, pixelReads.get());
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(file);
		in.read(head);
		in.close();
		// Bytes 1 to 3 of a PNG file's signature spell PNG.
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
	}

	@Test
	public void touchAndKeyReachTheEngineOnceTheQueueIsReady() throws Exception {
		long now = SystemClock.uptimeMillis();
		// This touch arrives before the GL queue is in use, so it must not reach the engine until
		// createSurface switches the queue.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
		// Before the GL queue is in use the touch waits in the engine's pre-queue.
		Thread.sleep(50);
		assertEquals(-1, indexOf("touch"));
		createSurface();
		awaitCall("touch action=0 pointer=0 at 12.0,34.0");
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		awaitCall("key action=0 code=66");
	}

	@Test
	public void gameThreadIdlesRunsQueuedEventsKeepsRunningOnRequestAndStops() throws Exception {
		// A second, bare view runs its own game thread, whose clock ticks the test counts without
		// the activity's thread adding any.
		createSurface(); // the activity's own game thread now waits for the GL thread
		GameJSView bare = new GameJSView(activity);
		bare.initialize();
		awaitTicks(3);
		// After onPause the thread idles. The first sleep lets it settle, and the second shows no
		// further ticks.
		bare.onPause();
		Thread.sleep(100);
		int idle = ticks();
		Thread.sleep(100);
		assertEquals(idle, ticks());

		// a queued event still runs while idle, and the clock ticks once after it
		final AtomicInteger ran = new AtomicInteger();
		bare.queueEvent(new Runnable() {
			public void run() {
				ran.incrementAndGet();
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ran.get() == 1;
			}
		});
		Thread.sleep(100);
		// A queued event wakes the idle thread, which runs it and then ticks exactly once before
		// idling again.
		assertEquals(idle + 1, ticks());

		// JS may ask the idle engine to keep running
		NgJNI.setKeepEngineRunning(true);
		bare.queueEvent(new Runnable() {
			public void run() {
			}
		});
		awaitTicks(5);

		bare.onResume();
		awaitTicks(3);
		// After onDestroy the thread stops, so the tick count stays the same across the final
		// sleep.
		bare.onDestroy();
		Thread.sleep(100);
		int stopped = ticks();
		Thread.sleep(100);
		assertEquals(stopped, ticks());
	}
}
