/*
 * Manages one enclosure power-management device over SSH as a DCM plugin node, with every result
 * or error handed to a NodeCommEventHandler instead of being returned. setNodeProperties fills the
 * connection fields. connect then reuses or creates an HpSLAPMSSHCommand kept in the static
 * connectionMap under the node's address and starts a connect listener. Later queries send CLI
 * text through that executor along with a listener and an HpSLAPMCallbackCtx that carries this
 * node and the caller's handler. Most interface operations only report
 * PluginUnsupportedOperationException, and methods that use hpAPMSSHCmd need connect or
 * getEnclosuresInGroup to have assigned it first.
 */
package evlatec;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class EvlaTecImpl implements NodeMgmt, GroupMgmt, NodeMonitoring,
		NodeControl {

	// declare static resource map. key is address
	public static ConcurrentHashMap<String, HpSLAPMSSHCommand> connectionMap = new ConcurrentHashMap<String, HpSLAPMSSHCommand>();
	// declare SSH executor
	protected HpSLAPMSSHCommand hpAPMSSHCmd;

	// declare node basic attributes
	protected String serialNumber = "";
	/**
	 * Both slot numbers are spliced into the "show power" command text, for example apmSlot 1 and
	 * dmSlot 3 give "show power 1 3".
	 */
	protected int apmSlot;
	protected int dmSlot;
	protected String deviceModel = "";

	/**
	 * Used both as the SSH target and as the connectionMap key; connect refuses to run while it is
	 * empty.
	 */
	protected String address = "";
	protected String user = "";
	protected String password = "";
	/**
	 * Kept as text; setNodeProperties puts it back to "22" whenever the property is missing.
	 */
	protected String port = "22";
	/**
	 * Timeout is in seconds. The executor keeps it in seconds and its listeners multiply it by 1000
	 * when they set the session, so the default 50 becomes 50000 ms.
	 */
	protected int timeout = 50;
	/**
	 * Copied to the executor by connect and getEnclosuresInGroup; setNodeProperties sets it only
	 * from the text "true", ignoring case.
	 */
	protected boolean enableAuth = false;

	/**
	 * setNodePowerControlPolicy checks requested limits against these bounds, inclusive at both
	 * ends, and getNodePowerDrawRange hands out a copy.
	 */
	protected PowerDrawRange powerDrawRange = new PowerDrawRange();
	/**
	 * Compared with a requested limit so that a set to the same value sends no command;
	 * removeNodePowerControlPolicy treats 0 as having no cap to remove.
	 */
	protected int currentPowerCap = 0;
	// capabilities
	NodeCapabilities hpSLCapabilities = new NodeCapabilities();

	public HpSLAPMSSHCommand getSSHCommandExecutor() {
		return this.hpAPMSSHCmd;
	}
	
	/**
	 * Locks this node rather than connectionMap, which connect locks; it drops only the entry for
	 * the current address, so the next connect builds a new executor.
	 */
	public synchronized void removeConnection() {
		if (connectionMap.containsKey(this.address))
			connectionMap.remove(this.address);
	}

	/**
	 * A null handler throws at once; otherwise the handler is called right away with a null result
	 * and the unsupported-operation exception.
	 */
	private void unSupportFunction(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		nceh.handleEvent(null, new PluginUnsupportedOperationException());
	}

	public void getNodesInGroup(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	// NodeMgmt API implementation
	public String getGroupedNodePropertyNameForID() {
		return null;
	}

	/**
	 * Only prepares the shared executor and starts the connect listener; the connect outcome
	 * reaches nceh through that listener, which gets this node and the handler.
	 */
	public void connect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}

		// An address cleared by setNodeProperties, or an empty port, stops the call before any
		// shared state changes.
		if (this.address.length() == 0 || this.port.length() == 0) {
			throw new PluginInitializationException(
					"Invalid server configuration");
		}
		// create command executor and activate async listener
		synchronized (connectionMap) {
			if (connectionMap.containsKey(this.address)) {
				this.hpAPMSSHCmd = connectionMap.get(this.address);

				// A connect already running on the shared executor makes this call report false
				// with an error and leaves the executor's settings untouched.
				if (hpAPMSSHCmd.isConnecting.get()) {// Atomic variable
					nceh.handleEvent(false, new PluginOperationFailedException(
							"node is already in connecting state"));
					return;
				}
			} else {
				this.hpAPMSSHCmd = new HpSLAPMSSHCommand();
				this.hpAPMSSHCmd.address = this.address;
				connectionMap.put(this.address, this.hpAPMSSHCmd);
				// The connecting flag is raised only for a newly created executor; an existing
				// idle executor is reused without setting it here.
				hpAPMSSHCmd.isConnecting.set(true);
			}
			// fill properties
			hpAPMSSHCmd.user = this.user;
			hpAPMSSHCmd.password = this.password;
			hpAPMSSHCmd.port = this.port;
			hpAPMSSHCmd.enableAuth = this.enableAuth;
			hpAPMSSHCmd.timeout = this.timeout;
		}
		// execute connect and get basic system information
		HpSLAPMConnectListener listener = new HpSLAPMConnectListener(this, nceh);
		listener.start();
	}

	public void disconnect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}

		// When there is no executor, or a connect is still running, the handler gets null with no
		// error and sharedClients is left alone.
		if (hpAPMSSHCmd == null || hpAPMSSHCmd.isConnecting.get()) {
			nceh.handleEvent(null, null);
			return;
		}
		
		// Each node removes its own serial-number entry; the device link is torn down only when no
		// other client remains.
		synchronized (hpAPMSSHCmd.sharedClients) {
			hpAPMSSHCmd.sharedClients.remove(this.serialNumber);
			if (hpAPMSSHCmd.sharedClients.size() == 0) {
				// When no client is left and there is no live session, it drops the map entry and
				// reports success; a live session is closed through asynDisconnect, whose listener
				// gets the handler through the context.
				if (!hpAPMSSHCmd.isConnected()) {
					this.removeConnection();
					nceh.handleEvent(true, null);
				} else {
					HpSLAPMDisconnectListener listener = new HpSLAPMDisconnectListener();
					HpSLAPMCallbackCtx context = new HpSLAPMCallbackCtx();
					try {
						context.node = this;
						context.callerCallback = nceh;
						hpAPMSSHCmd.asynDisconnect(listener, context);
					} catch (Exception e) {
						nceh.handleEvent(null, new PluginCommunicationException(
								e.getMessage()));
					}
				}
			} else {
				// Other nodes still use this executor, so this node reports success and leaves the
				// session open.
				nceh.handleEvent(true, null);
			}
		}
}

	/**
	 * Builds the answer from cached fields without sending a command; the serial number serves as
	 * both platform id and asset tag, and the device type is always "Enclosure".
	 */
	public void getNodeSysInfo(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		// Needs hpAPMSSHCmd to be set, so this may only run after connect or getEnclosuresInGroup.
		if (!hpAPMSSHCmd.isConnected()) {
			nceh.handleEvent(null, new PluginCommunicationException(
					"Connection is still not established!"));
			return;
		}

		NodeSysInfo sysInfo = new NodeSysInfo();
		sysInfo.nodeDesc = this.deviceModel;
		sysInfo.deviceType = "Enclosure";
		sysInfo.deviceModel = this.deviceModel;
		sysInfo.nodePlatformId = this.serialNumber;
		sysInfo.assetTag = this.serialNumber;
		nceh.handleEvent(sysInfo, null);
	}

	/**
	 * Reports null with no error, so the caller gets no extra data from this stage.
	 */
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		nceh.handleEvent(null, null);
	}

	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
			InetAddress address) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void sendTestPlatformEvent(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void registerOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void deregisterOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void getNodeSelState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void getNodePowerOnOffState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void setNodePowerOnOffState(NodeCommEventHandler nceh,
			SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	// platform events are not supported, so return null by default
	public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		return null;
	}

	public byte[] getNodeSNMPEngineID() {
		return null;
	}

	/**
	 * Returns true when any stored value changed. A missing key resets its field to the default
	 * (address "", user "", password "", port "22", authentication off, timeout 50), while a
	 * missing serial number keeps the old one.
	 */
	public boolean setNodeProperties(Properties nodeProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		if (nodeProperties == null || nodeProperties.size() == 0) {
			return false;
		}
		boolean ret = false;

		if (nodeProperties.containsKey(EntityProperty.SSH_ADDRESS.toString())) {
			String newAddress = nodeProperties
					.getProperty(EntityProperty.SSH_ADDRESS.toString());
			// remove surrounding whitespace
			newAddress = newAddress.trim();
			// The trimmed value is compared, so a stored "apm1" and an incoming " apm1 " count as
			// unchanged and ret stays false.
			if (newAddress != null && !this.address.equals(newAddress)) {
				this.address = newAddress;
				ret = true;
			}
		} else {
			this.address = "";
		}

		if (nodeProperties.containsKey(EntityProperty.SSH_USER.toString())) {
			String newUserName = nodeProperties
					.getProperty(EntityProperty.SSH_USER.toString());
			if (newUserName != null && !this.user.equals(newUserName)) {
				this.user = newUserName;
				ret = true;
			}
		} else {
			this.user = "";
		}
		if (nodeProperties.containsKey(EntityProperty.SSH_PASSWORD.toString())) {
			String newPassWord = nodeProperties
					.getProperty(EntityProperty.SSH_PASSWORD.toString());
			if (newPassWord != null && !this.password.equals(newPassWord)) {
				this.password = newPassWord;
				ret = true;
			}
		} else {
			this.password = "";
		}

		if (nodeProperties.containsKey(EntityProperty.SSH_PORT.toString())) {
			String newPort = nodeProperties.getProperty(EntityProperty.SSH_PORT
					.toString());
			if (newPort != null && !this.port.equals(newPort)) {
				this.port = newPort;
				ret = true;
			}
		} else {
			this.port = "22";
		}

		if (nodeProperties.containsKey(EntityProperty.AUTHENTICATE_ENTITY
				.toString())) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
			// switch authentication off.
			boolean toAuth = Boolean
					.parseBoolean(nodeProperties
							.getProperty(EntityProperty.AUTHENTICATE_ENTITY
									.toString()));
			if (this.enableAuth != toAuth) {
				this.enableAuth = toAuth;
				ret = true;
			}
		} else {
			this.enableAuth = false;
		}

		if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT
				.toString())) {
			// Text that is not a number makes Integer.parseInt throw NumberFormatException out of
			// this method, after the address, user, password, port and authentication fields are
			// already updated.
			int newTimeout = Integer
					.parseInt(nodeProperties
							.getProperty(EntityProperty.REQUESTED_TIMEOUT
									.toString()));
			// Zero or a negative value is ignored, so "0" keeps the previous timeout and does not
			// set ret.
			if (this.timeout != newTimeout && newTimeout > 0) {
				this.timeout = newTimeout;
				ret = true;
			}
		} else {
			this.timeout = 50;
		}

		if (nodeProperties.containsKey(EntityProperty.SERIAL_NUMBER.toString())) {
			String newSerialNumber = nodeProperties
					.getProperty(EntityProperty.SERIAL_NUMBER.toString());
			if (newSerialNumber != null && !this.serialNumber.equals(newSerialNumber)) {
				this.serialNumber = newSerialNumber;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Sends "show power baseline" through the executor; the capability listener gets the handler
	 * through the context, and an exception from executeCommand reaches nceh as a
	 * PluginCommunicationException with the same message.
	 */
	public void getNodeCapabilities(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		hpSLCapabilities.addCapability(NodeCapabilityType.INSTANT_POWER);

		HpSLAPMGetCapabilityListener listener = new HpSLAPMGetCapabilityListener();
		HpSLAPMCallbackCtx context = new HpSLAPMCallbackCtx();
		try {
			context.node = this;
			context.callerCallback = nceh;
			String cmd = "show power baseline";
			hpAPMSSHCmd.executeCommand(cmd, listener, context);
		} catch (Exception e) {
			nceh.handleEvent(null,
					new PluginCommunicationException(e.getMessage()));
		}
	}

	// NodeMonitoring API implementation
	public void recycleNodeEventResource(NodeCommEventHandler nceh,
			String pefResource) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void verifyEventRoute(NodeCommEventHandler nceh,
			InetAddress localAddress) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Reads the address stored on the executor rather than this.address, so it needs the executor
	 * to be set.
	 */
	public String getNodeAddress() {
		return this.hpAPMSSHCmd.address;
	}

	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public String disableGroupPolicyMgmt(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
		return null;
	}

	public void getNodePowerMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * After the connection check, the reply to the slot-specific "show power" command is left to
	 * HpSLAPMInstPowerListener, and a failure to send reaches nceh as a communication error.
	 */
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (!hpAPMSSHCmd.isConnected()) {
			nceh.handleEvent(null, new PluginCommunicationException(
					"Connection is still not established!"));
			return;
		}
		// Asynchronous called when get response
		HpSLAPMInstPowerListener listener = new HpSLAPMInstPowerListener();
		HpSLAPMCallbackCtx context = new HpSLAPMCallbackCtx();
		try {
			context.node = this;
			context.callerCallback = nceh;
			String cmd = "show power " + this.apmSlot + " " + this.dmSlot;
			hpAPMSSHCmd.executeCommand(cmd, listener, context);
		} catch (Exception e) {
			nceh.handleEvent(null,
					new PluginCommunicationException(e.getMessage()));
		}
	}

	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void setPowerSamplingPeriod(NodeCommEventHandler nceh,
			int samplingPeriod) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
			int samplingPeriod) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void getNodePowerMeasurementInCorrectionTime(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * This method and the three Ex variants after it forward to the plain method only for
	 * ENTIRE_PLATFORM; the plain methods also report unsupported, so every domain gets the same
	 * unsupported result.
	 */
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			this.getNodePowerMeasurement(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}

	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			this.getAvailablePowerSamplingPeriods(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}

	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
			int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			this.setPowerSamplingPeriod(nceh, samplingPeriod);
		} else {
			unSupportFunction(nceh);
		}
	}

	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			this.removePowerSamplingPeriod(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}
	
	@Override
	public void getStaticCUPSData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}
	
	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	// GroupMgmt API implementation
	public void getEnclosuresInGroup(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		// create a temporary SSH with the provided node
		hpAPMSSHCmd = new HpSLAPMSSHCommand();
		hpAPMSSHCmd.address = this.address;
		hpAPMSSHCmd.user = this.user;
		hpAPMSSHCmd.password = this.password;
		hpAPMSSHCmd.port = this.port;
		hpAPMSSHCmd.enableAuth = this.enableAuth;
		hpAPMSSHCmd.timeout = this.timeout;
		// get chassis information list
		// true means setup connection;
		HpSLAPMDiscoveryListener listener = new HpSLAPMDiscoveryListener(
				DiscoveryType.Chassis, true, this, nceh);
		listener.start();
	}

	public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Checks in order: connection, a non-null policy inside the cached range, then whether the
	 * limit differs from the current cap. For example, with a range of 200 to 800, a limit of 150
	 * fails, and a limit of 500 while the cap is 500 reports null with no error and sends nothing.
	 */
	public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
			ControlPolicy cp) throws PluginIllegalArgumentException {
		if (!hpAPMSSHCmd.isConnected()) {
			nceh.handleEvent(null, new PluginCommunicationException(
					"Connection is still not established!"));
			return;
		}
		if (cp == null || cp.getLimit() < this.powerDrawRange.minPowerDraw
				|| cp.getLimit() > this.powerDrawRange.maxPowerDraw) {
			nceh.handleEvent(null, new PluginOperationFailedException(
					"invalid power limit setting!"));
			return;
		}
		if(cp.getLimit() == this.currentPowerCap) {
			nceh.handleEvent(null, null);
			return;
		}

		// Only a limit that passed every check reaches the listener, which gets this node so it
		// can act on the stored cap.
		HpSLAPMSetPowerLimitListener listener = new HpSLAPMSetPowerLimitListener(
				cp.getLimit(), this, nceh);
		listener.start();
	}

	/**
	 * The domain id is not read; every domain gets the same platform-wide power limit.
	 */
	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			ControlPolicy cp, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		this.setNodePowerControlPolicy(nceh, cp);
	}

	// removing the policy sets the power limit to 0
	public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (!hpAPMSSHCmd.isConnected()) {
			nceh.handleEvent(null, new PluginCommunicationException(
					"Connection is still not established!"));
			return;
		}
		// A cap that is already 0 reports null with no error, so no listener is started.
		if(currentPowerCap == 0) {
			nceh.handleEvent(null, null);
			return;
		}
		HpSLAPMSetPowerLimitListener listener = new HpSLAPMSetPowerLimitListener(
				0, this, nceh);
		listener.start();
	}

	public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * The domain is checked before the connection, so a domain other than ENTIRE_PLATFORM reports
	 * unsupported even while disconnected.
	 */
	public void getNodePowerDrawRange(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if(domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
			unSupportFunction(nceh);
			return;
		}
		if (!hpAPMSSHCmd.isConnected()) {
			nceh.handleEvent(null, new PluginCommunicationException(
					"Connection is still not established!"));
			return;
		}
		// return a copy of the cached power range
		PowerDrawRange retDrawRange = new PowerDrawRange();
		retDrawRange.minPowerDraw = this.powerDrawRange.minPowerDraw;
		retDrawRange.maxPowerDraw = this.powerDrawRange.maxPowerDraw;
		nceh.handleEvent(retDrawRange, null);
	}
	
	public void setNodePowerDrawRange(NodeCommEventHandler nceh,
			PowerDrawRange pdr) throws PluginIllegalArgumentException {
		unSupportFunction(nceh); 
	}

	/**
	 * The domain id is not read; this always delegates to the platform-wide removal.
	 */
	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.removeNodePowerControlPolicy(nceh);
	}

	public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	}

	public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	}

	public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void getPSUPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Power-state control is reported unsupported, like setNodePowerOnOffState.
	 */
	public void executeNodePowerControl(NodeCommEventHandler nceh,
			PowerControlOption option) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * The remaining health, thermal and fan queries all report unsupported through the handler.
	 */
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	public void getFanFailureMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
		
	}

	@Override
	public void getHealthData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
		
	}
}
