/*
 Stand-in for the browser page that embeds the applet: the page's <param>
 tags come as name=value arguments, its script registers the five hooks
 under their own names, and each line read from standard input makes the
 page's call to jsGetClipboardImage()
 */

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JFrame;

public class AppletHost {

    static final String[] HOOKS = {"onBeginCapture", "onNoImage", "onBeginSend", "onUploadComplete", "onError"};

    //loads the applet as the plug-in and the page's script do
    public static ClipboardApplet load(String[] params) {
        final HashMap<String, String> values = new HashMap<String, String>();
        for (String param : params) {
            int eq = param.indexOf('=');
            values.put(param.substring(0, eq), param.substring(eq + 1));
        }
        ClipboardApplet applet = new ClipboardApplet();
        // Document base, code base and applet context are null here, while a browser's plug-in
        // gives real URLs and a context.
        applet.setStub(new AppletStub() {

            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return values.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        applet.init();
        for (String hook : HOOKS) {
            applet.registerCallback(hook, hook);
        }
        return applet;
    }

    public static void main(String[] args) throws Exception {
        ClipboardApplet applet = load(args);
        JFrame frame = new JFrame("ClipboardApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) {
            applet.jsGetClipboardImage();
        }
    }
}
