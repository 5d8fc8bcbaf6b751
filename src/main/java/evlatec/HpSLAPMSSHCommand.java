/*
 * Wraps one SSH session taken from a static SSH2Instance shared by all command objects. Connect,
 * disconnect and command calls are asynchronous and are synchronized on the object; their results
 * go to the given listener along with a callback context. A connected flag guarded by a lock is
 * set from outside through setConnected, and isConnected clears it when the session reports it has
 * dropped.
 */
package evlatec;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;

public class HpSLAPMSSHCommand
{
	public enum AllCmd
	{
		INFO, //获取机框基本信息
		GET_POWER, //获取实时功率
		SET_POWER_CAP, //设置功率墙
	};
	
	protected String address = "";
	
	protected String user = "";
	
	protected String password = "";

	protected String port ="22";
	
	protected int timeout=50;

	/**
	 * Passed both to asynConnect and to setAuth, so set it before either call.
	 */
	protected boolean enableAuth = false;
	
	private boolean isConnected=false;
	
	/**
	 * Handed out through the getter so asynchronous callbacks can flip the same object; the setter
	 * swaps in a different one.
	 */
	protected AtomicBoolean isConnecting=new AtomicBoolean(false);
	
	// for async
    public AtomicBoolean getIsConnecting() {
		return isConnecting;
	}

	public void setIsConnecting(AtomicBoolean isConnecting) {
		this.isConnecting = isConnecting;
	}
	
	//  true shared shell for all over entities
	private static SSH2Instance ssh2 = new SSH2Instance();
	private SSH2Impl session;
	public HashSet<String> sharedClients = new HashSet<String>();
	private Lock cmdLock=new ReentrantLock();

	public HpSLAPMSSHCommand()
    {
		// Each command object owns one session for its whole life; connect, execute and disconnect
		// all go through it.
		session = ssh2.createImplement();
    }
    
	// for async
	public synchronized void asynConnect(String address, int port, String user, String password, SSH2ResponseListener listener, HpSLAPMCallbackCtx context) throws IOException
	{
		session.setPrompt("> ");
		// With one shell channel, commands share a single shell instead of each opening a new
		// channel.
		session.setUseOneShellChannel(true); // true: shared shell for all over session
		session.asynConnect(address, port, user, password, enableAuth, listener, context);
	}

	public synchronized void asynDisconnect(SSH2ResponseListener listener, HpSLAPMCallbackCtx context) throws Exception
	{
		session.asynDisconnect(listener, context);
	}

	public synchronized void executeCommand(String cmd, SSH2ResponseListener listener, HpSLAPMCallbackCtx context) throws IOException
	{
		session.asynExec(cmd, listener, context, 1);
	}
	
	public void setConnected(boolean _connected)
	{
		try{
			cmdLock.lock();
			this.isConnected=_connected;
		}finally{
			cmdLock.unlock();
		}
		
	}
	
	public void setTimeout(int _time)
	{
		cmdLock.lock();
		session.setTimeout(_time);
		cmdLock.unlock();
	}
	
	/**
	 * Registers this object's session with the shared instance, using the current enableAuth
	 * value.
	 */
	public void setAuth() throws PluginInitializationException {
		ssh2.setInstance(session, enableAuth);
	}
	
	public boolean isConnected()
	{
		try{
			cmdLock.lock();
			// The cached flag becomes true only through setConnected, but a dropped session forces
			// it false here, so a stale true is never returned.
			if (!session.isConnected())
			{
				this.isConnected=false;
			}
			return this.isConnected;
		}finally{
			cmdLock.unlock();
		}
	}
}
