package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ThreadUtil {

    // An interrupted sleep just ends early.
    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Writes a name into a request packet's data; readString reads it back from a reply.
     */
    public static final void writeString(String name, DataOutputStream out) throws IOException {
        out.writeUTF(name);
    }

    public static final String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }
}
