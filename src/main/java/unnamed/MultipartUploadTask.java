package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

//to take advantage of multipart/form-data uploads
public final class MultipartUploadTask extends BaseUploadTask {

    public List fileParts = new ArrayList();
    public int fileIndex = 0, partIndex = 0;
    public StringBuffer textParts = new StringBuffer();
    public HttpConnection connection;

    /* Build the file part header. The result array will be used
     * to build the complete multipart body, and to compute the
     * content length attribute.
     */

    private void buildFileParts(Object files[]) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            for (int i = 0; i < files.length; i++) {
                File file = (File) files[i];
                if (file.isDirectory()) {
                    // Directories recurse and share fileIndex and buf. The nested call resets buf
                    // after each header it adds, so headers stay separate in fileParts.
                    buildFileParts(file.listFiles());
                } else if (FileUtils.isUploadable(file)) {

                    // The field index counts only files that receive a header, across every
                    // directory level, so names run userfile[0], userfile[1] and so on without
                    // gaps.
                    String param = "name=\"userfile[" + fileIndex + "]\"; ";
                    String filename = getUploadName(file);
                    if (encodeNames) {
                        filename = URLEncoder.encode(filename, "UTF-8");
                    }
                    param += ("filename=\"" + filename + "\"");
                    //write the boundary line
                    buf.write(("--" + boundary).getBytes());

                    buf.write(crlf);

                    buf.write(("Content-Disposition: form-data; ").getBytes());
                    buf.write(param.getBytes());

                    buf.write(crlf);
                    buf.write(("Content-Type: ").getBytes());
                    String mimeType = fileNameMap.getContentTypeFor(file.getName());
                    if (mimeType != null) {
                        //use the mime type from the file name map
                        buf.write(mimeType.getBytes());
                    } else {
                        //unknown MIME type
                        buf.write("application/octet-stream".getBytes());
                    }
                    buf.write(crlf);
                    buf.write(("Content-Length: " + file.length()).getBytes());
                    buf.write(crlf);
                    fileParts.add(buf.toByteArray());

                    //reset the buffer
                    buf.reset();

                    fileIndex++;
                }
            }
        } catch (IOException e) {
        }
    }

    private int computeBodyLength() {
        int length = 0;
        /* each part is a separate byte array, we add 4 because of the CRLF pairs around the file content */
        for (int i = 0; i < fileParts.size(); i++) {
            byte header[] = (byte[]) fileParts.get(i);
            // Each file part costs its header bytes plus 4: one CRLF after the header and one
            // after the file content. The file bytes themselves are counted separately in
            // progress.totalBytes.
            length += (header.length + 4); //the header and two CRLF pairs
        }
        //compute closing boundary length
        length += ("--" + boundary + "--").getBytes().length + 2;

        return length;
    }

    /*
     * Transfer POST data to the remote server
     */
    public final void upload(List files) {

        // A zero total means there is nothing to send, so no connection is opened.
        if (progress.totalBytes != 0) {
            progressTimer.start();
            //A cache of multi-part headers.  This list is
            //built once because it is used to compute the content length.
            buildFileParts(files.toArray());
            boolean failed = false;
            try {
                if (targetUrl.startsWith("https")) {
                    connection = new SslHttpConnection(targetUrl);
                } else {
                    connection = new HttpConnection(targetUrl);
                }

                prepareConnection(connection);

                connection.settings = connectionSettings;

                connection.open();

                // The request line goes out before any header, and every addHeader call must come
                // before endHeaders.
                connection.sendRequestLine();

                connection.addHeader("Content-Type: multipart/form-data; boundary=" + boundary);

                connection.addHeader("User-Agent: " + parameters.getString("UA"));

                //add text parameter fields
                appendTextFields();

                //compute the length of the transmission
                int contentLength = computeBodyLength();
                // Total equals the file bytes, form data, text fields, headers with their CRLFs,
                // and the closing boundary. For example, with 1000 file bytes, 200 bytes of form
                // data, no text fields and 900 bytes from computeBodyLength, the total is 1000 +
                // 200 + 0 + 900 + 4 = 2104.
                long totalLength = progress.totalBytes + formData.length() + textParts.length() + contentLength + 4;
                progress.setTotalLength(totalLength);

                connection.addHeader("Content-Length: " + Long.toString(totalLength));

                if (extraHeaders != null) {
                    connection.addHeader(extraHeaders);
                }
                connection.endHeaders();

                OutputStream out = connection.outputStream;
                /* Let's begin writing out the data...
                 *
                 * First the arguments.
                 */
                writeString(out, formData.toString());

                // Text parts are written after the form data, matching the order their lengths are
                // summed in totalLength.
                if (textParts != null && textParts.length() != 0) {
                    writeString(out, textParts.toString());
                }

                //so much fuss but it enables us to upload directories

                writeFileParts(files.toArray(), out);

                // After a cancel, the closing boundary is never written and the response is never
                // read.
                if (!progress.cancelled) {
                    /* Write out our POST termination string, including an
                     * extra CRLF pair.
                     */

                    writeString(out, "--" + boundary + "--");
                    out.write(crlf);
                    out.flush();

                    connection.finishRequest();
                    sent = true;
                    response = connection.readResponse();
                    result.body = (String) response;
                }

            } catch (SocketException sockEx) {
                handleSocketError(sockEx);
                result.status = -1;
                failed = true;
            } catch (IOException e) {
                result.body = null;
                result.status = -1;
                handleError(e);
                failed = true;
            }
            // A cancel takes priority over failure or success: status becomes 0 and notifyFinished
            // is skipped.
            if (progress.cancelled) {
                //on cancel events we set the success flag to 0
                result.status = 0;
                notifyCancelled(result);
                return;
            }
            if (!failed) {
                // when all is success, set success flag to 1
                result.status = 1;
            }
        } else {
            result.status = -1;
            reportError(Messages.get("err.zero"));
        }
        notifyFinished(result);
    }

    /*
     * Write out all the files.
     */
    protected void writeFileParts(Object files[], OutputStream out) throws IOException {
        for (int i = 0; i < files.length; i++) {

            if (!progress.active) {
                break; //we break out because of cancel events.
            }
            File file = (File) files[i];
            if (!file.isDirectory()) {
                if (!FileUtils.isUploadable(file)) {
                    //files that were not accepted have no header part
                    continue;
                } else {
                    // partIndex advances only for uploadable non-directory files, in the same
                    // order buildFileParts appended headers. Both walks must skip the same files,
                    // or a header will be paired with the wrong file.
                    out.write((byte[]) fileParts.get(partIndex));
                    out.write(crlf);
                }
            }
            writeFile(file, out);
            //When it is a normal file write some trailing bytes.
            if (!file.isDirectory()) {
                out.write(crlf);

                // This must be the same header just written, so partIndex is incremented only
                // after this lookup.
                byte header[] = (byte[]) fileParts.get(partIndex);

                // Bytes added here mirror the per-part length used in computeBodyLength, keeping
                // progress consistent with Content-Length.
                bytesSent += (header.length + 4);
                partIndex++;
            }
        }
    }

    private void appendTextFields() {
        Hashtable textFields = (Hashtable) parameters.get("textFields");
        if (textFields != null) {
            //short pause when queueing without text fields
            String queue;
            // The pause happens only when the queue parameter is "yes" or "1" and there are no
            // text fields.
            if (textFields.isEmpty()
                    && (queue = parameters.getString("queue")) != null
                    && (queue.equals("yes") || queue.equals("1"))) {
                try {
                    Thread.sleep(150);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (textFields.isEmpty()) {
                return;
            }
            Enumeration enumeration = textFields.keys();
            // The map is known to be non-empty here, so the first nextElement call always
            // succeeds. A CRLF ends every field, the last one too.
            do {
                String key = (String) enumeration.nextElement();
                textParts.append("--" + boundary + new String(crlf));
                textParts.append("Content-Disposition: form-data; name=\"" + key + "\"");
                textParts.append(new String(crlf) + new String(crlf));
                textParts.append((String) textFields.get(key));
                textParts.append(new String(crlf));

                if (!enumeration.hasMoreElements()) {
                    return;
                }
            } while (true);
        }
    }
}
