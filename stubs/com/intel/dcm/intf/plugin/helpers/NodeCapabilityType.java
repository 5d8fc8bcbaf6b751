// Stand-in for the management host's plug-in API (not available here): only what the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
    GROUP, INSTANT_POWER, CONTROL_POWER_LIMIT
}
