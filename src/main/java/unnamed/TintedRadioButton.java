/*
 * RadioButton with theme-driven tinting for its background, its button drawable and its compound
 * drawables, plus emoji text support, each kept in its own helper. The constructor creates the
 * three tint helpers and loads each, and then the emoji helper, from the same attribute set and
 * default style attribute. Overrides pass changes to drawables, drawable state, caps and filters
 * to the matching helper so tints are reapplied. The support getters and setters read and change
 * each helper's tint list and mode.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.RadioButton;

public final class TintedRadioButton extends RadioButton
{
  public final CompoundButtonTintHelper buttonTintHelper;
  public final BackgroundTintHelper backgroundTintHelper;
  public final TextTintHelper compoundTintHelper;
  public EmojiTextHelper emojiHelper;

  public TintedRadioButton(Context context, AttributeSet attributeSet)
  {
    // The same style attribute goes to super and to every helper, so the defaults resolve alike.
    super(context, attributeSet, 2130968851);
    ThemedContext.wrap(context);
    ThemeChecks.checkTheme(this, getContext());
    buttonTintHelper = new CompoundButtonTintHelper(this);
    buttonTintHelper.loadFromAttributes(attributeSet, 2130968851);
    backgroundTintHelper = new BackgroundTintHelper(this);
    backgroundTintHelper.loadFromAttributes(attributeSet, 2130968851);
    compoundTintHelper = new TextTintHelper(this);
    compoundTintHelper.loadFromAttributes(attributeSet, 2130968851);
    getEmojiTextViewHelper().loadFromAttributes(attributeSet, 2130968851);
  }

  /**
   * The helper is made on first use because setAllCaps and setFilters can be called from the
   * TextView constructor before this class's constructor body runs. A helper made then is kept,
   * since the field has no initializer.
   */
  private EmojiTextHelper getEmojiTextViewHelper()
  {
    if (emojiHelper == null)
      emojiHelper = new EmojiTextHelper(this);
    return emojiHelper;
  }

  @Override
  public final void drawableStateChanged()
  {
    super.drawableStateChanged();
    BackgroundTintHelper background = backgroundTintHelper;
    // Null checks here and in the other overrides cover calls the superclass constructor makes
    // before the helpers are assigned.
    if (background != null)
      background.applySupportBackgroundTint();
    TextTintHelper compound = compoundTintHelper;
    if (compound != null)
      compound.applyCompoundDrawablesTints();
  }

  @Override
  public int getCompoundPaddingLeft()
  {
    // The superclass padding is returned unchanged.
    int compoundPaddingLeft = super.getCompoundPaddingLeft();
    if (buttonTintHelper != null)
      buttonTintHelper.getClass();
    return compoundPaddingLeft;
  }

  public ColorStateList getSupportBackgroundTintList()
  {
    BackgroundTintHelper background = backgroundTintHelper;
    if (background != null)
      return background.getSupportBackgroundTintList();
    return null;
  }

  public PorterDuff.Mode getSupportBackgroundTintMode()
  {
    BackgroundTintHelper background = backgroundTintHelper;
    if (background != null)
      return background.getSupportBackgroundTintMode();
    return null;
  }

  public ColorStateList getSupportButtonTintList()
  {
    CompoundButtonTintHelper button = buttonTintHelper;
    if (button != null)
      return (ColorStateList)button.tintList;
    return null;
  }

  public PorterDuff.Mode getSupportButtonTintMode()
  {
    CompoundButtonTintHelper button = buttonTintHelper;
    if (button != null)
      return (PorterDuff.Mode)button.tintMode;
    return null;
  }

  public ColorStateList getSupportCompoundDrawablesTintList()
  {
    return compoundTintHelper.getCompoundDrawablesTintList();
  }

  public PorterDuff.Mode getSupportCompoundDrawablesTintMode()
  {
    return compoundTintHelper.getCompoundDrawablesTintMode();
  }

  @Override
  public void setAllCaps(boolean allCaps)
  {
    super.setAllCaps(allCaps);
    getEmojiTextViewHelper().setAllCaps(allCaps);
  }

  @Override
  public void setBackgroundDrawable(Drawable drawable)
  {
    // Tells the helper the background was replaced so it can reapply its tint.
    super.setBackgroundDrawable(drawable);
    BackgroundTintHelper background = backgroundTintHelper;
    if (background != null)
      background.onSetBackgroundDrawable();
  }

  @Override
  public void setBackgroundResource(int resId)
  {
    super.setBackgroundResource(resId);
    BackgroundTintHelper background = backgroundTintHelper;
    // Passes the new background's resource id to the helper.
    if (background != null)
      background.onSetBackgroundResource(resId);
  }

  @Override
  public void setButtonDrawable(Drawable drawable)
  {
    super.setButtonDrawable(drawable);
    CompoundButtonTintHelper button = buttonTintHelper;
    if (button != null) {
      // A call that finds the flag set clears it and returns without tinting. A call that finds it
      // clear sets it and tints, so a nested setButtonDrawable made while tinting does not tint
      // again.
      if (button.skipNextApply) {
        button.skipNextApply = false;
        return;
      }
      button.skipNextApply = true;
      button.applyButtonTint();
    }
  }

  @Override
  public final void setCompoundDrawables(Drawable left, Drawable top,
                                         Drawable right, Drawable bottom)
  {
    super.setCompoundDrawables(left, top, right, bottom);
    TextTintHelper compound = compoundTintHelper;
    if (compound != null)
      compound.applyCompoundDrawablesTints();
  }

  @Override
  public final void setCompoundDrawablesRelative(Drawable start, Drawable top,
                                                Drawable end, Drawable bottom)
  {
    super.setCompoundDrawablesRelative(start, top, end, bottom);
    TextTintHelper compound = compoundTintHelper;
    if (compound != null)
      compound.applyCompoundDrawablesTints();
  }

  public void setEmojiCompatEnabled(boolean enabled)
  {
    getEmojiTextViewHelper().setEnabled(enabled);
  }

  @Override
  public void setFilters(InputFilter[] filters)
  {
    // The filters pass through the emoji helper's filter support, which returns the array that is
    // installed.
    super.setFilters(((EmojiFilterSupport)getEmojiTextViewHelper().wrapper.impl).getFilters(filters));
  }

  public void setSupportBackgroundTintList(ColorStateList list)
  {
    BackgroundTintHelper background = backgroundTintHelper;
    if (background != null)
      background.setSupportBackgroundTintList(list);
  }

  public void setSupportBackgroundTintMode(PorterDuff.Mode mode)
  {
    BackgroundTintHelper background = backgroundTintHelper;
    if (background != null)
      background.setSupportBackgroundTintMode(mode);
  }

  public void setSupportButtonTintList(ColorStateList tintList)
  {
    CompoundButtonTintHelper button = buttonTintHelper;
    if (button != null) {
      // hasTintList marks the tint as set explicitly, and the tint is applied at once.
      button.tintList = tintList;
      button.hasTintList = true;
      button.applyButtonTint();
    }
  }

  public void setSupportButtonTintMode(PorterDuff.Mode tintMode)
  {
    CompoundButtonTintHelper button = buttonTintHelper;
    if (button != null) {
      button.tintMode = tintMode;
      // hasTintMode marks the mode as set explicitly before the tint is reapplied.
      button.hasTintMode = true;
      button.applyButtonTint();
    }
  }

  public void setSupportCompoundDrawablesTintList(ColorStateList list)
  {
    TextTintHelper compound = compoundTintHelper;
    compound.setCompoundDrawablesTintList(list);
    // Reapplies right away, so the new tint shows without waiting for a state change.
    compound.applyCompoundDrawablesTints();
  }

  public void setSupportCompoundDrawablesTintMode(PorterDuff.Mode mode)
  {
    TextTintHelper compound = compoundTintHelper;
    compound.setCompoundDrawablesTintMode(mode);
    compound.applyCompoundDrawablesTints();
  }

  @Override
  public void setButtonDrawable(int resId)
  {
    // Loads the resource and goes through the Drawable overload, so the button tint rules there
    // still apply.
    setButtonDrawable(ColorAndDrawableLoader.loadDrawable(getContext(), resId));
  }
}
