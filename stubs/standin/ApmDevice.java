// Stand-in for the enclosures' power manager (the APM), a device not available here: an SSH server that
// answers the APM's command dialogue over a state read from a topology file and kept in memory.
// Usage: ApmDevice <port> <user> <password> <topology file>
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class ApmDevice {

    /** One line of the topology file: apmPort dmSlot serial minW maxW watts product name... */
    static class Enclosure {
        int apmPort, dmSlot, minW, maxW, watts, capW;
        String serial, product;
    }

    private final TreeMap<Integer, List<Enclosure>> ports = new TreeMap<>();
    private boolean baselineActive;
    private final SshServer server;

    public ApmDevice(int port, String user, String password, Path topology) throws IOException {
        for (String line : Files.readAllLines(topology)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 7);
            Enclosure e = new Enclosure();
            e.apmPort = Integer.parseInt(f[0]);
            e.dmSlot = Integer.parseInt(f[1]);
            e.serial = f[2];
            e.minW = Integer.parseInt(f[3]);
            e.maxW = Integer.parseInt(f[4]);
            e.watts = Integer.parseInt(f[5]);
            e.product = f[6];
            ports.computeIfAbsent(e.apmPort, p -> new ArrayList<>()).add(e);
        }
        server = SshServer.setUpDefaultServer();
        // This stub listens on the loopback address only, so only clients on the same host can
        // reach it, unlike the physical power manager, which clients reach over the network at its
        // own address.
        server.setHost("127.0.0.1");
        server.setPort(port);
        // The host key is generated on first start and then reused from target/apm-hostkey.ser, so
        // it depends on the working directory. A client that connects with host-key checking on
        // will only accept it after that key is listed in its known_hosts file.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target", "apm-hostkey.ser")));
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setShellFactory(channel -> new Shell());
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    public static void main(String[] args) throws Exception {
        ApmDevice device = new ApmDevice(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("APM stand-in listening on 127.0.0.1:" + device.getPort());
        Thread.currentThread().join();
    }

    private synchronized String topology() {
        StringBuilder out = new StringBuilder();
        ports.forEach((port, list) -> {
            out.append(' ').append(port).append(": Dist. Module\r\n");
            for (Enclosure e : list) {
                out.append("    ").append(e.dmSlot).append(": SL enclosure\r\n")
                        .append("       Product Name : ").append(e.product).append("\r\n")
                        .append("       Serial Number: ").append(e.serial).append("\r\n")
                        .append("       UID: Off\r\n");
            }
        });
        return out.toString();
    }

    private synchronized String baseline() {
        if (!baselineActive) {
            return "There is no active baseline.";
        }
        StringBuilder out = new StringBuilder("Serial Number  Min(W)  Max(W)  Cap(W)");
        ports.values().forEach(list -> list.forEach(e -> out.append("\r\n").append(e.serial).append("  ")
                .append(e.minW).append("  ").append(e.maxW).append("  ").append(e.capW)));
        return out.toString();
    }

    private synchronized void activateBaseline() {
        baselineActive = true;
    }

    private synchronized Enclosure find(String apmPort, String dmSlot) {
        for (List<Enclosure> list : ports.values()) {
            for (Enclosure e : list) {
                if ((e.apmPort + " " + e.dmSlot).equals(apmPort + " " + dmSlot)) {
                    return e;
                }
            }
        }
        return null;
    }

    private synchronized String setCap(String watts, String apmPort, String dmSlot) {
        Enclosure e = find(apmPort, dmSlot);
        if (e == null) {
            return "Error: no enclosure at APM port " + apmPort + " slot " + dmSlot;
        }
        try {
            e.capW = watts.equals("none") ? 0 : Integer.parseInt(watts);
        } catch (NumberFormatException ex) {
            return "Error: invalid power cap " + watts;
        }
        return "done.";
    }

    /** One shell: reads a line, writes the answer and the prompt, until exit or end of input. */
    class Shell implements Command, Runnable {
        private BufferedReader in;
        private OutputStream out;
        private ExitCallback exit;

        @Override
        public void setInputStream(InputStream in) {
            this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            Thread t = new Thread(this, "apm-shell");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void run() {
            try {
                write("APM power manager\r\n> ");
                String line;
                while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
                    String[] w = line.trim().split("\\s+");
                    write(w[0].isEmpty() ? "> " : answer(w) + "\r\n> ");
                }
            } catch (IOException e) {
                // the client has gone
            }
            exit.onExit(0);
        }

        private String answer(String[] w) throws IOException {
            String cmd = String.join(" ", w);
            if (cmd.equals("show topology")) {
                return topology();
            }
            if (cmd.equals("show power baseline")) {
                return baseline();
            }
            if (cmd.equals("set power baseline")) {
                if (!ask("Set a new power baseline? (Y/N)") || !ask("Save baseline to EEPROM? (Y/N)")) {
                    return "cancelled";
                }
                activateBaseline();
                return "done";
            }
            if (w.length == 4 && cmd.startsWith("show power ")) {
                Enclosure e = find(w[2], w[3]);
                return e == null ? "No enclosure at APM port " + w[2] + " slot " + w[3]
                        : "Total system wattage = " + e.watts + " (AC watts)";
            }
            if (w.length == 6 && cmd.startsWith("set power cap ")) {
                if (!ask("Set power cap of APM port " + w[4] + " slot " + w[5] + " to " + w[3] + "? (Y/N)")) {
                    return "cancelled";
                }
                return setCap(w[3], w[4], w[5]);
            }
            return "Unknown command";
        }

        private boolean ask(String question) throws IOException {
            write(question + "\r\n");
            String answer = in.readLine();
            return answer != null && answer.trim().equalsIgnoreCase("Y");
        }

        private void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
