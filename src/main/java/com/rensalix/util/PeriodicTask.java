package com.rensalix.util;

/**
 * PeriodicTask is an abstract class. Override the <code>doWork</code> method to use it.
 */
public abstract class PeriodicTask
    implements Runnable
{
    // private instance variables
    private final Object lock = new Object();
    private long   interval = 1000;
    private boolean running = true;
    private Thread thread = null;

    /**
     * A constructor which takes the interval at which the task is to be done.
     * @param interval - gives how long between each execution of the task in milliseconds.
     */
    public PeriodicTask(long interval)
    {
        this.interval = interval;
    }

    /**
     * This is the function which is to be periodically executed. Subclasses override this.
     */
    public void doWork()
    {
    }

    /**
     * Stops the periodic task in a clean way. This function is synchronous.
     */
    public final void stop()
    {
        setRunning(false);

        thread.interrupt();

        try
        {
            thread.join(1000);
        }
        catch( final InterruptedException e )
        {
        }
    }

    /**
     * Starts the periodic task.
     */
    public final void start()
    {
        setRunning(true);
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    /**
     * This is the run function of the task thread. It calls onStart, then doWork
     * periodically while running, then onStop.
     */
    @Override // java.lang.Runnable
    public final void run()   
    {
        onStart();

        if(interval == 0)
        {
            synchronized(lock)
            {
                // We do this so that the run function will stop if we want it to.
                try
                {
                    lock.wait(interval);
                }
                catch(final InterruptedException e)
                {
                }
            }
        }

        while(isRunning())
        {
            doWork();
            if (interval != -1)       // -1 implies a one shot task
            {
                synchronized(lock)
                {
                    // We do this so that the run function will stop if we want it to.
                    try
                    {
                        lock.wait(interval);
                    }
                    catch(final InterruptedException e)
                    {
                    }
                }
            }
            else
            {
                break;
            }
        }

        onStop();
        LogUtil.log(this, "run: terminated");
    }

    /*
     * Sets the running flag.
     */
    private synchronized void setRunning(boolean status)
    {
        running = status;
    }

    /**
     * A function used to see if the task is running. Is used to handle timing issues when starting
     * and stopping the task.
     */
    public final synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * A method which can be overridden to give one time initialization. It is called at the
     * beginning of the run function.
     */
    public void onStart()
    {

    }

    /**
     * A method which can be overridden for clean up after stop is called exiting the run function.
     */
    public void onStop()
    {

    }
}
