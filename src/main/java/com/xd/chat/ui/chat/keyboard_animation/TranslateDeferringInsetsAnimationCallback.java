package com.xd.chat.ui.chat.keyboard_animation;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Moves the view by translation while the deferred insets (keyboard) animate, by the part of them
 * that the persistent insets (system bars) do not already cover. At the end the translation is
 * reset, since RootViewDeferringInsetsCallback then pads the root by the final insets.
 */
public class TranslateDeferringInsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback {

    private final View view;
    private final int persistentInsetTypes;
    private final int deferredInsetTypes;

    public TranslateDeferringInsetsAnimationCallback(View view, int persistentInsetTypes, int deferredInsetTypes, int dispatchMode) {
        super(dispatchMode);
        this.view = view;
        this.persistentInsetTypes = persistentInsetTypes;
        this.deferredInsetTypes = deferredInsetTypes;
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
        // e.g. keyboard bottom 800 and navigation bar bottom 48: the view moves up by 752.
        Insets diff = Insets.max(Insets.subtract(insets.getInsets(deferredInsetTypes),
                insets.getInsets(persistentInsetTypes)), Insets.NONE);
        view.setTranslationX(diff.left - diff.right);
        view.setTranslationY(diff.top - diff.bottom);
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimationCompat animation) {
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
