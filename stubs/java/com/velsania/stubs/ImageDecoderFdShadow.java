/*
 * Stands in for the device's image decoder where Robolectric's own stand-in stops short: on SDK 35
 * ImageDecoder opens a content:// image (ImageView.setImageURI on a FileProvider address) through
 * nCreate(FileDescriptor, long, boolean, Source), which Robolectric's ShadowImageDecoder leaves to
 * a native method that answers null. This one reads the same file descriptor as a stream and hands
 * it to Robolectric's stream decoder, as the device decodes it. Tests that show such an image name
 * it in @Config(shadows = ...).
 */
package com.velsania.stubs;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(ImageDecoder.class)
public class ImageDecoderFdShadow extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16 * 1024], source);
    }
}
