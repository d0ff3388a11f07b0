/*
 * Holds the state and byte-writing helpers that upload tasks share. A subclass implements upload
 * and writeFileParts and streams through writeString and writeFile, which both add to bytesSent. A
 * Swing timer reports bytesSent against progress.totalLength every 250 ms while it runs.
 * notifyFinished and notifyCancelled first stop that timer and close the connection stored by
 * prepareConnection, then tell the listener; errors go straight to the listener.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.List;
import javax.swing.Timer;

//the fields and helpers every upload task shares
public abstract class BaseUploadTask {

    public String targetUrl;
    public Parameters parameters = new Parameters();
    public Parameters connectionSettings = new Parameters();
    public StringBuffer formData = new StringBuffer();
    public String extraHeaders = null;
    public boolean encodeNames = false;
    public UploadListener listener;
    public Progress progress = new Progress();
    public UploadResult result = new UploadResult();
    public boolean sent = false;
    public Object response;

    /**
     * Hex of the creation time plus this object's hash code, so tasks made in the same millisecond
     * still tend to get different boundaries.
     */
    protected String boundary = "---------------------------"
            + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(hashCode());
    protected byte crlf[] = {13, 10};
    protected FileNameMap fileNameMap = URLConnection.getFileNameMap();
    /**
     * Volatile because the upload thread writes it while the timer reads it on the event-dispatch
     * thread.
     */
    protected volatile long bytesSent = 0;
    protected Timer progressTimer = new Timer(250, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            listener.uploadProgress(bytesSent, progress.totalLength);
        }
    });

    //closed when the task ends
    private HttpConnection keptConnection;

    public abstract void upload(List files);

    protected abstract void writeFileParts(Object files[], OutputStream out) throws IOException;

    protected void prepareConnection(HttpConnection connection) {
        keptConnection = connection;
    }

    /**
     * Base name only, so a nested dir/deeper/c.html is sent as c.html.
     */
    protected String getUploadName(File file) {
        return file.getName();
    }

    //one byte per char, as the content length counts chars
    protected void writeString(OutputStream out, String s) throws IOException {
        // Latin-1 gives exactly one byte per char and turns chars beyond U+00FF into '?', so the
        // byte count still matches the char count.
        byte bytes[] = s.getBytes("ISO-8859-1");
        out.write(bytes);
        bytesSent += bytes.length;
    }

    protected void writeFile(File file, OutputStream out) throws IOException {
        if (file.isDirectory()) {
            writeFileParts(file.listFiles(), out);
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            byte buf[] = new byte[8192];
            int n;
            // active is checked before every read, so a cancel stops the copy within one 8 KB
            // chunk; the finally still closes the file.
            while (progress.active && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                bytesSent += n;
            }
        } finally {
            in.close();
        }
    }

    protected void handleSocketError(SocketException e) {
        reportError(Messages.get("err.socket") + " " + e.getMessage());
    }

    protected void handleError(IOException e) {
        reportError(Messages.get("err.io") + " " + e.getMessage());
    }

    protected void reportError(String message) {
        listener.uploadError(message);
    }

    protected void notifyCancelled(UploadResult result) {
        // end runs first, so no progress tick follows the final callback.
        end();
        listener.uploadCancelled(result);
    }

    protected void notifyFinished(UploadResult result) {
        end();
        listener.uploadFinished(result);
    }

    private void end() {
        progressTimer.stop();
        if (keptConnection != null) {
            keptConnection.close();
        }
    }
}
