// Stand-in for the management host's plug-in API (not available here): only what the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

import java.util.Arrays;

public class PropertyEx {
    private final String name;
    private final Option[] options;

    public PropertyEx(String name, Option[] options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(options);
    }
}
