/*
 * File extensions for each media kind: two voice-note formats, images, calls and contacts.
 */
package com.motorola.ptt.media;

public final class MediaFormats {

    public static final String VOICE_NOTE_VSELP = "vnf";
    public static final String VOICE_NOTE_OPUS = "vhd";
    public static final String IMAGE = "jpg";
    public static final String CALL = "chd";
    public static final String CONTACT = "vcf";

}
