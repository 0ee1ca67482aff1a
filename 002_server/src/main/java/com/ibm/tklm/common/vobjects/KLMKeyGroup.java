/*
 * Holds one group of keys: the ids of its keys and of its certificates, its key counts and its
 * last active member. An instance initializer sets the group type to the KEY group type before
 * either constructor body runs, so both constructors yield a key group.
 */
package com.ibm.tklm.common.vobjects;

import java.util.List;

public class KLMKeyGroup extends KLMGroup {
	{
		setType(GROUP_TYPE.KEY.getGroupType());
	}
	public KLMKeyGroup(String uuid) {
		setUuid(uuid);
	}
	public KLMKeyGroup() {
	}
	private String lastActiveMember;
	private List<String> certIDs;
	private List<String> keyIDs;
	/**
	 * keyCount and unusedKeyCount are plain fields set by callers; nothing here derives them from
	 * keyIDs, so they can differ from its size.
	 */
	private int keyCount;
	private int unusedKeyCount;
	public List<String> getKeyIDs() {
		return keyIDs;
	}
	public String getLastActiveMember() {
		return lastActiveMember;
	}
	public List<String> getCertIDs() {
		return certIDs;
	}
	public void setLastActiveMember(String lastActiveMember) {
		this.lastActiveMember = lastActiveMember;
	}
	public int getKeyCount() {
		return keyCount;
	}
	public int getUnusedKeyCount() {
		return unusedKeyCount;
	}
	public void setCertIDs(List<String> certIDs) {
		this.certIDs = certIDs;
	}
	public void setKeyIDs(List<String> keyIDs) {
		this.keyIDs = keyIDs;
	}
	public void setKeyCount(int keyCount) {
		this.keyCount = keyCount;
	}
	public void setUnusedKeyCount(int unusedKeyCount) {
		this.unusedKeyCount = unusedKeyCount;
	}
}
