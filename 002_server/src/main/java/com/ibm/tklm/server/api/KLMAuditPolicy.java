package com.ibm.tklm.server.api;

/**
 * Has no fields; the three attribute calls below leave this object unchanged.
 */
public class KLMAuditPolicy implements KLMPolicy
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
