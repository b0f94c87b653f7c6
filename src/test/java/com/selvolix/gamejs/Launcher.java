package com.selvolix.gamejs;

import static com.selvolix.gamejs.Host.await;

import android.opengl.GLSurfaceView;

import com.selvolix.gamejs.activity.GameJSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Starts the program in Robolectric and does the host's part: Android creates the launcher
 * activity, the GL thread drives the renderer (surface created, changed, a few frames), then the
 * activity is paused, resumed and destroyed. Prints what the engine stand-in was told, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		NgJNI.clear();
		ActivityController<GameJSActivity> controller = Robolectric.buildActivity(GameJSActivity.class).setup();
		final GameJSActivity activity = controller.get();
		GLSurfaceView.Renderer renderer = Host.renderer(activity.getView());
		renderer.onSurfaceCreated(null, null);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getView().isUsingGLThreadQueue();
			}
		});
		renderer.onSurfaceChanged(null, 1280, 720);
		for (int i = 0; i < 4; i++) {
			renderer.onDrawFrame(null);
		}
		controller.pause();
		controller.resume();
		Host.awaitCall("pauseGL");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		renderer.onDrawFrame(null);
		controller.pause().stop().destroy();

		System.out.println("The engine stand-in was told, in order:");
		for (String call : NgJNI.calls()) {
			System.out.println("  " + call);
		}
	}
}
