/*
 * Runs tasks repeatedly on one shared pool of three threads, held by a single-constant enum so
 * every caller schedules onto the same executor.
 */
package br.com.ixvarix.printerproxy.agent.jobs;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public enum Scheduler
{
    I;
    
    private static final long H_24 = TimeUnit.HOURS.toMillis(24);
    
    private final ScheduledExecutorService scheduler =
                    Executors.newScheduledThreadPool(3);

    public static Scheduler instance()
    {
        return I;
    }
    
    public void scheduleDaily(Runnable r, Date first)
    {
        // A first time already in the past gives a negative delay, which the executor treats as
        // run immediately.
        long delay = first.getTime() - System.currentTimeMillis();
        // Fixed delay: each run starts 24 hours after the previous one ends, so start times drift
        // by each run's duration.
        this.scheduler.scheduleWithFixedDelay(r, delay, H_24, TimeUnit.MILLISECONDS);
    }
    
    public void scheduleHourly(Runnable r, Date first, int intervalInHours)
    {
        long delay = first.getTime() - System.currentTimeMillis();
        long intervalInMillis = TimeUnit.HOURS.toMillis(intervalInHours);
        this.scheduler.scheduleWithFixedDelay(r, delay, intervalInMillis, TimeUnit.MILLISECONDS);
    }
    
    public void shutdown()
    {
        // Interrupts running tasks and drops queued ones; the pool cannot take new tasks
        // afterwards.
        this.scheduler.shutdownNow();
    }

}
