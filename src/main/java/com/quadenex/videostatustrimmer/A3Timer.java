/*
 * Runs a callback after a delay on a Handler tied to the constructing thread, either once or, with
 * a limit and end action, repeatedly until the limit is reached, then the end action. Scheduling
 * starts in the constructor. Ticks advance a counted clock by the interval rather than reading
 * real time, and progress derives from it.
 */
package com.quadenex.videostatustrimmer;

import android.os.Handler;

public class A3Timer
{
    private Runnable runnable;
    private Runnable endRunnable;
    private int timeMs;
    private boolean repeat = false;
    private boolean stop = false;

    private long startTs = 0;
    private long currentTs = 0;
    private int maxTs;
    /**
     * Stays 100 when not repeating, since only repeating ticks recompute it.
     */
    private int percent = 100;

    public A3Timer(Runnable runnable, int timeMs)
    {
        init(runnable, timeMs, 0, null);
    }

    public A3Timer(Runnable runnable, int timeMs, int maxMs, Runnable maxRun)
    {
        init(runnable, timeMs, maxMs, maxRun);
    }

    // Shared setup for both constructors; repeats only when a limit and an end action are given
    private void init(Runnable runnable, int timeMs, int maxMs, Runnable maxRun)
    {
        this.runnable = runnable;
        endRunnable = maxRun;
        this.timeMs = timeMs;
        maxTs = maxMs;
        this.repeat = maxMs > 0 && maxRun != null;
        this.currentTs = startTs = System.currentTimeMillis();
        doAction();
    }

    private void doAction()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!stop)
                {
                    if (repeat && currentTs >= startTs + maxTs)
                    {
                        endRunnable.run();
                    }
                    else
                    {
                        currentTs += timeMs;
                        if (repeat)
                        {
                            long passed = currentTs - startTs;
                            // With a 100 ms interval and 1000 ms limit, the first tick gives 100
                            // passed, so 10 percent.
                            percent = (int)(passed * 100f / maxTs);
                            percent = (percent <= 100) ? percent : 100;
                            // Queued before the callback runs; a cancel inside the callback takes
                            // effect when this next tick checks stop.
                            doAction();
                        }

                        runnable.run();
                    }
                }
            }
        }, timeMs);
    }

    public void cancel()
    {
        stop = true;
    }

    public int getProgress()
    {
        return percent;
    }
}
