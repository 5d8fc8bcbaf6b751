// Stand-in for the management host's plug-in API (not available here): only what the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
    private final int limit;

    public ControlPolicy(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
