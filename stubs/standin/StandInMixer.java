/*
 * Stand-in for the mixing console and its link, so that the app can be run and tested on this
 * machine without the hardware. It plays the console behind a serial-to-TCP converter (mode IPCOM)
 * or behind the VMXProxy proxy server (mode VMXProxy), on 127.0.0.1, and can also serve one link
 * over any pair of streams (a Bluetooth socket in the tests). It keeps the state of each input,
 * the aux output names and the scene, and answers the serial command protocol from it: frames
 * STX command ; (several commands joined by &), replies STX reply ; or ACK.
 *
 *   java stubs/standin/StandInMixer.java --port 10000 --mode IPCOM|VMXProxy
 *        [--inputs 16] [--outputs 8] [--passcode CODE] [--permissions "*M1234567890123456"]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInMixer {

    /** The state of one input channel. */
    public static class Input {
        public String name;
        public String port;
        public String fader = "-10.0";
        public boolean pad = false;
        public int gain = 30;
        // MU mute, PT phantom, PS phase, EQ equaliser, FL high pass filter
        public final Map<String, Boolean> switches = new HashMap<>();
        public final String[] aux;
        public final String[] pan;

        Input(int number, int outputs) {
            name = String.format("%-6s", "Mic" + number);
            port = String.format("IN%02d", number);
            for (String s : new String[] {"MU", "PT", "PS", "EQ", "FL"}) switches.put(s, false);
            aux = new String[outputs];
            pan = new String[outputs];
            for (int i = 0; i < outputs; i++) {
                aux[i] = "INF";
                pan[i] = "C";
            }
        }
    }

    public final Input[] inputs;
    public final String[] auxNames;
    public int scene = 1;
    public String sceneName = "Opening";
    // Every command heard, in order
    public final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final String mode;
    private final String passcode;
    private final String permissions;
    private ServerSocket server = null;
    private final List<Closeable> links = new ArrayList<>();

    public StandInMixer(String mode, int inputs, int outputs, String passcode, String permissions) {
        this.mode = mode;
        this.passcode = passcode;
        this.permissions = permissions;
        this.inputs = new Input[inputs];
        for (int i = 0; i < inputs; i++) this.inputs[i] = new Input(i + 1, outputs);
        auxNames = new String[outputs];
        for (int i = 0; i < outputs; i++) auxNames[i] = String.format("%-6s", "Mon" + (i + 1));
    }

    /** Listens on 127.0.0.1 (port 0 takes a free one) and serves each link in its own thread. */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serveSocket(socket), "StandInLink").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "StandInAccept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private void serveSocket(Socket socket) {
        try (Socket s = socket) {
            serve(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            // the link ended
        }
    }

    /** Breaks every link and stops listening, as a console that is switched off. */
    public synchronized void close() throws IOException {
        if (server != null) server.close();
        for (Closeable link : links) link.close();
        links.clear();
    }

    /** Sends a status of the console's own accord, such as "ERS:1", down every link. */
    public synchronized void report(String status) throws IOException {
        for (Closeable link : links) {
            if (link instanceof OutputStream) {
                ((OutputStream) link).write(("\u0002" + status + ";").getBytes());
                ((OutputStream) link).flush();
            }
        }
    }

    /** Serves one link until its input ends. */
    public void serve(InputStream rawIn, OutputStream out) throws IOException {
        synchronized (this) {
            links.add(rawIn);
            links.add(out);
        }
        InputStream in = new BufferedInputStream(rawIn);
        boolean admitted = passcode == null || !mode.equals("IPCOM");
        boolean inFrame = false, quoted = false;
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (!admitted) {
                // The converter wants the passcode as the first line
                if (c != '\n') {
                    sb.append((char) c);
                    continue;
                }
                if (!sb.toString().trim().equals(passcode)) return;
                admitted = true;
                sb.setLength(0);
            } else if (c == 2) {
                inFrame = true;
                quoted = false;
                sb.setLength(0);
            } else if (inFrame && c == ';' && !quoted) {
                inFrame = false;
                StringBuilder reply = new StringBuilder();
                for (String command : sb.toString().split("&")) {
                    heard.add(command);
                    String answer = answer(command);
                    reply.append(answer.equals("ACK") ? "\u0006" : "\u0002" + answer + ";");
                }
                out.write(reply.toString().getBytes());
                out.flush();
            } else if (inFrame) {
                if (c == '"') quoted = !quoted;
                sb.append((char) c);
            }
        }
    }

    /** The reply to one command: "ACK", an error such as "ERR:5", or the status reply. */
    public synchronized String answer(String command) {
        if (command.startsWith("###")) {
            if (!mode.equals("VMXProxy")) return "ERR:0";
            if (command.equals("###CFA")) return "ACK";
            if (!command.startsWith("###PWD:")) return "ERR:0";
            if (passcode != null && !command.substring(7).equals(passcode)) return "ERR:6";
            return permissions == null ? "ACK" : "###PWD:\"" + permissions + "\"";
        }
        if (command.length() < 3 || (command.length() > 3 && command.charAt(3) != ':')) return "ERR:0";
        String op = command.substring(0, 2);
        char kind = command.charAt(2);
        // Only the proxy keeps a cache to answer the lower case queries from
        boolean query = kind == 'Q' || (kind == 'q' && mode.equals("VMXProxy"));
        if (!query && kind != 'C') return "ERR:0";
        String[] a = command.length() > 4 ? command.substring(4).split(",") : new String[0];
        try {
            if (op.equals("SC") && query) {
                return String.format("SCS:%03d,\"%s\"", scene, sceneName);
            }
            if (op.equals("CN") && a[0].startsWith("AX")) {
                int m = number(a[0].substring(2), auxNames.length);
                if (query) return "CNS:" + a[0] + ",\"" + auxNames[m] + "\"";
                auxNames[m] = name(a[1]);
                return "ACK";
            }
            if (!a[0].startsWith("I")) return "ERR:0";
            Input in = inputs[number(a[0].substring(1), inputs.length)];
            String head = op + "S:" + a[0] + ",";
            switch (op) {
                case "CN":
                    if (query) return head + "\"" + in.name + "\"";
                    in.name = name(a[1]);
                    return "ACK";
                case "PI":
                    return query ? head + in.port : "ERR:0";
                case "FD":
                    if (query) return head + in.fader;
                    in.fader = level(a[1]);
                    return "ACK";
                case "AX": {
                    int m = number(a[1].substring(2), auxNames.length);
                    if (query) return head + a[1] + "," + in.aux[m] + "," + in.pan[m];
                    String value = level(a[2]);
                    if (!a[3].matches("L\\d+|C|0|R\\d+")) return "ERR:5";
                    in.aux[m] = value;
                    in.pan[m] = a[3];
                    return "ACK";
                }
                case "PG": {
                    if (query) return head + (in.pad ? 1 : 0) + "," + in.gain;
                    boolean pad = bit(a[1]);
                    int gain = Integer.parseInt(a[2]);
                    if (gain < -20 || gain > 60) return "ERR:5";
                    in.pad = pad;
                    in.gain = gain;
                    return "ACK";
                }
                case "MU": case "PT": case "PS": case "EQ": case "FL":
                    if (query) return head + (in.switches.get(op) ? 1 : 0);
                    in.switches.put(op, bit(a[1]));
                    return "ACK";
                default:
                    return "ERR:0";
            }
        } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
            return "ERR:0";
        } catch (IllegalArgumentException e) {
            return "ERR:5";
        }
    }

    // A one based channel number that must be in range, as a zero based index
    private static int number(String text, int count) {
        int n = Integer.parseInt(text);
        if (n < 1 || n > count) throw new IllegalArgumentException();
        return n - 1;
    }

    private static boolean bit(String text) {
        if (!text.equals("0") && !text.equals("1")) throw new IllegalArgumentException();
        return text.equals("1");
    }

    // A level in dB from -80 to +10, or INF for off
    private static String level(String text) {
        if (text.equals("INF")) return text;
        double d = Double.parseDouble(text);
        if (d < -80 || d > 10) throw new IllegalArgumentException();
        return String.format(Locale.US, "%.1f", d);
    }

    private static String name(String quoted) {
        String bare = quoted.replace("\"", "");
        return String.format("%-6s", bare.length() > 6 ? bare.substring(0, 6) : bare);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        String mode = opt.getOrDefault("--mode", "IPCOM");
        StandInMixer mixer = new StandInMixer(mode,
                Integer.parseInt(opt.getOrDefault("--inputs", "16")),
                Integer.parseInt(opt.getOrDefault("--outputs", "8")),
                opt.get("--passcode"), opt.get("--permissions"));
        int port = mixer.listen(Integer.parseInt(opt.getOrDefault("--port", "10000")));
        System.out.println("Stand-in mixer (" + mode + ") listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
