/*
 * Screen with a start button that, when tapped, speaks a fixed phrase through a TtsUtil helper.
 * The activity itself is the click listener and picks the action by view id. The helper is created
 * in onCreate and released in onDestroy, so its lifetime matches the screen's.
 */
package com.drarolia.burn.activity.plan;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarolia.burn.R;
import com.drarolia.burn.tool.SpeechUtils;
import com.drarolia.burn.tool.TtsUtil;

public class PolylineActivity extends AppCompatActivity implements View.OnClickListener {

    SpeechUtils speechUtils;
    EditText edt_voice;
    EditText edt_content;
    private TextToSpeech textToSpeech;
    TtsUtil ttsUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.polyline_activity);
        Button btn_start = (Button) findViewById(R.id.btn_start);

        edt_voice = (EditText) findViewById(R.id.edt_voice);
        edt_content = (EditText) findViewById(R.id.edt_content);
        btn_start.setOnClickListener(this);
        // Built with this activity as context; both onClick and onDestroy use this field, so it
        // has to exist before the button can fire.
        ttsUtil = new TtsUtil(this);

    }


    public void speakStart(){
        // Announces the start of the workout aloud through the helper.
        ttsUtil.speakText("运动已开始");

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_start:
                speakStart();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper when the screen goes away; it relies on onCreate having assigned
        // ttsUtil.
        ttsUtil.destroySpeech();
    }
}
