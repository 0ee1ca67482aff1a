/*
 * Stand-in for the host's data source admin MBean (type=DataSource) operations that the admin adapter
 * invokes through AdminService; implemented by DataSourceAdmin.
 */
package com.ibm.ws.rsadapter;

public interface DataSourceAdminMBean {

	void pause();

	void resume();
}
