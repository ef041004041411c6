package com.syreno.guessmovie.customview;

import android.content.Context;
import android.widget.ImageView;

/**
 * Puts a drawable on an image view.
 */
public class SetImage {

    public SetImage(ImageView imageView, int resId, Context context) {
        imageView.setImageDrawable(context.getResources().getDrawable(resId));
    }
}
