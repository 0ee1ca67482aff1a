/*
 * Failure to delete an entity. Besides the message id it may hold the entity and group ids and an
 * underlying exception, each set after construction. Only the boolean constructor records whether
 * a group delete was under way.
 */
package com.ibm.tklm.common.exception.db.dao;

public class EntityDeleteException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public EntityDeleteException() {
		super();
	}

	public EntityDeleteException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	private boolean groupDelete;

	/** groupDelete: whether the group itself was being deleted (false: one of its members). */
	public EntityDeleteException(String messageID, boolean groupDelete) {
		super(messageID);
		this.groupDelete = groupDelete;
	}

	private String entityId;

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	private String groupId;

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * Kept apart from the cause of the exception, and set only through setEx.
	 */
	private Exception ex;

	public void setEx(Exception ex) {
		this.ex = ex;
	}
}
