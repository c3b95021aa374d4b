/*
 * Shows a single PickerTab inside a bottom-sheet dialog. newInstance stores only the tab's class
 * name and an args Bundle. onCreate builds the tab by reflection and restores that Bundle into it,
 * and onViewCreated inserts the tab's view and, for full-screen tabs, checks the tab's
 * permissions. On API 23 and above, missing permissions hide the content and are requested; a full
 * grant shows the content and calls onReset, and a refusal dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import ru.quavorio.sovalite.R;

public class TabSheetDialog extends AppCompatDialogFragment {
   private PickerTab tabOption;
   private View contentView;
   /**
    * Kept only in this field and passed to createView, so it must be set before the view is
    * created.
    */
   private AttachmentCallback resultListener;

   public TabSheetDialog setResultListener(AttachmentCallback resultListener) {
      this.resultListener = resultListener;
      return this;
   }

   public static TabSheetDialog newInstance(Class<? extends PickerTab> tabClass, Bundle args) {
      TabSheetDialog tabSheetDialog = new TabSheetDialog();
      Bundle arguments = new Bundle();
      arguments.putString("tab", tabClass.getName());
      arguments.putBundle("args", args);
      tabSheetDialog.setArguments(arguments);
      return tabSheetDialog;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = getArguments();
      // A dialog built without newInstance fails here.
      if (arguments == null) throw new RuntimeException("Arguments is null!");
      String tabClassName = arguments.getString("tab");
      try {
         assert tabClassName != null;
         // Class.newInstance needs an accessible no-argument constructor; any failure here,
         // including an unknown class name, is rethrown as a RuntimeException.
         tabOption = (PickerTab) Class.forName(tabClassName).newInstance();
         tabOption.restoreState(arguments.getBundle("args"));
      } catch (Exception e) {
         throw new RuntimeException("Error in initialization", e);
      }
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.dialog_sub, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      TextView titleView = view.findViewById(R.id.title);
      titleView.setText(tabOption.getTitleRes());
      FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
      contentView = tabOption.createView(frameLayout, resultListener, this);
      frameLayout.addView(contentView);
      // Tabs that are not full screen get neither a permission check nor onReset here.
      if (tabOption.isFullScreen()) {
         String[] permissions = tabOption.getPermissions();
         boolean hasPermissions = true;
         // Every listed permission must be granted; a single missing one is enough to request the
         // whole list again.
         for (String perm : permissions) {
            if (ColorUtils.checkSelfPermission(getActivity(), perm) != PackageManager.PERMISSION_GRANTED) {
               hasPermissions = false;
            }
         }

         // Below API 23, onReset runs even if a permission check failed.
         if (Build.VERSION.SDK_INT >= 23 && !hasPermissions) {
            contentView.setVisibility(View.GONE);
            requestPermissions(tabOption.getPermissions(), 0);
         } else {
            tabOption.onReset();
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Handling is posted to the content view's queue instead of running in the callback. The
      // request code is not checked, since this dialog only issues request 0.
      contentView.post(() -> handlePermissionResult(grantResults));
   }

   private void handlePermissionResult(int[] grantResults) {
      // An empty grantResults array counts as granted, so the content is shown.
      boolean granted = true;
      for (int i : grantResults) {
         if (i != PackageManager.PERMISSION_GRANTED) {
            granted = false;
         }
      }

      if (granted) {
         contentView.setVisibility(View.VISIBLE);
         tabOption.onReset();
      } else dismiss();
   }

   @SuppressWarnings("ConstantConditions")
   public void showIn(FragmentManager fragmentManager) {
      show(fragmentManager, getTag());
   }

   private class SheetDialog extends BottomSheetDialog {
      SheetDialog(Context context) {
         super(context);
      }

      @Override
      public void setContentView(View view) {
         // BottomSheetDialog wraps the view in its design_bottom_sheet frame; the behaviour of
         // that frame is set up once it is in the window.
         super.setContentView(view);
         // Configures the sheet after the content is in the window, where the design_bottom_sheet
         // frame can be found.
         setupSheet(getWindow().getDecorView());
      }
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
      // Returns the subclass so that its setContentView hook configures the sheet behaviour.
      return new SheetDialog(getContext());
   }

   private void setupSheet(View view) {
      // Keeps the sheet from being swiped away and opens it collapsed at the sheet_default_height
      // peek height.
      BottomSheetBehavior bhv = BottomSheetBehavior.from((FrameLayout) view.findViewById(R.id.design_bottom_sheet));
      bhv.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.sheet_default_height));
      bhv.setHideable(false);
      bhv.setState(BottomSheetBehavior.STATE_COLLAPSED);
   }
}
