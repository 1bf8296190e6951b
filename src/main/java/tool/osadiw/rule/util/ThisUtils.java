/*
 * Sends and receives one item per TCP connection on PORT. The sender writes a kind tag with
 * writeUTF, and for files also the name, then raw bytes. It then shuts down its output so the
 * receiver's copy ends at end of stream, and waits for one acknowledgement byte. Each Receive call
 * serves a single connection on a server socket created on first use. It saves the item under
 * RuleReceive, appends a log line to receiveInfo and posts a ReceiveFileEvent before it
 * acknowledges. sendAddress must be set before any send.
 */
package tool.osadiw.rule.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quexin.pickmedialib.model.MediaModel;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import tool.osadiw.rule.entity.ContactsModel;
import tool.osadiw.rule.entity.event.ReceiveFileEvent;

/**
 * Transfer between two copies of the app on one network, over TCP port PORT. A connection carries
 * one item: its kind (CONTACTS or FILE, then the file's name) and its bytes up to the end of the
 * sender's stream. The receiver saves it in its receive folder on external storage, logs it, and
 * answers one byte, so the sender knows it arrived.
 */
public class ThisUtils {
    public static final int PORT = 9527;
    private static final String TAG = "ThisUtils";
    private static final String CONTACTS = "contacts";
    private static final String FILE = "file";

    public static volatile String sendAddress;
    public static volatile boolean isStartReceive;
    public static volatile boolean isReceiveDestroy;
    /**
     * Set to 1 after each saved item. No code here resets it.
     */
    public static volatile int receiveStatus;
    /**
     * Grows by one log entry per received item and is never cleared here.
     */
    public static volatile String receiveInfo = "";
    private static ServerSocket server;

    public interface SendContactsListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Lets SendContacts and SendFile share the connect, flush, shutdown and acknowledgement steps
     * of send.
     */
    private interface Payload {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Serves one incoming transfer: blocks until it arrives.
     */
    public static void Receive() {
        try {
            // Created once and kept, so later calls accept on the same bound socket.
            // setReuseAddress before bind lets the port bind again while an earlier connection on
            // it is still closing.
            if (server == null) {
                ServerSocket socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(PORT));
                server = socket;
            }
            // accept blocks until a sender connects. try-with-resources closes the socket after
            // the acknowledgement or on any IOException.
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                File dir = new File(Environment.getExternalStorageDirectory(), "RuleReceive");
                dir.mkdirs();
                String line;
                // Any tag other than CONTACTS is read as a file, and the next UTF string is its
                // name.
                if (CONTACTS.equals(in.readUTF())) {
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    copy(in, json);
                    line = saveContacts(dir, json.toString("UTF-8"));
                } else {
                    // getName keeps only the last path segment, so "a/b.jpg" is saved as "b.jpg"
                    // in dir. An existing file with that name is overwritten.
                    String name = new File(in.readUTF()).getName();
                    try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                        copy(in, out);
                    }
                    line = "收到文件：" + name + "\n";
                }
                // Reached only after the item is saved. A failure above skips the acknowledgement,
                // so the sender's read gets -1 and reports failure.
                receiveInfo += line;
                receiveStatus = 1;
                EventBus.getDefault().post(new ReceiveFileEvent(line));
                socket.getOutputStream().write(1);
            }
        } catch (IOException e) {
            Log.e(TAG, "receive failed", e);
            try {
                // The caller loops at once: wait before the next try.
                Thread.sleep(1000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String saveContacts(File dir, String json) throws IOException {
        // The timestamp in the name keeps each received contact list in its own file.
        File file = new File(dir, "contacts_" + System.currentTimeMillis() + ".json");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Parsing happens after the raw JSON is written, so the file is on disk before the JSON is
        // read as a map.
        Map<String, List<ContactsModel>> contacts = new Gson().fromJson(json,
                new TypeToken<Map<String, List<ContactsModel>>>() {
                }.getType());
        StringBuilder line = new StringBuilder("收到联系人，保存为 " + file.getName() + "\n");
        // Builds one line per name with the numbers joined by 、. For example,
        // {"A":[{"content":"1"},{"content":"2"}]} gives "A：1、2".
        for (Map.Entry<String, List<ContactsModel>> contact : contacts.entrySet()) {
            line.append(contact.getKey()).append("：");
            for (int i = 0; i < contact.getValue().size(); i++) {
                line.append(i == 0 ? "" : "、").append(contact.getValue().get(i).getContent());
            }
            line.append("\n");
        }
        return line.toString();
    }

    public static void SendContacts(String json, SendContactsListener listener) {
        // Contacts carry no name: only the tag, then the UTF-8 JSON, which Receive reads up to end
        // of stream.
        if (send(out -> {
            out.writeUTF(CONTACTS);
            out.write(json.getBytes(StandardCharsets.UTF_8));
        })) {
            listener.onSuccess();
        } else {
            listener.onFail();
        }
    }

    /**
     * Sends one picked file to sendAddress; true once the receiver has saved it.
     */
    public static boolean SendFile(Context context, MediaModel model) {
        return send(out -> {
            out.writeUTF(FILE);
            out.writeUTF(model.getName());
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(model.getPath()))) {
                copy(in, out);
            }
        });
    }

    private static boolean send(Payload payload) {
        try (Socket socket = new Socket()) {
            // Waits at most 5000 ms to connect. The later read of the acknowledgement has no
            // timeout.
            socket.connect(new InetSocketAddress(sendAddress, PORT), 5000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            payload.write(out);
            out.flush();
            // Half-closes the socket so the receiver's copy sees end of stream while this side can
            // still read the reply.
            socket.shutdownOutput();
            // 1 means the item was saved. -1 (receiver closed without replying) or any other byte
            // counts as failure.
            return socket.getInputStream().read() == 1;
        } catch (IOException e) {
            Log.e(TAG, "send failed", e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1 at end of stream. Flushing is left to
        // the caller.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
