/*
 * Base type for the onboarding pager's scenes. The pager finds a page's scene through the position
 * tag on its root view, then calls enterScene, centerScene, exitScene or notInScene as the page
 * moves. It passes the same logo view to every scene, so each scene sets the logo's alpha for its
 * own stretch of the swipe.
 */
package com.calvonor.onboarding.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

/**
 * One scene of the onboarding pager. The pager tells each scene where it is while the user swipes:
 * coming in, in the centre, going out, or out of sight, and hands it the logo that the scenes
 * share.
 */
public abstract class BaseSceneFragment extends Fragment {

    /**
     * Tags the scene's root view with its page position (the "KEY_POSITION" argument), so that the
     * pager's page transformer can tell which scene a page view belongs to.
     */
    protected void setRootPositionTag(View root) {
        // Fails if the fragment has no arguments, so create scenes through their newInstance
        // factories, which set KEY_POSITION.
        root.setTag(getArguments().getInt("KEY_POSITION"));
    }

    /**
     * The scene is coming in; positionOffset runs from 1 (just out of sight) down to 0 (centred).
     */
    public abstract void enterScene(ImageView sharedElement, float positionOffset);

    /**
     * The scene fills the page; both offsets have reached 0.
     */
    public abstract void centerScene(ImageView sharedElement);

    /**
     * The scene is going out; positionOffset runs from 0 (centred) down to -1 (out of sight).
     */
    public abstract void exitScene(ImageView sharedElement, float positionOffset);

    /**
     * The page is out of view; scenes may leave their views as they are.
     */
    public abstract void notInScene();
}
