/*
 * Binds the views of an OAD screen layout to a TTCOADViewModel. Eight LiveData values drive the
 * views' text, visibility, enabled state and progress, and the reset-command EditText writes its
 * text back into the model. setVm and invalidateAll set dirty bits and request a rebind. A
 * LiveData change arrives through onFieldChange, which sets the one bit for its slot.
 * executeBindings then takes and clears the bits under the object lock, re-reads only the model
 * values whose mask matches, re-registers their observers, and pushes the results into the views.
 */
package com.norvevik.leui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.norvevik.leui.R;
import com.norvevik.leui.TTCOADViewModel;

/**
 * Views passed to the super constructor become fields of the base binding. The remaining tagged
 * views are kept here as private boundView fields so that executeBindings can set them.
 */
public class ActivityTtcOadBindingImpl extends ActivityTtcOadBinding  {

    /**
     * Null means no included layouts are mapped, so this binding owns no child bindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the ids of views that have an id but no bound expression to their slots in the bindings
     * array, so mapBindings can place them.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 10 and 11 follow the tagged slots 0 to 9, which is why mapBindings is asked for 12
        // entries. These two views only reach the super constructor and get no setters in
        // executeBindings.
        sViewsWithIds.put(R.id.ivSelectFile, 10);
        sViewsWithIds.put(R.id.logView, 11);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout boundView0;
    /**
     * Together with boundView4 and boundView5, shows vm.filename, vm.time and vm.progressPercent
     * respectively.
     */
    @NonNull
    private final android.widget.TextView boundView2;
    @NonNull
    private final android.widget.TextView boundView4;
    @NonNull
    private final android.widget.TextView boundView5;
    /**
     * Its visibility follows vm.isContainsResetService: VISIBLE when the value is true, GONE
     * otherwise, which is always the opposite of btnStart.
     */
    @NonNull
    private final android.widget.LinearLayout boundView6;
    // Inverse Binding Event Handlers
    private InverseBindingListener resetCmdTextListener = new InverseBindingListener() {
        // Write-back half of the two-way binding. It copies the current text of edtResetCMD into
        // vm.resetCmd. It reads mVm at the moment of the change, so it follows a model set later
        // by setVm. When vm or resetCmd is null, the typed text is dropped and nothing is stored.
        @Override
        public void onChange() {
            // vm.resetCmd.getValue()
            String resetCmdGetValue = null;
            // current text of edtResetCMD
            String vmResetCmdTmp = TextViewBindingAdapter.getTextString(edtResetCMD);
            // vm.resetCmd != null
            boolean vmResetCmdJavaLangObjectNull = false;
            // vm
            TTCOADViewModel vm = mVm;
            // vm.resetCmd
            androidx.lifecycle.MutableLiveData<String> vmResetCmd = null;
            // vm != null
            boolean vmJavaLangObjectNull = false;



            vmJavaLangObjectNull = (vm) != (null);
            if (vmJavaLangObjectNull) {


                vmResetCmd = vm.getResetCmd();

                vmResetCmdJavaLangObjectNull = (vmResetCmd) != (null);
                if (vmResetCmdJavaLangObjectNull) {




                    // Storing the value fires the observer held in slot 1, which sets bit 0x2 and
                    // later feeds the same value back to edtResetCMD in executeBindings.
                    vmResetCmd.setValue(((String) (vmResetCmdTmp)));
                }
            }
        }
    };


