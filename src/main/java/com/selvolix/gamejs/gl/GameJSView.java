package com.selvolix.gamejs.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.selvolix.gamejs.Log;
import com.selvolix.gamejs.NgEngine;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.SplashScreen;
import com.selvolix.gamejs.activity.JSActivity;
import com.selvolix.gamejs.ui.Commands;
import com.selvolix.gamejs.ui.JSGLAdapter;
import com.selvolix.gamejs.ui.RelativeLayoutForSplash;
import com.selvolix.gamejs.ui.ScreenShotter;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An OpenGL ES view.
 */
public class GameJSView extends InputListener.ForGLView implements
		RelativeLayoutForSplash.Listener {
	public interface SizeListener {
		void onSizeChanged(int width, int height);
	}

	public class Renderer implements GLSurfaceView.Renderer {
		private int mWidth;
		private int mHeight;
		/**
		 * Set on the UI thread and read on the GL thread.
		 */
		private volatile boolean mPerformIntensiveLayout = false;
		private boolean mNew = true;
		private int mOpenGLESVersion = 1;
		private JSActivity mActivity;
		private boolean mReactivated; // false on launch, true on resume

		public Renderer(JSActivity activity, int openGLESVersion,
				boolean reactivated) {
			mActivity = activity;
			mOpenGLESVersion = openGLESVersion;
			mReactivated = reactivated;
		}

		public void onDrawFrame(GL10 gl) {
			// Nothing is drawn or ticked until the UI thread has re-laid out the root layout after
			// the first surface change.
			if (mNew) {
				if (mPerformIntensiveLayout) {

					// first time since load or reload
					Log.d(TAG, "width is :" + mWidth);
					Log.d(TAG, "height is :" + mHeight);

					// A first launch runs initGL and fires "load". A resumed launch runs reloadGL
					// instead.
					if (!mReactivated) {
						NgJNI.initGL(mWidth, mHeight, mOpenGLESVersion);
					} else {
						NgJNI.reloadGL(mWidth, mHeight, mOpenGLESVersion);
					}

					JSGLAdapter adp = JSGLAdapter.getInstance();
					if (adp != null) {
						if (!mReactivated) {
							adp.triggerCustomEventResponse("load");
						}
						
						if ( null != mSizeListener ) {
			                mSizeListener.onSizeChanged(mWidth, mHeight);
			            }
						
						onActiveChanged(true);
					}

					mNew = false;
					mPerformIntensiveLayout = false;

					// now that the initialization routines have been run, let
					// the game resume rendering
					NgJNI.resumeGLRendering();
				}
			} else {
				// keep this framerate locked at no more than 60 per second
				enforceFrameRate();

				NgJNI.doGLTick();

				// The screenshot is taken once, on the next ticking frame, and then dropped.
				if (mScreenShotter != null) {
					mScreenShotter.takeGLScreenShot(gl);
					mScreenShotter = null;
				}
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.d(TAG, "GL Surface changed");
			mWidth = width;
			mHeight = height;
			// The size is stored first, so the deferred first-frame init in onDrawFrame uses it.
			// Later changes only update GL, and finish a pending resume once.
			if (mNew) {

				Runnable run = new Runnable() {
					@Override
					public void run() {
						UILayout rootLayout = mActivity.getRootLayout();
						rootLayout.invalidate();
						rootLayout.requestLayout();
						mPerformIntensiveLayout = true;
					}
				};

				mActivity.runOnUiThread(run);

			} else {
				NgJNI.updateGL(width, height);

				if (isAppResuming()) {
					NgJNI.resumeGL();
					NgJNI.resumeGLRendering();
					onActiveChanged(true);
					setAppResuming(false);

					if (SplashScreen.getSplashVisible()) {
						SplashScreen.hide();
					}
				}
			}
		}

		/**
		 * Order matters. Rendering is paused before any GL call, the queue switch is queued on the
		 * game thread and pauses it when run, and ticking is skipped until then.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Log.d(TAG, "GL Surface created");

			// pause rendering to avoid calling into GL APIs before nativeInit
			// is called
			NgJNI.pauseGLRendering();

			// switch to GLThread queue
			useGLThreadQueue(true);

			// skip the first tick to allow the native layer to initialize
			// through the queue
			mGameThread.skipTicking();
			
			NgJNI.eglContextStart();
		}
	}

	private class GameThread extends Thread {
		private static final String TAG = "GameThread";
		private GameThreadState mState = GameThreadState.STOPPED;
		private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();

		public synchronized void queueEvent(Runnable r) {
			mEventQueue.add(r);
			notifyAll();
		}

		@Override
		public void run() {
			synchronized (this) {
				mState = GameThreadState.RUNNING;
			}

			setName("GameThread " + this.getId());

			// chew on the events that were queued while the game thread queue
			// was paused
			NgEngine.getInstance().processPreQueue();

			while (true) {
				Runnable event = null;
				boolean run;

				while (true) {
					synchronized (this) {
						if (mEventQueue.isEmpty()) {
							break;
						}

						event = mEventQueue.remove(0);
					}

					event.run();
				}

				// keep this framerate locked at no more than 60 per second
				enforceFrameRate();

				run = handleStateTransition();

				if (!run) {
					return;
				}
			}
		}

		/**
		 * Runs under the thread's monitor, so queueEvent callers block while doClockTick runs.
		 * SKIPPING never waits or ticks, so the loop spins, held back only by enforceFrameRate.
		 */
		private synchronized boolean handleStateTransition() {
			boolean result = true;

			switch (mState) {
			case RUNNING:
				NgJNI.doClockTick();
				break;

			case SKIPPING:
				break;

			case IDLING:
				// When idle, the thread sleeps unless JS asks to keep running. It still ticks once
				// after waking.
				if (!NgJNI.jsKeepEngineRunning()) {
					this.doWait();
				}

				NgJNI.doClockTick();
				break;

			case PAUSING:
				this.doWait();
				break;

			case STOPPING:
				result = false;
				break;

			default:
				Log.e(TAG, "GameThread internal state error: invalid state");
				result = false;
				break;
			}

			return result;
		}

		/**
		 * wait() releases the monitor, and every queueEvent calls notifyAll. A paused thread
		 * therefore wakes, drains the queue and waits again, so queued events still run while
		 * paused.
		 */
		private synchronized void doWait() {
			try {
				Log.d(TAG, "GameThread entering wait state");
				this.wait();
				Log.d(TAG, "GameThread exiting wait state");
			} catch (InterruptedException e) {
				Log.e(TAG, "Paused GameThread interrupted!");
			}
		}

		public synchronized void skipTicking() {
			mState = GameThreadState.SKIPPING;
		}

		public synchronized void onPause(boolean idle) {
			if (idle) {
				mState = GameThreadState.IDLING;
				this.notifyAll();
			} else {
				mState = GameThreadState.PAUSING;
			}
		}

		public synchronized void onResume() {
			mState = GameThreadState.RUNNING;
			this.notifyAll();
		}

		/**
		 * The thread finishes draining its queue and then returns from run().
		 */
		public synchronized void onDestroy() {
			mState = GameThreadState.STOPPING;
			this.notifyAll();
		}
	}

	private enum GameThreadState {
		STOPPED, RUNNING, SKIPPING, IDLING, PAUSING, STOPPING
	}

	private static final String TAG = "GameJSView";
	private static final long FRAME_RATE_MS = 17; // around 60 FPS
	private long mLastStartTime;
	private JSActivity mActivity;
	private boolean mGLThreadActivated = false;
	private GameThread mGameThread;
	private boolean mUseGLThreadQueue = false;
	private boolean mAppPaused = false;
	private boolean mAppResuming = false;
	private boolean mQueuePaused = false;
	private SizeListener mSizeListener;
	private ScreenShotter mScreenShotter;

	/** The game view for a given activity. */
	public GameJSView(JSActivity activity) {
		super(activity);
		mActivity = activity;
		mGameThread = new GameThread();
	}

	/**
	 * Resets the activated flag. activateGLThread sets it again afterwards.
	 */
	public void initialize() {
		// by default use the game engine thread to queue game loop events
		setGLThreadActivated(false);

		synchronized (mGameThread) {
			if (!mGameThread.isAlive()) {
				mGameThread.start();
			}
		}
	}

	/**
	 * Activates use of a separate OpenGL ES thread to process the game loop
	 * events. Must be called from the UI thread.
	 */
	public void activateGLThread(int kClientVersion, boolean reactivated) {
		// Listeners and focus are set even when the GL thread is already active.
		if (!isGLThreadActivated()) {
			initialize(); // Fully initializes the game engine thread if needed.

			// Initialize this GL surface view with the indicated version.
			super.init(kClientVersion);

			// Set the renderer responsible for frame rendering.
			setRenderer(new Renderer(mActivity, kClientVersion, reactivated));

			setGLThreadActivated(true);
		}

		// register touch and key listeners
		setOnTouchListener(this);
		setOnKeyListener(this);
		setFocusable(true);
		requestFocus();
	}

	private synchronized boolean isGLThreadActivated() {
		return mGLThreadActivated;
	}

	private synchronized void setGLThreadActivated(boolean val) {
		mGLThreadActivated = val;
	}

	/**
	 * mLastStartTime is shared by the game thread and the GL thread. If 5 ms passed since the last
	 * call, it sleeps 12 ms. 17 ms gives about 58.8 frames per second. The first call sees a start
	 * time of 0 and never sleeps.
	 */
	private void enforceFrameRate() {
		long delta = System.currentTimeMillis() - mLastStartTime;

		if (delta < FRAME_RATE_MS) {
			try {
				Thread.sleep(FRAME_RATE_MS - delta);
			} catch (InterruptedException e) {
				Log.e(TAG, "Interrupted while sleeping for constant frame rate");
			}
		}

		mLastStartTime = System.currentTimeMillis();

	}

	public boolean isUsingGLThreadQueue() {
		synchronized (mGameThread) {
			return mUseGLThreadQueue;
		}
	}

	/**
	 * Flips the queue in order: the switch runs on the queue in use now, after everything already
	 * queued there. mQueuePaused stays true until then, and the inner isUsingGLThreadQueue() call
	 * relocks the same monitor, which is allowed.
	 */
	private void useGLThreadQueue(final boolean val) {
		synchronized (mGameThread) {
			if (val != isUsingGLThreadQueue()) {
				mQueuePaused = true;

				this.queueEvent(new Runnable() {
					public void run() {
						synchronized (mGameThread) {
							mUseGLThreadQueue = val;

							if (val) {
								// paused when switching to GLThread Queue!
								mGameThread.onPause(false);
							} else {
								if (mAppPaused) {
									// paused retain game state when switching
									// back to GameThread Queue when app is
									// paused!
									mGameThread.onPause(true);
								} else {
									// resume if currently paused when switching
									// back to GameThread Queue!
									mGameThread.onResume();
								}
							}

							mQueuePaused = false;
						}

						// processing events from the queue will be "paused"
						// until the queue processing above is called;
						// processing the queue here ensures that any queued
						// events are not kept on hold until the next event is
						// queued again
						NgEngine.getInstance().processPreQueue();
					}
				});
			}
		}
	}

	public void onActiveChanged(boolean active) {
		JSGLAdapter adp = JSGLAdapter.getInstance();

		if (adp != null) {
			adp.triggerCustomEventResponse("activeChanged", "active", active);
		}
	}

	public boolean isReadyToQueueEvents() {
		synchronized (mGameThread) {
			// Not ready while a queue switch is pending, or while the GL thread is active but
			// events still go to the game thread.
			return (!mQueuePaused && (!isGLThreadActivated() || isUsingGLThreadQueue()));
		}
	}

	@Override
	public void queueEvent(Runnable r) {
		if (r == null) {
			throw new IllegalArgumentException(
					"queueEvent: Runnable object must not be null");
		}

		// The chosen queue cannot change during dispatch, since mUseGLThreadQueue is only written
		// under this same lock.
		synchronized (mGameThread) {
			if (isUsingGLThreadQueue()) {
				super.queueEvent(r);
			} else {
				mGameThread.queueEvent(r);
			}
		}
	}

	@Override
	public void onPause() {
		// Repeated pauses do nothing until onResume clears mAppPaused.
		if (!mAppPaused) {
			mAppPaused = true;

			if (isGLThreadActivated()) {
				NgJNI.pauseGLRendering();
				super.onPause();
				this.onActiveChanged(false);
			} else {
				// if the activity is finishing, destroy the game thread,
				// otherwise, just pause it
				if (mActivity.isFinishing()) {
					mGameThread.onDestroy();
				} else {
					mGameThread.onPause(true);
				}
			}

			// send JS pause event
			NgJNI.pauseProcedure();
			
			Commands.getInstance().retainCompositor();
		}
	}
	
	private synchronized void setAppResuming(boolean value) {
		mAppResuming = value;
	}
	
	private synchronized boolean isAppResuming() {
		return mAppResuming;
	}

	public void onResume() {
		if (mAppPaused) {
			mAppPaused = false;

			if (this.isGLThreadActivated()) {
				setAppResuming(true);
				
				// The EGL context is finished, and pauseGL goes onto the GL queue before events
				// are switched back to the game thread.
				if (isUsingGLThreadQueue()) {
					NgJNI.eglContextFinish();
					this.queueEvent(new Runnable() {
						public void run() {
							NgJNI.pauseGL();
						}
					});

					useGLThreadQueue(false);
				}

				// If the game is running, the GL view is resumed only after the splash is shown
				// (see onSplashDisplayed). Otherwise it resumes now.
				if (!NgJNI.isGamePaused()) {
					// register as a SplashScreen listener for splash displayed
					// events
					SplashScreen.setListener(this);

					// for any subsequent resuming of the game or native layer
					SplashScreen.showForGLResume();

					mGameThread.onResume();
				} else {
					super.onResume();
				}

			} else {
				mGameThread.onResume();
			}
			
			Commands.getInstance().releaseCompositor();
			
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void onResumeGL() {
		if (isGLThreadActivated()) {
			super.onResume();
		}
	}

	public void onDestroy() {
		if (isGLThreadActivated()) {
			NgJNI.pauseGLRendering();
			super.onPause();
		}

		mGameThread.onDestroy();
		Log.d(TAG, "GameJSView destroyed");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "GL Surface destroyed");

		// free GL resources on the GL thread
		NgJNI.eglContextFinish();

		// pauseGL is queued only when paused. The queue is then switched back to the game thread
		// before the surface is torn down.
		if (mAppPaused) {
			this.queueEvent(new Runnable() {
				public void run() {
					// carry out the GLViewport cleanup to gracefully recover
					// from a temporary interruption in the GLThread queue
					NgJNI.pauseGL();
				}
			});
		}

		useGLThreadQueue(false);
		this.onActiveChanged(false);
		super.surfaceDestroyed(holder);
	}

	public void setSizeListener(SizeListener listener) {
		mSizeListener = listener;
	}

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);

		if ( null != mSizeListener ) {
            mSizeListener.onSizeChanged(w, h);
        }
	}

	public void setScreenShotter(ScreenShotter screenShotter) {
		mScreenShotter = screenShotter;
	}

	/**
	 * Clearing the listener makes this run once per splash. The hop through the event queue makes
	 * onResumeGL run on the UI thread after events already queued.
	 */
	public void onSplashDisplayed() {
		// Remove the splash listener
		SplashScreen.setListener(null);

		// Once the SplashScreen is displayed onResumeGL will be called
		this.queueEvent(new Runnable() {
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						onResumeGL();
					}
				});
			}
		});
	}
}
