/*
 * AppServerStub: a stand-in for the application server, which can't be had here. It speaks, on
 * loopback, the protocol that fenlerex.ASClient2 writes and reads; it serves no real functions.
 *
 *   java stubs/AppServerStub.java PORT [deflate] [encrypt=KEY]
 *
 * A heartbeat (type 1 or 4) gets error 0, a message and no rows. A request (type 2) is printed as
 * one line, "request function=F branch=B f1=v1 f2=v2 ...", and answered with error 0, a message,
 * the columns name and value, and one row each for function_no, branch_no and every field of the
 * request with its value. With deflate the answer's body is deflated; with encrypt=KEY it is
 * encrypted as fenlerex.DESHelper decrypts it with packet.key=KEY; with both, deflated first.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppServerStub {
    private static final String SOH = "\u0001", STX = "\u0002";
    private static boolean deflate = false;
    private static String key = null;
    private static PrintStream out;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("deflate")) {
                deflate = true;
            } else if (args[i].startsWith("encrypt=")) {
                key = args[i].substring("encrypt=".length());
            }
        }
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        out.println("AppServerStub listening on " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** Answers every request of one connection until the client closes it. */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream os = s.getOutputStream();
            byte[] head = new byte[53];
            while (true) {
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    return; // closed, or a bare probe of the pool
                }
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                byte type = h.get(12);
                byte[] body = new byte[h.getInt(21)];
                in.readFully(body);
                String answer;
                if (type == 2) {
                    answer = "0" + SOH + "成功" + SOH + STX + request(h.getInt(13), h.getInt(17), new String(body, "GBK"));
                } else {
                    answer = "0" + SOH + "心跳正常" + SOH + STX;
                }
                os.write(pack(type, answer));
                os.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Prints the request and gives the answer's columns and rows. */
    private static String request(int function, int branch, String body) {
        String[] parts = body.split(STX, -1);
        List<String> names = items(parts[0]);
        List<String> values = items(parts.length > 1 ? parts[1] : "");
        StringBuilder line = new StringBuilder("request function=" + function + " branch=" + branch);
        StringBuilder rows = new StringBuilder("name" + SOH + "value" + SOH + STX);
        rows.append("function_no" + SOH + function + SOH + STX);
        rows.append("branch_no" + SOH + branch + SOH + STX);
        for (int i = 0; i < names.size(); i++) {
            String value = i < values.size() ? values.get(i) : "";
            line.append(" " + names.get(i) + "=" + value);
            rows.append(names.get(i) + SOH + value + SOH + STX);
        }
        out.println(line);
        return rows.toString();
    }

    /** The items of one part of a body, each ended by SOH. */
    private static List<String> items(String part) {
        List<String> list = new ArrayList<>(Arrays.asList(part.split(SOH, -1)));
        list.remove(list.size() - 1);
        return list;
    }

    /** The 45-byte answer head and the body, deflated and encrypted as started. */
    private static byte[] pack(byte type, String text) throws Exception {
        byte[] body = text.getBytes("GBK");
        if (deflate) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (DeflaterOutputStream dos = new DeflaterOutputStream(bos)) {
                dos.write(body);
            }
            body = bos.toByteArray();
        }
        int plainLength = body.length;
        if (key != null) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("GBK"));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(md5, 8), "DES"));
            body = cipher.doFinal(body);
        }
        ByteBuffer b = ByteBuffer.allocate(45 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'C').put((byte) 'J').putInt(0).putInt(0);
        b.put((byte) (key != null ? 1 : 0)).put((byte) (deflate ? 1 : 0)).put(type);
        b.putInt(body.length).putInt(0).putInt(0).putInt(0).putInt(plainLength);
        b.position(45);
        b.put(body);
        return b.array();
    }
}
