/*
 * Gives typed access to the edit_text_alert_dialog_view layout: a FrameLayout root that holds a
 * TextInputLayout and a TextInputEditText. Either inflate overload inflates the layout and passes
 * the root to bind. bind looks up both children by ID and throws if either is absent, so a
 * finished binding never holds a null field.
 */
package net.cylarex.phonebridge3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.cylarex.phonebridge3.R;

public final class EditTextAlertDialogViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextInputEditText textInputEditText;

  @NonNull
  public final TextInputLayout textInputLayout;

  private EditTextAlertDialogViewBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText textInputEditText, @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.textInputEditText = textInputEditText;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditTextAlertDialogViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditTextAlertDialogViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching happens afterwards and needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.edit_text_alert_dialog_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditTextAlertDialogViewBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up at each moment. After a break out of the labeled block, it
    // still names the view that was not found.
    int id;
    missingId: {
      id = R.id.textInputEditText;
      // The edit text is looked up first. If it is missing, the layout is never searched for and
      // the error names the edit text's ID.
      TextInputEditText textInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (textInputEditText == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      // Both children were found, so the binding is complete. A root that is not a FrameLayout
      // throws a ClassCastException here instead.
      return new EditTextAlertDialogViewBinding((FrameLayout) rootView, textInputEditText,
          textInputLayout);
    }
    // Turns the numeric ID into its resource name, so the exception message says which view is
    // missing rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
