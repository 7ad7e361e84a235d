/*
 * Shows the actions available after a download has finished. On start it finds the file path in
 * the fragment's own field, then the arguments, then the activity's saved strings. With no path it
 * shows an error, clears the saved entries and switches to an empty container. Otherwise it
 * validates the file and reveals the view and share buttons; the "view in downloads" button is
 * shown in either case. Viewing and sharing both build a FileProvider content Uri on Android M and
 * later (a plain file Uri before that), find a MIME type with a string-resource fallback, and
 * grant read and write access to each app that can handle the intent.
 */
package org.lorridor.worddoctopdf;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

public class fragment_download_complete extends Fragment implements View.OnClickListener
{
 private Button viewdownloadbutton, viewindownloadsbutton, sharedownloadbutton;
 /**
  * Cached path of the downloaded file; null until getDownloadedFileUrl resolves it.
  */
 private String downloadedfileurl;
 /**
  * Validated file, set by showDownloadOpenBtns; the view and share handlers build their Uri from
  * it.
  */
 private File downloadedFile;
 private ListenerGlobal globalListener;
 private ClassUiFuncs uifuncs;
 private ClassFileUtilsFuncs fileUtils;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
     {
      View v = inflater.inflate(R.layout.fragment_download_complete, container, false);

      MainActivity activity = (MainActivity) getActivity();

      if(activity == null)
       {
        return v;
       }

      // Cleared on creation so the first lookup always goes through arguments or saved storage.
      downloadedfileurl = null;
      globalListener = activity;
      uifuncs = new ClassUiFuncs(activity);
      viewdownloadbutton = v.findViewById(R.id.viewdownloadbutton);
      viewindownloadsbutton = v.findViewById(R.id.viewindownloadsbutton);
      sharedownloadbutton = v.findViewById(R.id.sharedownloadbutton);
      Button close_download_complete_button = v.findViewById(R.id.closedownloadbutton);

      // The close button is handled by the activity itself, not by this fragment's onClick.
      close_download_complete_button.setOnClickListener(activity);

      globalListener.onFragCreate(this);

      return v;
     }

    @Override
    public void onStart()
     {
      super.onStart();

      MainActivity activity = (MainActivity) getActivity();

      if(activity == null)
       {
        return;
       }

      // Runs on each start, so returning to the screen re-reads the path and re-checks the file.
      showDownloadOpenBtns(activity);
     }

    @Override
    public void onResume()
     {
      super.onResume();
     }

    @Override
    public void onPause()
     {
      super.onPause();
     }

 /**
  * The cached field wins, then a non-empty path in the arguments, then whatever the activity has
  * saved, which may be null.
  */
 private String getDownloadedFileUrl()
  {
   if(downloadedfileurl != null)
    {
     return downloadedfileurl;
    }

   FragmentActivity activity = getActivity();
   Bundle args = getArguments();

   if((args != null) && (activity != null))
    {
     String fileurl = args.getString(getString(R.string.savenamelastdownloadedfile));

     if((fileurl != null) && (!fileurl.isEmpty()))
      {
       return fileurl;
      }
    }

   return globalListener.readString(getString(R.string.savenamelastdownloadedfile));
  }

 private void showDownloadOpenBtns(MainActivity activity)
  {
   String errorString;

   downloadedfileurl = getDownloadedFileUrl();

   if(fileUtils == null)
    {
     fileUtils = new ClassFileUtilsFuncs(activity);
    }

   // The downloads-folder button is enabled before the path check, so it stays usable even when
   // the file cannot be found.
   viewindownloadsbutton.setOnClickListener(this);
   uifuncs.buttonAnim("show", viewindownloadsbutton);

   // A missing path clears both saved entries and sends the activity to the empty container,
   // recording that choice in globals as well.
   if((downloadedfileurl == null) || (downloadedfileurl.isEmpty()))
    {
     errorString = getString(R.string.errorunabletofindfile);

     globalListener.deleteSave(getString(R.string.savenamelastdownloadedfile));
     trashLastDownload();

     if(!errorString.isEmpty())
      {
       uifuncs.showErrorWin(getString(R.string.errortitledownload), errorString);
      }
     else
      {
       uifuncs.showErrorWin(getString(R.string.errortitledownload), getString(R.string.errorunabletogetfile));
      }

     globals.lastSelectedOption = globals.STATUS_EMPTY_FRAG_CONTAINER;
     globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
     globals.lastBundleExtraString = null;
     globalListener.setSwitchOption(globals.STATUS_EMPTY_FRAG_CONTAINER, null);
     return;
    }

   // A null result leaves only the downloads button active; view and share stay hidden and
   // unhandled.
   downloadedFile = fileUtils.validateDownloadedFile(downloadedfileurl);

   if(downloadedFile == null)
    {
     return;
    }

   viewdownloadbutton.setOnClickListener(this);
   sharedownloadbutton.setOnClickListener(this);
   uifuncs.buttonAnim("show", viewdownloadbutton);
   uifuncs.buttonAnim("show", sharedownloadbutton);
  }

 /**
  * Removes the saved download id and forgets the validated file; the saved file path is not
  * touched here.
  */
 private void trashLastDownload()
  {
   if(globalListener != null)
    {
     globalListener.deleteSave(getString(R.string.savedownloadid));
    }

   downloadedFile = null;
  }

 @Override
 public void onDestroyView()
  {
   trashLastDownload();
   downloadedFile = null;

   if(fileUtils != null)
    {
     fileUtils = null;
    }

   globalListener.onFragDetached(this);

   super.onDestroyView();
  }

