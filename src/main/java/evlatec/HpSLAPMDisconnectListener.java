/*
 * Handles the reply to a disconnect request. It marks the node's channel disconnected and drops
 * its connection, then always reports success to the caller; a disconnect error is only logged.
 */
package evlatec;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HpSLAPMDisconnectListener implements SSH2ResponseListener {

    public HpSLAPMDisconnectListener() {
    }

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        HpSLAPMCallbackCtx context = (HpSLAPMCallbackCtx) ctx.userObj;
        NodeCommEventHandler nech = context.callerCallback;
        // context.node is cast to EvlaTecImpl, so this listener needs a context that carries the
        // node itself.
        EvlaTecImpl node = (EvlaTecImpl) context.node;
        node.hpAPMSSHCmd.setConnected(false);
        node.removeConnection();
        if (ctx.error != null) {
            PluginLogger.info("HP SL APM disconnect error:" + ctx.error.
                    getMessage());
        }
        nech.handleEvent(true, null);
    }
}
