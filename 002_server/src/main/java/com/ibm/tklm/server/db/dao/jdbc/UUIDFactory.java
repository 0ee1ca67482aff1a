/*
 * Hands out random UUID strings, either bare or preceded by an entity type prefix and a hyphen,
 * through a lazily created shared instance.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import java.util.UUID;

public class UUIDFactory {

    private static UUIDFactory factoryInst = null;

    public static final String PREFIX_CERTIFICATE = "CERTIFICATE";
    public static final String PREFIX_KEY = "KEY";
    public static final String PREFIX_KEYSTORE = "KEYSTORE";
    public static final String PREFIX_GROUP = "GROUP";
	public static final String PREFIX_KEYGROUP = "KEYGROUP";
	public static final String PREFIX_DEVICEGROUP = "DEVICEGROUP";

    public static final String PREFIX_DEVICE = "DEVICE";
    public static final String PREFIX_MACHINE = "MACHINE";
	public static final String PREFIX_DEVTYPEATTR = "DEVTYPEATTR";
    
    public static final String PREFIX_KMIP_TEMPLATE = "K_TEMPLATE";
    public static final String PREFIX_KMIP_NAME = "K_NAME";
    public static final String PREFIX_KMIP_SECRET_DATA = "K_SEC_DATA";
    public static final String PREFIX_CLIENT = "CLIENT";
    
    public static final String ENTITY_TYPE_SEPARATOR_CHAR = "-";

    /**
     * The instance is created on the first call and reused after that; the class holds no other
     * state.
     */
    public static UUIDFactory getInstance() {
        if (factoryInst == null) {
            factoryInst = new UUIDFactory();
        }
        return factoryInst;
    }

    /**
     * Return a UUID in the following format:
     * d419f747-6b4f-4ed6-99fa-760dc8e53b09
     * @return
     */
    public String createUUID() {
        // Uses a random (version 4) UUID, whose string form is 36 characters: 32 lowercase hex
        // digits in five hyphen-separated groups.
        return UUID.randomUUID().toString();
    }

    /**
     * Return a UUID in the following format:
     * {ENTITY_TYPE}-d419f747-6b4f-4ed6-99fa-760dc8e53b09
     * @param sentType
     * @return
     */
    public String createUUID(String sentType) {
    	UUID uuid = UUID.randomUUID();
        // Example: PREFIX_KEY gives "KEY-" followed by the 36-character UUID, 40 characters in
        // all.
        return sentType + ENTITY_TYPE_SEPARATOR_CHAR + uuid.toString();
    }
}
