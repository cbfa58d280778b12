// Stand-in for com.waynejo.androidndkgif.GifEncoder (android-ndk-gif, native code, not served by a
// registry). It writes a real animated GIF, frame by frame, with the JDK's javax.imageio GIF writer.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST
    }

    private int width, height;
    private ImageWriter writer;
    private ImageOutputStream output;
    private boolean first;

    /**
     * The encodingType argument is ignored here: the library passes it to its native encoder to
     * choose how frames are encoded, while this stub always writes through the JDK GIF writer.
     */
    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        File file = new File(path);
        file.delete();
        try {
            output = ImageIO.createImageOutputStream(file);
        } catch (IOException e) {
            output = null;
        }
        if (output == null) {
            throw new FileNotFoundException(path);
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
        writer = writers.next();
        writer.setOutput(output);
        first = true;
        try {
            writer.prepareWriteSequence(null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds one frame, shown for delayMs milliseconds. The frame is drawn at the top-left of the
     * width x height canvas given to init.
     */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int w = Math.min(width, bitmap.getWidth());
            int h = Math.min(height, bitmap.getHeight());
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            image.setRGB(0, 0, w, h, pixels, 0, w);

            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            control.setAttribute("disposalMethod", "restoreToBackgroundColor");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("delayTime", Integer.toString(delayMs / 10));
            if (first) {
                // loops forever
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, 0, 0});
                child(root, "ApplicationExtensions").appendChild(loop);
                first = false;
            }
            metadata.setFromTree(format, root);

            writer.writeToSequence(new IIOImage(image, null, metadata), null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        try {
            writer.endWriteSequence();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writer.dispose();
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
