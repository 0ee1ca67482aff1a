package com.ibm.tklm.server.api;

import java.util.BitSet;
import java.util.HashMap;

/**
 * Each permission set is a BitSet tied to a KLMRole. RolePermissionsPair is a non-static inner
 * class, so each pair needs an enclosing instance.
 */
public class KLMAccessPolicyAttrs implements KLMPolicyAttrs
{
  /**
   * Internal class to hold the Role-Permissions pair
   */
  class RolePermissionsPair
  {
    RolePermissionsPair(BitSet p, KLMRole r)
    {}
  }

  private HashMap pairs;
  
  /**
   * Adds the role and associated permissions to the pair set
   * @param p The permissions to be added
   * @param r The role the permissions are associated to
   */
  public void setPermission(BitSet p, KLMRole r)
  {}
  
  /**
   * Gets the permissions set associated to the role
   * @param r the role to check for permissions
   */
  public BitSet getPermissions(KLMRole r)
  {return null;}
  
}
