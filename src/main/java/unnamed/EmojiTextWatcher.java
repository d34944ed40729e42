/*
 * Keeps emoji processing in step with an EditText's text. When EmojiCompat is loaded, each edit
 * that does not shrink the text has its inserted range processed. While loading is pending, a
 * single lazily created EmojiInitCallback for this EditText is registered instead. The static
 * reprocessText processes the whole text and then puts the selection back.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class EmojiTextWatcher implements TextWatcher {
  public final EditText editText;
  /**
   * Set true by the constructor; when false, onTextChanged leaves the text unprocessed.
   */
  public boolean enabled;
  /**
   * Created on first need and reused, so repeated edits while loading register the same callback
   * object.
   */
  public EmojiInitCallback spanWatcher;

  public EmojiTextWatcher(EditText editText) {
    this.editText = editText;
    this.enabled = true;
  }

  // Reprocesses the whole text once the load state is 1 (loaded), keeping the selection.
  public static void reprocessText(EditText editText, int loadState) {
    if (loadState == 1 && editText != null && editText.isAttachedToWindow()) {
      Editable editable = editText.getEditableText();
      int start = Selection.getSelectionStart(editable);
      int end = Selection.getSelectionEnd(editable);
      EmojiCompat emojiCompatInstance = EmojiCompat.get();
      emojiCompatInstance.process(editable, 0, editable == null ? 0 : editable.length());
      // Negative offsets mean no selection; when only one end is valid, a collapsed cursor is
      // placed there.
      if (start >= 0 && end >= 0) {
        Selection.setSelection(editable, start, end);
      } else if (start >= 0) {
        Selection.setSelection(editable, start);
      } else if (end >= 0) {
        Selection.setSelection(editable, end);
      }
    }
  }

  @Override
  public void beforeTextChanged(
          CharSequence sequence, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence sequence, int start,
                            int before, int count) {
    // Skipped in the layout editor, when disabled, before an EmojiCompat instance exists, for net
    // deletions and for non-Spannable text. Typing two characters at offset 5 gives before 0 and
    // count 2, so the range 5 to 7 is processed.
    if (!editText.isInEditMode() && enabled && EmojiCompat.sInstance != null && before <= count && sequence instanceof Spannable) {
      int loadState = EmojiCompat.get().getLoadState();
      // 1: loaded, process now; 0 and 3: not loaded yet, wait for initialization
      if (loadState != 1) {
        if (loadState == 0 || loadState == 3) {
          EmojiCompat.get().registerInitCallback(spanWatcher == null ? (spanWatcher = new EmojiInitCallback(editText)) : spanWatcher);
        }
      } else {
        Spannable spannable = (Spannable) sequence;
        EmojiCompat.get().process(spannable, start, start + count);
      }
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

}