    /**
     * mapBindings walks root and fills a 12-slot array. Indices 0 to 9 come from tagged views, and
     * 10 and 11 come from sViewsWithIds.
     */
    public ActivityTtcOadBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ActivityTtcOadBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 8 sizes the observer slots, matching ids 0 to 7 used by updateLiveDataRegistration
        // and onFieldChange.
        super(bindingComponent, root, 8
            , (com.norvevik.leui.widget.AnimTips) bindings[1]
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[9]
            , (android.widget.EditText) bindings[7]
            , (android.widget.ImageView) bindings[10]
            , (com.norvevik.leui.widget.LogView) bindings[11]
            , (android.widget.ProgressBar) bindings[3]
            );
        // mapBindings has already located these views by their tags. Clearing the tags leaves the
        // views without binding markers afterwards.
        this.animTipsView.setTag(null);
        this.btnReset.setTag(null);
        this.btnStart.setTag(null);
        this.edtResetCMD.setTag(null);
        this.boundView0 = (android.widget.LinearLayout) bindings[0];
        this.boundView0.setTag(null);
        this.boundView2 = (android.widget.TextView) bindings[2];
        this.boundView2.setTag(null);
        this.boundView4 = (android.widget.TextView) bindings[4];
        this.boundView4.setTag(null);
        this.boundView5 = (android.widget.TextView) bindings[5];
        this.boundView5.setTag(null);
        this.boundView6 = (android.widget.LinearLayout) bindings[6];
        this.boundView6.setTag(null);
        this.progressBar.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Replaces the all-ones starting flags with 0x200 and schedules the first executeBindings.
        // That first pass sets up every view and attaches the text watcher.
        invalidateAll();
    }

    /**
     * Assigns rather than ORs, because 0x200 is part of every mask tested in executeBindings. Any
     * other pending bit is therefore already covered.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending work while any bit is set. With sIncludes null, there are no child
        // bindings to ask.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only BR.vm. Any other id returns false and changes nothing, while a vm value of the
     * wrong type fails at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (com.norvevik.leui.BR.vm == variableId) {
            setVm((com.norvevik.leui.TTCOADViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x100 is in every mask, so the next pass re-reads all eight LiveData values from the new
     * model and moves each observer to it. A null vm leaves the views at their defaults: null
     * text, false flags and progress 0. This does not set 0x200, so the text watcher is not
     * attached again.
     */
    @Override
    public void setVm(@Nullable com.norvevik.leui.TTCOADViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(com.norvevik.leui.BR.vm);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot given to updateLiveDataRegistration, so cases 0 to 7 line up with
     * those calls in executeBindings. Returning true makes the base class request a rebind; an
     * unknown slot returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVmIsContainsResetService((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeVmResetCmd((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeVmFilename((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeVmIsProgramming((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onChangeVmProgressPercent((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeVmProgress((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 6 :
                return onChangeVmIsConnected((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 7 :
                return onChangeVmTime((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * Only a whole-object change (BR._all) marks the bit. The OR lets bits from several changes
     * accumulate until the next executeBindings. The seven handlers below follow the same pattern
     * with bits 0x2 through 0x80.
     */
    private boolean onChangeVmIsContainsResetService(androidx.lifecycle.MutableLiveData<java.lang.Boolean> VmIsContainsResetService, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmResetCmd(androidx.lifecycle.MutableLiveData<java.lang.String> VmResetCmd, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmFilename(androidx.lifecycle.LiveData<java.lang.String> VmFilename, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmIsProgramming(androidx.lifecycle.MutableLiveData<java.lang.Boolean> VmIsProgramming, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmProgressPercent(androidx.lifecycle.LiveData<java.lang.String> VmProgressPercent, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmProgress(androidx.lifecycle.MutableLiveData<java.lang.Integer> VmProgress, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmIsConnected(androidx.lifecycle.MutableLiveData<java.lang.Boolean> VmIsConnected, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmTime(androidx.lifecycle.LiveData<java.lang.String> VmTime, int fieldId) {
        if (fieldId == com.norvevik.leui.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    /**
     * Copies and clears the bits inside the lock. A change that arrives while views are being set
     * then marks fresh bits for a later pass instead of being lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what the views receive whenever vm, a LiveData, or its value is null.
        java.lang.String vmResetCmdGetValue = null;
        int vmIsContainsResetServiceViewVISIBLEViewGONE = 0;
        java.lang.Boolean vmIsContainsResetServiceGetValue = null;
        boolean vmIsConnectedGetValue = false;
        java.lang.String vmProgressPercentGetValue = null;
        boolean vmIsProgrammingGetValue = false;
        boolean notVmIsConnectedGetValue = false;
        androidx.lifecycle.MutableLiveData<java.lang.String> vmResetCmd = null;
        int vmIsContainsResetServiceViewGONEViewVISIBLE = 0;
        java.lang.String vmIsProgrammingBtnStartText = null;
        androidx.lifecycle.LiveData<java.lang.String> vmFilename = null;
        com.norvevik.leui.TTCOADViewModel vm = mVm;
        java.lang.String vmFilenameGetValue = null;
        boolean androidDatabindingSafeUnboxNotVmIsConnectedGetValue = false;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> vmIsProgramming = null;
        androidx.lifecycle.LiveData<java.lang.String> vmProgressPercent = null;
        int androidDatabindingSafeUnboxVmProgressGetValue = 0;
        java.lang.Integer vmProgressGetValue = null;
        java.lang.Boolean vmIsProgrammingGetValueBoxed = null;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> vmProgress = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> vmIsConnected = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> vmIsContainsResetService = null;
        java.lang.Boolean vmIsConnectedGetValueBoxed = null;
        boolean androidDatabindingSafeUnboxVmIsContainsResetServiceGetValue = false;
        java.lang.String vmTimeGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> vmTime = null;

        // Mask 0x301 is 0x200 | 0x100 | 0x1, so this block runs on invalidate-all, a new vm, or a
        // change of isContainsResetService. Every later block combines its own bit with the same
        // two bits.
        if ((dirtyFlags & 0x301L) != 0) {
            // read vm.isContainsResetService
            vmIsContainsResetService = null;
            // read vm.isContainsResetService.getValue()
            vmIsContainsResetServiceGetValue = null;
            if ((dirtyFlags & 0x301L) != 0) {
                if (vm != null) {
                    // read vm.isContainsResetService
                    vmIsContainsResetService = vm.isContainsResetService();
                }
            }

            // Ties observer slot 0 to the LiveData just read, replacing any earlier one. Passing
            // null when vm is absent drops the observation.
            updateLiveDataRegistration(0, vmIsContainsResetService);


            // safeUnbox turns a null value into false. A missing value therefore shows btnStart
            // and hides boundView6, and true does the reverse.
            if ((dirtyFlags & 0x301L) != 0) {
                if (vmIsContainsResetService != null) {
                    // read vm.isContainsResetService.getValue()
                    vmIsContainsResetServiceGetValue = vmIsContainsResetService.getValue();
                }
            }
            // read androidx.databinding.ViewDataBinding.safeUnbox(vm.isContainsResetService.getValue())
            androidDatabindingSafeUnboxVmIsContainsResetServiceGetValue = androidx.databinding.ViewDataBinding.safeUnbox(vmIsContainsResetServiceGetValue);
            if ((dirtyFlags & 0x301L) != 0) {
                if(androidDatabindingSafeUnboxVmIsContainsResetServiceGetValue) {
                        dirtyFlags |= 0x2000L;
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                        dirtyFlags |= 0x4000L;
                }
            }


            // read (androidx.databinding.ViewDataBinding.safeUnbox(vm.isContainsResetService.getValue())) ? View.VISIBLE : View.GONE
            vmIsContainsResetServiceViewVISIBLEViewGONE = ((androidDatabindingSafeUnboxVmIsContainsResetServiceGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // read (androidx.databinding.ViewDataBinding.safeUnbox(vm.isContainsResetService.getValue())) ? View.GONE : View.VISIBLE
            vmIsContainsResetServiceViewGONEViewVISIBLE = ((androidDatabindingSafeUnboxVmIsContainsResetServiceGetValue) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // Mask 0x302 covers vm.resetCmd in slot 1, the same object the inverse listener writes to.
        if ((dirtyFlags & 0x302L) != 0) {
            // read vm.resetCmd
            vmResetCmd = null;
            // read vm.resetCmd.getValue()
            vmResetCmdGetValue = null;
            if ((dirtyFlags & 0x302L) != 0) {
                if (vm != null) {
                    // read vm.resetCmd
                    vmResetCmd = vm.getResetCmd();
                }
            }

            updateLiveDataRegistration(1, vmResetCmd);


            if ((dirtyFlags & 0x302L) != 0) {
                if (vmResetCmd != null) {
                    // read vm.resetCmd.getValue()
                    vmResetCmdGetValue = vmResetCmd.getValue();
                }
            }
        }
        // Mask 0x304 covers vm.filename in slot 2. It is read-only LiveData, so only the model can
        // change it.
        if ((dirtyFlags & 0x304L) != 0) {
            // read vm.filename
            vmFilename = null;
            // read vm.filename.getValue()
            vmFilenameGetValue = null;
            if ((dirtyFlags & 0x304L) != 0) {
                if (vm != null) {
                    // read vm.filename
                    vmFilename = vm.getFilename();
                }
            }

            updateLiveDataRegistration(2, vmFilename);


            if ((dirtyFlags & 0x304L) != 0) {
                if (vmFilename != null) {
                    // read vm.filename.getValue()
                    vmFilenameGetValue = vmFilename.getValue();
                }
            }
        }
        // Mask 0x308 covers vm.isProgramming in slot 3, which selects the caption of btnStart.
        if ((dirtyFlags & 0x308L) != 0) {
            // read vm.isProgramming
            vmIsProgramming = null;
            // read vm.isProgramming.getValue()
            vmIsProgrammingGetValue = false;
            if ((dirtyFlags & 0x308L) != 0) {
                if (vm != null) {
                    // read vm.isProgramming
                    vmIsProgramming = vm.isProgramming();
                }
            }

            updateLiveDataRegistration(3, vmIsProgramming);


            if ((dirtyFlags & 0x308L) != 0) {
                if (vmIsProgramming != null) {
                    // read vm.isProgramming.getValue()
                    vmIsProgrammingGetValueBoxed = vmIsProgramming.getValue();
                }
                // A null Boolean leaves vmIsProgrammingGetValue at false.
                if (vmIsProgrammingGetValueBoxed != null) {
                    vmIsProgrammingGetValue = vmIsProgrammingGetValueBoxed.booleanValue();
                }

                if ((dirtyFlags & 0x308L) != 0) {
                    // True picks R.string.oad_stop, while false or null picks R.string.oad_start.
                    // The string is loaded through btnStart's resources.
                    if(vmIsProgrammingGetValue) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }


                // read vm.isProgramming.getValue() ? @string/oad_stop : @string/oad_start
                vmIsProgrammingBtnStartText = ((vmIsProgrammingGetValue) ? (btnStart.getResources().getString(R.string.oad_stop)) : (btnStart.getResources().getString(R.string.oad_start)));
            }
        }
        // Mask 0x310 covers vm.progressPercent in slot 4, shown as text in boundView5.
        if ((dirtyFlags & 0x310L) != 0) {
            // read vm.progressPercent
            vmProgressPercent = null;
            // read vm.progressPercent.getValue()
            vmProgressPercentGetValue = null;
            if ((dirtyFlags & 0x310L) != 0) {
                if (vm != null) {
                    // read vm.progressPercent
                    vmProgressPercent = vm.getProgressPercent();
                }
            }

            updateLiveDataRegistration(4, vmProgressPercent);


            if ((dirtyFlags & 0x310L) != 0) {
                if (vmProgressPercent != null) {
                    // read vm.progressPercent.getValue()
                    vmProgressPercentGetValue = vmProgressPercent.getValue();
                }
            }
        }
        // Mask 0x320 covers vm.progress in slot 5, which feeds progressBar.
        if ((dirtyFlags & 0x320L) != 0) {
            // read vm.progress
            vmProgress = null;
            // read androidx.databinding.ViewDataBinding.safeUnbox(vm.progress.getValue())
            androidDatabindingSafeUnboxVmProgressGetValue = 0;
            // read vm.progress.getValue()
            vmProgressGetValue = null;
            if ((dirtyFlags & 0x320L) != 0) {
                if (vm != null) {
                    // read vm.progress
                    vmProgress = vm.getProgress();
                }
            }

            updateLiveDataRegistration(5, vmProgress);


            // safeUnbox maps a null Integer to 0, so a missing value empties the bar.
            if ((dirtyFlags & 0x320L) != 0) {
                if (vmProgress != null) {
                    // read vm.progress.getValue()
                    vmProgressGetValue = vmProgress.getValue();
                }
                // read androidx.databinding.ViewDataBinding.safeUnbox(vm.progress.getValue())
                androidDatabindingSafeUnboxVmProgressGetValue = androidx.databinding.ViewDataBinding.safeUnbox(vmProgressGetValue);
            }
        }
        // Mask 0x340 covers vm.isConnected in slot 6, which drives both buttons and the tips view.
        if ((dirtyFlags & 0x340L) != 0) {
            // read vm.isConnected
            vmIsConnected = null;
            // read vm.isConnected.getValue()
            vmIsConnectedGetValue = false;
            // read !vm.isConnected.getValue()
            notVmIsConnectedGetValue = false;
            // read androidx.databinding.ViewDataBinding.safeUnbox(!vm.isConnected.getValue())
            androidDatabindingSafeUnboxNotVmIsConnectedGetValue = false;
            // read vm.isConnected.getValue()
            vmIsConnectedGetValueBoxed = null;
            if ((dirtyFlags & 0x340L) != 0) {
                if (vm != null) {
                    // read vm.isConnected
                    vmIsConnected = vm.isConnected();
                }
            }

            updateLiveDataRegistration(6, vmIsConnected);


            if ((dirtyFlags & 0x340L) != 0) {
                if (vmIsConnected != null) {
                    // read vm.isConnected.getValue()
                    vmIsConnectedGetValueBoxed = vmIsConnected.getValue();
                }
                // A null value counts as not connected. vmIsConnectedGetValue stays false, and the
                // negated flag becomes true.
                if (vmIsConnectedGetValueBoxed != null) {
                    vmIsConnectedGetValue = vmIsConnectedGetValueBoxed.booleanValue();
                }

                // read !vm.isConnected.getValue()
                notVmIsConnectedGetValue = !vmIsConnectedGetValue;
                // read androidx.databinding.ViewDataBinding.safeUnbox(!vm.isConnected.getValue())
                androidDatabindingSafeUnboxNotVmIsConnectedGetValue = androidx.databinding.ViewDataBinding.safeUnbox(notVmIsConnectedGetValue);
            }
        }
        // Mask 0x380 covers vm.time in slot 7, shown in boundView4.
        if ((dirtyFlags & 0x380L) != 0) {
            // read vm.time
            vmTime = null;
            // read vm.time.getValue()
            vmTimeGetValue = null;
            if ((dirtyFlags & 0x380L) != 0) {
                if (vm != null) {
                    // read vm.time
                    vmTime = vm.getTime();
                }
            }

            updateLiveDataRegistration(7, vmTime);


            if ((dirtyFlags & 0x380L) != 0) {
                if (vmTime != null) {
                    // read vm.time.getValue()
                    vmTimeGetValue = vmTime.getValue();
                }
            }
        }
        // Example: when isConnected is null or false, the tips view is made visible and both
        // buttons are disabled. When it is true, the tips are hidden and both buttons are enabled.
        if ((dirtyFlags & 0x340L) != 0) {

            com.norvevik.leui.widget.AnimTipsBindingAdapter.setVisible(this.animTipsView, androidDatabindingSafeUnboxNotVmIsConnectedGetValue);
            this.btnReset.setEnabled(vmIsConnectedGetValue);
            this.btnStart.setEnabled(vmIsConnectedGetValue);
        }
        // Both values come from the same unboxed flag, so exactly one of btnStart and boundView6
        // is visible after this step.
        if ((dirtyFlags & 0x301L) != 0) {

            this.btnStart.setVisibility(vmIsContainsResetServiceViewGONEViewVISIBLE);
            this.boundView6.setVisibility(vmIsContainsResetServiceViewVISIBLEViewGONE);
        }
        // btnStart is set by three separate blocks (enabled state, visibility and text), each
        // controlled by its own bit, so one change does not redo the others.
        if ((dirtyFlags & 0x308L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.btnStart, vmIsProgrammingBtnStartText);
        }
        // Forward half of the two-way path: the model value overwrites the EditText text.
        if ((dirtyFlags & 0x302L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.edtResetCMD, vmResetCmdGetValue);
        }
        // Runs only with bit 0x200, meaning after construction or invalidateAll. Null before, on
        // and after callbacks leave the inverse listener as the only code notified of edits.
        if ((dirtyFlags & 0x200L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.edtResetCMD, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, resetCmdTextListener);
        }
        // Filename text; null clears it.
        if ((dirtyFlags & 0x304L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.boundView2, vmFilenameGetValue);
        }
        // Time text; null clears it.
        if ((dirtyFlags & 0x380L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.boundView4, vmTimeGetValue);
        }
        // Percent text, set independently of the bar value below.
        if ((dirtyFlags & 0x310L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.boundView5, vmProgressPercentGetValue);
        }
        // Applies the unboxed progress, which is 0 when the model or its value is missing.
        if ((dirtyFlags & 0x320L) != 0) {

            this.progressBar.setProgress(androidDatabindingSafeUnboxVmProgressGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.isContainsResetService
        flag 1 (0x2L): vm.resetCmd
        flag 2 (0x4L): vm.filename
        flag 3 (0x8L): vm.isProgramming
        flag 4 (0x10L): vm.progressPercent
        flag 5 (0x20L): vm.progress
        flag 6 (0x40L): vm.isConnected
        flag 7 (0x80L): vm.time
        flag 8 (0x100L): vm
        flag 9 (0x200L): invalidate all
        flag 10 (0x400L): vm.isProgramming.getValue() ? @string/oad_stop : @string/oad_start
        flag 11 (0x800L): vm.isProgramming.getValue() ? @string/oad_stop : @string/oad_start
        flag 12 (0x1000L): (androidx.databinding.ViewDataBinding.safeUnbox(vm.isContainsResetService.getValue())) ? View.VISIBLE : View.GONE
        flag 13 (0x2000L): (androidx.databinding.ViewDataBinding.safeUnbox(vm.isContainsResetService.getValue())) ? View.VISIBLE : View.GONE
        flag 14 (0x4000L): (androidx.databinding.ViewDataBinding.safeUnbox(vm.isContainsResetService.getValue())) ? View.GONE : View.VISIBLE
        flag 15 (0x8000L): (androidx.databinding.ViewDataBinding.safeUnbox(vm.isContainsResetService.getValue())) ? View.GONE : View.VISIBLE
    flag mapping end*/
}
