// Stand-in for the SSH library the plug-in was built against (not available here), written on Apache MINA sshd-core.
package ni.ssh2lib;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.common.AttributeRepository.AttributeKey;

/**
 * One SSH client shared by the sessions it creates. A session connected with enableAuth takes only
 * a host key listed in the user's ~/.ssh/known_hosts; any other takes every host key.
 */
public class SSH2Instance {
    static final AttributeKey<Boolean> ENABLE_AUTH = new AttributeKey<>();

    private SshClient client;

    public SSH2Impl createImplement() {
        return new SSH2Impl(this);
    }

    /** Binds the session to this instance, with the host key check that its connects use. */
    public void setInstance(SSH2Impl impl, boolean enableAuth) {
        impl.instance = this;
        impl.enableAuth = enableAuth;
    }

    synchronized SshClient client() {
        if (client == null) {
            KnownHostsServerKeyVerifier knownHosts = new KnownHostsServerKeyVerifier(
                    RejectAllServerKeyVerifier.INSTANCE, KnownHostEntry.getDefaultKnownHostsFile());
            client = SshClient.setUpDefaultClient();
            client.setServerKeyVerifier((session, address, key) ->
                    !Boolean.TRUE.equals(session.getConnectionContext().getAttribute(ENABLE_AUTH))
                            || knownHosts.verifyServerKey(session, address, key));
            client.start();
        }
        return client;
    }
}
