/*
 * Maps layout resource ids and view tag strings to this app's generated binding classes. A caller
 * can turn a tag into a layout id with getLayoutId, then pass that id with the root view to
 * getDataBinder, which builds the matching binding through its static bind. Unknown tags give 0
 * and unknown ids give null. convertBrIdToString looks names up by index in a fixed table.
 */
package android.databinding;

import android.view.View;

import com.valvator.applications.chronometer.databinding.FragmentSceneFiveBinding;
import com.valvator.applications.chronometer.databinding.FragmentSceneFourBinding;
import com.valvator.applications.chronometer.databinding.FragmentSceneOneBinding;
import com.valvator.applications.chronometer.databinding.FragmentSceneThreeBinding;
import com.valvator.applications.chronometer.databinding.FragmentSceneTwoBinding;
import com.valvator.applications.chronometer.databinding.IntroBinding;

class DataBinderMapper {
  final static int TARGET_MIN_SDK = 19;
  
  public DataBinderMapper() {
  }
  
  /**
   * Each listed layout id hands the view and component to that layout's bind method; any other id,
   * including 0 from getLayoutId, skips every case and returns null.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    switch(layoutId) {
      case com.valvator.applications.chronometer.R.layout.fragment_scene_five:
        return FragmentSceneFiveBinding.bind(view, bindingComponent);
      case com.valvator.applications.chronometer.R.layout.fragment_scene_four:
        return FragmentSceneFourBinding.bind(view, bindingComponent);
      case com.valvator.applications.chronometer.R.layout.fragment_scene_one:
        return FragmentSceneOneBinding.bind(view, bindingComponent);
      case com.valvator.applications.chronometer.R.layout.fragment_scene_three:
        return FragmentSceneThreeBinding.bind(view, bindingComponent);
      case com.valvator.applications.chronometer.R.layout.fragment_scene_two:
        return FragmentSceneTwoBinding.bind(view, bindingComponent);
      case com.valvator.applications.chronometer.R.layout.intro:
        return IntroBinding.bind(view, bindingComponent);
    }
    return null;
  }

  /**
   * The array overload has no cases, so every layout id gets null here.
   */
  ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
      int layoutId) {
    return null;
  }

  /**
   * A null tag returns 0 before hashing. The hash switch only picks a candidate: equals must still
   * confirm the tag, because different strings can share a hash code, and a mismatch breaks out to
   * 0. For example, "layout/intro_0" yields R.layout.intro, while "layout/intro_1" yields 0.
   */
  int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    final int code = tag.hashCode();
    switch(code) {
      case 256759282: {
        if(tag.equals("layout/fragment_scene_three_0")) {
          return com.valvator.applications.chronometer.R.layout.fragment_scene_three;
        }
        break;
      }
      case 482965882: {
        if(tag.equals("layout/fragment_scene_one_0")) {
          return com.valvator.applications.chronometer.R.layout.fragment_scene_one;
        }
        break;
      }
      case 487861216: {
        if(tag.equals("layout/fragment_scene_two_0")) {
          return com.valvator.applications.chronometer.R.layout.fragment_scene_two;
        }
        break;
      }
      case 922547512: {
        if(tag.equals("layout/intro_0")) {
          return com.valvator.applications.chronometer.R.layout.intro;
        }
        break;
      }
      case 1825274208: {
        if(tag.equals("layout/fragment_scene_five_0")) {
          return com.valvator.applications.chronometer.R.layout.fragment_scene_five;
        }
        break;
      }
      case 1830798036: {
        if(tag.equals("layout/fragment_scene_four_0")) {
          return com.valvator.applications.chronometer.R.layout.fragment_scene_four;
        }
        break;
      }
    }
    return 0;
  }

  String convertBrIdToString(int localId) {
    // The bounds check keeps the index inside sKeys; with its single entry, only 0 passes and
    // returns "_all", while -1 or 1 return null.
    if (localId < 0 || localId >= InnerBrLookup.sKeys.length) {
      return null;
    }
    String tmpVal = InnerBrLookup.sKeys[localId];
    return tmpVal;
  }

  private static class InnerBrLookup {
    static String[] sKeys = new String[]{
      "_all"};
  }
}
