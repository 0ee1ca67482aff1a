/*
 * Registers JAX-RS resource classes by listing the files in the resources package directory on the
 * context class loader and loading a class for each file name.
 */
package com.ibm.tklm.server.api.rest;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class TKLMRestApp extends Application{
	@Override	
	public Set<Class<?>> getClasses(){
		Set<Class<?>> set = new HashSet<Class<?>>();
		try{
		String packageName = "com.ibm.tklm.server.api.rest.resources";
		String path = packageName.replace(".", "/");
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		URL resource = classLoader.getResource(path);


		// The package must resolve to a file-system directory, and URL decoding turns escapes such
		// as %20 back into spaces; any failure is printed and the classes found so far are
		// returned.
		File[] classFiles = new File(URLDecoder.decode(resource.getFile(), "UTF-8")).listFiles();
		for(File file:classFiles){
			String fileName = file.getName();
			// BackupInfoResource.class yields BackupInfoResource.
			String className = fileName.substring(0, fileName.lastIndexOf('.'));
			set.add(Class.forName(packageName + "." + className));
		}
		}catch(Exception e){
			System.out.println("Error while loading REST resource classes - " + e.getMessage());
		}
		return set;
	}
	
	
}
