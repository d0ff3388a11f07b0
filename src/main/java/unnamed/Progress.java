package unnamed;

//how far an upload is, and whether it goes on
public class Progress {

    //the bytes of the uploadable files, set by the caller
    public long totalBytes = 0;
    //the whole request body
    public long totalLength = 0;
    /**
     * Written by whoever cancels and polled by the copy loop, hence volatile.
     */
    public volatile boolean active = true;
    public volatile boolean cancelled = false;

    public void setTotalLength(long length) {
        totalLength = length;
    }

    /**
     * Clearing active is what stops writeFile; cancelled records why it stopped.
     */
    public void cancel() {
        cancelled = true;
        active = false;
    }
}
