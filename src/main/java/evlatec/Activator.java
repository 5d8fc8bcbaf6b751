/*
 * Registers the single EvlaTecMgmt instance as the PluginMgmt OSGi service when the bundle starts,
 * and unregisters it when the bundle stops. The bundle context is kept in a static field so
 * package code can reach it through getContext, and it is cleared on stop.
 */
package evlatec;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 *
 * OSGi activator for the HP SL APM plug-in.
 * 
 * The activation handling includes 
 *      registering the EvlaTecMgmt instance as the PluginMgmt service.
 * 
 */
public class Activator implements BundleActivator {

    private static BundleContext context;

    static BundleContext getContext() {
        return context;
    }
    
    private ServiceRegistration reg;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        PluginLogger.info("HP SL APM plug-in launched...");
        Activator.context = bundleContext;
        // stop unregisters through reg, and only start sets reg, so start must run before stop.
        reg = context.registerService(PluginMgmt.class.getName(), EvlaTecMgmt.getInstance(), null);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        PluginLogger.info("HP SL APM plug-in stopped...");
        Activator.context = null;
        reg.unregister();
    }
}
