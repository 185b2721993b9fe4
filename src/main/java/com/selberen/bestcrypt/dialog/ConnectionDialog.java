/*
 * Asks the user to confirm a cloud connection and, on Yes, starts that cloud's connection activity
 * from the hosting file manager. onCreate reads the message, target URI, flags and request code
 * from the fragment arguments, and onCreateDialog builds the alert from them. The Yes handler and
 * the icon lookup both use the activity captured in onAttach, so the dialog must be attached to a
 * FileManagerActivity.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.util.Utils;

public class ConnectionDialog extends DarkTitleDialogFragment {

   private int          requestCode;
   private String       message;
   private Uri          uri;
   private boolean      isDirectory;
   private boolean      needParent;

   /**
    * Host activity, set in onAttach and cleared in onDetach. It stays null when the host is some
    * other activity, yet the Yes handler and the icon lookup dereference it.
    */
   private FileManagerActivity fma;

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      try {
         fma = (FileManagerActivity) context;
      } catch (final ClassCastException e) {
      }
   }

   /**
    * Deprecated in API level 23.
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Below API 23 the framework calls only this overload, so the cast is repeated here. From
      // API 23 on, onAttach(Context) has already set the field.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         try {
            fma = (FileManagerActivity) activity;
         } catch (final ClassCastException e) {
         }
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Clearing the field means the detached activity is no longer referenced from here.
      fma = null;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Every value comes from the fragment arguments, so getArguments() must be non-null. The
      // arguments are restored along with the fragment when it is recreated.
      requestCode = getArguments().getInt("org.openintents.extra.REQUEST_CODE");
      message = getArguments().getString("org.openintents.extra.MESSAGE");
      uri = getArguments().getParcelable("org.openintents.extra.DIALOG_IS_DIRECTORY");
      isDirectory = getArguments().getBoolean("org.openintents.extra.DIALOG_URI");
      needParent = getArguments().getBoolean("org.openintents.extra.DIALOG_NEED_PARENT");
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final AlertDialog dialog = new AlertDialog.Builder(getActivity())
         .setTitle(getString(R.string.cloud_connection))
         .setMessage(message)
         .setNegativeButton(android.R.string.no, null)
         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
               // The cloud is looked up from the URI. When none matches, Yes only closes the
               // dialog and starts nothing.
               final Clouds cloud = Clouds.getCloudByUri(uri);
               if (cloud != null) {
                  Intent intent = cloud.getConnectionIntent(fma, uri, isDirectory, needParent);
                  // The result goes to the activity's onActivityResult with the caller's request
                  // code, not to this fragment.
                  fma.startActivityForResult(intent, requestCode);
               }
            }
         })
         .create();
      // The icon is set after create() and needs fma, so the dialog has to be built while the
      // fragment is attached.
      dialog.setIcon(Utils.getCloudsIcon(Utils.getThemedMimeIconsContainer(fma)));
      return dialog;
   }
}
