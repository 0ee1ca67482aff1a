package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.vobjects.KLMDeviceType;

/**
 * Listener to device type data store events (add, update and delete).
 */
public interface IDeviceTypeCacheUpdateEventListener {

	void onAdd(KLMDeviceType newObject);

	void onDelete(int objectId);

	void onUpdate(int updateObjectId, KLMDeviceType changeObject);
}
