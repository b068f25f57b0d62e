/*
 Stand-in for the old JDK-internal JPEG codec, gone from current JDKs:
 only what ClipboardApplet calls, handing the work to javax.imageio
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
        return new JPEGImageEncoder(dest);
    }
}
