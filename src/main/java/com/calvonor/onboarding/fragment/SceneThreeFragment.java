/*
 * Third onboarding scene. Its bg3 background follows the swipe offset, and it clears the shared
 * logo only when centred, leaving the logo alone during enter and exit.
 */
package com.calvonor.onboarding.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.databinding.FragmentSceneThreeBinding;

public class SceneThreeFragment extends BaseSceneFragment {

    /**
     * Set in onCreateView; every callback reads it.
     */
    private FragmentSceneThreeBinding binding;

    /**
     * KEY_POSITION is read back by setRootPositionTag for the root view's tag.
     */
    public static SceneThreeFragment newInstance(int position) {
        SceneThreeFragment fragment = new SceneThreeFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager attaches the view itself, so attachToRoot is false.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_scene_three, container, false);
        setRootPositionTag(binding.root);
        return binding.getRoot();
    }

    @Override
    public void enterScene(ImageView sharedElement, float positionOffset) {
        // Alpha is 1 - offset; for example, offset 0.8 gives 0.2, nearly hidden.
        binding.bg3.setAlpha(1 - positionOffset);
    }

    @Override
    public void centerScene(ImageView sharedElement) {
        // The logo is shown on the first scene only.
        sharedElement.setAlpha(0f);
        binding.bg3.setAlpha(1f);
    }

    @Override
    public void exitScene(ImageView sharedElement, float positionOffset) {
        // Alpha is 1 + offset, so offset -0.5 gives 0.5.
        binding.bg3.setAlpha(1 + positionOffset);
    }

    /**
     * Nothing is reset; the background keeps its last alpha.
     */
    @Override
    public void notInScene() {

    }
}
