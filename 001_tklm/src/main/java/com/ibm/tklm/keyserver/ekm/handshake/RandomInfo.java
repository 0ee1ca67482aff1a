package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The random bytes of a session record.
 */
class RandomInfo extends TypedField {
}
