package unnamed;

//implemented by the caller of an upload task
public interface UploadListener {

    /**
     * Called from the progress timer, and total is the length of the whole request body.
     */
    void uploadProgress(long sent, long total);

    void uploadFinished(UploadResult result);

    void uploadCancelled(UploadResult result);

    void uploadError(String message);
}
