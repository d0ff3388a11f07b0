/*
 * Static helpers that pick out readable regular files and sum their sizes.
 */
package unnamed;

import java.io.File;

public final class FileUtils {

    public static boolean isUploadable(File file) {
        return file.isFile() && file.canRead();
    }

    //the bytes of the uploadable files, folders walked to any depth
    public static long getTotalBytes(Object files[]) {
        // Example: a.txt (5 bytes) plus a folder holding b.txt (4) and deeper/c.html (8) totals
        // 17; unreadable entries add 0.
        long total = 0;
        for (int i = 0; i < files.length; i++) {
            File file = (File) files[i];
            if (file.isDirectory()) {
                total += getTotalBytes(file.listFiles());
            } else if (isUploadable(file)) {
                total += file.length();
            }
        }
        return total;
    }
}
