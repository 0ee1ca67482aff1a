package com.ibm.tklm.server.api;

import java.security.Principal;

/**
 * This class is a representation of a User within the Key Server
 * @remark This class is part of the Authorization related classes
 */
public class KLMUser implements Principal
{

  //method from the Principal interface
  public String getName()
  {return null;}
  //Proprietary methods

  public String getUserId()
  {return null;}

  /**
   * getName and getUserId return null whatever is set, so Principal callers must accept a null
   * name.
   */
  public void setUserId(String id)
  {}

  public void setName(String name)
  {}
}
