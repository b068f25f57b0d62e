import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.swing.ImageIcon;

import netscape.javascript.JSObject;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Applet that reads an image from the system clipboard, encodes it as JPEG and posts it as a JSON
 * wrapper to the post_url parameter. Progress is reported to the page through JavaScript
 * callbacks.
 */
public class ClipboardApplet extends javax.swing.JApplet {

    protected Clipboard clipboard;
    protected Toolkit toolkit;
    protected HttpAccess ha;
    protected String post_url;
    private HttpData hd = null;
    /**
     * Maps hook names to page JavaScript function names. The hooks used are onError, onNoImage,
     * onBeginCapture, onBeginSend and onUploadComplete. Each must be registered before the flow
     * reaches it, because get(...).toString() on a missing hook throws NullPointerException.
     */
    private HashMap registeredFunctions = null;
    /**
     * JPEG bytes of the last capture. Empty when nothing was captured.
     */
    protected ByteArrayOutputStream bs = null;
    protected boolean IsProcessingClipboard = false;
    // Variables declaration - do not modify                     
    protected javax.swing.JButton btnGetImage;
    protected javax.swing.JLabel lblStatus;
    // End of variables declaration       
    //
    //
    // javascript interaction

    public void callJavaScript(String function) {

        writeInfo("Attempting simple js callback for hook:" + function);
        JSObject win = JSObject.getWindow(this);

        // The name gets "()" appended, so it must name a function callable with no arguments.
        win.eval(function + "()");
    }

    public void callJavaScript(String function, String args) {
        writeInfo("Attempting js callback for hook:" + function + " with args:" + args);
        StringBuilder jsf = new StringBuilder();
        //we need to escape the data before passing it to the callback
        jsf.append("javascript:");
        jsf.append(function);
        jsf.append("(\"");
        // Quotes and backslashes are escaped so args stays inside the string literal, for example
        // say "hi" becomes say \"hi\".
        jsf.append(StringEscapeUtils.escapeJavaScript(args));
        jsf.append("\")");
        JSObject win = JSObject.getWindow(this);
        win.eval(jsf.toString());
    }

    public void writeInfo(String s) {
        lblStatus.setText(s);
    }

