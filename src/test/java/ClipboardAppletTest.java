import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipboardAppletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String upload_url;
    private PrintStream stdout = System.out;
    //the scripts the page is handed, one a line, as the JSObject stand-in prints them
    private final LinkedBlockingQueue<String> page = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the URL below is built from the port
        // actually bound.
        server = UploadServer.start(0, folder.getRoot());
        upload_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        System.setOut(new PrintStream(new ByteArrayOutputStream() {

            @Override
            public synchronized void flush() {
                for (String line : toString().split("\n")) {
                    if (!line.isEmpty()) {
                        page.add(line);
                    }
                }
                // Clearing the buffer keeps a line from being queued again on the next flush.
                reset();
            }
        }, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        server.stop(0);
    }

    private String next() throws InterruptedException {
        // A callback that never comes fails the test after 30 seconds instead of blocking forever.
        String line = page.poll(30, TimeUnit.SECONDS);
        assertTrue("the page was not called back", line != null);
        return line;
    }

    private static void putImageOnClipboard(int w, int h) {
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.getGraphics().fillOval(0, 0, w, h);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {

            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            // Only imageFlavor is advertised, so the flavor is not checked here.
            public Object getTransferData(DataFlavor flavor) {
                return img;
            }
        }, null);
    }

    @Test
    public void pageUploadsClipboardImageAsJpeg() throws Exception {
        putImageOnClipboard(64, 48);
        AppletHost.load(new String[] {"post_url=" + upload_url, "json_data={\"ticket\":7}"}).jsGetClipboardImage();
        assertEquals("onBeginCapture()", next());
        assertEquals("onBeginSend()", next());
        String done = next();
        assertTrue(done, done.startsWith("javascript:onUploadComplete(\"Saved upload-"));
        // json_data reaches the page inside a quoted script string, so its quotes arrive
        // backslash-escaped.
        assertTrue(done, done.contains("error_code E_NOPARAM, json_data {\\\"ticket\\\":7}"));
        File[] saved = folder.getRoot().listFiles();
        assertEquals(1, saved.length);
        BufferedImage back = ImageIO.read(saved[0]);
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
    }

    @Test
    public void clipboardWithoutImageEndsInOnNoImage() throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("just text"), null);
        AppletHost.load(new String[] {"post_url=" + upload_url}).jsGetClipboardImage();
        assertEquals("onBeginCapture()", next());
        assertEquals("onNoImage()", next());
        // A further callback within two seconds would mean an upload was started after onNoImage.
        assertEquals(null, page.poll(2, TimeUnit.SECONDS));
        assertEquals(0, folder.getRoot().listFiles().length);
    }

    @Test
    public void failedUploadsCallOnError() throws Exception {
        putImageOnClipboard(8, 8);
        // These are an empty post_url, a path the server has no handler for, and port 1, where
        // nothing is expected to listen.
        String[] urls = {"", upload_url.replace("/upload", "/missing"), "http://127.0.0.1:1/upload"};
        // Each entry matches the URL at the same index.
        String[] errors = {"No Postback URL registered:", "Non-200 HTTP_STATUS", "Non-200 HTTP_STATUS"};
        for (int i = 0; i < urls.length; i++) {
            AppletHost.load(new String[] {"post_url=" + urls[i]}).jsGetClipboardImage();
            assertEquals("onBeginCapture()", next());
            assertEquals("onBeginSend()", next());
            String error = next();
            assertTrue(error, error.startsWith("javascript:onError(\"" + errors[i]));
        }
        assertEquals(0, folder.getRoot().listFiles().length);
    }

    @Test
    public void sendScreenshotButtonUploadsAndShowsLastStep() throws Exception {
        putImageOnClipboard(32, 32);
        final ClipboardApplet applet = AppletHost.load(new String[] {"post_url=" + upload_url});
        // The click is dispatched on the event thread, and the callbacks are still awaited through
        // next().
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
                applet.btnGetImage.dispatchEvent(new MouseEvent(applet.btnGetImage, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, 5, 5, 1, false));
            }
        });
        assertEquals("onBeginCapture()", next());
        assertEquals("onBeginSend()", next());
        assertTrue(next().startsWith("javascript:onUploadComplete(\"Saved upload-"));
        assertEquals(1, folder.getRoot().listFiles().length);
        assertTrue(applet.lblStatus.getText(),
                applet.lblStatus.getText().startsWith("Attempting js callback for hook:onUploadComplete with args:Saved upload-"));
    }
}
