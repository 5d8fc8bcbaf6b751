// Stand-in for the data-centre management host (not available here), its part and no more: starts an
// OSGi framework (Apache Felix), installs and starts the plug-in bundle and drives its jobs through the
// host API, printing each result or error.
// Usage: PluginHost <bundle jar> <node properties file> <power limit in watts>
package standin;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EnclosureInfo;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class PluginHost {

    interface Call {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    /** Makes the call, waits for its handler and prints the result or the error. */
    static Object call(String what, Call call) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        try {
            call.run((result, error) -> {
                if (error != null) {
                    done.completeExceptionally(error);
                } else {
                    done.complete(result);
                }
            });
            Object result = done.get(5, TimeUnit.MINUTES);
            System.out.println(what + ": " + show(result));
            return result;
        } catch (Exception e) {
            Throwable t = e instanceof ExecutionException ? e.getCause() : e;
            System.out.println(what + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    static String show(Object r) {
        if (r instanceof NodeSysInfo) {
            NodeSysInfo s = (NodeSysInfo) r;
            return "serial " + s.assetTag + ", product " + s.deviceModel + ", type " + s.deviceType;
        }
        if (r instanceof PowerDrawRange) {
            return ((PowerDrawRange) r).minPowerDraw + " W to " + ((PowerDrawRange) r).maxPowerDraw + " W";
        }
        if (r instanceof InstantaneousPowerData) {
            return ((InstantaneousPowerData) r).data + " W";
        }
        if (r instanceof EnclosureInfo[]) {
            return ((EnclosureInfo[]) r).length + " enclosures";
        }
        return r == null ? "done" : r.toString();
    }

    public static void main(String[] args) throws Exception {
        Properties nodeProperties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            nodeProperties.load(reader);
        }
        ControlPolicy limit = new ControlPolicy(Integer.parseInt(args[2]));

        Felix framework = new Felix(Map.of(
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.intel.dcm.core,com.intel.dcm.intf.plugin,"
                        + "com.intel.dcm.intf.plugin.helpers,com.intel.dcm.intf.plugin.helpers.pluginexceptions,ni.ssh2lib",
                Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        BundleContext context = framework.getBundleContext();
        Bundle bundle = context.installBundle(Paths.get(args[0]).toUri().toString());
        bundle.start();
        PluginMgmt plugin = context.getService(context.getServiceReference(PluginMgmt.class));

        for (PropertyEx property : plugin.getPluginProperties()) {
            System.out.println("property " + property);
        }
        System.out.println("plug-in capabilities: " + plugin.getPluginCapabilities());

        GroupMgmt group = (GroupMgmt) plugin.getNodeMgmtInstance(nodeProperties);
        EnclosureInfo[] enclosures = (EnclosureInfo[]) call("discovery", group::getEnclosuresInGroup);
        List<NodeMgmt> nodes = new ArrayList<>();
        for (EnclosureInfo enclosure : enclosures == null ? new EnclosureInfo[0] : enclosures) {
            String serial = enclosure.sysInfo.assetTag;
            System.out.println("enclosure " + show(enclosure.sysInfo) + ", capabilities " + enclosure.caps);
            Properties properties = new Properties();
            properties.putAll(nodeProperties);
            properties.setProperty("SERIAL_NUMBER", serial);
            NodeMgmt node = plugin.getNodeMgmtInstance(properties);
            nodes.add(node);
            call(serial + " connect", node::connect);
            call(serial + " sys info", node::getNodeSysInfo);
            call(serial + " capabilities", node::getNodeCapabilities);
            call(serial + " power range", h -> ((NodeControl) node).getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
            call(serial + " instantaneous power", ((NodeMonitoring) node)::getNodeInstantaneousPowerData);
        }
        if (!nodes.isEmpty()) {
            NodeControl first = (NodeControl) nodes.get(0);
            call("set power limit " + limit.getLimit() + " W", h -> first.setNodePowerControlPolicy(h, limit));
            call("remove power limit", first::removeNodePowerControlPolicy);
        }
        for (NodeMgmt node : nodes) {
            call("disconnect", node::disconnect);
        }
        bundle.stop();
        System.out.println("bundle stopped");
        framework.stop();
        framework.waitForStop(10000);
    }
}
