package mobile.prinovia.kontrolki;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

/**
 * Opakowuje kontrolki typu RadioButton.
 */
public class RelativeRadioGroup extends RelativeLayout {
  // holds the checked id; the selection is empty by default  
  private int mCheckedId = View.NO_ID;
  // tracks children radio buttons checked state  
  private CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener;
  // when true, mChildOnCheckedChangeListener discards events  
  private boolean mProtectFromCheckedChange = false;
  /**
   * Notified with the new id, or -1 when the selection is cleared.
   */
  private OnCheckedChangeListener mOnCheckedChangeListener;
  private PassThroughHierarchyChangeListener mPassThroughListener;

  /**
   * {@inheritDoc}  
   */
  public RelativeRadioGroup(Context context) {
    super(context);
    init();
  }

  public RelativeRadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    mChildOnCheckedChangeListener = new CheckedStateTracker();
    mPassThroughListener = new PassThroughHierarchyChangeListener();
    // Calls super because the overridden setter only stores the listener as the user's listener
    // and would not register the pass-through one.
    super.setOnHierarchyChangeListener(mPassThroughListener);
  }

  /**
   * {@inheritDoc}  
   */
  @Override
  public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
    // the user listener is delegated to our pass-through listener  
    mPassThroughListener.mOnHierarchyChangeListener = listener;
  }

  /**
   * {@inheritDoc}  
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // checks the appropriate radio button as requested in the XML file  
    if (mCheckedId != -1) {
      // The guard makes CheckedStateTracker ignore the setChecked it triggers. The listener is
      // then notified once, through setCheckedId.
      mProtectFromCheckedChange = true;
      setCheckedStateForView(mCheckedId, true);
      mProtectFromCheckedChange = false;
      setCheckedId(mCheckedId);
    }
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    // A child added already checked takes over the selection and unchecks the previous one, so the
    // last checked child added wins.
    if (child instanceof RadioButton) {
      final RadioButton button = (RadioButton) child;
      if (button.isChecked()) {
        mProtectFromCheckedChange = true;
        if (mCheckedId != -1) {
          setCheckedStateForView(mCheckedId, false);
        }
        mProtectFromCheckedChange = false;
        setCheckedId(button.getId());
      }
    }

    // The tracker is attached in onChildViewAdded during this call, after the selection above was
    // recorded.
    super.addView(child, index, params);
  }

  /**
   * <p>Sets the selection to the radio button whose identifier is passed in
   * parameter. Using -1 as the selection identifier clears the selection;
   * such an operation is equivalent to invoking {@link #clearCheck()}.</p>
   * 
   * @param id the unique id of the radio button to select in this group
   * 
   * @see #getCheckedRadioButtonId()
   * @see #clearCheck()
   */
  public void check(int id) {
    // don't even bother  
    if (id != -1 && (id == mCheckedId)) {
      // Checking the current id does nothing and fires no listener. check(-1) always notifies,
      // even when nothing was selected.
      return;
    }

    if (mCheckedId != -1) {
      setCheckedStateForView(mCheckedId, false);
    }

    if (id != -1) {
      setCheckedStateForView(id, true);
    }

    setCheckedId(id);
  }

  private void setCheckedId(int id) {
    mCheckedId = id;
    if (mOnCheckedChangeListener != null) {
      mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
    }
  }

  private void setCheckedStateForView(int viewId, boolean checked) {
    // findViewById also searches nested views. An unknown id or a view that is not a RadioButton
    // is silently ignored.
    View checkedView = findViewById(viewId);
    if (checkedView != null && checkedView instanceof RadioButton) {
      ((RadioButton) checkedView).setChecked(checked);
    }
  }

  /**
   * <p>Returns the identifier of the selected radio button in this group.
   * Upon empty selection, the returned value is -1.</p>
   * 
   * @return the unique id of the selected radio button in this group
   * 
   * @see #check(int)
   * @see #clearCheck()
   */
  public int getCheckedRadioButtonId() {
    // View.NO_ID is -1, so the initial value and a cleared selection look the same.
    return mCheckedId;
  }

  /**
   * <p>Clears the selection. When the selection is cleared, no radio button
   * in this group is selected and {@link #getCheckedRadioButtonId()} returns
   * -1.</p>
   * 
   * @see #check(int)
   * @see #getCheckedRadioButtonId()
   */
  public void clearCheck() {
    check(-1);
  }

  /**
   * <p>Interface definition for a callback to be invoked when the checked
   * radio button changed in this group.</p>
   */
  public interface OnCheckedChangeListener {
    /**
     * <p>Called when the checked radio button has changed. When the
     * selection is cleared, checkedId is -1.</p>
     * 
     * @param group the group in which the checked radio button has changed
     * @param checkedId the unique identifier of the newly checked radio button
     */
    public void onCheckedChanged(RelativeRadioGroup group, int checkedId);
  }

  /**
   * <p>Sets the listener to be called when the selected radio button has changed.</p>
   */
  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    mOnCheckedChangeListener = listener;
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    // Only RelativeLayout params are accepted, so RelativeLayout rules keep working for children.
    return p instanceof LayoutParams;
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  /** @inheritDoc */  
  @Override  
  public CharSequence getAccessibilityClassName() {
    // Reported to accessibility services as a standard RadioGroup.
    return RadioGroup.class.getName();
  }

  private class CheckedStateTracker implements CompoundButton.OnCheckedChangeListener {
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // prevents from infinite recursion  
      if (mProtectFromCheckedChange) {
        return;
      }

      // Guards against re-entry while the previously selected button is unchecked.
      mProtectFromCheckedChange = true;
      if (mCheckedId != -1) {
        setCheckedStateForView(mCheckedId, false);
      }
      mProtectFromCheckedChange = false;

      int id = buttonView.getId();
      setCheckedId(id);
    }
  }

  /**
   * <p>A pass-through listener acts upon the events and dispatches them
   * to another listener. This allows this layout to set its own internal
   * hierarchy change listener without preventing the user to setup his.</p>
   */
  private class PassThroughHierarchyChangeListener implements
          ViewGroup.OnHierarchyChangeListener {
    private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener;

    /**
     * {@inheritDoc}  
     */
    public void onChildViewAdded(View parent, View child) {
      // Only direct RadioButton children get the tracker. Buttons inside nested layouts are not
      // tracked, although check() still reaches them through findViewById.
      if (parent == RelativeRadioGroup.this && child instanceof RadioButton) {
        int id = child.getId();
        // generates an id if it's missing  
        if (id == View.NO_ID) {
            // Below API 17 the id stays NO_ID, so selecting such a button records -1, the same as
            // an empty selection.
            child.setId(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : id);
        }
        ((RadioButton) child).setOnCheckedChangeListener(mChildOnCheckedChangeListener);
      }

      // The user's listener is always called, after the internal handling.
      if (mOnHierarchyChangeListener != null) {
        mOnHierarchyChangeListener.onChildViewAdded(parent, child);
      }
    }

    /**
     * {@inheritDoc}  
     */
    public void onChildViewRemoved(View parent, View child) {
      // Detached so a removed button no longer changes this group's selection.
      if (parent == RelativeRadioGroup.this && child instanceof RadioButton) {
        ((RadioButton) child).setOnCheckedChangeListener(null);
      }

      if (mOnHierarchyChangeListener != null) {
        mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
      }
    }
  }
}