    /**
     * Called from the page and from the button. It returns at once, and the outcome only reaches
     * the page through the registered callbacks.
     */
    public void jsGetClipboardImage() {
        writeInfo("jsGetClipboardImage started");
        /*
         Lets run this in a seperate thread so as not to block the user 
         interface
         */
        Thread worker = new Thread() {

            @Override
            public void run() {
                /*
                 * Just makes sure we have a clipboard and stuff is alright
                 */
                try {
                    writeInfo("Retrieving Clipboard data");
                    bs = getClipboardImage();
                    writeInfo("Got clipboard data");
                } catch (Exception e) {
                    writeInfo("Failed to capture clipboard");
                    callJavaScript(registeredFunctions.get("onError").toString(), e.getMessage());
                    e.printStackTrace();
                    return;
                }
                // getClipboardImage catches its own failures and signals them only by returning an
                // empty stream.
                if (bs.size() == 0) {
                    //no image to send - onNoImage or onError has been called
                    return;
                }
                writeInfo("Ready to upload");
                try {
                    uploadStream(bs);
                } catch (Exception e) {
                    e.printStackTrace();
                    callJavaScript(registeredFunctions.get("onError").toString(), e.getMessage());
                }
            }
        };
        worker.start();
    }

//Actually does the POSTING
    public int uploadStream(ByteArrayOutputStream stream) {
        StringBuilder wrapper = generateJsonWrapper();
        //Should make sure a post_url has been successfully bound
        callJavaScript(registeredFunctions.get("onBeginSend").toString());
        // An empty post_url parameter stops the upload here with onError.
        if (post_url.equals("")) {
            callJavaScript(registeredFunctions.get("onError").toString(), "No Postback URL registered:");
            return 0;
        }
        writeInfo("POST url is valid");
        //Try posting the file stream - catches errors in post
        try {
            writeInfo("Preparing to post");
            // The parameter is re-read and a fresh HttpAccess is built for every upload. If
            // construction fails, the previous ha stays in use.
            post_url = new String(getParameter("post_url"));
            try {
                ha = new HttpAccess(post_url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            writeInfo("Tried to post");
            hd = ha.postStreamData(stream, wrapper);
        } catch (Exception ex) {
            writeInfo("Oh dear, could not post thingy:" + ex.getMessage() + ex.toString());
            ex.printStackTrace();
        }
        // Only status 200 counts as success. Any other status, including 0 when HttpAccess got no
        // response, goes to onError with the body.
        if (hd.getStatus() == 200) {
            //all is okay 
            callJavaScript(registeredFunctions.get("onUploadComplete").toString(), hd.getResponse());
        } else {
            //http_status is not 200
            callJavaScript(registeredFunctions.get("onError").toString(), "Non-200 HTTP_STATUS " + hd.getResponse());
        }
        return 0;
    }

    /**
     * Registering the same hook again replaces the earlier function name. The map exists only
     * after init has run.
     */
    public void registerCallback(String hookName, String jsName) {
        registeredFunctions.put(hookName, jsName);

    }

    /**
     * Fires onBeginCapture first, then returns JPEG bytes. It returns an empty stream after
     * onNoImage when the clipboard holds no image, or after onError on any other failure.
     */
    public ByteArrayOutputStream getClipboardImage() {
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        Object object = null;
        try {
            writeInfo("Starting to process clipboardimage");
            /*
             * Get the data from the system clipboard - then, look for
             * a data "flavor" which represents an image and encode it
             * as a JPEG.
             */
            callJavaScript(registeredFunctions.get("onBeginCapture").toString());
            DataFlavor dataFlavor = DataFlavor.imageFlavor;
            try {
                // getTransferData throws when the clipboard has no image flavor, which is reported
                // as onNoImage rather than onError.
                object = clipboard.getContents(null).getTransferData(dataFlavor);
            } catch (Exception e) {
                //catch the "cannot parse image" error    
                callJavaScript(registeredFunctions.get("onNoImage").toString());
                return rv;
            }
            writeInfo("Got image stream");
            // A clipboard image that is not a BufferedImage throws ClassCastException here and
            // ends in onError.
            BufferedImage img = (BufferedImage) object;
            int w = img.getWidth();
            int h = img.getHeight();

            //Jpeg encoder cannot do transparency - so draw onto a plain RGB image
            BufferedImage bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            writeInfo("Created blank image");
            ImageIcon ii = new ImageIcon(img);
            ImageObserver is = ii.getImageObserver();
            bimg.getGraphics().setColor(Color.WHITE);
            bimg.getGraphics().fillRect(0, 0, w, h);
            bimg.getGraphics().drawImage(ii.getImage(), 0, 0, is);
            writeInfo("Populated image");
            JPEGImageEncoder jpeg = JPEGCodec.createJPEGEncoder(rv);
            jpeg.encode(bimg);
            writeInfo("Encoded image");
        } catch (Exception exc) {
            //some other, unexplained error
            exc.printStackTrace();
            // The cause's message is preferred because wrapped exceptions carry the useful text
            // there.
            String detail = exc.getCause() != null ? exc.getCause().getMessage() : exc.getMessage();
            callJavaScript(registeredFunctions.get("onError").toString(), "Unexplained error: " + detail);
        }
        return rv;
    }

    /**
     * Builds only the opening of the JSON object, ending in a trailing comma. postStreamData
     * appends image_data and checksum and closes the brace, so this order fixes what the checksum
     * covers.
     */
    private StringBuilder generateJsonWrapper() {
        String generator = ClipboardApplet.class.getName();
        String error_code = null;
        String json_data = null;

        //error_code
        error_code = getParameter("error_code");
        if (error_code == null) {
            error_code = "E_NOPARAM";
        }

        //json_data - Additional data associated with the image
        json_data = getParameter("json_data");
        if (json_data == null) {
            // A missing json_data is sent as the quoted string "null", not as JSON null.
            json_data = "null";
        }

        StringBuilder jo = new StringBuilder();
        jo.append("{");

        //must be wrapper generator
        jo.append("\"generator\":");
        jo.append("\"");
        jo.append(generator);
        jo.append("\"");
        jo.append(",");

        //must be unique error identifer on client errors
        jo.append("\"error_code\":");
        jo.append("\"");
        // escapeJava escapes quotes and backslashes, for example a"b is sent as a\"b.
        jo.append(StringEscapeUtils.escapeJava(error_code));
        jo.append("\"");
        jo.append(",");

        //additional json data
        jo.append("\"json_data\":");
        jo.append("\"");
        // json_data is sent as an escaped string, not a nested object, so the server must parse it
        // a second time.
        jo.append(StringEscapeUtils.escapeJava(json_data));
        jo.append("\"");
        jo.append(",");

        return jo;
    }

    @Override
    public void init() {
        /* 
         * Create the GUI.  This is done by calling the initComponents()
         * method which is generated by netbeans and can be edited in its
         * GUI editor.
         * 
         * The call to EventQueue.invokeAndwait() runs the 
         * initComponents() method on the event dispatch thread.
         */
        try {
            // invokeAndWait blocks init until the components exist, so lblStatus is set before any
            // writeInfo call.
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    // Created here, so registerCallback only works once init has run.
                    registeredFunctions = new HashMap();
                    initComponents();// generated by netbeans
                    //make clipboards - errors means no clip :(
                    toolkit = Toolkit.getDefaultToolkit();
                    clipboard = toolkit.getSystemClipboard();
                    //decalre httpaccess
                    post_url = new String(getParameter("post_url"));
                    // If construction fails, ha stays null here; uploadStream builds its own
                    // instance anyway.
                    try {
                        ha = new HttpAccess(post_url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            // Exceptions thrown inside run arrive wrapped and are only printed, so init completes
            // regardless.
            ex.printStackTrace();
        }
    }

    /**
     * This method is called from within the init() method to initialize the
     * form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        lblStatus = new javax.swing.JLabel();
        btnGetImage = new javax.swing.JButton();

        lblStatus.setText("Press button below  to start");

        btnGetImage.setText("Send Screenshot");
        // mouseClicked fires only on a mouse press and release, not on keyboard activation of the
        // button.
        btnGetImage.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnGetImageMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The label and button have fixed widths of 240 and 180 pixels.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(lblStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 240, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(btnGetImage, javax.swing.GroupLayout.PREFERRED_SIZE, 180, javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(lblStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(btnGetImage)));
    }// </editor-fold>                        

    private void btnGetImageMouseClicked(java.awt.event.MouseEvent evt) {
        jsGetClipboardImage();
    }
}
