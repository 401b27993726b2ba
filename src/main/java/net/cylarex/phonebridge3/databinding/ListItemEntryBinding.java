/*
 * Binds the list_item_entry layout, a LinearLayout root that doubles as the entry view and holds a
 * summary TextView and a title TextView. The inflate overloads inflate the layout and hand the
 * root to bind. bind checks for the summary and then the title, and throws on the first one it
 * cannot find.
 */
package net.cylarex.phonebridge3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.cylarex.phonebridge3.R;

public final class ListItemEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout listItemEntry;

  @NonNull
  public final TextView listItemEntrySummary;

  @NonNull
  public final TextView listItemEntryTitle;

  private ListItemEntryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout listItemEntry, @NonNull TextView listItemEntrySummary,
      @NonNull TextView listItemEntryTitle) {
    this.rootView = rootView;
    this.listItemEntry = listItemEntry;
    this.listItemEntrySummary = listItemEntrySummary;
    this.listItemEntryTitle = listItemEntryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. With attachToParent true, a null parent makes
    // the addView call below throw.
    View root = inflater.inflate(R.layout.list_item_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemEntryBinding bind(@NonNull View rootView) {
    // The cast below runs before any ID is assigned, but no break can happen until id has been set
    // for the summary lookup.
    int id;
    missingId: {
      // The root view itself is the list item entry.
      LinearLayout listItemEntry = (LinearLayout) rootView;

      // The summary is checked before the title. If both are missing, the error names the summary.
      id = R.id.list_item_entry_summary;
      TextView listItemEntrySummary = ViewBindings.findChildViewById(rootView, id);
      if (listItemEntrySummary == null) {
        break missingId;
      }

      id = R.id.list_item_entry_title;
      TextView listItemEntryTitle = ViewBindings.findChildViewById(rootView, id);
      if (listItemEntryTitle == null) {
        break missingId;
      }

      // The root and listItemEntry hold the same object, cast twice.
      return new ListItemEntryBinding((LinearLayout) rootView, listItemEntry,
          listItemEntrySummary, listItemEntryTitle);
    }
    // Converts the failed ID into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