 @Override
 public void onClick(View v)
  {
   Uri fileUri = null;
   String mimeType;
   MainActivity activity = (MainActivity) getActivity();

   if(activity == null)
    {
     return;
    }

   // Each branch checks both visibility and the view id, so a hidden button that still holds a
   // listener does nothing.
   if((viewdownloadbutton.getVisibility() == View.VISIBLE) && (v.getId() == R.id.viewdownloadbutton))
    {
     downloadedfileurl = getDownloadedFileUrl();

     if((downloadedfileurl == null) || (downloadedfileurl.isEmpty()))
      {
       uifuncs.showErrorWin(getString(R.string.erroropeningfiletitle), getString(R.string.erroropeningfiletext));
       return;
      }

     try
      {
       // From M onward a FileProvider content Uri under the app's authority is used; older
       // versions get a direct file Uri.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
         fileUri = FileProvider.getUriForFile(activity, getString(R.string.file_provider_authority), downloadedFile);
        }
       else
        {
         fileUri = Uri.fromFile(downloadedFile);
        }

       if(fileUtils == null)
        {
         fileUtils = new ClassFileUtilsFuncs(activity);
        }

       // An empty or unknown MIME type falls back to the type in the download_file_mime string
       // resource.
       mimeType = fileUtils.getMimeType(fileUri);

       if((mimeType == null) || (mimeType.isEmpty()))
        {
         mimeType = getString(R.string.download_file_mime);
        }

       Intent intent = new Intent(Intent.ACTION_VIEW);
       intent.setDataAndType(fileUri, mimeType);

       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
         // Every matching activity is granted read and write access to the Uri, and the same flags
         // go on the intent, so whichever app the system picks can open the file.
         List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

         for(ResolveInfo resolvedIntentInfo : resolvedIntentActivities)
          {
           String packageName = resolvedIntentInfo.activityInfo.packageName;
           activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }

         intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

       // A null result means no app handles this type, which gets its own message instead of the
       // generic open error.
       if(intent.resolveActivityInfo(activity.getPackageManager(), 0) != null)
        {
         try
          {
           startActivity(intent);
          }
         catch(ActivityNotFoundException e)
          {
           uifuncs.showErrorWin(getString(R.string.erroropeningfiletitle), getString(R.string.erroropeningfiletext));
          }
        }
       else
        {
         uifuncs.showErrorWin(getString(R.string.erroropeningfiletitle), getString(R.string.erroropeningpdftext));
        }
      }
     catch(Exception e)
      {
       uifuncs.showErrorWin(getString(R.string.erroropeningfiletitle), getString(R.string.erroropeningfiletext));
      }
    }
   else if((viewindownloadsbutton.getVisibility() == View.VISIBLE) && (v.getId() == R.id.viewindownloadsbutton))
    {
     // Opens the system downloads list; if no app resolves it, or launching fails, the folder
     // error is shown.
     Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);

     if(intent.resolveActivityInfo(activity.getPackageManager(), 0) != null)
      {
       try
        {
         startActivity(intent);
        }
       catch(ActivityNotFoundException e)
        {
         uifuncs.showErrorWin(getString(R.string.errordownloadfoldertitle), getString(R.string.errordownloadfoldertext));
        }
      }
     else
      {
       uifuncs.showErrorWin(getString(R.string.errordownloadfoldertitle), getString(R.string.errordownloadfoldertext));
      }
    }
   else if((sharedownloadbutton.getVisibility() == View.VISIBLE) && (v.getId() == R.id.sharedownloadbutton))
    {
     // Sharing quietly does nothing when no path is found, unlike viewing, which shows an error.
     downloadedfileurl = getDownloadedFileUrl();

     if((downloadedfileurl == null) || (downloadedfileurl.isEmpty()))
      {
       return;
      }

     shareFile(activity);
    }
  }

 private void shareFile(MainActivity activity)
  {
    Uri fileUri = null;
    String mimeType;

    try
     {
      // Any exception from building the Uri or the intent is caught below and shown as a share
      // error.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       {
        fileUri = FileProvider.getUriForFile(activity, getString(R.string.file_provider_authority), downloadedFile);
       }
      else
       {
        fileUri = Uri.fromFile(downloadedFile);
       }

      if(fileUtils == null)
       {
        fileUtils = new ClassFileUtilsFuncs(activity);
       }

      mimeType = fileUtils.getMimeType(fileUri);

      if((mimeType == null) || (mimeType.isEmpty()))
       {
        mimeType = getString(R.string.download_file_mime);
       }

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setType(mimeType);

      // Grants are made for apps matching the action and type, before the stream extra is
      // attached.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       {
        List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for(ResolveInfo resolvedIntentInfo : resolvedIntentActivities)
         {
          String packageName = resolvedIntentInfo.activityInfo.packageName;
          activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
         }

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
       }

      // The file goes in EXTRA_STREAM, and the chooser lets the user pick any app that accepts
      // this MIME type.
      intent.putExtra(Intent.EXTRA_STREAM, fileUri);

      try
       {
        // IMPORTANT: for requestCode to be judged from onActivityResult(), it needs to be >= 0
        startActivityForResult(Intent.createChooser(intent, getString(R.string.share_file_text)), 10);
       }
      catch(ActivityNotFoundException e)
       {
        uifuncs.showErrorWin(getString(R.string.errorunabletosharefiletitle), getString(R.string.errorunabletosharefile));
       }
     }
    catch(Exception e)
     {
      uifuncs.showErrorWin(getString(R.string.errorunabletosharefiletitle), getString(R.string.errorunabletosharefile));
     }
  }
}
