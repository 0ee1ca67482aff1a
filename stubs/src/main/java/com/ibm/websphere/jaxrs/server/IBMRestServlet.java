/*
 * Stand-in for the application server's JAX-RS servlet. It is Jersey's ServletContainer: the
 * javax.ws.rs.Application named in web.xml is served by Jersey 2.
 */
package com.ibm.websphere.jaxrs.server;

import org.glassfish.jersey.servlet.ServletContainer;

public class IBMRestServlet extends ServletContainer {

	private static final long serialVersionUID = 1L;

	public IBMRestServlet() {
		super();
	}
}
