/*
 Stand-in for the Java plug-in's bridge to the page's JavaScript: the browser
 is not here, so eval prints the script it is handed, one line on standard
 output, where the page would run it
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * This only prints the script, while the plug-in runs it and returns its result.
     */
    public Object eval(String s) {
        System.out.println(s);
        return null;
    }
}
