/*
 * Runs MultipartUploadTask end to end against an in-process HttpServer or HttpsServer on a free
 * loopback port. The handler records Content-Length, User-Agent and the raw body, then answers
 * "got N" with the status in answerStatus. Each test tunes readDelay, cancelOnTick or answerStatus
 * before calling the upload helper. That helper's listener appends one word per callback to
 * events, so the order of callbacks can be asserted; @After stops the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartUploadTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test after upload returns.
     */
    private String received, contentLength, userAgent;
    private int answerStatus = 200;
    private long readDelay = 0;
    private boolean cancelOnTick = false;
    private StringBuffer events = new StringBuffer();

    private String start(HttpServer s, String scheme) {
        server = s;
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Holding back before reading the body lets the client's writes block, giving the
                // progress timer time to tick.
                try {
                    Thread.sleep(readDelay);
                } catch (InterruptedException e) {
                }
                contentLength = exchange.getRequestHeaders().getFirst("Content-Length");
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                // ISO-8859-1 maps each byte to one char, so received.length() equals the byte
                // count sent and can be compared with Content-Length.
                received = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
                byte reply[] = ("got " + received.length()).getBytes();
                exchange.sendResponseHeaders(answerStatus, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        // Port 0 asked for any free port; the path carries a query so it must reach the server
        // intact.
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/upload?x=1";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte chunk[] = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    private File file(String path, String content) throws IOException {
        File file = new File(tmp.getRoot(), path);
        // mkdirs creates nested folders such as dir/deeper for the given path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private MultipartUploadTask upload(String url, List files) {
        final MultipartUploadTask task = new MultipartUploadTask();
        task.targetUrl = url;
        task.parameters.put("UA", "tester");
        // Ten seconds of read timeout turns a stalled exchange into a failure instead of a hang.
        task.connectionSettings.put("timeout", "10000");
        task.progress.totalBytes = FileUtils.getTotalBytes(files.toArray());
        task.listener = new UploadListener() {
            public void uploadProgress(long sent, long total) {
                events.append("progress ");
                // Cancelling on the first tick clears progress.active, which ends the copy loop in
                // writeFile.
                if (cancelOnTick) {
                    task.progress.cancel();
                }
            }

            public void uploadFinished(UploadResult result) {
                events.append("finished ");
            }

            public void uploadCancelled(UploadResult result) {
                events.append("cancelled ");
            }

            public void uploadError(String message) {
                events.append("error " + message + " ");
            }
        };
        Hashtable textFields = new Hashtable();
        textFields.put("note", "hello");
        task.parameters.put("textFields", textFields);
        task.upload(files);
        return task;
    }

    private void assertPart(MultipartUploadTask task, String name, String type, String content) {
        // Each file part must read: filename, Content-Type, Content-Length, blank line, content,
        // CRLF, then the next boundary; content.length() counts bytes here because the contents
        // are ASCII.
        assertTrue(received.contains("filename=\"" + name + "\"\r\nContent-Type: " + type
                + "\r\nContent-Length: " + content.length() + "\r\n\r\n" + content + "\r\n--" + task.boundary));
    }

    private void assertFailure(String key) {
        String said = events.toString();
        // Failures are expected to report the localized error first and still end with
        // uploadFinished, not uploadCancelled.
        assertTrue(said.startsWith("error " + Messages.get(key)) && said.endsWith(" finished "));
    }

    @Test
    public void uploadsFilesFoldersAndTextFields() throws Exception {
        String url = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
        file("dir/b.txt", "beta");
        file("dir/deeper/c.html", "<p>c</p>");
        // One file plus a folder holding b.txt and deeper/c.html, so three file parts are
        // expected.
        List files = Arrays.asList(new File[] {file("a.txt", "alpha"), new File(tmp.getRoot(), "dir")});
        MultipartUploadTask task = upload(url, files);

        assertEquals(1, task.result.status);
        assertEquals("got " + received.length(), task.result.body);
        assertEquals(contentLength, "" + received.length());
        // The closing boundary line and its CRLF are followed by the CRLF CRLF that finishRequest
        // writes.
        assertTrue(received.endsWith("--" + task.boundary + "--\r\n\r\n\r\n"));
        assertEquals("tester", userAgent);
        assertTrue(received.contains("name=\"note\"\r\n\r\nhello\r\n--" + task.boundary + "\r\n"));
        assertPart(task, "a.txt", "text/plain", "alpha");
        assertPart(task, "b.txt", "text/plain", "beta");
        // c.html is found by base name and typed text/html from its extension.
        assertPart(task, "c.html", "text/html", "<p>c</p>");
        // Three parts indexed from zero end at userfile[2].
        assertTrue(received.contains("name=\"userfile[2]\"") && !received.contains("userfile[3]"));
        assertEquals("finished ", events.toString());
    }

    @Test
    public void uploadsOverHttps() throws Exception {
        File store = new File(tmp.getRoot(), "store.p12");
        // keytool writes a self-signed RSA key pair, valid two days, into a PKCS12 store.
        Process keytool = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret", "-alias", "test",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2"}).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as trust material, so the client accepts the server's self-signed
        // certificate.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Set as the JVM default before the upload, since the client takes its TLS sockets from
        // the default factory.
        SSLContext.setDefault(context);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        String url = start(https, "https");

        MultipartUploadTask task = upload(url, Arrays.asList(new File[] {file("a.txt", "alpha")}));

        assertEquals(1, task.result.status);
        assertPart(task, "a.txt", "text/plain", "alpha");
    }

    @Test
    public void progressTickCancelsTheUpload() throws Exception {
        String url = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
        // The one-second stall keeps the large write blocked long enough for the 250 ms timer to
        // fire.
        readDelay = 1000;
        cancelOnTick = true;
        RandomAccessFile big = new RandomAccessFile(new File(tmp.getRoot(), "big.bin"), "rw");
        // 32 << 20 gives a 33,554,432-byte file.
        big.setLength(32 << 20);
        big.close();
        MultipartUploadTask task = upload(url, Arrays.asList(new File[] {new File(tmp.getRoot(), "big.bin")}));

        // Status 0 marks a cancelled upload; bytesSent below totalBytes shows the copy stopped
        // before the file's end.
        assertEquals(0, task.result.status);
        assertTrue(events.toString().startsWith("progress "));
        assertTrue(events.toString().endsWith(" cancelled ") && events.indexOf("finished") < 0);
        assertTrue(task.bytesSent < task.progress.totalBytes);
    }

    @Test
    public void failuresReportErrors() throws Exception {
        String url = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
        // An empty file list must fail with err.zero before any connection is made.
        MultipartUploadTask task = upload(url, new ArrayList());
        assertEquals(-1, task.result.status);
        assertNull(task.connection);
        assertEquals("error " + Messages.get("err.zero") + " finished ", events.toString());

        // Binding port 0 and then closing it yields a port that is very likely free, so the
        // connect is refused and reported as a socket error.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        events.setLength(0);
        List files = Arrays.asList(new File[] {file("a.txt", "alpha")});
        task = upload("http://127.0.0.1:" + closed.getLocalPort() + "/", files);
        assertEquals(-1, task.result.status);
        assertFailure("err.socket");

        // A 500 answer makes readResponse throw with the status line, so the error text carries
        // 500 and no body is kept.
        answerStatus = 500;
        events.setLength(0);
        task = upload(url, files);
        assertEquals(-1, task.result.status);
        assertNull(task.result.body);
        assertFailure("err.io");
        assertTrue(events.toString().contains("500"));
    }
}
