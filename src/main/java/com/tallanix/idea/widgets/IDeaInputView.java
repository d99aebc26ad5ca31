/*
 * A text box with a small toolbar that hands typed text, photo requests and voice requests to one
 * InputListener. setContent opens it for new text and launchEdit for changing an existing item.
 * The mIsEditItem flag set by either is passed with the text to onSendClicked when Enter is
 * pressed, and is then reset. Leaving by Enter or by the voice button hides both the soft keyboard
 * and this view; the photo buttons hide only the keyboard.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallanix.idea.R;

public class IDeaInputView extends LinearLayout implements View.OnClickListener {


    private InputListener m_listener;
    private View toolbar;
    private EditText inputET;
    /**
     * True only from launchEdit until the next Enter or setContent; it tells the listener whether
     * the sent text replaces an existing item.
     */
    private boolean mIsEditItem=false;

    public IDeaInputView(Context context,@Nullable AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_inputview,this);
        toolbar=findViewById(R.id.ideaToolLL);
        inputET = (EditText) findViewById(R.id.ideaInputET);
        inputET.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputET.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Returning true for every drag event means the EditText's own drag handling never runs,
        // so nothing dropped onto it is inserted.
        inputET.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return true;
            }
        });
        inputET.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key down counts, so one press sends once rather than on both down and up.
                // The text is read before the box is cleared, and the flag is passed on before it
                // is reset.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String content =inputET.getText().toString();
                    inputET.setText("");
                    hideKeyboard(inputET);
                    setVisibility(View.GONE);
                    if(m_listener!=null){
                        m_listener.onSendClicked(mIsEditItem,content);
                    }
                    mIsEditItem=false;
                }
                // The key event is not consumed, so other handling of the key still runs.
                return false;
            }
        });

        ImageView voiceIV=(ImageView)findViewById(R.id.ideaMoreVoiceIV);
        View chooseImage = findViewById(R.id.ideaMoreChooseImageIV);
        View takePhoto = findViewById(R.id.ideaMoreTakePhotoIV);

        chooseImage.setOnClickListener(this);
        takePhoto.setOnClickListener(this);
        voiceIV.setOnClickListener(switchModeListener);
    }



    @Override
    public void onClick(View v) {
        hideKeyboard(inputET);
        // fromAlbum is true for the gallery button and false for the camera button; a click from
        // any other id does nothing.
        switch (v.getId()) {
            case R.id.ideaMoreChooseImageIV:
               m_listener.onPhotoPickClicked(true);
                break;
            case R.id.ideaMoreTakePhotoIV:
                m_listener.onPhotoPickClicked(false);
                break;
        }
    }


    /**
     * Hands over to voice input: the keyboard and this view are hidden before the listener is
     * told.
     */
    private OnClickListener switchModeListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard(inputET);
            setVisibility(View.GONE);
            m_listener. onVoiceClicked();
        }
    };

    public void setInputListener(InputListener listener){
        m_listener=listener;
    }

    /**
     * Opens for new text: toolbar shown, any edit state cleared, text filled in and the keyboard
     * raised on the focused box.
     */
    public void setContent(String content){
        mIsEditItem=false;
        toolbar.setVisibility(VISIBLE);
        inputET.setText(content);
        inputET.requestFocus();
        showKeyboard(inputET);
    }


    /**
     * Same steps as setContent, but the toolbar is hidden and the next send is marked as an edit.
     */
    public void launchEdit(String content){
        toolbar.setVisibility(GONE);
        mIsEditItem=true;
        inputET.setText(content);
        inputET.requestFocus();
        showKeyboard(inputET);
    }

    private void showKeyboard(View view){
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }


    public interface InputListener{
        void onPhotoPickClicked(boolean fromAlbum);
        void onSendClicked(boolean isEditItem,String content);
        void onVoiceClicked();
    }

}
