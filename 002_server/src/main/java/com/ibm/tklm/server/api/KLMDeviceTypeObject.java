/*
 * Wraps a KLMDeviceType so it can be handled as a KLMResource: getResourceName builds a short
 * label from the type's id and name, while toString nests the wrapped type's own toString between
 * bracket lines.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMDeviceType;

/**
 * Object that represents a KLMDeviceType resource
 */
public class KLMDeviceTypeObject implements KLMResource {

    private KLMDeviceType deviceType;

    public KLMDeviceTypeObject(KLMDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public KLMDeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Instance id 7 and name Disk give [DeviceTypeID:7, name:Disk]; a null deviceType throws
     * NullPointerException.
     */
    public String getResourceName() {
        StringBuilder sb = new StringBuilder();
        sb.append("[DeviceTypeID:");
        sb.append(deviceType.getInstanceId());
        sb.append(", name:");
        sb.append(deviceType.getName());
        sb.append("]");
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KLMDeviceTypeObject:[\n");
        sb.append(this.deviceType.toString());
        sb.append("\n]");
        return sb.toString();
    }
}
