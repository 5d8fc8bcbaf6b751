// Stand-in for the management host's plug-in API (not available here): only what the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities {
    private final EnumSet<NodeCapabilityType> types = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) {
        types.add(type);
    }

    public void removeCapability(NodeCapabilityType type) {
        types.remove(type);
    }

    @Override
    public NodeCapabilities clone() {
        NodeCapabilities copy = new NodeCapabilities();
        copy.types.addAll(types);
        return copy;
    }

    @Override
    public String toString() {
        return types.toString();
    }
}
