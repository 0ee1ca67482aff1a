/*
 * Stand-in for the host's EJB container, for stateless session beans reached through a home interface.
 * The home is a java.lang.reflect.Proxy of that interface: each create() makes the bean, calls
 * setSessionContext(ctx) then ejbCreate(), and returns a Proxy of the create method's return type (the
 * local interface) that forwards each call to the bean's method of the same name and parameters; the
 * EJBLocalObject methods remove, isIdentical and getEJBLocalHome are answered here. ctx is a Proxy of
 * SessionContext that records setRollbackOnly (getRollbackOnly reads it back). No transactions.
 */
package com.ibm.ws.ejbcontainer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.SessionContext;

public class LocalHome implements InvocationHandler {

	private final Class beanClass;

	private LocalHome(Class beanClass) {
		this.beanClass = beanClass;
	}

	public static <H> H create(Class<H> homeInterface, Class beanClass) {
		return homeInterface.cast(Proxy.newProxyInstance(homeInterface.getClassLoader(), new Class[] { homeInterface }, new LocalHome(beanClass)));
	}

	public Object invoke(Object home, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		if (!method.getName().startsWith("create")) {
			return null; // remove: stateless beans are not kept
		}
		Object bean = beanClass.getConstructor().newInstance();
		boolean[] rollbackOnly = new boolean[1];
		Object context = Proxy.newProxyInstance(SessionContext.class.getClassLoader(), new Class[] { SessionContext.class }, (proxy, contextMethod, contextArgs) -> {
			switch (contextMethod.getName()) {
			case "setRollbackOnly":
				rollbackOnly[0] = true;
				return null;
			case "getRollbackOnly":
				return rollbackOnly[0];
			case "getEJBLocalHome":
				return home;
			default:
				if (contextMethod.getDeclaringClass() == Object.class) {
					return contextMethod.invoke(rollbackOnly, contextArgs);
				}
				throw new IllegalStateException(contextMethod.getName() + " is not served");
			}
		});
		try {
			beanClass.getMethod("setSessionContext", SessionContext.class).invoke(bean, context);
			beanClass.getMethod("ejbC" + method.getName().substring(1), method.getParameterTypes()).invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		Class localInterface = method.getReturnType();
		return Proxy.newProxyInstance(localInterface.getClassLoader(), new Class[] { localInterface }, (local, localMethod, localArgs) -> {
			switch (localMethod.getName()) {
			case "remove":
				return null;
			case "isIdentical":
				return local == localArgs[0];
			case "getEJBLocalHome":
				return home;
			case "equals":
				return local == localArgs[0];
			case "hashCode":
				return System.identityHashCode(local);
			default:
				try {
					return bean.getClass().getMethod(localMethod.getName(), localMethod.getParameterTypes()).invoke(bean, localArgs);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}
}
