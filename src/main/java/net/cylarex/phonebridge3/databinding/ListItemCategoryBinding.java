/*
 * Binds the list_item_category layout, a LinearLayout root holding two TextViews with the IDs
 * list_item_category_empty_placeholder and list_item_category_text. The inflate overloads inflate
 * the layout and delegate to bind. bind resolves the two TextViews in that order and stops at the
 * first one it cannot find.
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

public final class ListItemCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listItemCategoryEmptyPlaceholder;

  @NonNull
  public final TextView listItemCategoryText;

  private ListItemCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView listItemCategoryEmptyPlaceholder, @NonNull TextView listItemCategoryText) {
    this.rootView = rootView;
    this.listItemCategoryEmptyPlaceholder = listItemCategoryEmptyPlaceholder;
    this.listItemCategoryText = listItemCategoryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent set to true with a null parent throws a NullPointerException when addView is
    // called, because the inflater never attaches on its own.
    View root = inflater.inflate(R.layout.list_item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemCategoryBinding bind(@NonNull View rootView) {
    // Updated before each lookup. If a break happens, this is the ID of the view that failed.
    int id;
    missingId: {
      id = R.id.list_item_category_empty_placeholder;
      // The placeholder is looked up before the text. If both are missing, only the placeholder's
      // ID is reported.
      TextView listItemCategoryEmptyPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (listItemCategoryEmptyPlaceholder == null) {
        break missingId;
      }

      id = R.id.list_item_category_text;
      TextView listItemCategoryText = ViewBindings.findChildViewById(rootView, id);
      if (listItemCategoryText == null) {
        break missingId;
      }

      // The root cast throws a ClassCastException if the inflated root is not a LinearLayout.
      return new ListItemCategoryBinding((LinearLayout) rootView, listItemCategoryEmptyPlaceholder,
          listItemCategoryText);
    }
    // The message is built from the ID's resource name, so it names the missing view instead of
    // showing its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
