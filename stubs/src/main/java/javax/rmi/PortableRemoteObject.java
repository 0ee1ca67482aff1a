/*
 * Stand-in for javax.rmi.PortableRemoteObject (gone from the JDK with CORBA; the served replacements need an
 * ORB). There are no remote stubs here, so narrow hands back the object itself when it is of the asked type.
 */
package javax.rmi;

public class PortableRemoteObject {

	public static Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
		return narrowTo.cast(narrowFrom);
	}
}
