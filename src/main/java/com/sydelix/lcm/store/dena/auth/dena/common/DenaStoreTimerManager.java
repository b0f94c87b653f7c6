package com.sydelix.lcm.store.dena.auth.dena.common;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A countdown for resending a code: after the delay, every period it sends the handler message 0
 * with the tick (1, 2, ...) in arg1; after the last tick, or when closed while running, message 1.
 */
public class DenaStoreTimerManager {
    private final Handler mHandler;
    private final long mDelay;
    private final long mPeriod;
    private final int mTimes;
    private Timer mTimer;
    private int mTick;

    public DenaStoreTimerManager(Handler handler, long delay, long period, int times) {
        mHandler = handler;
        mDelay = delay;
        mPeriod = period;
        mTimes = times;
    }

    public synchronized void startTimer() {
        if (mTimer != null) {
            return;
        }
        mTick = 0;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DenaStoreTimerManager.this) {
                    if (mTimer == null) {
                        return;
                    }
                    mTick++;
                    mHandler.obtainMessage(0, mTick, 0).sendToTarget();
                    if (mTick >= mTimes) {
                        closeTimer();
                    }
                }
            }
        }, mDelay, mPeriod);
    }

    public synchronized void closeTimer() {
        if (mTimer == null) {
            return;
        }
        mTimer.cancel();
        mTimer = null;
        mHandler.obtainMessage(1).sendToTarget();
    }
}
