package com.ibm.tklm.server.db.vobjects;

public class TklmGroupMember {
	private String groupId;
	private String memberId;
	private int memberType;
	public String getMemberId() {
		return memberId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}
	public int getMemberType() {
		return memberType;
	}
	public String getGroupId() {
		return groupId;
	}
	/** The id of the member record; the record has no column for it, so it is not set. */
	private String uuid;
	public String getUuid() {
		return uuid;
	}
}
