/*
 * Holds one application-wide TextToSpeech set to Chinese, created on the first getInstance call
 * and reused after that.
 */
package com.drarolia.burn.tool;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 应用共用的一个中文 TextToSpeech
 * </pre>
 */
public class SpeechUtils {

    private static SpeechUtils singleton;

    private TextToSpeech textToSpeech;

    public static SpeechUtils getInstance(Context context) {
        if (singleton == null) {
            // The application context keeps the shared engine from holding on to an Activity.
            singleton = new SpeechUtils(context.getApplicationContext());
        }
        return singleton;
    }

    private SpeechUtils(Context context) {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.CHINA);
                }
            }
        });
    }

    /**
     * 播报一句（引擎未就绪时系统会忽略）
     */
    public void speakText(String text) {
        // QUEUE_FLUSH drops anything still queued or being spoken in favour of the new text.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
}
