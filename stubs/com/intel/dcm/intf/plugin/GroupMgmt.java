// Stand-in for the management host's plug-in API (not available here): only what the plug-in uses.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface GroupMgmt {
    void getNodesInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getEnclosuresInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
