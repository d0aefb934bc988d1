package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Banner telling the user the signal is weak and to move closer. start() shows it blinking,
 * stop() ends the blinking and hides it. Declare it with its text and visibility gone in layouts.
 */
public class ViewStatusRssiWeak extends TextView {

    public ViewStatusRssiWeak(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setVisibility(VISIBLE);
        AlphaAnimation blink = new AlphaAnimation(1f, 0.3f);
        blink.setDuration(600);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        startAnimation(blink);
    }

    public void stop() {
        clearAnimation();
        setVisibility(GONE);
    }
}
