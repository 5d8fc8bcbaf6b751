// Stand-in for the SSH library the plug-in was built against (not available here), written on Apache MINA sshd-core.
package ni.ssh2lib;

public interface SSH2ResponseListener {
    void onResponse(String response, SSH2TransmitCtx ctx);
}
