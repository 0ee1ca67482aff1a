/*
 * A delete failure with only the no-argument constructor, so it has no message id.
 */
package com.ibm.tklm.common.exception.db.dao;

public class GroupDeleteException extends EntityDeleteException {

	private static final long serialVersionUID = 1L;
}
