/*
 * Command-line driver that uploads files and folders as one multipart POST. It splits the
 * arguments after the URL into text fields and files, and sets the total file bytes before
 * uploading. It prints each progress tick and any error, then prints the result status and body
 * once upload returns.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import unnamed.FileUtils;
import unnamed.MultipartUploadTask;
import unnamed.UploadListener;
import unnamed.UploadResult;

//java -cp target/classes example/UploadExample.java URL [name=value ...] FILE-OR-FOLDER ...
public class UploadExample {

    public static void main(String args[]) {
        MultipartUploadTask task = new MultipartUploadTask();
        task.targetUrl = args[0];
        Hashtable textFields = new Hashtable();
        List files = new ArrayList();
        for (int i = 1; i < args.length; i++) {
            // Only an '=' after the first character marks a text field, split at the first '=':
            // "a=b=c" gives name "a" and value "b=c", while "=x" is taken as a file path.
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                textFields.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                files.add(new File(args[i]));
            }
        }
        task.parameters.put("UA", "UploadExample/1.0");
        task.parameters.put("textFields", textFields);
        task.progress.totalBytes = FileUtils.getTotalBytes(files.toArray());
        task.listener = new UploadListener() {
            public void uploadProgress(long sent, long total) {
                System.out.println("sent " + sent + " of " + total);
            }

            public void uploadFinished(UploadResult result) {
            }

            public void uploadCancelled(UploadResult result) {
            }

            public void uploadError(String message) {
                System.out.println("error: " + message);
            }
        };
        task.upload(files);
        System.out.println("status " + task.result.status);
        System.out.println(task.result.body);
    }
}
