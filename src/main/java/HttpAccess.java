import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.iharder.Base64;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Just a basic class that can perform posts with streams
 *
 */
public class HttpAccess {

    HttpClient client;
    protected String post_url;
    protected PostMethod post;
    protected RequestEntity entity;
    protected int http_status = 0;
    protected String http_response;
    protected HttpData hd;
    protected MultiThreadedHttpConnectionManager connectionManager;
    public HttpData t_rv;

    /**
     * Each instance holds one PostMethod for a fixed URL. Every postStreamData call sends a JSON
     * body through it.
     */
    public HttpAccess(String url) {
        client = new HttpClient();
        client.getParams().setParameter("http.useragent", "Clipboard-Applet-0.1");
        post = new PostMethod(url);
    }

    /**
     * Every line gets "\n" appended, so "ok" becomes "ok\n" and "\r\n" endings become "\n". A null
     * stream yields "". The stream is closed.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * t_rv is returned as it stands when the thread starts. The new result is stored in t_rv only
     * later.
     */
    public HttpData postStreamDataThread(final ByteArrayOutputStream stream, final StringBuilder wrapper) {
        Thread thread = new Thread() {

            public void run() {
                t_rv = postStreamData(stream, wrapper);

            }
        };
        thread.start();

        return t_rv;
    }

    /**
     * Appends image_data, checksum and the closing brace to the caller's builder. Reusing the same
     * builder appends them again.
     */
    public HttpData postStreamData(ByteArrayOutputStream stream, StringBuilder wrapper) {
        //wrapper passed by reference
        //Base64 the image bytes
        String b64data = Base64.encodeBytes(stream.toByteArray());
        /*
         Build up a JSON 'wrapper' for this image stream 
         */


        //image_data
        wrapper.append("\"image_data\":");
        wrapper.append("\"");
        // Base64 output needs no JSON escaping and grows the data by 4/3, for example 3000 bytes
        // become 4000 characters.
        wrapper.append(b64data);
        wrapper.append("\"");
        wrapper.append(",");


        /*
         Everything has now been added, its time to calc the hash 
         and jam that into the end, if the wrapper gets the 
         correct hash then we know everything is 100% as planned
         */
        MessageDigest md = null;
        String md5_checksum = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(HttpAccess.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // The digest covers the wrapper up to the comma after image_data. toString(16) drops
            // leading zeros, so a digest starting 0x0a gives "a…" and can be shorter than 32 hex
            // digits.
            md5_checksum = new BigInteger(1, md.digest(wrapper.toString().getBytes("UTF-8"))).toString(16);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(HttpAccess.class.getName()).log(Level.SEVERE, null, ex);
        }
        //checksum
        wrapper.append("\"checksum\":");
        wrapper.append("\"");
        wrapper.append(md5_checksum);
        wrapper.append("\"");

        //close the wrapper
        wrapper.append("}");

        //Give the data to the post object, create the HttpData object and return
        try {
            entity = new StringRequestEntity(wrapper.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(HttpAccess.class.getName()).log(Level.SEVERE, null, ex);
        }
        post.setRequestEntity(entity);
        try {
            try {
                // On an exception, http_status and http_response keep their earlier values, which
                // start as 0 and null.
                http_status = client.executeMethod(post);
                http_response = convertStreamToString(post.getResponseBodyAsStream());
            } catch (Exception ex) {
                Logger.getLogger(HttpAccess.class.getName()).log(Level.SEVERE, null, ex);
            }
            //all done, send it back as a http data object
            hd = new HttpData(http_status, http_response);
            return hd;
        } finally {
            // The body is read before the connection is released, because the stream is not
            // readable afterwards.
            post.releaseConnection();
        }
    }
}
