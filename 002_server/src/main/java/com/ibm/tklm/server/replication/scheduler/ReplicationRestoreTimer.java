/*
 * Timer task for scheduled restores, created by ReplicationScheduler.scheduleRestore with the
 * Timer that runs it. On each firing while replication is running, it marks the scheduled time as
 * reached and runs one restore through a new ReplicationRestoreDaemon. It cancels its own Timer
 * when the restore reports success, then waits for the restoring-now flag to clear.
 */
package com.ibm.tklm.server.replication.scheduler;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.ReplicationRestoreDaemon;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.Timer;
import java.util.TimerTask;

public class ReplicationRestoreTimer extends TimerTask
{
    //create instance of debug
    private KMSDebug debug = KMSDebug.getDebug();
    private final String REPRESTIMER_CLASS = "com.ibm.tklm.server.replication.scheduler.ReplicationRestoreTimer";
    private ReplicationScheduler rs = new ReplicationScheduler();
    private ReplicationStatus rstat = null;
    private final int SCHEDULED_TIME_REACHED = -1;
    /**
     * Kept so the task can cancel the Timer it runs on, since the scheduler keeps no reference to
     * it.
     */
    private Timer timer;

    public ReplicationRestoreTimer(Timer timer){
        this.timer = timer;
    }

    public void run()
    {
        try{
            rstat = ReplicationStatus.getInstance();
        }catch(KLMException e){
            debug.trace("replication", REPRESTIMER_CLASS, "run()", "Exception getting instace of ReplicationStatus.", e);
            // Returns before the entry trace, which is written only after the running check.
            return;
        }
        //test if replication is running
        if(rstat.isReplicationRunning() == false){
            debug.trace("replication", REPRESTIMER_CLASS, "run()", "replication is not running, so the restore job is not performing.");
            debug.exit("replication", REPRESTIMER_CLASS, "run()");
            return;
        }
        debug.entry("replication", REPRESTIMER_CLASS, "run()");
        rstat.setTimeOfNextScheduledEvent(SCHEDULED_TIME_REACHED);
        debug.trace("replication", REPRESTIMER_CLASS, "run()", "Restore timer reached, performing restore.");
        ReplicationRestoreDaemon rrd = new ReplicationRestoreDaemon();
        // After a successful restore and restart this timer's thread ends.
        if (rrd.restoreNow()) {
            // Called from inside the task, cancel lets this run finish, including the wait loop
            // below, and stops any later firing.
            timer.cancel();
        }
        // Polls once a second while a restore is in progress; the Timer's single thread holds
        // further firings meanwhile.
        while(rstat.getRestoringNow() == true){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                debug.trace("replication", REPRESTIMER_CLASS, "run()","Exception sleeping thread.", e);
            }
        }
    }
}
