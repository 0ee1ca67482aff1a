/*
 * Checks how message ids become text. An id with parameters resolves to its formatted message,
 * text that is not an id comes back unchanged, and an id that has no message raises
 * MissingResourceException.
 */
package com.ibm.tklm.common.nls;

import static org.junit.Assert.assertEquals;

import java.util.MissingResourceException;

import org.junit.Test;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;

public class MessagesTest {

	@Test
	public void messageIdIsResolvedWithItsParameters() {
		assertEquals("No key has the alias k1.", new KLMException("CTGKM0411E", new Object[] { "k1" }).getMessage());
		assertEquals("The object 42 was not found.", new ItemNotFoundException("CTGKM1558E", new Object[] { "42" }).getLocalizedMessage());
		assertEquals("status", new PropertyResource("com.ibm.tklm.messages.").getString("CTGKM6010I"));
	}

	@Test
	public void textThatIsNoIdIsShownAsItIs() {
		assertEquals("Must specify key store name", new KLMException("Must specify key store name").getMessage());
	}

	@Test(expected = MissingResourceException.class)
	public void unknownIdIsMissing() {
		// The default PropertyResource is expected to throw for an id it lacks, rather than return
		// the id as text.
		new PropertyResource().getFormattedString("CTGKM9999E", new Object[] { "x" });
	}
}
