/*
 * Contract for adding, deleting and updating attributes by name.
 */
package com.ibm.tklm.server.api;

public interface KLMPolicy
{
  public void addAttribute(String Name, Object attrib);

  public void deleteAttribute(String Name);

  public void updateAttribute(String Name, Object attrib);
}
