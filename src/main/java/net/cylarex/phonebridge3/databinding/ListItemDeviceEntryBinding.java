/*
 * Binds the list_item_device_entry layout, a MaterialCardView root that contains an
 * AppCompatImageView and two TextViews. The inflate overloads inflate that layout and pass the
 * root to bind. bind resolves the icon, the summary and the title in that order. If any of them is
 * absent, bind throws a NullPointerException naming the first missing ID, so each binding it
 * returns has all three children set.
 */
package net.cylarex.phonebridge3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import net.cylarex.phonebridge3.R;

public final class ListItemDeviceEntryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final AppCompatImageView listItemEntryIcon;

  @NonNull
  public final TextView listItemEntrySummary;

  @NonNull
  public final TextView listItemEntryTitle;

  private ListItemDeviceEntryBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatImageView listItemEntryIcon, @NonNull TextView listItemEntrySummary,
      @NonNull TextView listItemEntryTitle) {
    this.rootView = rootView;
    this.listItemEntryIcon = listItemEntryIcon;
    this.listItemEntrySummary = listItemEntrySummary;
    this.listItemEntryTitle = listItemEntryTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemDeviceEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDeviceEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. When attachToParent is true the view is added
    // after inflation, so the parent must not be null then.
    View root = inflater.inflate(R.layout.list_item_device_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemDeviceEntryBinding bind(@NonNull View rootView) {
    // Tracks the ID of the current lookup so that the code after the labeled block can report it.
    int id;
    missingId: {
      id = R.id.list_item_entry_icon;
      // The lookups run in a fixed order. For example, if the icon is found but the summary is
      // not, the break leaves id at list_item_entry_summary and the title is never searched for.
      AppCompatImageView listItemEntryIcon = ViewBindings.findChildViewById(rootView, id);
      if (listItemEntryIcon == null) {
        break missingId;
      }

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

      // A root of any type other than MaterialCardView fails this cast with a ClassCastException.
      return new ListItemDeviceEntryBinding((MaterialCardView) rootView, listItemEntryIcon,
          listItemEntrySummary, listItemEntryTitle);
    }
    // Resolves the failed ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
