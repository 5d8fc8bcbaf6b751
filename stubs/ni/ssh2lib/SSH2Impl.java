// Stand-in for the SSH library the plug-in was built against (not available here), written on Apache MINA sshd-core.
package ni.ssh2lib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.AttributeRepository;

/**
 * One SSH session with one interactive shell channel. Every asyn* call returns at once; the work
 * runs in call order on the session's own (daemon) thread, and its outcome reaches the listener
 * exactly once, a failure in ctx.error.
 */
public class SSH2Impl {
    SSH2Instance instance;
    boolean enableAuth;
    private String prompt = "> ";
    private long timeoutMs = 50000;
    private volatile ClientSession session;
    private volatile ChannelShell channel;
    private final StringBuilder output = new StringBuilder();
    private long lastOutput;
    private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "ssh2-session");
                t.setDaemon(true);
                return t;
            });

    SSH2Impl(SSH2Instance instance) {
        this.instance = instance;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /** Only the one shared shell channel is provided. */
    public void setUseOneShellChannel(boolean useOne) {
        if (!useOne) {
            throw new UnsupportedOperationException("only one shell channel per session is supported");
        }
    }

    /** Bounds the connect, the login and the wait for a reply, in milliseconds. */
    public void setTimeout(int ms) {
        timeoutMs = ms;
    }

    public boolean isConnected() {
        ClientSession s = session;
        ChannelShell c = channel;
        return s != null && s.isOpen() && c != null && c.isOpen() && !c.isClosing();
    }

    public void asynConnect(String host, int port, String user, String password, boolean enableAuth,
            SSH2ResponseListener listener, Object userObj) {
        run(listener, userObj, () -> {
            this.enableAuth = enableAuth;
            close();
            session = instance.client().connect(user, host, port,
                    AttributeRepository.ofKeyValuePair(SSH2Instance.ENABLE_AUTH, this.enableAuth), null)
                    .verify(timeoutMs).getSession();
            session.addPasswordIdentity(password);
            session.auth().verify(timeoutMs);
            synchronized (output) {
                output.setLength(0);
            }
            channel = session.createShellChannel();
            channel.setOut(sink);
            channel.setErr(sink);
            channel.open().verify(timeoutMs);
            return awaitReply(0);
        });
    }

    public void asynDisconnect(SSH2ResponseListener listener, Object userObj) {
        run(listener, userObj, () -> {
            close();
            return "";
        });
    }

    /** Sends cmd and a line break; the reply ends at the prompt, or after idleSeconds with no new output. */
    public void asynExec(String cmd, SSH2ResponseListener listener, Object userObj, int idleSeconds) {
        run(listener, userObj, () -> {
            if (!isConnected()) {
                throw new IOException("not connected");
            }
            synchronized (output) {
                output.setLength(0);
            }
            OutputStream in = channel.getInvertedIn();
            in.write((cmd + "\r\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            return awaitReply(idleSeconds * 1000L);
        });
    }

    private interface Work {
        String call() throws Exception;
    }

    private void run(SSH2ResponseListener listener, Object userObj, Work work) {
        worker.execute(() -> {
            SSH2TransmitCtx ctx = new SSH2TransmitCtx();
            ctx.userObj = userObj;
            String response = "";
            try {
                response = work.call();
            } catch (Exception e) {
                ctx.error = e;
            }
            listener.onResponse(response, ctx);
        });
    }

    /**
     * Waits for text ending with the prompt; with idleMs > 0, text that stops short is handed over
     * after idleMs without more. No output (or, with idleMs 0, no prompt) within the timeout is an error.
     */
    private String awaitReply(long idleMs) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (output) {
            while (true) {
                String text = output.toString();
                long now = System.currentTimeMillis();
                boolean idle = idleMs > 0 && !text.isEmpty();
                if (text.endsWith(prompt)) {
                    return text.substring(0, text.length() - prompt.length());
                }
                if (!isConnected()) {
                    throw new IOException("shell closed");
                }
                if (!idle && now >= deadline) {
                    throw new IOException("no prompt within " + timeoutMs + " ms");
                }
                if (idle && now - lastOutput >= idleMs) {
                    return text;
                }
                output.wait(Math.max(1, idle ? lastOutput + idleMs - now : deadline - now));
            }
        }
    }

    private final OutputStream sink = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            synchronized (output) {
                output.append(new String(b, off, len, StandardCharsets.UTF_8));
                lastOutput = System.currentTimeMillis();
                output.notifyAll();
            }
        }
    };

    private void close() throws IOException {
        if (channel != null) {
            channel.close(true);
            channel = null;
        }
        if (session != null) {
            session.close(true);
            session = null;
        }
    }
}
