/*
 * Turns the reply to a power query into one InstantaneousPowerData reading. The reading is the
 * number between the last "Total system wattage =" and the last "(AC watts)". A reply without the
 * AC marker is reported as a communication failure.
 */
package evlatec;

import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HpSLAPMInstPowerListener implements SSH2ResponseListener {

    static final String chassisKey = "Total system wattage =";
    static final String acKey = "(AC watts)";

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        HpSLAPMCallbackCtx context = (HpSLAPMCallbackCtx) ctx.userObj;
        NodeCommEventHandler nech = context.callerCallback;

        if (ctx.error != null) {
            nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
            return;
        }

        if (!response.contains(acKey)) {
            // No ac data, means the slot is empty
            nech.handleEvent(null, new PluginCommunicationException("Chassis slot changed, could not get power reading"));
            return;
        }
        String ret = getChassisPower(response);
        if (ret.length() > 0) {
            InstantaneousPowerData instantPower = new InstantaneousPowerData();
            // onResponse has no catch, so text that is not numeric makes parseInt throw out of the
            // callback.
            instantPower.data = Integer.parseInt(ret);
            nech.handleEvent(instantPower, null);
        } else {
            nech.handleEvent(null, new PluginOperationFailedException("Can not get node instantaneous power data, unknow reason"));
        }
    }

    /**
     * For example, "Total system wattage = 812 (AC watts)" gives "812". The result is "" when
     * either marker is missing.
     */
    private String getChassisPower(String source) {
        int acIndex = source.lastIndexOf(acKey);
        if (acIndex == -1) {
            return "";
        }

        int chassisIndex = source.lastIndexOf(chassisKey);
        if (chassisIndex == -1) {
            return "";
        }

        return source.substring(chassisIndex + chassisKey.length(), acIndex).trim();
    }
}
