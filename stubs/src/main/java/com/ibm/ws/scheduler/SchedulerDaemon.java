/*
 * Stand-in for the host's scheduler (JNDI sched/sklmScheduler) and its daemon MBean. Tasks fire on a
 * ScheduledThreadPoolExecutor at their next fire time and call the handler bean through its home
 * (home.create().process(status)); they repeat per repeat interval and number of repeats (-1: no end) and
 * are kept, one serialized file a task, in the directory given (under the root), so they survive a restart
 * and missed times fire at daemon start. While the daemon is stopped, tasks are still created, changed and
 * cancelled, but none fires. The interval given to startDaemon is not used. A task that has run for the last
 * time is removed when its auto-purge is set; a cancelled one stays until it is purged.
 */
package com.ibm.ws.scheduler;

import com.ibm.websphere.scheduler.IllegalTaskState;
import com.ibm.websphere.scheduler.Scheduler;
import com.ibm.websphere.scheduler.SchedulerNotAvailableException;
import com.ibm.websphere.scheduler.TaskHandlerHome;
import com.ibm.websphere.scheduler.TaskInfo;
import com.ibm.websphere.scheduler.TaskInfoInvalid;
import com.ibm.websphere.scheduler.TaskInvalid;
import com.ibm.websphere.scheduler.TaskPending;
import com.ibm.websphere.scheduler.TaskStatus;
import com.ibm.websphere.scheduler.UserCalendarPeriodInvalid;
import com.ibm.websphere.scheduler.UserCalendarSpecifierInvalid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;

public class SchedulerDaemon implements Scheduler, SchedulerDaemonMBean {

	private static final Logger LOG = Logger.getLogger(SchedulerDaemon.class.getName());

	private static final Pattern TERM = Pattern.compile("\\s*(\\d+)\\s*(second|minute|hour|day|week|month|year)s?\\s*", Pattern.CASE_INSENSITIVE);

	private static final List<String> UNITS = Arrays.asList("second", "minute", "hour", "day", "week", "month", "year");

	private static final int[] FIELDS = { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH,
			Calendar.YEAR };

	private final File directory;

	private final Map<String, SchedulerTask> tasks = new LinkedHashMap<String, SchedulerTask>();

	private ScheduledThreadPoolExecutor executor;

