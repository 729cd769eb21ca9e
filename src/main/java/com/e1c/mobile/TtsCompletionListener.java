/*
 * Continues a queued text-to-speech run. When the finished utterance's id equals the tools' last
 * id, the queue is cleared and native code is told playback is complete; otherwise the next text
 * is spoken.
 */
package com.e1c.mobile;

import android.speech.tts.TextToSpeech;

public final class TtsCompletionListener implements TextToSpeech.OnUtteranceCompletedListener {
    public final MultimediaToolsImpl tools;

    public TtsCompletionListener(MultimediaToolsImpl tools) {
        this.tools = tools;
    }

    @Override
    public final void onUtteranceCompleted(String utteranceId) {
        // Ids are compared as strings, so lastUtteranceId is first turned into text with
        // String.valueOf.
        if (utteranceId.equals(String.valueOf(this.tools.lastUtteranceId))) {
            this.tools.pendingTexts.clear();
            MultimediaToolsImpl.NativeOnPlayTextComplete(this.tools.nativeHandle);
        } else {
            this.tools.speakNext();
        }
    }
}
