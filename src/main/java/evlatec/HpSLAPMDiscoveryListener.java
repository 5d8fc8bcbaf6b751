/*
 * Discovers enclosures by parsing "show topology" output into EnclosureInfo records that have
 * instant-power and power-limit capabilities. start either queries over a connected channel or
 * connects first. onResponse then queries and parses. When closeSession is false it reports at
 * once; when it is true it disconnects and reports after the disconnect reply. Only Chassis is
 * carried out, and Blade and All end with an unsupported-operation error. Failures are kept in exp
 * so they outlast the disconnect round trip.
 */
package evlatec;

import com.intel.dcm.intf.plugin.helpers.EnclosureInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.ArrayList;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HpSLAPMDiscoveryListener implements SSH2ResponseListener {

    ConnectPhase phase = ConnectPhase.GET_CONNECTION;

    HpSLAPMSSHCommand command;

    NodeCommEventHandler nceh;

    Throwable exp;

    /**
     * When true, the session is closed before any result or failure is reported.
     */
    boolean closeSession;

    DiscoveryType type;

    private static final String slKey = "SL enclosure";

    private static final String snKey = "Serial Number:";

    private static final String pnKey = "Product Name :";

    private static final String uidKey = "UID";

    /**
     * Holds the enclosures found by the parse; this list is what a successful discovery reports.
     */
    ArrayList<EnclosureInfo> ret = new ArrayList<EnclosureInfo>();

    HpSLAPMDiscoveryListener(DiscoveryType type, boolean closeSession,
            EvlaTecImpl node, NodeCommEventHandler nceh) {
        this.command = node.hpAPMSSHCmd;
        this.nceh = nceh;
        this.type = type;
        this.closeSession = closeSession;
    }

    void start() {
        phase = ConnectPhase.GET_CONNECTION;
        HpSLAPMCallbackCtx context = new HpSLAPMCallbackCtx();
        try {
            // This context carries the command object in its node field, not an EvlaTecImpl.
            context.node = command;
            context.callerCallback = nceh;

            if (command.isConnected()) {
                phase = ConnectPhase.GET_ENCLOSURE_INFO;
                // On an already connected channel Blade and All are refused right away, with no
                // disconnect. On the connect path the type is checked only after the connection
                // succeeds.
                switch (type) {
                    case Chassis:
                        command.executeCommand("show topology", this, context);
                        break;
                    case Blade:
                    case All:
                        nceh.
                                handleEvent(null,
                                        new PluginUnsupportedOperationException());
                }
            } else {
                command.setTimeout(command.timeout * 1000);
                command.setAuth();
                command.asynConnect(command.address,
                        Integer.parseInt(command.port),
                        command.user, command.password, this, context);
            }
        } catch (Exception ex) {
            nceh.handleEvent(null, new PluginCommunicationException(ex.
                    getMessage()));
        }
    }

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        HpSLAPMCallbackCtx context = (HpSLAPMCallbackCtx) ctx.userObj;
        try {
            // A first error with closeSession set disconnects and reports the error later. Without
            // closeSession the raw error is reported at once. An error in DISCONNECT reports exp,
            // wrapped unless it is already an operation failure, or else the disconnect error.
            if (ctx.error != null) {
                if (phase != ConnectPhase.DISCONNECT) {
                    exp = ctx.error;
                    if (closeSession) {
                        phase = ConnectPhase.DISCONNECT;
                        command.asynDisconnect(this, context);
                        return;
                    } else {
                        nceh.handleEvent(null, exp);
                    }
                    return;
                }
                if (exp != null) {
                    if (exp instanceof PluginOperationFailedException) {
                        nceh.handleEvent(null, exp);
                    } else {
                        nceh.handleEvent(null, new PluginCommunicationException(
                                exp.getMessage()));
                    }
                } else {
                    nceh.handleEvent(null,
                            new PluginCommunicationException(
                            ctx.error.getMessage()));
                }
                return;
            }
            switch (phase) {
                case GET_CONNECTION:
                    phase = ConnectPhase.GET_ENCLOSURE_INFO;
                    // Connecting succeeded, so the type is checked now. For Blade or All the
                    // unsupported error goes through the disconnect when closeSession is set.
                    switch (type) {
                        case Chassis:
                            command.executeCommand("show topology", this,
                                    context);
                            break;
                        case Blade:
                        case All:
                            exp = new PluginUnsupportedOperationException();
                            if (closeSession) {
                                phase = ConnectPhase.DISCONNECT;
                                command.asynDisconnect(this, context);
                            } else {
                                nceh.
                                        handleEvent(null,
                                                new PluginUnsupportedOperationException());
                            }
                    }
                    break;
                case GET_ENCLOSURE_INFO:
                    String temp = response;
                    // Each pass takes one enclosure block, from its SL enclosure heading to the
                    // next UID after it (or to the end of the text), then continues after that UID.
                    // The loop ends when any of the three keys is missing.
                    while (temp.contains(snKey) && temp.contains(pnKey) && temp.contains(slKey)) {
                        int slIndex = temp.indexOf(slKey);
                        int end = temp.indexOf(uidKey, slIndex);
                        if (end == -1) {
                            end = temp.length();
                        }
                        String oneEnclosure = temp.substring(slIndex + slKey.length(),
                                end);
                        EnclosureInfo enclosureInfo = new EnclosureInfo();
                        enclosureInfo.sysInfo = new NodeSysInfo();
                        // For example, a block "\r\nSerial Number: S1\r\nProduct Name : M1\r\n"
                        // gives assetTag "S1" and deviceModel "M1". A key missing from this block
                        // gives "".
                        enclosureInfo.sysInfo.assetTag =
                                getSimpleStringResultEndbyNewLine(oneEnclosure, snKey);
                        enclosureInfo.sysInfo.deviceModel =
                                getSimpleStringResultEndbyNewLine(oneEnclosure, pnKey);
                        enclosureInfo.sysInfo.deviceType = "Enclosure";
                        // The serial number serves as the asset tag, the platform id and the
                        // chassis service tag.
                        enclosureInfo.sysInfo.nodePlatformId =
                                enclosureInfo.sysInfo.assetTag;
                        enclosureInfo.sysInfo.bladeChassisServiceTag = enclosureInfo.sysInfo.assetTag;
                        NodeCapabilities enclosureNodeCapabilities = new NodeCapabilities();
                        enclosureNodeCapabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
                        enclosureNodeCapabilities.
                                addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                        enclosureInfo.caps = enclosureNodeCapabilities;
                        ret.add(enclosureInfo);
                        // Math.min keeps the start within bounds when end was set to the text
                        // length. substring then returns "", which ends the loop.
                        temp = temp.substring(Math.min(end + uidKey.length(), temp.length()));
                    }
                    // With closeSession an empty result turns into a failure, reported after the
                    // disconnect. Without it an empty array is reported as success.
                    if (closeSession) {
                        if (ret.size() == 0) {
                            exp = new PluginOperationFailedException(
                                    "No Enclosure discovered, maybe it is no hp SL chassis");
                        }
                        phase = ConnectPhase.DISCONNECT;
                        command.asynDisconnect(this, context);
                    } else {
                        nceh.handleEvent(ret.toArray(new EnclosureInfo[0]), null);
                    }
                    break;
                // exp is reported as an operation failure carrying its message; if exp is null,
                // the collected enclosures are reported.
                case DISCONNECT:
                    if (exp != null) {
                        nceh.handleEvent(null, new PluginOperationFailedException(
                                exp.getMessage()));
                    } else {
                        nceh.handleEvent(ret.toArray(new EnclosureInfo[0]), null);
                    }
            }
        } catch (Exception ex) {
            nceh.handleEvent(null, new PluginOperationFailedException(ex.
                    getMessage()));
        }
    }

    /**
     * Returns the trimmed text after the first occurrence of compare, up to the next line break,
     * or "" when compare is absent. For example, "Serial Number:  S1 \r\n..." gives "S1". An empty
     * value gives the next non-blank line, because trim removes the leading line break first.
     */
    public String getSimpleStringResultEndbyNewLine(String base, String compare) {
        String result = "";
        if (base.contains(compare)) {
            int index = base.indexOf(compare) + compare.length();
            String temp = base.substring(index);
            temp = temp.trim();
            index = temp.indexOf("\r\n");
            if (index > 0) {
                result = temp.substring(0, index);
            } else {
                result = temp;
            }
        }
        return result.trim();
    }
}
