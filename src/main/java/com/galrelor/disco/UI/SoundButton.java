/*
 * Plays one sound from the shared AudioControl pool when touched and toggles a loop mode. The
 * constructors disable the button and make it its own touch listener. LoadSound fills m_idSound,
 * and only after that can setEnabled(true) take effect. Each finger down either stops a running
 * loop or plays the sound, reading the loop flag from AudioControl at that moment.
 */
package com.galrelor.disco.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.galrelor.disco.R;
import com.galrelor.disco.misc.AudioControl;

public class SoundButton extends Button implements View.OnTouchListener {
    private String  m_soundFilePath = "";
    /**
     * -1 means no sound is loaded; LoadSound stores whatever AudioControl returns, which is -1
     * when loading fails.
     */
    private int     m_idSound       = -1;
    private boolean m_looping       = false;
    private int     m_lastSound     = -1;
    private boolean m_playing       = false;
    private AudioControl    m_audioControl;

    public SoundButton(Context context) {
        super(context);
        super.setEnabled(false);
        m_audioControl = AudioControl.getInstance();
        setOnTouchListener(this);
        setBackground();
    }

    public SoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setEnabled(false);
        m_audioControl = AudioControl.getInstance();
        setOnTouchListener(this);
        setBackground();
    }

    public SoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setEnabled(false);
        m_audioControl = AudioControl.getInstance();
        setOnTouchListener(this);
        setBackground();
    }

    public String getSoundFilePath() { return m_soundFilePath; }

    public boolean isSoundLoaded() { return  (m_idSound>-1); }
    @Override
    public void setEnabled(boolean enabled) { super.setEnabled(enabled && isSoundLoaded()); }

    public void LoadSound(String srcSoundFile){
        m_soundFilePath = srcSoundFile;
        m_idSound = m_audioControl.loadSound(m_soundFilePath);
    }

    /**
     * Loads by view id rather than by path: AudioControl picks the sound-folder file whose name
     * starts with the id plus one, zero-padded, so id 2 matches "03-".
     */
    public void LoadSound(){ m_idSound = m_audioControl.loadSound(getId(), m_soundFilePath); }

    protected void PlaySound() {
        if (isSoundLoaded()) m_lastSound = m_audioControl.playSound(m_idSound);
    }

    protected void StopSound(){ if (m_lastSound > -1) m_audioControl.stopSound(m_lastSound);   }

    private void setBackground() {
        if (m_looping) {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pressed2));
        } else {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.button_default2));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        setBackground();
        int pointerIndex = event.getActionIndex();
        event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        Log.i("-TOUCH-", String.format("SOUNDBUTTON pointerIndex=%d, maskedAction=%d, x=%f, y=%f", pointerIndex, maskedAction, x, y));
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A press while looping ends the loop and plays nothing; otherwise the sound
                // plays, and it loops only if the loop flag in AudioControl is set right now.
                if (m_looping) {
                    StopSound();
                    m_looping = false;
                } else {
                    m_looping = m_audioControl.isLoopPressed();
                    m_playing = !m_playing;
                    PlaySound();
                    setBackground();
                    // Replaces the background just set, so every press shows as pressed; the
                    // setBackground call at the top of onTouch resets it on the next event, so
                    // with loop off, lifting the finger restores the default drawable.
                    this.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pressed2));
                }
                break;
        }
        invalidate();
        // Returning false leaves the event to Button's own handling as well.
        return false;
    }
}
