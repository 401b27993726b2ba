/*
 * Binds the list_item_systemvolume layout: a MaterialCardView root, also exposed as sinkCard,
 * holding a label, a LinearLayout, a mute ImageButton and a SeekBar. The inflate overloads inflate
 * the layout and pass the root to bind. bind resolves the four children in a fixed order and
 * throws a NullPointerException naming the first ID it cannot find. Because of that check, a
 * returned binding has all six fields set, and rootView and sinkCard are the same object.
 */
package net.cylarex.phonebridge3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import net.cylarex.phonebridge3.R;

public final class ListItemSystemvolumeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView sinkCard;

  @NonNull
  public final TextView systemvolumeLabel;

  @NonNull
  public final LinearLayout systemvolumeLayout;

  @NonNull
  public final ImageButton systemvolumeMute;

  @NonNull
  public final SeekBar systemvolumeSeek;

  private ListItemSystemvolumeBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView sinkCard, @NonNull TextView systemvolumeLabel,
      @NonNull LinearLayout systemvolumeLayout, @NonNull ImageButton systemvolumeMute,
      @NonNull SeekBar systemvolumeSeek) {
    this.rootView = rootView;
    this.sinkCard = sinkCard;
    this.systemvolumeLabel = systemvolumeLabel;
    this.systemvolumeLayout = systemvolumeLayout;
    this.systemvolumeMute = systemvolumeMute;
    this.systemvolumeSeek = systemvolumeSeek;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSystemvolumeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSystemvolumeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters. When attachToParent is true, a null parent makes
    // addView throw.
    View root = inflater.inflate(R.layout.list_item_systemvolume, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSystemvolumeBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it identifies the child that was not found.
    int id;
    missingId: {
      // The root view itself is the sink card.
      MaterialCardView sinkCard = (MaterialCardView) rootView;

      // Lookup order is label, layout, mute, seek. For example, if the label and layout resolve
      // but the mute button does not, the break leaves id at systemvolume_mute and the seek bar is
      // never searched for.
      id = R.id.systemvolume_label;
      TextView systemvolumeLabel = ViewBindings.findChildViewById(rootView, id);
      if (systemvolumeLabel == null) {
        break missingId;
      }

      id = R.id.systemvolume_layout;
      LinearLayout systemvolumeLayout = ViewBindings.findChildViewById(rootView, id);
      if (systemvolumeLayout == null) {
        break missingId;
      }

      id = R.id.systemvolume_mute;
      ImageButton systemvolumeMute = ViewBindings.findChildViewById(rootView, id);
      if (systemvolumeMute == null) {
        break missingId;
      }

      id = R.id.systemvolume_seek;
      SeekBar systemvolumeSeek = ViewBindings.findChildViewById(rootView, id);
      if (systemvolumeSeek == null) {
        break missingId;
      }

      // The root is cast here and again for sinkCard. A root of any type other than
      // MaterialCardView fails with a ClassCastException before any lookup.
      return new ListItemSystemvolumeBinding((MaterialCardView) rootView, sinkCard,
          systemvolumeLabel, systemvolumeLayout, systemvolumeMute, systemvolumeSeek);
    }
    // Looks up the resource name of the missing ID, so the exception message names the view rather
    // than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
