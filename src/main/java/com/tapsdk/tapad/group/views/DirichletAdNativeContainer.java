package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container an app lays a native feed ad out in, so the network can watch it and add its logo.
 */
public class DirichletAdNativeContainer extends FrameLayout {
    public DirichletAdNativeContainer(Context context) {
        super(context);
    }

    public DirichletAdNativeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
