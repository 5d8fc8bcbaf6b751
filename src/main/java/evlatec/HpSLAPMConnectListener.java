/*
 * Connects a node's command channel and locates the node's enclosure in the "show topology"
 * output, then reports one result to the caller's handler. start either sends the topology query
 * over a connection that is already open or opens one first. onResponse then moves from
 * GET_CONNECTION to GET_ENCLOSURE_INFO. An error or missing data switches to DISCONNECT, which
 * closes the session and reports the failure stored in exp. On success it fills apmSlot, dmSlot
 * and deviceModel, marks the channel connected and adds the node's serial number to sharedClients.
 */
package evlatec;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HpSLAPMConnectListener implements SSH2ResponseListener {

    /**
     * Tells onResponse which reply it is handling, and whether an error should start a disconnect
     * or is already the final outcome.
     */
    ConnectPhase phase = ConnectPhase.GET_CONNECTION;

    EvlaTecImpl node;

    NodeCommEventHandler nceh;

    /**
     * The first failure, kept through the disconnect round trip so it can be reported after the
     * session closes.
     */
    Throwable exp;

    private static final String dmKey = "Dist. Module";

    private static final String slKey = "SL enclosure";

    HpSLAPMConnectListener(EvlaTecImpl node,
            NodeCommEventHandler nceh) {
        this.node = node;
        this.nceh = nceh;
    }

    void start() {
        HpSLAPMCallbackCtx context = new HpSLAPMCallbackCtx();
        context.node = node;
        context.callerCallback = nceh;
        // With an open connection the connect step is skipped and the phase jumps straight to the
        // topology query.
        if (node.hpAPMSSHCmd.isConnected()) {
            phase = ConnectPhase.GET_ENCLOSURE_INFO;
            try {
                // The timeout field is multiplied by 1000 before it is passed on; for example, 30
                // becomes 30000.
                node.hpAPMSSHCmd.setTimeout(node.hpAPMSSHCmd.timeout * 1000);
                node.hpAPMSSHCmd.executeCommand("show topology", this, context);
            } catch (Exception ex) {
                nceh.handleEvent(null, new PluginCommunicationException(ex.getMessage()));
            }
        } else {
            // isConnecting is raised before the attempt and lowered in the catch below if
            // asynConnect throws before any callback.
            node.hpAPMSSHCmd.isConnecting.set(true);
            phase = ConnectPhase.GET_CONNECTION;
            try {
                node.hpAPMSSHCmd.setTimeout(node.hpAPMSSHCmd.timeout * 1000);
                node.hpAPMSSHCmd.setAuth();
                // A port string that is not numeric makes parseInt throw, and the catch reports it
                // as a communication failure.
                node.hpAPMSSHCmd.asynConnect(node.hpAPMSSHCmd.address,
                        Integer.parseInt(node.hpAPMSSHCmd.port), node.hpAPMSSHCmd.user,
                        node.hpAPMSSHCmd.password, this, context);
            } catch (Exception ex) {
                node.hpAPMSSHCmd.isConnecting.set(false);
                nceh.handleEvent(null, new PluginCommunicationException(ex.getMessage()));
            }
        }
    }

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        HpSLAPMCallbackCtx context = (HpSLAPMCallbackCtx) ctx.userObj;
        NodeCommEventHandler nech = context.callerCallback;
        try {
            // On the first error the failure is recorded and a disconnect is sent, and its reply
            // comes back here. An error during DISCONNECT is final: the shared client set is
            // cleared and exp is reported, or the disconnect error itself when there is no earlier
            // failure.
            if (ctx.error != null) {
                node.hpAPMSSHCmd.setConnected(false);
                if (phase != ConnectPhase.DISCONNECT) {
                    exp = ctx.error;
                    phase = ConnectPhase.DISCONNECT;
                    node.hpAPMSSHCmd.asynDisconnect(this, context);
                    return;
                }
                node.hpAPMSSHCmd.isConnecting.set(false);
                // Every access to sharedClients in this listener locks on the set itself.
                synchronized (node.hpAPMSSHCmd.sharedClients) {
                    node.hpAPMSSHCmd.sharedClients.clear();
                }
                if (exp != null) {
                    if (exp instanceof PluginOperationFailedException) {
                        nech.handleEvent(null, exp);
                    } else {
                        nech.handleEvent(null, new PluginCommunicationException(exp.
                                getMessage()));
                    }
                } else {
                    nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                }
                return;
            }
            switch (phase) {
                case GET_CONNECTION:
                    phase = ConnectPhase.GET_ENCLOSURE_INFO;
                    node.hpAPMSSHCmd.executeCommand("show topology", this, context);
                    break;
                case GET_ENCLOSURE_INFO:
                    // The last mention of the serial number anchors the parse. The module label
                    // and the enclosure heading are searched only in the text before it.
                    int serialIndex = response.lastIndexOf(node.serialNumber);
                    if (serialIndex == -1) {
                        exp = new PluginOperationFailedException("Could not find such enclosure in this APM!");
                        phase = ConnectPhase.DISCONNECT;
                        node.hpAPMSSHCmd.asynDisconnect(this, context);
                        return;
                    }
                    String temp = response.substring(0, serialIndex);
                    int dmIndex = temp.lastIndexOf(dmKey);
                    if (dmIndex == -1) {
                        exp = new PluginOperationFailedException("Could not find corresponding dist module for this enclosure!");
                        phase = ConnectPhase.DISCONNECT;
                        node.hpAPMSSHCmd.asynDisconnect(this, context);
                        return;
                    }
                    String dmInfo = temp.substring(0, dmIndex);
                    // The slot number is read from the last line before the module label, up to
                    // the last colon.
                    node.apmSlot = getSlotNumber(dmInfo);

                    int slIndex = temp.lastIndexOf(slKey);
                    if (slIndex == -1) {
                        exp = new PluginOperationFailedException("Could not find corresponding enslosure info for this enclosure!");
                        phase = ConnectPhase.DISCONNECT;
                        node.hpAPMSSHCmd.asynDisconnect(this, context);
                        return;
                    }
                    // The module slot lies between the end of the module label and the last
                    // enclosure heading. For example, "Dist. Module\r\n 3:\r\nSL enclosure" yields
                    // 3.
                    node.dmSlot = getSlotNumber(temp.substring(dmIndex + dmKey.length(), slIndex));
                    // Take product
                    String productInfo = temp.substring(slIndex + slKey.length()).trim();
                    // The model is the text after the first colon, up to the next line break. A
                    // missing line break makes substring throw, and the catch below reports it.
                    int prIndex = productInfo.indexOf(":");
                    if (prIndex != -1) {
                        node.deviceModel = productInfo.substring(prIndex + 1,
                                productInfo.indexOf("\r\n")).trim();
                    }
                    // Success bookkeeping comes before handleEvent, so the caller sees the channel
                    // connected and registered.
                    node.hpAPMSSHCmd.setConnected(true);
                    node.hpAPMSSHCmd.isConnecting.set(false);
                    synchronized (node.hpAPMSSHCmd.sharedClients) {
                        node.hpAPMSSHCmd.sharedClients.add(node.serialNumber);
                    }
                    nech.handleEvent(true, null);
                    break;
                // A clean disconnect reply: every route into DISCONNECT sets exp first, so its
                // message is reported as an operation failure.
                case DISCONNECT:
                    node.hpAPMSSHCmd.isConnecting.set(false);
                    synchronized (node.hpAPMSSHCmd.sharedClients) {
                        node.hpAPMSSHCmd.sharedClients.clear();
                    }
                    node.removeConnection();
                    nech.handleEvent(null, new PluginOperationFailedException(exp.getMessage()));
            }
        } catch (Exception ex) {
            // Parse failures such as substring or parseInt exceptions are reported here, without
            // disconnecting.
            nech.handleEvent(null, new PluginOperationFailedException(ex.getMessage()));
        }
    }

    /**
     * Takes the text between the last line break and the last colon and parses it. For example,
     * "...\r\n 2:" gives "2", which becomes 2. It returns 0 for null, an empty string or text that
     * is not numeric. The last colon must come after the last line break, or substring throws.
     */
    private int getSlotNumber(String source) {
        if (source == null || source.isEmpty()) {
            return 0;
        }

        int index = source.lastIndexOf("\r\n");
        int start = 0;
        int end = source.length();
        if (index != -1) {
            start = index;
        } 
        int endIndex = source.lastIndexOf(":");
        if (endIndex != -1) {
            end = endIndex;
        }
        String dmSlotString = source.substring(start, end).trim();
        int ret = 0;
        try {
            ret = Integer.parseInt(dmSlotString);
        } catch (Exception ex) {
            // Do nothing
        }
        return ret;
    }
}
