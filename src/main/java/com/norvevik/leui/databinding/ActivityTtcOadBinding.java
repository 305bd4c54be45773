/*
 * Binding for the activity_ttc_oad layout that holds seven views as final fields: tips animation,
 * reset and start buttons, reset-command input, file picker image, log view and progress bar. It
 * also keeps a TTCOADViewModel in mVm, which is marked @Bindable. Assigning the model is left to
 * subclasses through setVm, and getVm reads it back. Every inflate overload reaches
 * ViewDataBinding.inflateInternal with R.layout.activity_ttc_oad. The bind overloads wrap an
 * existing view. Overloads without a component use DataBindingUtil.getDefaultComponent().
 */
package com.norvevik.leui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvevik.leui.R;
import com.norvevik.leui.TTCOADViewModel;
import com.norvevik.leui.widget.AnimTips;
import com.norvevik.leui.widget.LogView;

public abstract class ActivityTtcOadBinding extends ViewDataBinding {
  @NonNull
  public final AnimTips animTipsView;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final EditText edtResetCMD;

  @NonNull
  public final ImageView ivSelectFile;

  @NonNull
  public final LogView logView;

  @NonNull
  public final ProgressBar progressBar;

  @Bindable
  protected TTCOADViewModel mVm;

  /**
   * The view arguments must come in the order of the fields they fill, since each is assigned by
   * position.
   */
  protected ActivityTtcOadBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AnimTips animTipsView, Button btnReset, Button btnStart, EditText edtResetCMD,
      ImageView ivSelectFile, LogView logView, ProgressBar progressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.animTipsView = animTipsView;
    this.btnReset = btnReset;
    this.btnStart = btnStart;
    this.edtResetCMD = edtResetCMD;
    this.ivSelectFile = ivSelectFile;
    this.logView = logView;
    this.progressBar = progressBar;
  }

  /**
   * Left abstract so the concrete binding can store the model and schedule the expressions that
   * depend on it.
   */
  public abstract void setVm(@Nullable TTCOADViewModel vm);

  @Nullable
  public TTCOADViewModel getVm() {
    // Returns null until a setVm implementation stores a model.
    return mVm;
  }

  @NonNull
  public static ActivityTtcOadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component so this overload and the component overload share one inflation
    // path.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityTtcOadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the inflated layout to root; false uses root only for layout
    // parameters.
    return ViewDataBinding.<ActivityTtcOadBinding>inflateInternal(inflater, R.layout.activity_ttc_oad, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityTtcOadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityTtcOadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so no parent layout parameters apply.
    return ViewDataBinding.<ActivityTtcOadBinding>inflateInternal(inflater, R.layout.activity_ttc_oad, null, false, component);
  }

  public static ActivityTtcOadBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityTtcOadBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the base ViewDataBinding returned by the inherited static bind to this layout's type.
    return (ActivityTtcOadBinding)bind(component, view, R.layout.activity_ttc_oad);
  }
}
