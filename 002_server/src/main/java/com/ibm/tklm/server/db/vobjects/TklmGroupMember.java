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
	public String getUuid() {
		return null;
	}
}
