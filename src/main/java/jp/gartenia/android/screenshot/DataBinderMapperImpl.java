/*
 * Data-binding mapper whose own lookup tables are empty, so it never supplies a binding, a layout
 * ID or a BR name. Through collectDependencies it lists two other mappers, one from the base
 * adapters library and one from the filepicker package.
 */
package jp.gartenia.android.screenshot;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Empty, so get() returns its default of 0 and the "view must have a tag" check never fires.
   */
  private static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

  /**
   * No BR ids and no binding layout tags either, so both lookups below find nothing.
   */
  private static final SparseArray<String> brKeys = new SparseArray<>(0);
  private static final HashMap<String, Integer> layoutIds = new HashMap<>(0);
 
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 matches the two dependency mappers listed below.
    ArrayList<DataBinderMapper> result = new ArrayList<>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new ir.androidexception.filepicker.DataBinderMapperImpl());
    return result;
  }
 
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent comp, View view, int layoutId) {
    // A missing key gives 0, so the method falls through to null, meaning this mapper has no
    // binding for the layout.
    int localizedLayoutId = tagRequiredIds.get(layoutId);
    if (localizedLayoutId > 0) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
    }
    return null;
  }
 
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent comp, View[] views, int layoutId) {
    // An empty or null array returns before views[0] is read.
    if ((views == null) || (views.length == 0)) {
        return null;
    }
    View view = views[0];
    int localizedLayoutId = tagRequiredIds.get(layoutId);
    if (localizedLayoutId > 0) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The map is empty, so every tag, like a null tag, gives 0, which is no valid layout ID.
    Integer layoutId = layoutIds.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a missing key, and brKeys has none.
    return brKeys.get(localId);
  }
}
