/*
 * Speaks exercise announcements in Chinese through a TextToSpeech that reports readiness through
 * onInit. Text requested before the engine is ready is held, and only the latest such text is
 * spoken once init succeeds. destroySpeech stops and releases the engine.
 */
package com.drarolia.burn.tool;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 运动语音播报（系统 TextToSpeech，中文）
 * </pre>
 */
public class TtsUtil implements TextToSpeech.OnInitListener {

    private static final String TAG = "TtsUtil";

    private TextToSpeech textToSpeech;
    private boolean ready;
    /** 引擎就绪前要说的最后一句，就绪后播报 */
    private String pendingText;

    public TtsUtil(Context context) {
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TextToSpeech init failed: " + status);
            return;
        }
        int result = textToSpeech.setLanguage(Locale.CHINA);
        // An unsupported language is only logged; ready is still set, so later calls keep going to
        // the engine.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "Chinese is not supported by the speech engine");
        }
        ready = true;
        if (pendingText != null) {
            speak(pendingText);
            pendingText = null;
        }
    }

    /**
     * 播报一句，打断正在说的内容
     */
    public void speakText(String text) {
        if (ready) {
            speak(text);
        } else {
            // A newer call before init overwrites the held text, so only the last request is
            // spoken.
            pendingText = text;
        }
    }

    private void speak(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The four-argument speak exists from API 21, and here the text doubles as the
            // utterance id.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * 停止并释放引擎
     */
    public void destroySpeech() {
        // After shutdown the engine cannot speak again, and later speakText calls only store
        // pending text, so a new TtsUtil is needed.
        ready = false;
        pendingText = null;
        textToSpeech.stop();
        textToSpeech.shutdown();
    }
}
