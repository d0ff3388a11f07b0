package unnamed;

public class UploadResult {

    //1 done, 0 cancelled, -1 failed
    public int status = 0;
    /**
     * Left null when the answer is not 2xx, because readResponse throws before returning a body.
     */
    public String body;
}
