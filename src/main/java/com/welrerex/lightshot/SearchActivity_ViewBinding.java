/*
 * Wires a SearchActivity to its layout: each field is looked up in the root view, the search box
 * gets a TextWatcher forwarding text changes to onTextChanged, and the calendar button gets a
 * debounced click listener calling onCalendarClick. The view and watcher references are kept so
 * unbind can detach both listeners after clearing the activity's fields, before handing off to the
 * base class.
 */
package com.welrerex.lightshot;

import android.support.annotation.UiThread;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.squareup.timessquare.CalendarPickerView;

public class SearchActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SearchActivity target;

  private View searchTextView;
  private TextWatcher searchTextWatcher;
  private View calendarBtnView;

  @UiThread
  public SearchActivity_ViewBinding(SearchActivity target) {
    // Without an explicit root the activity's decor view is searched, so setContentView must have
    // run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.search_text, "field 'searchText' and method 'onTextChanged'");
    // The view is fetched once, cast for the field and kept in searchTextView so the watcher can
    // be removed later.
    target.searchText = Utils.castView(view, R.id.search_text, "field 'searchText'", EditText.class);
    searchTextView = view;
    // Only onTextChanged forwards to the activity; the before and after callbacks do nothing.
    searchTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(searchTextWatcher);
    target.rangeValue = Utils.findRequiredViewAsType(source, R.id.search_date_range, "field 'rangeValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.search_calendar_btn, "field 'calendarBtn' and method 'onCalendarClick'");
    target.calendarBtn = Utils.castView(view, R.id.search_calendar_btn, "field 'calendarBtn'", ImageButton.class);
    calendarBtnView = view;
    // Filters clicks that arrive back to back, then calls onCalendarClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCalendarClick();
      }
    });
    target.calendar = Utils.findRequiredViewAsType(source, R.id.calendar_view, "field 'calendar'", CalendarPickerView.class);
    target.resultList = Utils.findRequiredViewAsType(source, R.id.search_result_list, "field 'resultList'", RecyclerView.class);
    target.contentLoader = Utils.findRequiredViewAsType(source, R.id.content_loader, "field 'contentLoader'", ContentLoadingProgressBar.class);
    target.statusContainer = Utils.findRequiredView(source, R.id.search_status_container, "field 'statusContainer'");
    target.statusText = Utils.findRequiredViewAsType(source, R.id.search_status_text, "field 'statusText'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    // Calling unbind twice throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchText = null;
    target.rangeValue = null;
    target.calendarBtn = null;
    target.calendar = null;
    target.resultList = null;
    target.contentLoader = null;
    target.statusContainer = null;
    target.statusText = null;

    ((TextView) searchTextView).removeTextChangedListener(searchTextWatcher);
    searchTextWatcher = null;
    searchTextView = null;
    calendarBtnView.setOnClickListener(null);
    calendarBtnView = null;

    super.unbind();
  }
}
