/*
 * Stand-in for the host's data source admin MBean: pause and resume hand on to the data source's own
 * pause and resume (the DB2 stand-in's).
 */
package com.ibm.ws.rsadapter;

public class DataSourceAdmin implements DataSourceAdminMBean {

	private final Runnable pause;

	private final Runnable resume;

	public DataSourceAdmin(Runnable pause, Runnable resume) {
		this.pause = pause;
		this.resume = resume;
	}

	public void pause() {
		pause.run();
	}

	public void resume() {
		resume.run();
	}
}
