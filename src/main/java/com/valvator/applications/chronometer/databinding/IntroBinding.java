/*
 * Gives typed access to the views of the intro layout: two ViewPagers, a circle page indicator, a
 * touch interceptor layout, two buttons and a logo image. The constructor resolves all of them in
 * one pass of mapBindings and then requests a first binding pass. The layout has no variables or
 * observed fields, so each binding pass only resets the dirty flag. Static inflate overloads
 * create the layout, while bind wraps an existing view after it checks the root's layout tag.
 */
package com.valvator.applications.chronometer.databinding;

import android.databinding.ViewDataBinding;

import com.valvator.applications.chronometer.R;

public class IntroBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to array slots 1 to 7; slot 0 is reserved for the root, so the array passed to
     * mapBindings below has 8 entries.
     */
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tutorial_pager, 1);

        sViewsWithIds.put(R.id.text_pager, 2);

        sViewsWithIds.put(R.id.indicator, 3);

        sViewsWithIds.put(R.id.touch_interceptor_layout, 4);

        sViewsWithIds.put(R.id.demo, 5);

        sViewsWithIds.put(R.id.start, 6);

        sViewsWithIds.put(R.id.logo, 7);

    }

    // views
    public final android.widget.Button demo;

    public final com.viewpagerindicator.CirclePageIndicator indicator;

    public final android.widget.ImageView logo;

    public final android.widget.RelativeLayout root;

    public final android.widget.Button start;

    public final android.support.v4.view.ViewPager textPager;

    public final android.widget.RelativeLayout touchInterceptorLayout;

    public final android.support.v4.view.ViewPager tutorialPager;

    /**
     * Starts with every bit set; invalidateAll in the constructor sets it to 1, and
     * executeBindings sets it to 0.
     */
    private long mDirtyFlags = -1;

    public IntroBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The 0 tells the base class that this binding observes no local fields.
        super(bindingComponent, root, 0);

        // A view missing from the inflated tree leaves its slot null, and the matching field below
        // stays null.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);

        this.demo = (android.widget.Button) bindings[5];
        this.indicator = (com.viewpagerindicator.CirclePageIndicator) bindings[3];
        this.logo = (android.widget.ImageView) bindings[7];
        this.root = (android.widget.RelativeLayout) bindings[0];
        // Clearing the layout tag first and then calling setRootTag leaves the root tagged with
        // this binding object, so it can be found from the view.
        this.root.setTag(null);
        this.start = (android.widget.Button) bindings[6];
        this.textPager = (android.support.v4.view.ViewPager) bindings[2];
        this.touchInterceptorLayout = (android.widget.RelativeLayout) bindings[4];
        this.tutorialPager = (android.support.v4.view.ViewPager) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Done under the lock so this write cannot interleave with the read and clear in
                // executeBindings.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the scheduled pass clears the flag.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable ids belong to this layout, so none is accepted.
        boolean variableSet = false;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Clearing under the lock means any invalidation arriving afterwards schedules a fresh
            // pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    public static IntroBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static IntroBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates R.layout.intro into root, attaching it when attachToRoot is
        // true, and returns the binding it creates.
        return android.databinding.DataBindingUtil.<IntroBinding>inflate(inflater, R.layout.intro, root, attachToRoot, bindingComponent);
    }
    public static IntroBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static IntroBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // No parent is given, so the returned root is detached and has no layout parameters.
        return bind(inflater.inflate(R.layout.intro, null, false), bindingComponent);
    }
    public static IntroBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static IntroBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // "layout/intro_0" is the tag that marks the root of this layout; any other tag, null
        // included, throws before construction.
        if (!"layout/intro_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new IntroBinding(bindingComponent, view);
    }


}
