/*
 * Lets the data-binding library build the binding for an inflated layout. getDataBinder turns a
 * layout resource id into a local number, checks the root view's tag and constructs the matching
 * binding class; getLayoutId maps a tag back to its resource id. The three layouts and their tag
 * strings appear in both methods and must stay in step.
 */
package com.norvevik.leui;

import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.norvevik.leui.databinding.ActivityDeviceBindingImpl;
import com.norvevik.leui.databinding.ActivityLeScanBindingImpl;
import com.norvevik.leui.databinding.ActivityTtcOadBindingImpl;
import java.util.ArrayList;
import java.util.List;

/** Maps this app's binding layouts to their generated *BindingImpl classes (normally generated too). */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYDEVICE = 1;
  private static final int LAYOUT_ACTIVITYLESCAN = 2;
  private static final int LAYOUT_ACTIVITYTTCOAD = 3;
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_device, LAYOUT_ACTIVITYDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_le_scan, LAYOUT_ACTIVITYLESCAN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_ttc_oad, LAYOUT_ACTIVITYTTCOAD);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get gives 0 for an unknown key, and the local numbers start at 1, so 0 means
    // the layout is not handled and null is returned.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      // A missing tag, or one for a different layout, throws rather than binding the views
      // wrongly.
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case LAYOUT_ACTIVITYDEVICE:
          if ("layout/activity_device_0".equals(tag)) {
            return new ActivityDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_device is invalid. Received: " + tag);
        case LAYOUT_ACTIVITYLESCAN:
          if ("layout/activity_le_scan_0".equals(tag)) {
            return new ActivityLeScanBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_le_scan is invalid. Received: " + tag);
        case LAYOUT_ACTIVITYTTCOAD:
          if ("layout/activity_ttc_oad_0".equals(tag)) {
            return new ActivityTtcOadBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_ttc_oad is invalid. Received: " + tag);
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Only single-root layouts are mapped here, so the multi-view form always returns null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // 0 means no layout, for a null tag just as for an unknown one.
    if (tag == null) return 0;
    switch (tag) {
      case "layout/activity_device_0": return R.layout.activity_device;
      case "layout/activity_le_scan_0": return R.layout.activity_le_scan;
      case "layout/activity_ttc_oad_0": return R.layout.activity_ttc_oad;
      default: return 0;
    }
  }

  @Override
  public String convertBrIdToString(int localId) {
    switch (localId) {
      case BR._all: return "_all";
      case BR.vm: return "vm";
      // An id outside BR gives null.
      default: return null;
    }
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // No other modules' mappers are chained.
    return new ArrayList<>(0);
  }
}
