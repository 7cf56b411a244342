// A stand-in for the game's resource server on this machine (plain Java SE, not part of the game).
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.Packet;
import unnamed.ThreadUtil;

/**
 * Serves the game's own resource records (/<id>.dat on the class path) over a socket, in
 * Packet's framing: request 256 {UTF "<id>.dat"} is answered by 4352 {UTF "<id>"; int record
 * length; the record}, with the request's serial; an unknown name gets no answer. Start it with
 * the game's classes (or jar) on the class path:
 * java -cp target/classes stubs/server/ResourceServer.java [port]
 * It listens on 127.0.0.1 (port 9000 unless given; 0 picks a free one) and prints the port; the
 * game reaches it through Loader.init("socket://127.0.0.1:<port>", ...).
 */
public final class ResourceServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9000, 50,
                InetAddress.getLoopbackAddress());
        System.out.println(server.getLocalPort());
        System.out.flush();
        while (true) {
            final Socket socket = server.accept();
            new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }).start();
        }
    }

    // Answers one client's packets until it closes the connection.
    static void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                Packet request = Packet.readPacket(in, true);
                Packet reply = answer(request);
                if (reply != null) {
                    reply.serial = request.serial;
                    Packet.writePacket(out, reply, true);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // The client went away.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static Packet answer(Packet request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        if (request.id == 256) {
            String name = ThreadUtil.readString(new DataInputStream(new ByteArrayInputStream(request.data)));
            byte[] record = read("/" + name);
            if (record == null) {
                System.err.println("no resource " + name);
                return null;
            }
            ThreadUtil.writeString(name.substring(0, name.indexOf('.')), data);
            data.writeInt(record.length);
            data.write(record);
            return new Packet((short) 4352, bytes.toByteArray());
        }
        return null;
    }

    static byte[] read(String path) throws IOException {
        InputStream in = ResourceServer.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
