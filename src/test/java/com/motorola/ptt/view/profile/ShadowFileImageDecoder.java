package com.motorola.ptt.view.profile;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Test helper: Robolectric's ImageDecoder shadow lacks the file-descriptor form that sdk 35 calls
 * for a content or file URI (the profile picture is decoded so); it is read as a stream, the form the shadow knows.
 */
@Implements(value = ImageDecoder.class, minSdk = 28, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        // Read as a stream so the shadow's stream form can decode it; the 16 KiB array is the read
        // buffer that form takes.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
