/*
 * Stand-in for the host scheduler's exception NotificationException. The scheduler stand-in serves no notification
 * sinks, so it is only declared (Scheduler's throws clauses), never thrown.
 */
package com.ibm.websphere.scheduler;

public class NotificationException extends Exception {
}
