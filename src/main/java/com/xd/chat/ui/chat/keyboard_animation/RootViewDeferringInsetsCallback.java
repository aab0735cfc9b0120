package com.xd.chat.ui.chat.keyboard_animation;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Set on the content root both as insets listener and as animation callback. The root is padded
 * by the persistent insets (system bars) and the deferred ones (keyboard). While a deferred-type
 * animation runs, the deferred insets are left out of the padding, so that the children can move
 * with the keyboard by translation; at its end the last insets are applied again in full.
 */
public class RootViewDeferringInsetsCallback extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {

    private final int persistentInsetTypes;
    private final int deferredInsetTypes;
    private View view;
    private WindowInsetsCompat lastWindowInsets;
    private boolean deferredInsets = false;

    public RootViewDeferringInsetsCallback(int persistentInsetTypes, int deferredInsetTypes) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.persistentInsetTypes = persistentInsetTypes;
        this.deferredInsetTypes = deferredInsetTypes;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        view = v;
        lastWindowInsets = windowInsets;
        int types = deferredInsets ? persistentInsetTypes : persistentInsetTypes | deferredInsetTypes;
        Insets insets = windowInsets.getInsets(types);
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // The root has taken the insets as padding, so its children get none.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onPrepare(WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & deferredInsetTypes) != 0) {
            deferredInsets = true;
        }
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimationCompat animation) {
        if (deferredInsets && (animation.getTypeMask() & deferredInsetTypes) != 0) {
            deferredInsets = false;
            if (lastWindowInsets != null && view != null) {
                ViewCompat.dispatchApplyWindowInsets(view, lastWindowInsets);
            }
        }
    }
}
