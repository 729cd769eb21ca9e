/*
 * Handles playback completion for MultimediaToolsImpl. Mode 0 ends an audio play by releasing
 * focus, reporting the position and deleting its temporary file; other modes only release the
 * sound focus.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

import java.io.File;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final MultimediaToolsImpl tools;

    public MediaCompletionListener(MultimediaToolsImpl tools, int mode) {
        this.mode = mode;
        this.tools = tools;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        switch (this.mode) {
            case 0:
                this.tools.audioManager.abandonAudioFocus(this.tools.playerFocusListener);
                // The position is sent in whole seconds; for example, 12345 ms gives 12.
                MultimediaToolsImpl.NativePlayAudioComplete(this.tools.nativeHandle, mp.getCurrentPosition() / 1000);
                File file = this.tools.tempAudioFile;
                if (file != null) {
                    file.delete();
                    // Cleared so the same file is not deleted twice.
                    this.tools.tempAudioFile = null;
                    return;
                }
                return;
            default:
                this.tools.audioManager.abandonAudioFocus(this.tools.soundFocusListener);
                return;
        }
    }
}
