/*
 * A Button whose background is rebuilt in code whenever its corner radius, border or colors
 * change. Every setter stores its value and then calls updateBackground, which makes a fresh
 * StateListDrawable holding one rounded, stroked GradientDrawable for the pressed state and one
 * for all other states. Values are plain ints used as given, so the radius and border width are in
 * pixels.
 */
package com.torsato.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 圆角、描边、按下变色的按钮，背景由 GradientDrawable 状态列表绘制。
 */
public class FancyButton extends Button {

    private int radius = 0;
    private int borderWidth = 0;
    private int borderColor = Color.TRANSPARENT;
    private int defaultBackgroundColor = Color.parseColor("#FC6475");
    private int focusBackgroundColor = Color.parseColor("#EA4E65");

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs once here so the button shows the default colors even if no setter is ever called.
        updateBackground();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        updateBackground();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        updateBackground();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        updateBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        this.defaultBackgroundColor = color;
        updateBackground();
    }

    /**
     * 按下时的背景色
     */
    public void setFocusBackgroundColor(int color) {
        this.focusBackgroundColor = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        // Order matters: StateListDrawable uses the first matching entry, and the empty state set
        // matches everything, so the pressed entry must come first.
        states.addState(new int[]{android.R.attr.state_pressed}, createShape(focusBackgroundColor));
        states.addState(new int[]{}, createShape(defaultBackgroundColor));
        setBackground(states);
    }

    private GradientDrawable createShape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }
}
