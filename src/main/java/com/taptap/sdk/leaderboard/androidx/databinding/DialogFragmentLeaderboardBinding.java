/*
 * Holds the views of the leaderboard dialog layout: the root FrameLayout, the close view and the
 * frame the WebView goes into. inflate inflates the layout unattached, adds it to parent only when
 * asked, then binds it. bind looks both children up by id and casts the root and the container to
 * FrameLayout.
 */
package com.taptap.sdk.leaderboard.androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taptap.sdk.leaderboard.androidx.R;

/**
 * The view binding of layout dialog_fragment_leaderboard, written as view binding generates it.
 */
public final class DialogFragmentLeaderboardBinding {

    private final FrameLayout rootView;

    public final View leaderboardWebClose;

    public final FrameLayout webViewContainer;

    private DialogFragmentLeaderboardBinding(FrameLayout rootView, View leaderboardWebClose, FrameLayout webViewContainer) {
        this.rootView = rootView;
        this.leaderboardWebClose = leaderboardWebClose;
        this.webViewContainer = webViewContainer;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static DialogFragmentLeaderboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false and adding the view afterwards makes the returned
        // view the layout's own root rather than parent.
        View root = inflater.inflate(R.layout.dialog_fragment_leaderboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogFragmentLeaderboardBinding bind(View rootView) {
        return new DialogFragmentLeaderboardBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.leaderboard_web_close),
                (FrameLayout) rootView.findViewById(R.id.web_view_container));
    }
}
