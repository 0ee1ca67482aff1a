/*
 * Stand-in for the host's configuration session. The ConfigService stand-in only reads, so a session holds
 * nothing.
 */
package com.ibm.websphere.management;

public class Session {
}
