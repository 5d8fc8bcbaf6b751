// Stand-in for the management host's plug-in API (not available here): only what the plug-in uses.
package com.intel.dcm.core;

public class PluginLogger {
    public static void info(String message) {
        System.out.println("[plugin] " + message);
    }
}
