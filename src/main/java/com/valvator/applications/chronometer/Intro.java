/*
 * First-run introduction made of a scene pager and a text pager with a page indicator, under one
 * touch layer that feeds every gesture to the scene pager. The page transformer calls each scene's
 * animation hooks with its swipe position and the shared logo, and the page listener moves the
 * text pager along. The scenes array, filled as the adapter instantiates pages, lets the
 * transformer find a scene from its page. The start and demo buttons launch the next activity and
 * finish this one.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calvonor.onboarding.adapter.TextPagerAdapter;
import com.calvonor.onboarding.fragment.BaseSceneFragment;
import com.calvonor.onboarding.fragment.SceneFiveFragment;
import com.calvonor.onboarding.fragment.SceneFourFragment;
import com.calvonor.onboarding.fragment.SceneOneFragment;
import com.calvonor.onboarding.fragment.SceneThreeFragment;
import com.calvonor.onboarding.fragment.SceneTwoFragment;
import com.valvator.applications.chronometer.databinding.IntroBinding;

/**
 * First-run introduction, shown while no watch is paired: five swipeable scenes with their text
 * below. Start goes on to pair a watch; demo goes on to the app without one.
 */
public class Intro extends FragmentActivity implements View.OnClickListener
{
    private IntroBinding binding;
    /**
     * Indexed by page position and filled by SceneAdapter.instantiateItem; the transformer reads
     * it through each page's position tag.
     */
    private final BaseSceneFragment[] scenes = new BaseSceneFragment[5];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Settings.applyTheme(this);

        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.intro);

        binding.tutorialPager.setAdapter(new SceneAdapter(getSupportFragmentManager()));
        // reverseDrawingOrder is false, so pages draw in their normal order.
        binding.tutorialPager.setPageTransformer(false, new ViewPager.PageTransformer()
        {
            @Override
            public void transformPage(View page, float position)
            {
                // Each scene tags its root with its position (BaseSceneFragment.setRootPositionTag).
                BaseSceneFragment scene = scenes[(Integer) page.getTag()];
                // position is the page's offset from the centre in page widths. -1 or less and 1
                // or more are off screen, 0 is settled, -0.3 is leaving to the left, and 0.3 is
                // coming in from the right.
                if (position <= -1 || position >= 1)
                {
                    scene.notInScene();
                }
                else if (position == 0)
                {
                    scene.centerScene(binding.logo);
                }
                else if (position < 0)
                {
                    scene.exitScene(binding.logo, position);
                }
                else
                {
                    scene.enterScene(binding.logo, position);
                }
            }
        });
        binding.tutorialPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The text pager follows page selections only, so the text moves once a page is
                // selected rather than while the scenes are dragged.
                binding.textPager.setCurrentItem(position);
            }
        });

        binding.textPager.setAdapter(new TextPagerAdapter());
        // The indicator is bound to the scene pager, the one that receives the touches.
        binding.indicator.setViewPager(binding.tutorialPager);

        // The layer over both pagers hands every touch to the scene pager, so a swipe anywhere
        // (the text included) moves the scenes, and the text follows.
        binding.touchInterceptorLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The scene pager's result becomes the layer's result, so the layer consumes
                // whatever the pager handles.
                return binding.tutorialPager.onTouchEvent(event);
            }
        });

        binding.start.setOnClickListener(this);
        binding.demo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.start)
        {
            // finish removes the intro from the back stack, so Back from pairing doesn't come
            // here.
            startActivity(new Intent(this, ActivityPairing.class));
            finish();
        }
        else if (v.getId() == R.id.demo)
        {
            // skipNextPair makes launchAppropriateActivity open the setup wizard without a watch.
            ChronometerApplication.skipNextPair = true;
            ChronometerApplication.launchAppropriateActivity(this);
            // Finished as with start, so the intro is not left behind the demo.
            finish();
        }
    }

    /**
     * Builds the five scene fragments and records each instance in scenes as the pager
     * instantiates it.
     */
    private class SceneAdapter extends FragmentPagerAdapter
    {
        SceneAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // The page count is tied to the array length, so adding a scene means growing the
            // array and adding a case below.
            return scenes.length;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each scene gets its own position, which it uses to tag its root view; positions 4
            // and above all fall to the fifth scene.
            switch (position)
            {
                case 0: return SceneOneFragment.newInstance(position);
                case 1: return SceneTwoFragment.newInstance(position);
                case 2: return SceneThreeFragment.newInstance(position);
                case 3: return SceneFourFragment.newInstance(position);
                default: return SceneFiveFragment.newInstance(position);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Also called for scenes the fragment manager kept, so the array always holds the
            // scene that is really shown.
            BaseSceneFragment scene = (BaseSceneFragment) super.instantiateItem(container, position);
            scenes[position] = scene;
            return scene;
        }
    }
}
