/*
 * Tests the plug-in end to end: each test builds nodes with
 * EvlaTecMgmt.getInstance().getNodeMgmtInstance and points them over SSH at an ApmDevice on
 * loopback. Every asynchronous job goes through await, which turns the handler callback into a
 * future. ok and fails then assert which half of the { result, error } pair is set. Tests that
 * need a device call startDevice first, which writes their topology into the temp folder. tearDown
 * stops the device and clears the static EvlaTecImpl.connectionMap, which holds the sessions that
 * nodes at one address share.
 */
package evlatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EnclosureInfo;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import standin.ApmDevice;

/** The plug-in's jobs, through nodes made by EvlaTecMgmt, against the APM stand-in on loopback. */
class EvlaTecJobsTest {

    /**
     * The tests read each line as apmSlot, dmSlot, serial, minimum and maximum power draw, present
     * power and model. For example, SN-B on line two is later checked as dmSlot 2, range 250 to
     * 1000 and an instantaneous reading of 612.
     */
    static final String TOPOLOGY = "1 1 SN-A 300 1200 845 Unit A\n1 2 SN-B 250 1000 612 Unit B\n";

    /**
     * JUnit makes a fresh folder per test and deletes it afterwards; it holds both the topology
     * file and the Felix storage.
     */
    @TempDir
    Path dir;

    /**
     * Stays null in tests that need no device, which is why tearDown checks it before stopping.
     */
    ApmDevice device;

    /**
     * Lets a method reference such as node::connect be passed around, so that await can supply the
     * handler it needs.
     */
    interface Call {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    /**
     * connectionMap is static, so without the clear the sessions recorded by one test would still
     * be there for the next.
     */
    @AfterEach
    void tearDown() throws Exception {
        if (device != null) {
            device.stop();
        }
        EvlaTecImpl.connectionMap.clear();
    }

    /**
     * Port 0 is passed and the real port is read back through getPort. The admin and secret
     * credentials match the ones props sets.
     */
    void startDevice(String topology) throws Exception {
        Path file = dir.resolve("topology.txt");
        Files.writeString(file, topology);
        device = new ApmDevice(0, "admin", "secret", file);
    }

    /**
     * A null serial leaves SERIAL_NUMBER unset; only the discovery and timeout calls need no
     * enclosure chosen. REQUESTED_TIMEOUT 10 is the value
     * setNodePropertiesReportsChangesAndResetsMissingKeys expects to keep.
     */
    Properties props(int port, String serial) {
        Properties p = new Properties();
        p.setProperty("SSH_ADDRESS", "127.0.0.1");
        p.setProperty("SSH_PORT", String.valueOf(port));
        p.setProperty("SSH_USER", "admin");
        p.setProperty("SSH_PASSWORD", "secret");
        p.setProperty("REQUESTED_TIMEOUT", "10");
        if (serial != null) {
            p.setProperty("SERIAL_NUMBER", serial);
        }
        return p;
    }

    /**
     * The cast gives the tests access to package fields such as address, port, timeout, apmSlot,
     * dmSlot and currentPowerCap.
     */
    EvlaTecImpl node(Properties p) throws Exception {
        return (EvlaTecImpl) EvlaTecMgmt.getInstance().getNodeMgmtInstance(p);
    }

    /**
     * The handler result must be Boolean true with no error, otherwise the test fails here rather
     * than in a later call.
     */
    EvlaTecImpl connected(String serial) throws Exception {
        EvlaTecImpl node = node(props(device.getPort(), serial));
        assertEquals(true, ok(node::connect));
        return node;
    }

    /** Makes the call and waits for its handler: { result, error }. */
    static Object[] await(Call call) throws Exception {
        // The handler may run on another thread. The 60 second bound turns a handler that is never
        // called into a TimeoutException instead of a hung test.
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        call.run((result, error) -> done.complete(new Object[] { result, error }));
        return done.get(60, TimeUnit.SECONDS);
    }

