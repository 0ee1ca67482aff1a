/*
 * Works out the KMIP lifecycle state of an object at a given date from its date attributes, and
 * whether it is archived. getState checks the attributes in a fixed priority: destroy, then
 * compromise, then deactivation, then activation, then the initial date. checkPending is applied
 * only on the activation and initial-date paths, where it can turn ACTIVE into PRE_ACTIVE for a
 * key or certificate whose pending flag is 1.
 */
package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;

import java.util.Date;

public class StateHelper {
	
	public static boolean isArchived(KMIPObject object) {
		boolean archived = false;
		if (object.getArchive() != null) {
			archived = true;
		}
		return archived;
	}
	
	/**
	 * Destroy and compromise win whenever they are set, whatever the date argument, while
	 * deactivation and activation only count once their dates are at or before it; e.g. activation
	 * 50, deactivation 100, date 75 gives ACTIVE, and date 100 gives DEACTIVATED.
	 */
	public static StateType getState(KMIPObject obj, Date date) {
		StateType result = StateType.UNUSED;
		Object destroy = null;
		Object compromise = null;
		Object deactivation = null;
		Object activation = null;

		destroy = obj.getDestroy();
		if (destroy != null) {
			Destroy temp = (Destroy) destroy;
			Date destroyDate = ((AttributeDate.AttributeDateValue) temp.getValue()).getDate();
			Compromise compromisedDate = obj.getCompromise();
			if (compromisedDate != null) {
				Date compromisedDateValue = ((AttributeDate.AttributeDateValue) compromisedDate.getValue()).getDate();
				// The equal case counts as after, so compromise 100 with destroy 100 gives
				// DESTROYED_COMPROMISED, while destroy 90 gives plain DESTROYED.
				if (destroyDate.getTime() >= compromisedDateValue.getTime()) {
					return StateType.DESTROYED_COMPROMISED;
				}
			}
			return StateType.DESTROYED;
		}

		compromise = obj.getCompromise();
		if (compromise != null) {
			return StateType.COMPROMISED;
		}

		deactivation = obj.getDeactivation();

		if (deactivation != null) {
			Date deactivateDate = ((AttributeDate.AttributeDateValue) ((Deactivation) deactivation).getValue()).getDate();
			if (deactivateDate.getTime() <= date.getTime()) {
				return StateType.DEACTIVATED;
			}
		}

		activation = obj.getActivation();
		if (activation != null) {
			Date activateDate = ((AttributeDate.AttributeDateValue) ((Activation) activation).getValue()).getDate();
			if (activateDate.getTime() <= date.getTime()) {
				return checkPending(obj, StateType.ACTIVE);
			} else {
				return checkPending(obj, StateType.PRE_ACTIVE);
			}
		}

		// An object with an initial date but no activation date is PRE_ACTIVE; with neither it
		// falls through to UNUSED.
		if (obj.getInitial() != null) {
			return checkPending(obj, StateType.PRE_ACTIVE);
		}

		return result;
	}

	private static StateType checkPending(KMIPObject obj, StateType stateType) {

		// A pending key or certificate is reported as PRE_ACTIVE; other states are returned unchanged.
		StateType result = stateType;

		// The certificate test runs before the key test, and an object that is neither keeps the
		// state it was given.
		if (stateType == StateType.ACTIVE || stateType == StateType.PRE_ACTIVE) {
			if (obj instanceof KLMCertificate) {
				if (((KLMCertificate) obj).getPending() == 1) {
					result = StateType.PRE_ACTIVE;
				}
			} else if (obj instanceof KLMKey) {

				if (((KLMKey) obj).getPending() == 1) {
					result = StateType.PRE_ACTIVE;
				}
			}
		}

		return result;
	}


}
