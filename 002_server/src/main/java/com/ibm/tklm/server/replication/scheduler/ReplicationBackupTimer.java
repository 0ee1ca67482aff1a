/*
 * Runs on each fixed-rate firing that ReplicationScheduler.scheduleBackup sets up. While
 * replication is running, it marks the scheduled time as reached in ReplicationStatus and runs one
 * backup through a new ReplicationBackupDaemon. It then waits until the replicating-now flag
 * clears and clears the scheduled-backup flag.
 */
package com.ibm.tklm.server.replication.scheduler;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.ReplicationBackupDaemon;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.TimerTask;

public class ReplicationBackupTimer extends TimerTask
{
    //create instance of debug
    private static KMSDebug debug = KMSDebug.getDebug();
    private static final String REPBKPTIMER_CLASS = "com.ibm.tklm.server.replication.scheduler.ReplicationBackupTimer";
    private ReplicationScheduler rs = new ReplicationScheduler();
    private static ReplicationConfig config = null;
    private ReplicationStatus rstat = null;
    private final int success = 0, SCHEDULED_TIME_REACHED = -1;

    public ReplicationBackupTimer(){
    }

    public void run()
    {
        debug.entry("replication", REPBKPTIMER_CLASS, "run()");
        try{
            rstat = ReplicationStatus.getInstance();
        }catch(KLMException e){
            debug.trace("replication", REPBKPTIMER_CLASS, "run()", "Exception getting instace of ReplicationStatus.", e);
            debug.exit("replication", REPBKPTIMER_CLASS, "run()");
            return;
        }
        // A stopped replication skips this firing but leaves the timer scheduled, so later firings
        // check again.
        if(rstat.isReplicationRunning() == false){
            debug.trace("replication", REPBKPTIMER_CLASS, "run()", "replication is not running, so the backup job is not performing.");
            debug.exit("replication", REPBKPTIMER_CLASS, "run()");
            return;
        }

        // statusReplication reports -1 as scheduledtimereached until a new time is set.
        rstat.setTimeOfNextScheduledEvent(SCHEDULED_TIME_REACHED);
        debug.trace("replication", REPBKPTIMER_CLASS, "run()", "Backup timer reached, performing backup.");
        ReplicationBackupDaemon rbd = new ReplicationBackupDaemon();
        int repNowStatus = rbd.replicationNow();
        // Polls once a second; a Timer runs its tasks on one thread, so the next firing waits
        // until this loop ends.
        while(rstat.getReplicatingNow() == true){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                debug.trace("replication", REPBKPTIMER_CLASS, "run()","Exception sleeping thread.", e);
            }
        }
        ReplicationStatus.setScheduledBackup(false);
        // A failed backup is only traced; the task keeps its schedule.
        if(repNowStatus != success){
            debug.trace("replication", REPBKPTIMER_CLASS, "run()", "Replication was not successful.");
        }
    }

}
