/*
 * Holds typed references to the views of the fragment_scene_five layout, for use through the
 * Android data binding library. Every reference is resolved once in the constructor from a single
 * pass over the view tree. The static factories either inflate that layout or wrap a view that is
 * already inflated, and bind checks the root's tag before anything is constructed. The layout
 * declares no variables and no observed fields, so setVariable and onFieldChange accept nothing,
 * and executeBindings only clears the dirty flag that invalidateAll sets.
 */
package com.valvator.applications.chronometer.databinding;

import android.databinding.ViewDataBinding;

import com.valvator.applications.chronometer.R;

public class FragmentSceneFiveBinding extends ViewDataBinding {

    /**
     * The layout pulls in no other layouts, so there is nothing to describe here.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps each view id to its slot in the array that mapBindings returns. Slot 0 is kept for the
     * root, which is why the numbering starts at 1 and the array size passed below is 11, covering
     * slots 0 to 10.
     */
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bg5, 1);

        sViewsWithIds.put(R.id.layout_a1, 2);

        sViewsWithIds.put(R.id.b_mov, 3);

        sViewsWithIds.put(R.id.b_he, 4);

        sViewsWithIds.put(R.id.layout_a2, 5);

        sViewsWithIds.put(R.id.b_fc, 6);

        sViewsWithIds.put(R.id.b_sf, 7);

        sViewsWithIds.put(R.id.layout_a3, 8);

        sViewsWithIds.put(R.id.b_al, 9);

        sViewsWithIds.put(R.id.b_mo, 10);

    }

    // views
    public final android.widget.ImageButton bAl;

    public final android.widget.ImageButton bFc;

    public final android.widget.ImageButton bHe;

    public final android.widget.ImageButton bMo;

    public final android.widget.ImageButton bMov;

    public final android.widget.ImageButton bSf;

    public final android.widget.ImageView bg5;

    public final android.widget.LinearLayout layoutA1;

    public final android.widget.LinearLayout layoutA2;

    public final android.widget.LinearLayout layoutA3;

    public final android.widget.RelativeLayout root; 

    /**
     * All bits are set at first, so the binding counts as pending; the constructor's call to
     * invalidateAll narrows this to 1 and executeBindings clears it to 0.
     */
    private long mDirtyFlags = -1;

    public FragmentSceneFiveBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The final 0 is the number of observed local fields, which agrees with onFieldChange
        // always returning false.
        super(bindingComponent, root, 0);

        // One walk of the tree fills the array: the root goes in slot 0 and each view whose id
        // appears in sViewsWithIds goes in its mapped slot.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);

        this.bAl = (android.widget.ImageButton) bindings[9];
        this.bFc = (android.widget.ImageButton) bindings[6];
        this.bHe = (android.widget.ImageButton) bindings[4];
        this.bMo = (android.widget.ImageButton) bindings[10];
        this.bMov = (android.widget.ImageButton) bindings[3];
        this.bSf = (android.widget.ImageButton) bindings[7];
        this.bg5 = (android.widget.ImageView) bindings[1];
        this.layoutA1 = (android.widget.LinearLayout) bindings[2];
        this.layoutA2 = (android.widget.LinearLayout) bindings[5];
        this.layoutA3 = (android.widget.LinearLayout) bindings[8];
        this.root = (android.widget.RelativeLayout) bindings[0];
        // The layout tag checked in bind is cleared from the root, and setRootTag then attaches
        // this binding to the root so it can be looked up from the view later.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Writes to the flag happen under this object's lock, the same lock
                // executeBindings holds while it reads and clears the flag.
                mDirtyFlags = 0x1L;
        }
        // requestRebind schedules executeBindings to run later instead of running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so every id is turned down with false.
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
            // Copying and clearing the flag under one lock means a flag set after this point
            // survives and leads to another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    public static FragmentSceneFiveBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // The overloads that take no component use DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentSceneFiveBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<FragmentSceneFiveBinding>inflate(inflater, R.layout.fragment_scene_five, root, attachToRoot, bindingComponent);
    }
    public static FragmentSceneFiveBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentSceneFiveBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflated with no parent, so the root gets no layout parameters from a container.
        return bind(inflater.inflate(R.layout.fragment_scene_five, null, false), bindingComponent);
    }
    public static FragmentSceneFiveBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentSceneFiveBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Only a root tagged "layout/fragment_scene_five_0" passes; any other view, including the
        // root of a different layout, fails here with a RuntimeException.
        if (!"layout/fragment_scene_five_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentSceneFiveBinding(bindingComponent, view);
    }


}
