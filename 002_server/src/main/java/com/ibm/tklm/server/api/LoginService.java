/*
 * Checks a user id and password by logging in through the WebSphere virtual member manager local
 * service. It builds an SDO root holding a PersonAccount entity with the credentials and a
 * LoginControl naming the search base and properties, then calls login. A login that returns
 * normally gives true; any exception gives false after its message is printed to standard output.
 */
package com.ibm.tklm.server.api;

import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.exception.PasswordCheckFailedException;
import com.ibm.websphere.wim.util.PasswordUtil;
import com.ibm.websphere.wim.util.SDOHelper;

import commonj.sdo.DataObject;

public class LoginService{
    public LoginService(){
    
    }

    public boolean authenticateUser(String userid, String password){
        boolean result = false;
        try{
            LocalServiceProvider service = new LocalServiceProvider(null);
            DataObject rootTasks = SDOHelper.createRootDataObject(); 
        
        	// Create a PersonAccount entity to provide user's credentials.
        	DataObject entityObject = SDOHelper.createEntityDataObject(rootTasks, null, "PersonAccount");
        	entityObject.set("principalName", userid);        
        	// The password is converted to a byte array with PasswordUtil before being set on the
        	// entity.
        	entityObject.set("password", PasswordUtil.getByteArrayPassword(password));
        	
        	// Create a LoginControl object.
        	DataObject controlObject = SDOHelper.createControlDataObject(rootTasks, null, "LoginControl");
        	controlObject.getList("searchBases").add("o=defaultWIMFileBasedRealm");
        	controlObject.getList("properties").add("uid");  
        	controlObject.getList("properties").add("cn");
        	
        	// Call login to verify users password.
        	service.login(rootTasks);
        	// Reached only when login throws nothing.
        	result = true;  // we have a successful login
        }
        catch (PasswordCheckFailedException ex){
    		// The exception is not rethrown; only its message is printed.
    		System.out.println(ex.getMessage());  // Handle bad password
    		result = false;
    	}     
    	catch (Exception ex){
    		// Catches runtime exceptions too, so any failure, not just a rejected password, yields
    		// false.
    		System.out.println(ex.getMessage());  // Handle any other exception
    		result = false;
    	}    
        return result;
    }
}
