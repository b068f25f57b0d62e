/*
 Stand-in for the old JDK-internal JPEG encoder: writes the image as JPEG
 with javax.imageio's JPEG writer
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

    private OutputStream dest;

    JPEGImageEncoder(OutputStream dest) {
        this.dest = dest;
    }

    public void encode(BufferedImage bi) throws IOException {
        ImageIO.write(bi, "jpeg", dest);
    }
}
