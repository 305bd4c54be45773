/*
 * Binding for the activity_le_scan layout that gives callers its RecyclerView device list and its
 * SwipeRefreshLayout. The inflate overloads all reach ViewDataBinding.inflateInternal with
 * R.layout.activity_le_scan. The bind overloads attach the binding to an already-inflated view.
 * Overloads without a component use DataBindingUtil.getDefaultComponent().
 */
package com.norvevik.leui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvevik.leui.R;

public abstract class ActivityLeScanBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView deviceListView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  /**
   * Subclasses must pass the list view first and the refresh layout second, whatever slots they
   * were found in.
   */
  protected ActivityLeScanBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView deviceListView, SwipeRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.deviceListView = deviceListView;
    this.refreshLayout = refreshLayout;
  }

  @NonNull
  public static ActivityLeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with the default component so inflation logic lives in one overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityLeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the new hierarchy becomes a child of root; with false root only
    // shapes its layout parameters.
    return ViewDataBinding.<ActivityLeScanBinding>inflateInternal(inflater, R.layout.activity_le_scan, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLeScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityLeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached: null root and false mean no parent and no parent layout parameters.
    return ViewDataBinding.<ActivityLeScanBinding>inflateInternal(inflater, R.layout.activity_le_scan, null, false, component);
  }

  public static ActivityLeScanBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLeScanBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast narrows the base ViewDataBinding returned by the inherited static bind.
    return (ActivityLeScanBinding)bind(component, view, R.layout.activity_le_scan);
  }
}
