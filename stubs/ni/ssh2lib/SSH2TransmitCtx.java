// Stand-in for the SSH library the plug-in was built against (not available here), written on Apache MINA sshd-core.
package ni.ssh2lib;

/** The outcome of one asyn* call: the object handed to it, and the failure, null on success. */
public class SSH2TransmitCtx {
    public Object userObj;
    public Exception error;
}
