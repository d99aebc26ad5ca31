/*
 * A tap-to-stop voice recording panel that turns speech into text for a VoiceListener. The
 * constructor builds and configures a speech recognizer and starts a grammar build, whose id is
 * kept in shared preferences. setMode(VOICE_MODE_START) starts listening and starts a handler that
 * cycles three record frames every second. Recognized fragments collect in m_builder until the
 * last result, which goes to onVoiceEnd, or an error, which calls onVoiceError. Either ending
 * stops the frames and hides the view, and detaching from the window also stops recording.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.tallanix.idea.R;
import com.tallanix.idea.ui.interfaces.SimpleRecognizerListener;
import com.tallanix.idea.utils.voice.FucUtil;

public class IDeaVoiceView extends RelativeLayout implements View.OnClickListener{

    private static final String GRAMMAR_TYPE_ABNF = "abnf";
    private static final String KEY_GRAMMAR_ABNF_ID = "grammar_abnf_id";
    public static final int VOICE_MODE_LAUNCH=0,VOICE_MODE_START=1;
    /**
     * Frames shown in turn by m_recordHandler; the handler wraps its index after 2, so this array
     * must hold three frames.
     */
    private static final int[] ANIMS={R.mipmap.record1,R.mipmap.record2,R.mipmap.record3};
    private ImageView m_voiceIV;
    private TextView m_voiceTV;
    /**
     * mMode decides whether a tap stops listening; mAnimIndex is the index of the frame now shown.
     */
    private int mMode,mAnimIndex=0;
    /**
     * Collects the result fragments of one listening session; it is cleared on error and after a
     * non-empty final result.
     */
    protected StringBuilder m_builder;
    protected SpeechRecognizer m_voiceRecogizer;
    private SharedPreferences m_sharedPreferences;
    private VoiceListener mListener;

    public IDeaVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_idea_voice,this);
        m_voiceIV=(ImageView)findViewById(R.id.voiceIV);
        m_voiceTV=(TextView)findViewById(R.id.voiceTV);
        setOnClickListener(this);
        m_sharedPreferences = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        initVoice(context);
    }



    private InitListener m_initListener=new InitListener() {
        @Override
        public void onInit(int i) {

        }
    };

    private GrammarListener m_cloudGrammarListener = new GrammarListener() {
        @Override
        public void onBuildFinish(String grammarId, SpeechError error) {
            // The id is stored only when the build succeeds and the id is non-empty; commit writes
            // the preferences synchronously.
            if (error == null) {
                String grammarID = new String(grammarId);
                SharedPreferences.Editor editor = m_sharedPreferences.edit();
                if (!TextUtils.isEmpty(grammarId))
                    editor.putString(KEY_GRAMMAR_ABNF_ID, grammarID);
                editor.commit();
            }
        }
    };


    protected SimpleRecognizerListener m_recoginizerListener = new SimpleRecognizerListener() {
        @Override
        public void onError(SpeechError speechError) {
            // Fragments of the failed session are dropped, so the next session starts from nothing.
            m_builder.delete(0,m_builder.length());
            // Removing all handler messages stops the frame loop. speechError may be null here,
            // because setMode passes null when the start fails.
            m_recordHandler.removeCallbacksAndMessages(null);
            mListener.onVoiceError();
            setVisibility(GONE);
        }

        @Override
        public void onResult(String text, boolean isLast) {
            // Empty fragments are skipped. On the last one the whole text, which may be empty,
            // goes to the listener; e.g. fragments "hel" and "lo" give "hello".
            if (!TextUtils.isEmpty(text)) {
                m_builder.append(text);
            }
            if (isLast) {
                String content=m_builder.toString();
                mListener.onVoiceEnd(content);
                if(!TextUtils.isEmpty(content)){
                    m_builder.delete(0,m_builder.length());
                }
                m_recordHandler.removeCallbacksAndMessages(null);
                setVisibility(GONE);
            }
        }

        @Override
        public void onEndOfSpeech() {
        }

    };


    @Override
    public void onClick(View v) {
        // A tap does something only while listening; in launch mode it is ignored here.
        if(mMode==VOICE_MODE_START){
            m_voiceRecogizer.stopListening();
        }
    }



    public void setVoiceListener(VoiceListener listener){
        mListener=listener;
    }

    /**
     * START mode resets to the first frame, schedules a frame change every second, and starts the
     * recognizer. A non-zero return from startListening means the start failed, so listening is
     * stopped and the failure takes the error path.
     */
    public void setMode(int mode){
        mMode=mode;
        if(mode==VOICE_MODE_LAUNCH){
            m_voiceTV.setText(R.string.voice_mode_launch);
        }else{
            m_voiceTV.setText(R.string.voice_mode_start);
            mAnimIndex=0;
            m_voiceIV.setImageResource(ANIMS[mAnimIndex]);
            m_recordHandler.sendEmptyMessageDelayed(0,1000);
            int ret = m_voiceRecogizer.startListening(m_recoginizerListener);
            // 0 means the recognizer started successfully
            if (ret != 0) {
                m_voiceRecogizer.stopListening();
                m_recoginizerListener.onError(null);
            }
        }
    }


    private void initVoice(Context context){
        // The builder is created here, before any listening starts, so the result callbacks have
        // it to append to.
        m_builder =new StringBuilder();
        String grammar = FucUtil.readFile(context, "grammar_sample.abnf", "utf-8");
        // The recognizer is set up with string key/value parameters before the grammar is built;
        // the result of the build arrives in m_cloudGrammarListener.
        m_voiceRecogizer=SpeechRecognizer.createRecognizer(context,m_initListener);
        m_voiceRecogizer.setParameter("vad_bos",
                "3000");
        m_voiceRecogizer.setParameter("vad_eos",
                "3000");
        m_voiceRecogizer.setParameter("domain", "iat");
        m_voiceRecogizer.setParameter("language", "zh_cn");
        m_voiceRecogizer.setParameter("accent", "mandarin");
        m_voiceRecogizer.setParameter("sample_rate", "16000");
        m_voiceRecogizer.setParameter("result_type", "json");
        m_voiceRecogizer.setParameter("engine_type", "cloud");
        m_voiceRecogizer.setParameter("text_encoding", "utf-8");
        m_voiceRecogizer.buildGrammar(GRAMMAR_TYPE_ABNF, grammar, m_cloudGrammarListener);
    }




    /**
     * A view taken off its window, as its screen closes, stops the recording and the frames.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        m_recordHandler.removeCallbacksAndMessages(null);
        m_voiceRecogizer.stopListening();
    }

    /**
     * Each message shows the next frame (0, 1, 2, 0, ...) and schedules another message one second
     * later, so the loop runs until its messages are removed.
     */
    private Handler m_recordHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mAnimIndex++;
            if(mAnimIndex>2){
                mAnimIndex=0;
            }
            m_voiceIV.setImageResource(ANIMS[mAnimIndex]);
            sendEmptyMessageDelayed(0,1000);
        }
    };

    /**
     * onVoiceEnd receives the joined text of one session; onVoiceError is called on a recognizer
     * error or a failed start.
     */
    public interface VoiceListener{

        void onVoiceEnd(String content);
         void onVoiceError();
    }
}
