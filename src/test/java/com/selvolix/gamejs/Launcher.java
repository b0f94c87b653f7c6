package com.selvolix.gamejs;

import static com.selvolix.gamejs.Host.await;

import android.opengl.GLSurfaceView;

import com.obtarel.lcm.Game;
import com.selvolix.gamejs.activity.GameJSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Starts the program in Robolectric and does the host's part: Android creates the launcher
 * activity, whose SDK initializes and logs in against the stand-in server and starts the game
 * core; the GL thread drives the renderer (surface created, changed, a few frames), then the
 * activity is paused, resumed and destroyed. Prints what the stand-in server was asked and what
 * the engine stand-in was told, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		// the device has a Google account; the platform is the stand-in server
		Game game = new Game();
		game.launchAndLogin();
		final GameJSActivity activity = game.activity;
		GLSurfaceView.Renderer renderer = Host.renderer(activity.getView());
		System.out.println("Logged in; the game core started: " + (renderer != null ? "yes (GL thread active)" : "no"));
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
		game.controller.pause();
		game.controller.resume();
		Host.awaitCall("pauseGL");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		renderer.onDrawFrame(null);
		game.stop();

		System.out.println("The stand-in server was asked, in order:");
		for (String request : game.server.requests()) {
			System.out.println("  " + request);
		}
		System.out.println("The engine stand-in was told, in order:");
		for (String call : NgJNI.calls()) {
			System.out.println("  " + call);
		}
	}
}
