package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.SearchView;

/**
 * Only onTextChanged acts; the before and after callbacks are empty.
 */
public final class SearchViewTextWatcher implements TextWatcher {
  public final SearchView searchView;

  public SearchViewTextWatcher(SearchView searchView) {
    this.searchView = searchView;
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int startIndex,
                            int before, int count) {
    SearchView sv = searchView;
    // Stores the field's current text in i0 and judges emptiness from that text rather than from
    // s.
    boolean isEmpty = TextUtils.isEmpty(sv.i0 = sv.z.getText());
    sv.u(!isEmpty);
    // G is shown only for an empty query while h0 is set and a0 is not; E is hidden in that case.
    int visibility = View.GONE;
    if (sv.h0 && !sv.a0 && isEmpty) {
      sv.E.setVisibility(View.GONE);
      visibility = View.VISIBLE;
    }
    sv.G.setVisibility(visibility);
    sv.q();
    sv.t();
    s.toString();
  }
}
