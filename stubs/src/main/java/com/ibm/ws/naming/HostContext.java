/*
 * Stand-in for the host's naming service (JNDI). The first bind installs a JVM-wide
 * InitialContextFactoryBuilder, so every new InitialContext() of the program, with or without an
 * environment and whatever class loader (Jetty's web app loader too), gets this context: a lookup of a
 * name bound here (also "java:" and "local:" names) is answered here; every other call is handed on to
 * the context that the environment gives without this builder (the URL context of the name's scheme, else
 * the environment's initial context factory, e.g. Jetty's own java:comp), or fails with
 * NameNotFoundException when there is none.
 */
package com.ibm.ws.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

public class HostContext implements InvocationHandler {

	private static final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();

	private final Hashtable environment;

	private HostContext(Hashtable environment) {
		this.environment = environment;
	}

	public static synchronized void bind(String name, Object object) {
		if (!NamingManager.hasInitialContextFactoryBuilder()) {
			try {
				NamingManager.setInitialContextFactoryBuilder(environment -> env -> (Context) Proxy.newProxyInstance(
						HostContext.class.getClassLoader(), new Class[] { Context.class }, new HostContext(env)));
			} catch (NamingException e) {
				throw new IllegalStateException(e);
			}
		}
		bindings.put(name, object);
	}

	/**
	 * The name an object is bound under, or null.
	 */
	public static String nameOf(Object object) {
		for (Map.Entry<String, Object> binding : bindings.entrySet()) {
			if (binding.getValue() == object) {
				return binding.getKey();
			}
		}
		return null;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		String name = args != null && args.length > 0 && !(args[0] instanceof Hashtable) ? String.valueOf(args[0]) : "";
		if (method.getName().equals("lookup") && bindings.containsKey(name)) {
			return bindings.get(name);
		}
		if (method.getName().equals("close")) {
			return null;
		}
		Context context = name.indexOf(':') > 0 ? NamingManager.getURLContext(name.substring(0, name.indexOf(':')), environment) : null;
		String factory = (String) environment.get(Context.INITIAL_CONTEXT_FACTORY);
		if (context == null && factory != null) {
			context = ((InitialContextFactory) Class.forName(factory, true, Thread.currentThread().getContextClassLoader()).getConstructor().newInstance())
					.getInitialContext(environment);
		}
		if (context == null) {
			throw new NameNotFoundException(name);
		}
		try {
			return method.invoke(context, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
