/*
 * Empty interface: implementing it adds no methods to a class.
 */
package com.ibm.tklm.server.api;

public interface KLMPolicyAttrs
{
}
