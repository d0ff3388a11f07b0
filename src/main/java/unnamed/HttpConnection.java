/*
 * Writes a POST by hand over a socket from its SocketFactory and reads the answer. The constructor
 * parses the URL, and settings must be filled before open, which connects and applies the timeout.
 * The caller then writes the request line, headers, endHeaders and the body to outputStream, and
 * finishRequest flushes. readResponse reads until the server closes, closes the socket, and
 * returns the body only for a 2xx status.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import javax.net.SocketFactory;

//an HTTP/1.0 POST written straight to a socket
public class HttpConnection {

    public Parameters settings = new Parameters();
    public OutputStream outputStream;

    protected SocketFactory socketFactory = SocketFactory.getDefault();
    private String host;
    private int port;
    private String path;
    private Socket socket;

    public HttpConnection(String url) throws IOException {
        URL u = new URL(url);
        host = u.getHost();
        // With no explicit port the scheme's default applies, 80 for http or 443 for https.
        port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
        // getFile keeps the query, so /upload?x=1 is sent whole.
        path = u.getFile().length() == 0 ? "/" : u.getFile();
    }

    public void open() throws IOException {
        socket = socketFactory.createSocket(host, port);
        String timeout = settings.getString("timeout");
        if (timeout != null) {
            socket.setSoTimeout(Integer.parseInt(timeout));
        }
        outputStream = new BufferedOutputStream(socket.getOutputStream());
    }

    public void sendRequestLine() throws IOException {
        addHeader("POST " + path + " HTTP/1.0");
        addHeader("Host: " + host + ":" + port);
    }

    public void addHeader(String line) throws IOException {
        outputStream.write((line + "\r\n").getBytes("ISO-8859-1"));
    }

    public void endHeaders() throws IOException {
        addHeader("");
    }

    public void finishRequest() throws IOException {
        outputStream.write("\r\n\r\n".getBytes("ISO-8859-1"));
        outputStream.flush();
    }

    //reads the whole answer and gives its body
    public String readResponse() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte chunk[] = new byte[8192];
        int n;
        // Reads to end of stream, relying on the server closing after an HTTP/1.0 answer.
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        close();
        String answer = buf.toString("UTF-8");
        int end = answer.indexOf("\r\n\r\n");
        // Without any CRLF the max gives substring(0, 0), an empty status line that then fails the
        // check.
        String statusLine = answer.substring(0, Math.max(answer.indexOf("\r\n"), 0));
        String parts[] = statusLine.split(" ");
        // "HTTP/1.1 500 ..." splits to parts[1] "500" and throws, with the status line in the
        // message.
        if (end < 0 || parts.length < 2 || !parts[1].startsWith("2")) {
            throw new IOException("server answered " + statusLine);
        }
        return answer.substring(end + 4);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
