package unnamed;

import java.io.IOException;
import javax.net.ssl.SSLSocketFactory;

//the same request over TLS; the JVM's trust store settings apply
public class SslHttpConnection extends HttpConnection {

    public SslHttpConnection(String url) throws IOException {
        super(url);
        // Swapped in the constructor, before open(), so every socket made is TLS.
        socketFactory = SSLSocketFactory.getDefault();
    }
}
