/*
 * Binds the list_item_plugin_header layout, whose root is a single TextView with no children to
 * look up. The inflate overloads inflate it and pass the result to bind, which checks it for null
 * and casts it.
 */
package net.cylarex.phonebridge3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import net.cylarex.phonebridge3.R;

public final class ListItemPluginHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ListItemPluginHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemPluginHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemPluginHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the view is added after inflation, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.list_item_plugin_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemPluginHeaderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView fails here with a ClassCastException.
    return new ListItemPluginHeaderBinding((TextView) rootView);
  }
}
