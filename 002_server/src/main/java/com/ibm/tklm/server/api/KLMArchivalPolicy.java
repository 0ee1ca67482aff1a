package com.ibm.tklm.server.api;

/**
 * Has no fields; none of the attribute calls below keeps any state on this object.
 */
public class KLMArchivalPolicy implements KLMPolicy
{
  /* (non-Javadoc)
   * @see com.ibm.tklm.server.api.KLMPolicy#addAttribute(java.lang.String, java.lang.Object)
   */
  public void addAttribute(String Name, Object attrib)
  {  }
  /* (non-Javadoc)
   * @see com.ibm.tklm.server.api.KLMPolicy#deleteAttribute(java.lang.String)
   */
  public void deleteAttribute(String Name)
  {  }
  /* (non-Javadoc)
   * @see com.ibm.tklm.server.api.KLMPolicy#updateAttribute(java.lang.String, java.lang.Object)
   */
  public void updateAttribute(String Name, Object attrib)
  {  }
}
