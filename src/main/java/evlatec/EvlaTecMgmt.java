/*
 * A singleton plugin manager that tells the host framework what this plugin supports: the node
 * capabilities group, instant power and power-limit control, and the node properties with their
 * options (mandatory, unique, hidden, default, access mode). The capability set and property array
 * are static, so every caller of getInstance sees the same ones. For each node the host passes in
 * properties, and getNodeMgmtInstance wraps them in a new EvlaTecImpl. Server management is not
 * offered.
 */
package evlatec;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

public class EvlaTecMgmt implements PluginMgmt{

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EvlaTecMgmt instance = new EvlaTecMgmt();
    private static NodeCapabilities capabilities = new NodeCapabilities();
    /**
     * Static initializers run in textual order, so capabilities is already built when this block
     * adds to it; moving the block above that field would give a NullPointerException.
     */
    static
	{
    	capabilities.addCapability(NodeCapabilityType.GROUP);
    	capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
    	capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
	}
    /**
     * SSH_ADDRESS and SERIAL_NUMBER must be given and must be unique across nodes. SSH_PASSWORD is
     * hidden and write-only, PLATFORM_ID can be written once, and SSH_PORT and REQUESTED_TIMEOUT
     * default to 22 and 5 when absent.
     */
    private static PropertyEx[] properties =
    {
        new PropertyEx("SSH_ADDRESS", new Option[] { new Option(OptionType.MANDATORY, "True"), new Option(OptionType.UNIQUE, "True") }),
        new PropertyEx("SSH_USER", new Option[] {}),
        new PropertyEx("SSH_PASSWORD", new Option[] { new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
        new PropertyEx("SSH_PORT", new Option[] { new Option(OptionType.DEFAULT, "22") }),
        new PropertyEx("AUTHENTICATE_ENTITY", new Option[] { new Option(OptionType.DEFAULT, "False") }),
        new PropertyEx("PLATFORM_ID", new Option[] { new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"), new Option(OptionType.UNIQUE, "True") }),
        new PropertyEx("DEVICE_TYPE", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") , new Option(OptionType.DEFAULT, "Enclosure") }),
        new PropertyEx("DEVICE_MODEL", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") , new Option(OptionType.DEFAULT, "HP SL") }),
        new PropertyEx("REQUESTED_TIMEOUT", new Option[] { new Option(OptionType.DEFAULT, "5") }),

        new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
        new PropertyEx("SERIAL_NUMBER", new Option[] { new Option(OptionType.MANDATORY, "True"), new Option(OptionType.UNIQUE, "True")}),
        new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
        new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
        new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") })
    };

    public static EvlaTecMgmt getInstance() {
        return instance;
    }

    @Override
    public PropertyEx[] getPluginProperties() {
        // Returns the shared array itself, so changing an element here changes it for every later
        // caller.
        return properties;
    }

    @Override
    public NodeCapabilities getPluginCapabilities() {
        return capabilities;
    }

    @Override
    public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException {
        // A null property set yields null rather than an exception, so callers must check the
        // result.
        if (nodeProperties == null)
            return null;

        // A new implementation is built on each call, so two nodes never get the same object from
        // this factory.
        EvlaTecImpl hpSLMgmt = new EvlaTecImpl();
        hpSLMgmt.setNodeProperties(nodeProperties);

        return hpSLMgmt;
    }

    @Override
    public ServerMgmt getServerMgmtInstance(Properties serverProperties) throws PluginIllegalArgumentException, PluginInitializationException {
        // Server management is not supported and this always returns null.
        return null;
    }
}
