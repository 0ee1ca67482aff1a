/*
 * Stand-in for the application server's JAX-RS servlet. It is Jersey's ServletContainer: the
 * javax.ws.rs.Application named in web.xml is served by Jersey 2, and the JSON4J entity provider
 * (JSONProvider) is added to it through the init parameter jersey.config.server.provider.classnames.
 */
package com.ibm.websphere.jaxrs.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;

public class IBMRestServlet extends ServletContainer {

	private static final long serialVersionUID = 1L;

	public IBMRestServlet() {
		super();
	}

	@Override
	public String getInitParameter(String name) {
		return ServerProperties.PROVIDER_CLASSNAMES.equals(name) ? JSONProvider.class.getName() : super.getInitParameter(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		List<String> names = Collections.list(super.getInitParameterNames());
		names.add(ServerProperties.PROVIDER_CLASSNAMES);
		return Collections.enumeration(names);
	}
}
