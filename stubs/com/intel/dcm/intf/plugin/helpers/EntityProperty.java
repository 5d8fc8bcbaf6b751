// Stand-in for the management host's plug-in API (not available here): only what the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
    SSH_ADDRESS, SSH_USER, SSH_PASSWORD, SSH_PORT, AUTHENTICATE_ENTITY, REQUESTED_TIMEOUT,
    SERIAL_NUMBER, ASSET_TAG, MGMT_CONSOLE_URL, FIRMWARE_VERSION, MGMT_PROCESSOR_TYPE
}