	public SchedulerDaemon(File directory) {
		this.directory = directory;
		directory.mkdirs();
		// Tasks are kept in one serialized file per task in this directory, and a file that cannot
		// be read is logged and skipped. WebSphere's scheduler keeps its tasks in database tables.
		for (File file : directory.listFiles((dir, fileName) -> fileName.endsWith(".task"))) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				SchedulerTask task = (SchedulerTask) in.readObject();
				tasks.put(task.taskId, task);
			} catch (IOException | ClassNotFoundException e) {
				LOG.log(Level.WARNING, "scheduler task file not read: " + file, e);
			}
		}
	}

	public synchronized void startDaemon(Integer interval) {
		if (executor != null) {
			return;
		}
		// One thread runs every task here, so a long handler delays every other task that is due.
		// WebSphere instead runs tasks on the threads of its work manager.
		executor = new ScheduledThreadPoolExecutor(1, runnable -> {
			Thread thread = new Thread(runnable, "sklmScheduler");
			thread.setDaemon(true);
			return thread;
		});
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		for (SchedulerTask task : tasks.values()) {
			arm(task);
		}
	}

	public synchronized void stopDaemon() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	public Object createTaskInfo(Class taskInfoInterface) throws TaskInfoInvalid {
		if (!taskInfoInterface.isAssignableFrom(SchedulerTask.class)) {
			throw new TaskInfoInvalid(taskInfoInterface.getName());
		}
		return new SchedulerTask();
	}

	public synchronized TaskStatus create(TaskInfo taskInfo) throws UserCalendarSpecifierInvalid, UserCalendarPeriodInvalid, TaskInvalid,
			SchedulerNotAvailableException {
		SchedulerTask task = (SchedulerTask) taskInfo;
		if (task.handler == null || task.name == null) {
			throw new TaskInvalid("a task needs a name and a task handler");
		}
		// Only the SIMPLE calendar specifier is accepted here, so any other specifier, CRON
		// included, gives UserCalendarSpecifierInvalid; WebSphere's default user calendar serves
		// both SIMPLE and CRON.
		if (task.calendarSpecifier != null && !task.calendarSpecifier.equalsIgnoreCase("SIMPLE")) {
			throw new UserCalendarSpecifierInvalid(task.calendarSpecifier);
		}
		Date now = new Date();
		if (task.repeatInterval != null) {
			add(now, task.repeatInterval);
		}
		task.taskId = UUID.randomUUID().toString();
		task.timeCreated = now;
		if (task.startTime == null) {
			task.startTime = task.startTimeInterval == null ? now : add(now, task.startTimeInterval);
		}
		task.nextFireTime = task.startTime;
		task.repeatsLeft = task.numberOfRepeats;
		task.status = task.initialState == TaskStatus.SUSPENDED ? TaskStatus.SUSPENDED : TaskStatus.SCHEDULED;
		save(task);
		tasks.put(task.taskId, task);
		arm(task);
		return task;
	}

	public synchronized TaskStatus suspend(String taskId) throws SchedulerNotAvailableException, TaskInvalid, TaskPending, IllegalTaskState {
		SchedulerTask task = change(taskId, TaskStatus.SCHEDULED);
		task.status = TaskStatus.SUSPENDED;
		save(task);
		return task;
	}

	public synchronized TaskStatus resume(String taskId) throws SchedulerNotAvailableException, TaskInvalid, TaskPending, IllegalTaskState {
		SchedulerTask task = change(taskId, TaskStatus.SUSPENDED);
		task.status = TaskStatus.SCHEDULED;
		save(task);
		arm(task);
		return task;
	}

	/**
	 * The boolean is taken as "wait for a running task": true blocks until fire ends the run and
	 * calls notifyAll, and false throws TaskPending. A cancelled task is never purged here; that
	 * needs a separate purge call. In WebSphere's scheduler this argument asks for the cancelled
	 * task to be purged as well.
	 */
	public synchronized TaskStatus cancel(String taskId, boolean waitfor) throws SchedulerNotAvailableException, TaskInvalid, TaskPending {
		SchedulerTask task = find(taskId);
		while (task.status == TaskStatus.RUNNING) {
			if (!waitfor) {
				throw new TaskPending(taskId);
			}
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TaskPending(taskId);
			}
		}
		task.status = TaskStatus.CANCELLED;
		save(task);
		return task;
	}

	public synchronized TaskStatus purge(String taskId) throws TaskInvalid, TaskPending, IllegalTaskState {
		SchedulerTask task = find(taskId);
		if (task.status == TaskStatus.RUNNING) {
			throw new TaskPending(taskId);
		}
		if (task.status != TaskStatus.COMPLETE && task.status != TaskStatus.CANCELLED) {
			throw new IllegalTaskState(taskId + " is neither complete nor cancelled");
		}
		tasks.remove(taskId);
		new File(directory, taskId + ".task").delete();
		return task;
	}

	public synchronized TaskInfo getTask(String taskId) throws TaskInvalid {
		return find(taskId);
	}

	/**
	 * '%' in the pattern matches any run of characters; the rest is matched as written.
	 */
	public synchronized Iterator findTasksByName(String namePattern) {
		Pattern pattern = Pattern.compile(Pattern.quote(namePattern).replace("%", "\\E.*\\Q"), Pattern.DOTALL);
		List<TaskInfo> found = new ArrayList<TaskInfo>();
		for (SchedulerTask task : tasks.values()) {
			if (pattern.matcher(task.name).matches()) {
				found.add(task);
			}
		}
		return found.iterator();
	}

	private SchedulerTask find(String taskId) throws TaskInvalid {
		SchedulerTask task = tasks.get(taskId);
		if (task == null) {
			throw new TaskInvalid("no task " + taskId);
		}
		return task;
	}

	private SchedulerTask change(String taskId, int requiredStatus) throws TaskInvalid, TaskPending, IllegalTaskState {
		SchedulerTask task = find(taskId);
		if (task.status == TaskStatus.RUNNING) {
			throw new TaskPending(taskId);
		}
		if (task.status != requiredStatus) {
			throw new IllegalTaskState(taskId + " has status " + task.status);
		}
		return task;
	}

	private void arm(SchedulerTask task) {
		if (executor != null && task.status == TaskStatus.SCHEDULED) {
			final String taskId = task.taskId;
			final Date fireTime = task.nextFireTime;
			executor.schedule(() -> fire(taskId, fireTime), Math.max(0, fireTime.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs the task if it is still scheduled for this time (a suspend/resume or a restart of the daemon may
	 * have armed it twice), then sets its next time or ends it.
	 */
	private void fire(String taskId, Date fireTime) {
		SchedulerTask task;
		synchronized (this) {
			task = tasks.get(taskId);
			if (executor == null || task == null || task.status != TaskStatus.SCHEDULED || !task.nextFireTime.equals(fireTime)) {
				return;
			}
			task.status = TaskStatus.RUNNING;
		}
		try {
			TaskHandlerHome home = task.handler != null ? task.handler : (TaskHandlerHome) new InitialContext().lookup(task.handlerName);
			task.handler = home;
			home.create().process(task);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "scheduler task " + task.name + " failed", e);
		}
		synchronized (this) {
			if (task.repeatsLeft > 0) {
				task.repeatsLeft--;
			}
			Date next = null;
			try {
				next = task.repeatInterval == null || task.repeatsLeft == 0 ? null : add(task.nextFireTime, task.repeatInterval);
			} catch (UserCalendarPeriodInvalid e) {
				LOG.log(Level.WARNING, "scheduler task " + task.name, e);
			}
			try {
				if (next == null) {
					task.status = TaskStatus.COMPLETE;
					finish(task);
				} else {
					task.status = TaskStatus.SCHEDULED;
					task.nextFireTime = next;
					save(task);
					arm(task);
				}
			} catch (SchedulerNotAvailableException e) {
				LOG.log(Level.WARNING, "scheduler task " + task.name, e);
			}
			notifyAll();
		}
	}

	private void finish(SchedulerTask task) throws SchedulerNotAvailableException {
		if (task.autoPurge) {
			tasks.remove(task.taskId);
			new File(directory, task.taskId + ".task").delete();
		} else {
			save(task);
		}
	}

	private void save(SchedulerTask task) throws SchedulerNotAvailableException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, task.taskId + ".task")))) {
			out.writeObject(task);
		} catch (IOException e) {
			SchedulerNotAvailableException notAvailable = new SchedulerNotAvailableException(e.toString());
			notAvailable.initCause(e);
			throw notAvailable;
		}
	}

	/**
	 * Adds an interval of terms like "30seconds", "2days" or "1hours+30minutes".
	 */
	private static Date add(Date date, String interval) throws UserCalendarPeriodInvalid {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		for (String term : interval.split("\\+")) {
			Matcher matcher = TERM.matcher(term);
			if (!matcher.matches()) {
				throw new UserCalendarPeriodInvalid(interval);
			}
			calendar.add(FIELDS[UNITS.indexOf(matcher.group(2).toLowerCase())], Integer.parseInt(matcher.group(1)));
		}
		return calendar.getTime();
	}
}
