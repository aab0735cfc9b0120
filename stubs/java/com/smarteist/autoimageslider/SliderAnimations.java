// Stand-in for autoimageslider's SliderAnimations (no served artifact): the constant the app names.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
