/*
 * Exercises KMIPObject and KLMKey through their public attribute methods and reads the results
 * back through getters and the attribute map. Each test builds its own objects, so the tests share
 * no state. The key tests also check how KLMKey's own fields map onto KMIP attributes: state to
 * KMIP state, dates to date attributes, algorithm names to KMIP names, and -1 as the unset value.
 */
package com.ibm.tklm.common.vobjects.kmip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;

/**
 * The attribute rules of a KMIP object: multi-valued attributes gather their values under
 * distinct indexes, single-valued ones are replaced or removed, custom ones are kept by name.
 */
public class KMIPObjectTest {

	@Test
	public void multiValuedAttributesAppendUnderTheNextFreeIndex() {
		KMIPObject object = new KMIPObject();
		object.addLink(new Link(LinkType.PUBLIC_KEY.name(), "pub"));
		object.addLink(new Link(LinkType.REPLACEMENT_OBJECT.name(), "new"));
		Link links = object.getLink();
		// Two adds on an empty Link give indexes 0 and 1 in the order they were added.
		assertEquals(2, links.size());
		assertEquals("pub", links.getValueAt(0).getUuidString());
		assertEquals(LinkType.REPLACEMENT_OBJECT, links.getValueAt(1).getLinkType());

		// a value keeps an index that is still free; merging appends as adding does
		Name name = new Name();
		name.setValue(5, new Name.NameValue(Name.NameType.TEXT, "five"));
		object.merge(new Attribute[] { new Name(new Name.NameValue(Name.NameType.TEXT, "zero")), name,
				new Name(new Name.NameValue(Name.NameType.TEXT, "six")) });
		// zero takes 0, five keeps its free index 5, and six lands at 6, one past the highest
		// index then in use, so the gap from 1 to 4 stays empty.
		assertEquals("five", object.getNames().getValueAt(5).getName());
		assertEquals("six", object.getNames().getValueAt(6).getName());
		// getFirstName gives zero, the name merged first and held at index 0.
		assertEquals("zero", object.getFirstName());

		// a merged attribute that this object did not hold is held as a copy: later values leave the source as it is
		KMIPObject other = new KMIPObject();
		other.merge(object);
		other.addLink(new Link(LinkType.CERTIFICATE.name(), "cert"));
		assertEquals(2, object.getLink().size());
	}

	@Test
	public void singleValuedAttributesAreReplacedAndRemoved() {
		KMIPObject object = new KMIPObject();
		object.setLength(new Length(128));
		// Merging a single-valued attribute replaces the held value, so 128 becomes 256.
		object.merge(new Attribute[] { new Length(256) });
		assertEquals(256, object.getLength2().getValue().getValue());
		// null is cast to Length so that the Length setter is the one called; setting null removes
		// the attribute and leaves the map empty.
		object.setLength((Length) null);
		assertNull(object.getLength2());
		assertEquals(0, object.getAttributeMap().size());
	}

	@Test
	public void mergingAnotherObjectKeepsWhatThisObjectIs() {
		KLMKey key = new KLMKey();
		key.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());
		key.setUUID("KEY-1");
		KLMKey certificate = new KLMKey();
		certificate.setType(ObjectType.ObjectTypes.CERTIFICATE.name());
		certificate.setUUID("CERTIFICATE-1");
		certificate.setLength(new Length(2048));
		// The key takes the certificate's other attributes, here a length of 2048, but keeps its
		// own object type and UUID.
		key.merge(certificate);
		assertEquals(ObjectType.ObjectTypes.PRIVATE_KEY, key.getObjectType().getObjectType());
		assertEquals("KEY-1", key.getUUID());
		assertEquals(2048, (int) key.getLength());
	}

	@Test
	public void customAttributesAreKeptByName() {
		KMIPObject object = new KMIPObject();
		object.addCustom(new CustomServer("y-a", "1"));
		object.addCustom(new CustomServer("y-a", "2"));
		object.addCustom(new CustomServer("y-b", "3"));
		// Customs are grouped by name: two y-a values and one y-b value give two entries.
		assertEquals(2, object.getCustoms().size());
		// The second y-a value sits at index 1 beside the first one rather than replacing it.
		assertEquals("2", object.getCustoms().get("y-a").getValueAt(1).getValueAsString());
		// The two custom names are counted, not the three values.
		assertEquals(2, object.getAttributeNames().length);
	}

	@Test
	public void keyStateAndDatesAreTheKmipAttributes() {
		KLMKey key = new KLMKey();
		// A new key with no state attribute reports UNKNOWN.
		assertEquals(KeyState.UNKNOWN, key.getState());
		key.setState(KeyState.LIMITED_ACTIVE);
		// LIMITED_ACTIVE is stored as the KMIP DEACTIVATED state, yet getStateName still gives
		// LIMITED_ACTIVE.
		assertEquals(StateType.DEACTIVATED.ordinal(), key.getState2().getValue().getIntValue());
		assertEquals("LIMITED_ACTIVE", key.getStateName());
		// The lookup by name ignores case, and a name that matches no state gives -1 instead of
		// throwing.
		assertEquals(KeyState.DESTROYED_COMPROMISED, KLMKey.getState("destroyed_compromised"));
		assertEquals(-1, KLMKey.getState("gone"));
		Date date = new Date(1000L);
		key.setActivationDate(date);
		assertEquals(date, key.getActivation().getValue().getDate());
		// A null date removes the activation attribute rather than storing null.
		key.setActivationDate(null);
		assertNull(key.getActivation());
	}

	@Test
	public void freshKeyIsAnUnsetSearchTemplateAndStoresAlgorithmAndLengthAsKmipAttributes() {
		KLMKey key = new KLMKey();
		// On a new key, -1 marks each of these numbers as unset.
		assertEquals(-1, key.getPending());
		assertEquals(-1, key.getVersion());
		assertEquals(-1, key.getDeviceType());
		assertEquals(-1, key.getPreviousState());
		assertEquals(-1, (int) key.getLength());
		key.setLength(256);
		key.setAlgorithm("AES");
		// The int setter stores a KMIP Length attribute, which is read back through getLength2.
		assertEquals(256, key.getLength2().getValue().getValue());
		assertEquals("AES", key.getAlgorithm2().getValue().getValue());
		key.setAlgorithm("EC");
		// EC is stored under the KMIP algorithm name ECDSA.
		assertEquals("ECDSA", key.getAlgorithm2().getValue().getValue());
		key.setAlgorithm("DESede");
		// DESede gets no KMIP algorithm attribute, yet getAlgorithm still returns the plain name.
		assertNull(key.getAlgorithm2());
		assertEquals("DESede", key.getAlgorithm());
		key.setPending(false);
		// false is stored as 0, so pending holds -1 while unset and 0 for false.
		assertEquals(0, key.getPending());
	}
}
