// Stand-in for the desktop server that the app remote-controls, which cannot be had here. It does
// its side of the app's protocol for real from files: a page JSON file and a folder of icons.
// - WiFi: it listens on one loopback address (never the wildcard, so a subnet scan finds it once)
//   and answers "pingtp" with "pongtp", a PAGE envelope with the page, an IMG envelope with the
//   icon as base64, and prints each press (BTN, BTND, BTNU, VAL). Pushes go to the device's port 2.
// - USB: it connects to the device's USB port on 127.0.0.1, as a forwarded port would, answers the
//   queued requests on that socket ("ufp=" page, "ui=" image) and prints presses; pushes use it too.
// - --refuse answers as for a device that the desktop has not allowed: "TPNotAllowedTP".
// Start: java stubs/server/desktop/DesktopServer.java [--data DIR] [--bind ADDR] [--port N]
//        [--device-port N] [--usb N] [--refuse], then type on standard input:
//        ufp | rfp | bct NNNtitle | upkg [json array] | ui name | quit
package desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DesktopServer {

    public static final String NOT_ALLOWED = "TPNotAllowedTP";

    private final Path dataDir;
    private final boolean refuse;
    private ServerSocket serverSocket;
    private Socket usbSocket;
    private volatile boolean running = true;
    /** Every press and request line printed, in order. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    public DesktopServer(Path dataDir, boolean refuse) {
        this.dataDir = dataDir;
        this.refuse = refuse;
    }

    /** Listens for the app's requests on address:port (WiFi). */
    public void listen(String address, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
        Thread thread = new Thread(() -> {
            while (running) {
                try (Socket socket = serverSocket.accept()) {
                    socket.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    if (line == null) continue;
                    String answer = "pingtp".equals(line.trim()) ? "pongtp" : answer(line, "", "");
                    if (answer != null) {
                        write(socket.getOutputStream(), answer);
                        // the app reads what has arrived after a pause: keep the socket open until it closes
                        in.read();
                    }
                } catch (IOException e) {
                    if (running) System.err.println("desktop: " + e);
                }
            }
        }, "desktop-listen");
        thread.setDaemon(true);
        thread.start();
    }

    /** Connects to the device's USB port and serves the requests the app queues there. */
    public void connectUsb(int usbPort) throws IOException {
        usbSocket = new Socket(InetAddress.getLoopbackAddress(), usbPort);
        Thread thread = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(usbSocket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while (running && (line = in.readLine()) != null) {
                    String answer = answer(line, "ufp=", "ui=");
                    if (answer != null) send(answer);
                }
            } catch (IOException e) {
                if (running) System.err.println("desktop (USB): " + e);
            }
        }, "desktop-usb");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The answer to one request line, or null for a press (which is printed). Over USB the
     * answers carry their message prefix.
     */
    String answer(String line, String pagePrefix, String imagePrefix) throws IOException {
        String type = field(line, "pT");
        if ("PAGE".equals(type)) {
            print("PAGE " + field(line, "pRX") + "x" + field(line, "pRY"));
            return pagePrefix + (refuse ? NOT_ALLOWED : page("page.json"));
        }
        if ("IMG".equals(type)) {
            String name = field(line, "imageName");
            print("IMG " + name);
            return imagePrefix + (refuse ? NOT_ALLOWED : image(name));
        }
        print(type + " page=" + field(line, "pageTitle") + " x=" + field(line, "btnX") + " y=" + field(line, "btnY")
                + (line.contains("\"value\"") ? " value=" + field(line, "value") : ""));
        return null;
    }

    /** A string or number value of a key in a JSON line, "" when absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"") : m.group(1);
    }

    public String page(String fileName) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(fileName)), StandardCharsets.UTF_8).trim();
    }

    public String image(String name) throws IOException {
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(dataDir.resolve("icons").resolve(name)));
        return "{\"COMMUNICATION_RESULT_IMAGE_NAME\":\"" + name + "\",\"COMMUNICATION_RESULT_IMAGE\":\"" + base64 + "\"}";
    }

    /** Pushes one message (such as "ufp=" + page) to the device: over USB when connected, else to port 2. */
    public void push(int devicePort, String message) throws IOException {
        if (usbSocket != null) {
            send(message);
            return;
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), devicePort)) {
            write(socket.getOutputStream(), message);
        }
    }

    private synchronized void send(String message) throws IOException {
        write(usbSocket.getOutputStream(), message);
        // the app reads a message as what has arrived: leave a gap before the next one
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void write(OutputStream out, String message) throws IOException {
        out.write(message.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    public void stop() throws IOException {
        running = false;
        if (serverSocket != null) serverSocket.close();
        if (usbSocket != null) usbSocket.close();
    }

    /** Turns a typed command into the message the desktop sends. */
    String command(String line) throws IOException {
        String[] parts = line.trim().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "ufp":
            case "rfp":
                return parts[0] + "=" + page(arg.isEmpty() ? "page.json" : arg);
            case "bct":
                return "bct=" + arg;
            case "upkg":
                return "upkg=" + (arg.isEmpty() ? page("upkg.json") : arg);
            case "ui":
                return "ui=" + image(arg);
            default:
                return null;
        }
    }

    public static void main(String[] args) throws IOException {
        String data = "stubs/data";
        String bind = "127.0.0.1";
        int port = 12134;
        int devicePort = 12135;
        int usbPort = -1;
        boolean refuse = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = args[++i]; break;
                case "--bind": bind = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--device-port": devicePort = Integer.parseInt(args[++i]); break;
                case "--usb": usbPort = Integer.parseInt(args[++i]); break;
                case "--refuse": refuse = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        DesktopServer server = new DesktopServer(Paths.get(data), refuse);
        if (usbPort > 0) {
            server.connectUsb(usbPort);
            System.out.println("desktop: connected to the device's USB port " + usbPort);
        } else {
            server.listen(bind, port);
            System.out.println("desktop: listening on " + bind + ":" + port);
        }
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().isEmpty()) continue;
            String message = server.command(line);
            if (message == null) {
                System.out.println("desktop: commands are ufp [file], rfp [file], bct NNNtitle, upkg [json], ui name, quit");
            } else {
                server.push(devicePort, message);
            }
        }
        server.stop();
    }
}
