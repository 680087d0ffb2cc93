package com.motorola.ptt.conversation;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native engine as a voice note recording needs it: the file named by initVoiceNote gets
 * the encoded audio of the local stream (a second of silence frames) when the stream stops.
 */
@Implements(NdmClient.class)
public class RecordingNdmClient extends ShadowNdmClient {
    private String mFile;

    @Implementation
    @Override
    protected int initVoiceNote(int mode, String fname) {
        mFile = fname;
        return 0;
    }

    @Implementation
    @Override
    protected void setLocalVoiceStreamState(int inState, int codec) {
        if (inState == 0 && mFile != null) {
            try (FileOutputStream out = new FileOutputStream(mFile)) {
                out.write(new byte[1600]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            mFile = null;
        }
    }
}
