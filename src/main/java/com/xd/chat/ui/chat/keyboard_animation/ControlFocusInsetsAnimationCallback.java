package com.xd.chat.ui.chat.keyboard_animation;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Keeps the view's focus in step with the keyboard: when a keyboard animation ends with the
 * keyboard shown the view takes focus, and when it ends hidden the view gives focus up.
 */
public class ControlFocusInsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback {

    private final View view;

    public ControlFocusInsetsAnimationCallback(View view, int dispatchMode) {
        super(dispatchMode);
        this.view = view;
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
            // Null while the view is detached from its window.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
            if (insets != null) {
                if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    view.requestFocus();
                } else {
                    view.clearFocus();
                }
            }
        }
    }
}
