/*
 * Stand-in for the iCATcher camera server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers what chForm and showForm ask of it, one request a connection.
 *   GET /param@ChannelNum      the channel count, bare decimal digits
 *   GET /param@CHnn.mobile     channel nn's current frame
 * Each file in DIR, in name order, is one channel; every request reads it anew. Replies carry no
 * Content-Length: as HTTP/1.0 allows, the body ends where the connection does.
 * Start: java stubs/CameraServer.java PORT DIR
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraServer {

    private static final Pattern CHANNEL = Pattern.compile("/param@CH(0[1-9]|[1-9]\\d+)\\.mobile");

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Camera server stand-in on http://127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    String[] request = in.readLine().split(" ");
                    while (!in.readLine().isEmpty()) {
                        // headers are not needed
                    }
                    File[] channels = dir.listFiles(File::isFile);
                    if (channels == null) {
                        channels = new File[0];
                    }
                    Arrays.sort(channels);
                    Matcher m = CHANNEL.matcher(request[1]);
                    String status = "404 Not Found";
                    byte[] body = new byte[0];
                    boolean get = request[0].equals("GET");
                    if (get && request[1].equals("/param@ChannelNum")) {
                        status = "200 OK";
                        body = String.valueOf(channels.length).getBytes("ISO-8859-1");
                    } else if (get && m.matches() && Integer.parseInt(m.group(1)) <= channels.length) {
                        status = "200 OK";
                        body = Files.readAllBytes(channels[Integer.parseInt(m.group(1)) - 1].toPath());
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.0 " + status + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    out.write(body);
                } catch (Exception e) {
                    // a broken request ends its own connection only
                }
            }
        }
    }
}
