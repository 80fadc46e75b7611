/*
 * Binds the fragment_scene_four layout's root RelativeLayout and its bg4 ImageView to typed
 * fields. Every entry point ends in the constructor: the inflate methods inflate the layout with
 * or without a parent, and bind checks the root's layout tag first. The constructor collects the
 * views into slots, clears the root tag and marks the binding dirty. The next executeBindings only
 * takes and clears the dirty flags under the object's lock, because there are no variables or
 * observed fields to apply.
 */
package com.valvator.applications.chronometer.databinding;

import android.databinding.ViewDataBinding;

import com.valvator.applications.chronometer.R;

/**
 * Binding for R.layout.fragment_scene_four that declares no variables, so it only exposes the
 * tagged views as fields and never writes to them.
 */
public class FragmentSceneFourBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps each view id to its slot in the array that mapBindings fills; only bg4 is listed, so
     * the array needs the root's slot and one more.
     */
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 0 is the root; the background takes slot 1, which the constructor reads.
        sViewsWithIds.put(R.id.bg4, 1);

    }

    // views
    public final android.widget.ImageView bg4;

    public final android.widget.RelativeLayout root; 

    /**
     * Starts at -1 so every bit is set and the binding counts as pending before the constructor
     * resets it to a single bit.
     */
    private long mDirtyFlags = -1;

    public FragmentSceneFourBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The 0 is the count of observed local fields, which is why onFieldChange has nothing to
        // react to.
        super(bindingComponent, root, 0);

        // Two slots: the root and the background.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);

        // These indexes must agree with sViewsWithIds; changing one without the other would cast
        // the wrong view or get null.
        this.bg4 = (android.widget.ImageView) bindings[1];
        this.root = (android.widget.RelativeLayout) bindings[0];
        // Clears the layout tag from the root; bind checks that tag, so this view cannot be passed
        // to bind a second time.
        this.root.setTag(null);
        // Attaches this binding to the root view so it can be looked up from that view later.
        setRootTag(root);
        // Leaves a rebind pending from the start, so the first executeBindings run has a flag to
        // clear.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit is enough: with no variables, the only thing that can be dirty is the
                // whole binding.
                mDirtyFlags = 0x1L;
        }
        // Asks the base class to schedule executeBindings; the flag set above is what that run
        // clears.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Read under the same lock that invalidateAll and executeBindings write under, so the
        // 64-bit flag is never seen half updated.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist on this layout, so every id is refused.
        boolean variableSet = false;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, no change can call for a rebind, so this always reports false.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The method's only effect is clearing mDirtyFlags under the lock, after which
        // hasPendingBindings reports false until the next invalidateAll.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * Uses the default binding component; the four-argument overload does the work.
     */
    public static FragmentSceneFourBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentSceneFourBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates fragment_scene_four into root, attaching it only if
        // attachToRoot is true, and builds the binding from the result.
        return android.databinding.DataBindingUtil.<FragmentSceneFourBinding>inflate(inflater, R.layout.fragment_scene_four, root, attachToRoot, bindingComponent);
    }
    public static FragmentSceneFourBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentSceneFourBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, then goes through bind so the tag check
        // applies.
        return bind(inflater.inflate(R.layout.fragment_scene_four, null, false), bindingComponent);
    }
    public static FragmentSceneFourBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentSceneFourBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Only views inflated from fragment_scene_four carry this tag; any other view is refused.
        if (!"layout/fragment_scene_four_0".equals(view.getTag())) {
            // The message carries the tag that was found, printed as "null" when the view has
            // none.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentSceneFourBinding(bindingComponent, view);
    }


}
