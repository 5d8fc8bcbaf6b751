/*
 * Reads a node's power range and current cap from a power baseline listing, then reports the
 * node's capabilities. In phase 0 the three numbers after the serial number set the minimum draw,
 * maximum draw and current cap, and CONTROL_POWER_LIMIT is added. If the listing says there is no
 * active baseline, the listener sets one once. Phases 1 and 2 answer the EEPROM prompt, then "show
 * power baseline" is read again. Other outcomes report a clone of hpSLCapabilities, and a
 * communication error removes CONTROL_POWER_LIMIT first.
 */
package evlatec;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HpSLAPMGetCapabilityListener implements SSH2ResponseListener {

    /**
     * 0 expects a baseline listing, 1 the reply to setting the baseline, and 2 the reply to the
     * EEPROM confirmation.
     */
    int phase = 0;
    /**
     * Allows only one attempt to set the baseline, so a second "no active baseline" reports
     * capabilities instead of looping.
     */
    boolean setPowerBaseLine = false;

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        HpSLAPMCallbackCtx context = (HpSLAPMCallbackCtx) ctx.userObj;
        NodeCommEventHandler nech = context.callerCallback;
        EvlaTecImpl node = (EvlaTecImpl) context.node;
        HpSLAPMSSHCommand command = node.hpAPMSSHCmd;
        try {
            if (ctx.error != null) {
                // After a communication error the node no longer advertises power-limit control.
                node.hpSLCapabilities.removeCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                nech.handleEvent(null,
                        new PluginCommunicationException(ctx.error.getMessage()));
                return;
            }
            switch (phase) {
                case 0:
                    int chassisIdx = response.indexOf(node.serialNumber);
                    if (chassisIdx == -1) {
                        if (response.contains("no active baseline") && !setPowerBaseLine) {
                            // set baseline first
                            phase = 1;
                            command.executeCommand("set power baseline \r\n Y", this, context);
                        } else {
                            nech.handleEvent(node.hpSLCapabilities.clone(), null);
                        }
                    } else {
                        // With no line break after the serial number, indexOf returns -1,
                        // substring throws, and the catch reports an operation failure.
                        int endIndex = response.indexOf("\r\n", chassisIdx);
                        String powerRangeString = response.substring(chassisIdx + node.serialNumber.
                                length(), endIndex).trim();
                        // For example, "100 400 350 extra" splits into 100, 400, 350 and "extra";
                        // the limit of 4 keeps any trailing text in one element. With fewer than
                        // three fields the values stay unchanged, but the capability is still
                        // added.
                        String[] results = powerRangeString.split("\\s+", 4);
                        if (results.length > 2) {
                            node.powerDrawRange.minPowerDraw = Integer.parseInt(
                                    results[0]);
                            node.powerDrawRange.maxPowerDraw = Integer.parseInt(
                                    results[1]);
                            node.currentPowerCap = Integer.parseInt(results[2]);
                        }
                        node.hpSLCapabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                        nech.handleEvent(node.hpSLCapabilities.clone(), null);
                    }
                    break;
                case 1:
                    if (response.contains("EEPROM? (Y/N)")) {
                        // confirm saving the baseline to EEPROM
                        phase = 2;
                        command.executeCommand("Y", this, context);
                    } else {
                        nech.handleEvent(node.hpSLCapabilities.clone(), null);
                    }
                    break;
                case 2:
                    if (response.contains("done")) {
                        phase = 0;
                        setPowerBaseLine = true;
                        command.executeCommand("show power baseline", this, context);
                    } else {
                        nech.handleEvent(node.hpSLCapabilities.clone(), null);
                    }
            }
        } catch (Exception ex) {
            nech.handleEvent(null, new PluginOperationFailedException(ex.
                    getMessage()));
        }
    }
}
