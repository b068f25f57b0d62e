/*
 Simple holder for an HTTP status and response body
 */

public class HttpData {

    /**
     * Status stays 0 when HttpAccess got no response, and the response can then be null.
     */
    private int status = 0;
    private String response;

    public HttpData(int h_status, String h_response) {
        this.status = h_status;
        this.response = h_response;
    }

    public int getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "Status: " + this.getStatus() + "; Response: " + this.getResponse();
    }
}
