/*
 * Orders KLMSchedulerTask objects by start time with the latest first: a task starting at 2000 ms
 * sorts before one at 1000 ms because compare returns -1.
 */
package com.ibm.tklm.server.scheduler;

import com.ibm.tklm.common.vobjects.KLMSchedulerTask;

import java.util.Comparator;
import java.util.Date;

public class TaskDueDateComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		KLMSchedulerTask task1 = (KLMSchedulerTask) o1;
		KLMSchedulerTask task2 = (KLMSchedulerTask) o2;

		Date date1 = task1.getStartTime();
		Date date2 = task2.getStartTime();

		if (date1.getTime() > date2.getTime())
			return -1;
		else if (date1.getTime() == date2.getTime())
			return 0;
		else
			return 1;
	}
}
