/*
 * Stand-in for the host's naming service (JNDI). The first bind installs a JVM-wide
 * InitialContextFactoryBuilder, so every new InitialContext() of the program, with or without an
 * environment and whatever class loader (Jetty's web app loader too), gets this context: lookup of the
 * names bound here (also "java:" and "local:" names, which then go to no URL context), bind/rebind, close.
 */
package com.ibm.ws.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

public class HostContext implements InvocationHandler {

	private static final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();

	public static synchronized void bind(String name, Object object) {
		if (!NamingManager.hasInitialContextFactoryBuilder()) {
			try {
				NamingManager.setInitialContextFactoryBuilder(environment -> env -> (Context) Proxy.newProxyInstance(
						HostContext.class.getClassLoader(), new Class[] { Context.class }, new HostContext()));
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
		switch (method.getName()) {
		case "lookup":
			Object object = bindings.get(args[0].toString());
			if (object == null) {
				throw new NameNotFoundException(args[0].toString());
			}
			return object;
		case "bind":
		case "rebind":
			bindings.put(args[0].toString(), args[1]);
			return null;
		case "close":
			return null;
		default:
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			throw new OperationNotSupportedException(method.getName());
		}
	}
}
