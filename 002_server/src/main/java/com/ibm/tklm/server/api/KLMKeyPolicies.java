package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMKey;

  /*
   This class should allow the storage of an array of KLMPolicies object.
  */

  public class KLMKeyPolicies
  {
    /**
     * Associates the key policies with the key
     * @param klmKey The KLMKey to associate with these policies
     */
    public void attachToKLMKey(KLMKey klmKey)
    {}
    
    /**
     * Removes the association of these key policies with the key
     * 
     * @param klmKey The KLMKey to remove from these policies
     */    
    public void removeKLMKey(KLMKey klmKey)
    {}
    
    /**
     * Callers must handle a null result: both getters return null for any index or state.
     */
    public KLMPolicy getPolicy(int index)
    {return null;}
    
    public KLMPolicy [] getPolicies()
    {return null;}

    /**
     * Adds a policy to these key policies
     * @param klmKeyPolicy The policy to add
     */
    public void addPolicy(KLMPolicy klmKeyPolicy)
    {}
    
  }