    static Object ok(Call call) throws Exception {
        Object[] r = await(call);
        // The message supplier prints the unexpected error, so a failing job shows its cause in
        // the assertion report.
        assertNull(r[1], () -> String.valueOf(r[1]));
        return r[0];
    }

    static Throwable fails(Call call) throws Exception {
        // The cast assumes the error slot holds a Throwable; a null there fails the next
        // assertion.
        Throwable error = (Throwable) await(call)[1];
        assertNotNull(error);
        return error;
    }

    @Test
    void activatorRegistersAndRemovesThePluginService() throws Exception {
        // The framework storage goes under the temp folder, so the bundle cache is removed with
        // it.
        Felix framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("felix").toString()));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            Activator activator = new Activator();
            activator.start(context);
            // The registered PluginMgmt service must be the very singleton, not a copy.
            assertSame(EvlaTecMgmt.getInstance(), context.getService(context.getServiceReference(PluginMgmt.class)));
            activator.stop(context);
            // After stop there must be no PluginMgmt service reference left.
            assertNull(context.getServiceReference(PluginMgmt.class));
        } finally {
            // Stops the embedded framework even when an assertion fails, so no framework keeps
            // running after the test.
            framework.stop();
        }
    }

    @Test
    void describesThePlugin() throws Exception {
        EvlaTecMgmt plugin = EvlaTecMgmt.getInstance();
        // Checks only that these four names are present; other properties may also be listed.
        assertTrue(Arrays.stream(plugin.getPluginProperties()).map(PropertyEx::getName).toList()
                .containsAll(java.util.List.of("SSH_ADDRESS", "SSH_PASSWORD", "SERIAL_NUMBER", "REQUESTED_TIMEOUT")));
        assertEquals("[GROUP, INSTANT_POWER, CONTROL_POWER_LIMIT]", plugin.getPluginCapabilities().toString());
        // Both calls must answer null without throwing: server instances are not offered, and null
        // node properties give no node.
        assertNull(plugin.getServerMgmtInstance(new Properties()));
        assertNull(plugin.getNodeMgmtInstance(null));
    }

    @Test
    void setNodePropertiesReportsChangesAndResetsMissingKeys() throws Exception {
        // Port 2200 is never contacted; this test only builds the node and changes its properties.
        Properties p = props(2200, "SN-A");
        p.setProperty("SSH_ADDRESS", "  apm.example  ");
        EvlaTecImpl node = node(p);
        // The address comes back trimmed of the surrounding spaces.
        assertEquals("apm.example", node.address);
        assertEquals(10, node.timeout);
        // Passing the same properties again must report no change.
        assertFalse(node.setNodeProperties(p));
        p.setProperty("REQUESTED_TIMEOUT", "0");
        p.remove("SSH_PORT");
        // Still false, even though the missing SSH_PORT falls back to "22" and the timeout "0" is
        // ignored (10 is kept). Neither of these counts as a reported change.
        assertFalse(node.setNodeProperties(p));
        assertEquals("22", node.port);
        assertEquals(10, node.timeout);
        p.setProperty("SSH_USER", "operator");
        // A new SSH_USER, on the other hand, does count as a change.
        assertTrue(node.setNodeProperties(p));
    }

    @Test
    void discoversEveryEnclosureAndFailsOnNone() throws Exception {
        // Three lines over two APM slots must give three enclosures, in topology order.
        startDevice(TOPOLOGY + "2 1 SN-C 400 1600 1130 Unit C\n");
        EnclosureInfo[] found = (EnclosureInfo[]) ok(node(props(device.getPort(), null))::getEnclosuresInGroup);
        assertEquals(3, found.length);
        assertEquals("SN-C", found[2].sysInfo.assetTag);
        assertEquals("Unit B", found[1].sysInfo.deviceModel);
        // The enclosure capabilities lack GROUP, which the plug-in itself reports in
        // describesThePlugin.
        assertEquals("[INSTANT_POWER, CONTROL_POWER_LIMIT]", found[0].caps.toString());
        // The first device is stopped here because the field is reassigned next and tearDown stops
        // only the last one.
        device.stop();

        // A topology that holds only a comment line gives no enclosures, and discovery must fail
        // rather than answer with an empty array.
        startDevice("# no enclosures\n");
        assertInstanceOf(PluginOperationFailedException.class,
                fails(node(props(device.getPort(), null))::getEnclosuresInGroup));
    }

    @Test
    void connectsAndReportsSysInfo() throws Exception {
        startDevice(TOPOLOGY + "2 1 SN-C 400 1600 1130 Unit C\n");
        EvlaTecImpl node = connected("SN-C");
        // SN-C is on the line "2 1", so the node must take apmSlot 2 and dmSlot 1 from it.
        assertEquals(2, node.apmSlot);
        assertEquals(1, node.dmSlot);
        NodeSysInfo info = (NodeSysInfo) ok(node::getNodeSysInfo);
        assertEquals("SN-C", info.assetTag);
        assertEquals("Unit C", info.deviceModel);
        // The bottom half must succeed with a null result.
        assertNull(ok(node::getNodeSysInfoBottomHalf));
    }

    @Test
    void connectErrors() throws Exception {
        startDevice(TOPOLOGY);
        int port = device.getPort();
        // A serial that no line of the topology holds must fail with
        // PluginOperationFailedException.
        assertInstanceOf(PluginOperationFailedException.class, fails(node(props(port, "SN-X"))::connect));

        Properties wrongPassword = props(port, "SN-A");
        wrongPassword.setProperty("SSH_PASSWORD", "wrong");
        // Only failure is asserted for the wrong password and for AUTHENTICATE_ENTITY; their error
        // types are left open.
        fails(node(wrongPassword)::connect);

        Properties unknownKey = props(port, "SN-A");
        unknownKey.setProperty("AUTHENTICATE_ENTITY", "True");
        fails(node(unknownKey)::connect);

        Properties badPort = props(port, "SN-A");
        badPort.setProperty("SSH_PORT", "ssh");
        // A non-numeric port must fail through the handler as PluginCommunicationException. The
        // connect that follows shows these failures leave nothing that blocks a later connect at
        // the same address.
        assertInstanceOf(PluginCommunicationException.class, fails(node(badPort)::connect));
        connected("SN-A");

        Properties noAddress = props(port, "SN-A");
        noAddress.setProperty("SSH_ADDRESS", " ");
        // A blank address is rejected by a synchronous throw, not through the handler.
        assertThrows(PluginInitializationException.class, () -> node(noAddress).connect((r, e) -> { }));
        // A null handler is likewise thrown back at once, since nothing could be told through it.
        assertThrows(PluginIllegalArgumentException.class, () -> node(props(port, "SN-A")).connect(null));
    }

    @Test
    void enclosuresAtOneAddressShareTheSessionUntilTheLastDisconnects() throws Exception {
        startDevice(TOPOLOGY);
        EvlaTecImpl a = connected("SN-A");
        EvlaTecImpl b = connected("SN-B");
        assertEquals(2, b.dmSlot);
        // Both nodes must hold the same executor object, so they use one session.
        assertSame(a.getSSHCommandExecutor(), b.getSSHCommandExecutor());
        assertEquals(true, ok(a::disconnect));
        // Disconnecting one node must leave the session open for the other.
        assertTrue(b.getSSHCommandExecutor().isConnected());
        assertEquals(true, ok(b::disconnect));
        assertFalse(b.getSSHCommandExecutor().isConnected());
        // Only the last disconnect closes the session and removes its entry from connectionMap.
        assertTrue(EvlaTecImpl.connectionMap.isEmpty());
    }

    @Test
    void capabilitiesSetTheBaselineAndGiveThePowerRange() throws Exception {
        startDevice(TOPOLOGY);
        EvlaTecImpl node = connected("SN-B");
        assertEquals("[INSTANT_POWER, CONTROL_POWER_LIMIT]", ok(node::getNodeCapabilities).toString());
        // SN-B's range must be 250 to 1000, from the second topology line.
        PowerDrawRange range = (PowerDrawRange) ok(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(250, range.minPowerDraw);
        assertEquals(1000, range.maxPowerDraw);
        // A null domain must be refused through the handler, not by a throw.
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(h -> node.getNodePowerDrawRange(h, null)));
    }

    @Test
    void powerLimitIsCheckedSetAndRemoved() throws Exception {
        startDevice(TOPOLOGY);
        EvlaTecImpl node = connected("SN-B");
        ok(node::getNodeCapabilities);
        // 1001 is just above SN-B's maximum of 1000, so it must be rejected with this exact
        // message.
        assertEquals("invalid power limit setting!", fails(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(1001))).getMessage());

        ok(h -> node.setNodePowerControlPolicyEx(h, new ControlPolicy(700), StatisticsDomainId.ENTIRE_PLATFORM));
        // The cap is set to -1 so that a 700 afterwards can only come from the next
        // getNodeCapabilities call reading it from the device.
        node.currentPowerCap = -1;
        ok(node::getNodeCapabilities);
        assertEquals(700, node.currentPowerCap);

        ok(node::removeNodePowerControlPolicy);
        // After the policy is removed, the cached cap is forced to 500 and 500 is then requested.
        // The read-back of 0 shows a request equal to currentPowerCap does not reach the device.
        node.currentPowerCap = 500;
        ok(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(500)));
        ok(node::getNodeCapabilities);
        assertEquals(0, node.currentPowerCap);
    }

    @Test
    void instantaneousPowerOfTheEnclosureAndOfAnEmptySlot() throws Exception {
        startDevice(TOPOLOGY);
        EvlaTecImpl node = connected("SN-B");
        assertEquals(612, ((InstantaneousPowerData) ok(node::getNodeInstantaneousPowerData)).data);
        // No topology line has dmSlot 7, so the reading must fail with
        // PluginCommunicationException.
        node.dmSlot = 7;
        assertInstanceOf(PluginCommunicationException.class, fails(node::getNodeInstantaneousPowerData));
    }

    @Test
    void unsupportedOperationsAnswerThroughTheHandler() throws Exception {
        // No device is started; these operations must answer through the handler without touching
        // the network.
        EvlaTecImpl node = node(props(22, "SN-A"));
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(node::getNodesInGroup));
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(node::getNodePowerMeasurement));
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(h -> node.setLoadfactors(h, null)));
        // A null handler is thrown back at once, as with connect.
        assertThrows(PluginIllegalArgumentException.class, () -> node.getNodeSelState(null));
    }

    @Test
    void resultHelpersReadTheirFields() {
        HpSLAPMResult result = new HpSLAPMResult();
        // The trailing space after the UUID value is dropped from the result.
        assertEquals("ab-12", result.getResult("Name: x\r\nUUID: ab-12 \r\n", HpSLAPMResult.UUID));
        // A missing field gives an empty string, not null.
        assertEquals("", result.getResult("Name: x\r\n", HpSLAPMResult.UUID));
        // From the line "blade1 On 250 300" the result must be "250". Without such a line the
        // result is empty.
        assertEquals("250", result.getBladePower("Bay Avg Pwr Peak\rblade1 On 250 300\r> "));
        assertEquals("", result.getBladePower("no reading\r> "));
    }

    @Test
    void requestedTimeoutBoundsConnectAndDiscovery() throws Exception {
        // The socket only listens (backlog 5) and never answers, so any progress a call makes
        // depends on its own timeout.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Properties p = props(silent.getLocalPort(), "SN-A");
            p.setProperty("REQUESTED_TIMEOUT", "2");
            for (Call call : new Call[] { node(p)::connect, node(p)::getEnclosuresInGroup }) {
                long start = System.nanoTime();
                fails(call);
                // With REQUESTED_TIMEOUT 2, each call must fail well within 20 seconds, far less
                // than await's 60 second bound.
                assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
            }
        }
    }
}
