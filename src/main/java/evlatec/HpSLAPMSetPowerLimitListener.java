/*
 * Sends a power-cap command for one node through its SSH command object and reports the outcome to
 * the node's event handler. start builds a callback context and issues the command. onResponse
 * then treats a reply containing "done." as success, records the cap on the node and reports a
 * null exception; any other reply or transport error is reported as a failure.
 */
package evlatec;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HpSLAPMSetPowerLimitListener implements SSH2ResponseListener
{
	EvlaTecImpl node;
	NodeCommEventHandler nceh;
	int powerLimit;
	
	HpSLAPMSetPowerLimitListener(int _powerLimit, EvlaTecImpl _node, NodeCommEventHandler _nceh)
	{
		node= _node;
		nceh = _nceh;
		powerLimit = _powerLimit;
	}

	void start()
	{
		HpSLAPMCallbackCtx context = new HpSLAPMCallbackCtx();
		context.node = node;
		context.callerCallback= nceh;
		try
		{
			// A positive limit sets that cap, for example "set power cap 300" followed by the
			// node's two slot values, with "Y" sent on the next line. Zero or less sends "none" to
			// remove the cap.
			if(powerLimit > 0)
				node.hpAPMSSHCmd.executeCommand("set power cap "+ powerLimit+ " "+node.apmSlot+ " "+node.dmSlot+" \r\n Y", this, context);
			else
				node.hpAPMSSHCmd.executeCommand("set power cap none  "+node.apmSlot +" "+node.dmSlot+ " \r\n Y", this, context);
		}
		catch (Exception e)
		{
			// Errors thrown while issuing the command reach the handler as communication
			// exceptions.
			nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
		}
	}

	public void onResponse(String response, SSH2TransmitCtx ctx)
    {
		HpSLAPMCallbackCtx context = (HpSLAPMCallbackCtx) ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;

		try
		{
			// A transport error recorded by the SSH library is reported before the reply text is
			// examined.
			if (ctx.error != null)
			{
				nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
				return;
			}
			
			if(response.contains("done."))
			{
				// The node's cached cap changes only on confirmed success; after a removal it
				// holds the zero or negative value that was passed.
				node.currentPowerCap = powerLimit;
				nceh.handleEvent(null, null);
				return;
			}
			nech.handleEvent(null, new PluginOperationFailedException("Set power cap confirmation failed!"));
		}
		catch(Exception e)
		{
			nech.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
    }
}
