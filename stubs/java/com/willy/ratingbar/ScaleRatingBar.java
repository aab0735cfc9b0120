// Stand-in for willy's ScaleRatingBar (no served artifact): Android's RatingBar, whose getRating()
// returns the stars the user set.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
