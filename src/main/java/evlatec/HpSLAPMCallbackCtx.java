package evlatec;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * this class provides all userObj to be set to the command that using callback
 */
public class HpSLAPMCallbackCtx {

    // Where calling
    public NodeCommEventHandler callerCallback;
    // Which node that makes these call backs
    public Object node;
}
