/*
 * Reads a database password from the console while a PasswordMask thread keeps printing its mask
 * text. The prompt comes from a PropertyResource, whose name and key are decoded in the static
 * block. readJdbcPassword stores the line it reads, and getJdbcPassword returns it. The stored
 * value is null before the first read or if reading failed.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.nls.PropertyResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Password {
	
	private BufferedReader br = null;
	private String jdbcPassword = null;
	private static PropertyResource resources;
	private static final String[] resourceKeys;
	
	static {
		// Index 0 is the prompt's message key, and index 1 names the resource.
		resourceKeys= new String[]{
			xorToString(""),
			xorToString("")};
		// This line needs resourceKeys to be assigned first, which the line above does.
		resources = new PropertyResource(resourceKeys[1]);
	}
	
	// Decodes a constant by xoring every character with a repeating five-value key
	private static String xorToString(String theString) {
		char[] str = theString.toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= (char) 40;
				break;
			case 1:
				str[i] ^= (char) 70;
				break;
			case 2:
				str[i] ^= (char) 121;
				break;
			case 3:
				str[i] ^= (char) 95;
				break;
			default:
				str[i] ^= (char) 11;
				break;
			}
		}
		return new String(str).intern();
	}
	
	private String promptPassword(final String prompt) { 
		String password = null; 
		PasswordMask mask = new PasswordMask();  
		mask.start();  
		mask.setMask(true); 
		System.out.print(prompt); 
		try { 
			// The reader is created once and reused on later prompts.
			if (br == null) { 
				br = new BufferedReader(new InputStreamReader(System.in)); 
			} 
			// readLine gives null at end of input. If an IOException occurs, password also stays
			// null.
			password = br.readLine(); 
		} catch(IOException e) { 
			
		} 
		// Masking is switched off before done is set, so no more mask text is printed once the
		// loop exits.
		mask.setMask(false);
		mask.setDone(true);
		// This spins until the mask thread has finished, so no thread output comes after the
		// method returns.
		while(mask.isAlive()){
			
		}
		return password;
	}
	
	public void readJdbcPassword() {
		jdbcPassword = this.promptPassword(resources.getString(resourceKeys[0]));
	}
	
	public String getJdbcPassword() {
		return jdbcPassword;
	}
	
}
