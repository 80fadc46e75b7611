/*
 * Shows the fifth onboarding scene: the layout is inflated through its generated binding, the root
 * is tagged with the scene position by the base class, and while the pager scrolls away the
 * background image fades. The enter, center and not-in-scene hooks do nothing for this scene.
 */
package com.calvonor.onboarding.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.databinding.FragmentSceneFiveBinding;

public class SceneFiveFragment extends BaseSceneFragment {

    private FragmentSceneFiveBinding binding;

    public static SceneFiveFragment newInstance(int position) {
        SceneFiveFragment fragment = new SceneFiveFragment();
        Bundle args = new Bundle();
        // Keeping the position in the arguments bundle lets the framework restore it when it
        // re-creates the fragment.
        args.putInt("KEY_POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_scene_five, container, false);
        setRootPositionTag(binding.root);
        return binding.getRoot();
    }

    @Override
    public void enterScene(ImageView sharedElement, float positionOffset) {

    }

    public void myFancyMethod(View v) {
        Log.d("etetete", "etetete");
    }

    @Override
    public void centerScene(ImageView sharedElement) {

    }

    @Override
    public void exitScene(ImageView sharedElement, float positionOffset) {
        // Alpha is 1 plus the offset, so an offset of -0.25 gives 0.75 and -1 makes the image
        // fully transparent.
        binding.bg5.setAlpha(1 + positionOffset);
    }

    @Override
    public void notInScene() {

    }
}
