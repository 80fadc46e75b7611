/*
 * First onboarding scene, the only one that shows the shared logo. The logo and the bg1 background
 * fade together: in as the scene enters, fully shown in the centre, out as it leaves. The other
 * scenes set the logo's alpha to 0 when centred.
 */
package com.calvonor.onboarding.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.databinding.FragmentSceneOneBinding;

public class SceneOneFragment extends BaseSceneFragment {

    /**
     * Set in onCreateView; the scene callbacks assume the view exists.
     */
    private FragmentSceneOneBinding binding;

    /**
     * Stores the page position in the arguments, where setRootPositionTag reads it.
     */
    public static SceneOneFragment newInstance(int position) {
        SceneOneFragment fragment = new SceneOneFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager attaches the returned view, hence false.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_scene_one, container, false);
        setRootPositionTag(binding.root);
        return binding.getRoot();
    }

    @Override
    public void enterScene(ImageView sharedElement, float positionOffset) {
        // The logo belongs to the first scene: it fades in as the scene comes back.
        sharedElement.setAlpha(1 - positionOffset);
        // Same curve as the logo, so both fade as one; offset 0.4 gives 0.6 for each.
        binding.bg1.setAlpha(1 - positionOffset);
    }

    @Override
    public void centerScene(ImageView sharedElement) {
        sharedElement.setAlpha(1f);
        binding.bg1.setAlpha(1f);
    }

    @Override
    public void exitScene(ImageView sharedElement, float positionOffset) {
        // Both the logo and the background fade out as the first scene leaves.
        sharedElement.setAlpha(1 + positionOffset);
        // Offset -0.3 leaves both at 0.7, and -1 hides both.
        binding.bg1.setAlpha(1 + positionOffset);
    }

    /**
     * The logo keeps whatever alpha the neighbouring scene last set.
     */
    @Override
    public void notInScene() {

    }
}
