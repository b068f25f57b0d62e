/*
 Stand-in for the web site behind post_url: reads the applet's JSON wrapper,
 checks its MD5 checksum as HttpAccess computes it, saves image_data as a .jpg
 in its folder and answers with a line naming the file
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Scanner;

import net.iharder.Base64;

public class UploadServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", new HttpHandler() {

            public void handle(HttpExchange exchange) throws IOException {
                String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                JsonObject wrapper = JsonParser.parseString(body).getAsJsonObject();
                String signed = body.substring(0, body.indexOf("\"checksum\""));
                String md5_checksum;
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md5_checksum = new BigInteger(1, md.digest(signed.getBytes("UTF-8"))).toString(16);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                int status = 200;
                String answer;
                if (!md5_checksum.equals(field(wrapper, "checksum"))) {
                    status = 400;
                    answer = "Checksum mismatch: " + field(wrapper, "checksum") + " sent, " + md5_checksum + " computed";
                } else {
                    byte[] image = Base64.decode(field(wrapper, "image_data"));
                    File file = File.createTempFile("upload-", ".jpg", folder);
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(image);
                    out.close();
                    answer = "Saved " + file.getName() + " (" + image.length + " bytes), error_code "
                            + field(wrapper, "error_code") + ", json_data " + field(wrapper, "json_data");
                }
                byte[] bytes = (answer + "\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
        server.start();
        return server;
    }

    //the string value of a wrapper field
    static String field(JsonObject wrapper, String name) {
        return wrapper.get(name).getAsString();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + args[0] + "/upload, saving to " + args[1]);
    }
}
