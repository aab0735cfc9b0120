// Stand-in for autoimageslider's IndicatorAnimationType (no served artifact): the constant the app
// names.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    THIN_WORM
}
