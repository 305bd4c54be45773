/*
 * Binding for the activity_device layout that hands callers its AnimTips view and its FrameLayout
 * as final fields. Every inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.activity_device. The bind overloads wrap a view that already exists instead. Overloads
 * without a component argument pass DataBindingUtil.getDefaultComponent().
 */
package com.norvevik.leui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvevik.leui.R;
import com.norvevik.leui.widget.AnimTips;

public abstract class ActivityDeviceBinding extends ViewDataBinding {
  @NonNull
  public final AnimTips animTipsView;

  @NonNull
  public final FrameLayout frameContent;

  /**
   * A concrete subclass locates both views in the inflated hierarchy and passes them here; the
   * local field count goes straight to ViewDataBinding.
   */
  protected ActivityDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AnimTips animTipsView, FrameLayout frameContent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.animTipsView = animTipsView;
    this.frameContent = frameContent;
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component so both public paths share one inflation call.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated layout is added to root; otherwise root only supplies
    // layout parameters.
    return ViewDataBinding.<ActivityDeviceBinding>inflateInternal(inflater, R.layout.activity_device, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null root and false inflate the layout detached, with no parent layout parameters applied.
    return ViewDataBinding.<ActivityDeviceBinding>inflateInternal(inflater, R.layout.activity_device, null, false, component);
  }

  public static ActivityDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityDeviceBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because ViewDataBinding's bind returns the base binding type.
    return (ActivityDeviceBinding)bind(component, view, R.layout.activity_device);
  }
}
