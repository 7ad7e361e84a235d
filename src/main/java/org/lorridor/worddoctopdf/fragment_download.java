/*
 * Runs the download screen: on start it picks one of three actions. It can begin a download from a
 * URL passed in the arguments, resume tracking a download whose id was saved through the host
 * activity, or go straight to the completed state when a downloaded file path is already known.
 * While the fragment is started, two non-exported broadcast receivers take progress and finished
 * events from ServiceDownload and feed them to the progress bar and to downloadFinished.
 * handleDownloadWindow ends every path: it clears the saved id, hides the cancel button, records
 * the outcome in globals and asks the activity to switch screens. onCreateView must have found the
 * hosting MainActivity for onStart to do more than register the receivers.
 */
package org.lorridor.worddoctopdf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class fragment_download extends Fragment implements ListenerDownloadProgress, View.OnClickListener
{
 private Bundle arguments;
 private String downloadfilefromurl;
 private String downloadfilefromurlkey;
 private String bundleSentUrl;
 private String downloadedfileurl;
 private ProgressBar downloadprogressbar;
 private AppCompatTextView downloadprogresstitle, downloadprogresstext;
 private Button canceldownloadbutton;
 private ListenerGlobal globalListener;
 private ListenerAsyncCallback aclistener;
 private ClassUiFuncs uifuncs;
 private ClassDownloadFile downloadFileFunc;
 /**
  * Set when a download begins so that the first progress update, and only that one, reveals the
  * cancel button and attaches its click listener.
  */
 private boolean downloadJustStarted;
 /**
  * Guards downloadFinished so handleDownloadWindow runs once even if several finish events or
  * callbacks arrive.
  */
 private boolean didFinishProcess;
 /**
  * Id of the tracked download; a value above zero means one is ongoing, and onClick only cancels
  * when it is positive.
  */
 private long downloadId;

 @Override
 public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
   View v = inflater.inflate(R.layout.fragment_downloadfile_progress, container, false);

   MainActivity activity;

   downloadFileFunc = null;
   downloadId = 0;
   didFinishProcess = false;
   downloadJustStarted = false;

   downloadprogresstitle = v.findViewById(R.id.dataprogressdownloadtitle);
   downloadprogresstext = v.findViewById(R.id.dataprogressdownloadtext);
   downloadprogressbar = v.findViewById(R.id.dataDownloadProgressBar);

   canceldownloadbutton = v.findViewById(R.id.canceldownloadbutton);

   downloadfilefromurlkey = getString(R.string.downloadfilefromurl);

   activity = (MainActivity) getActivity();

   if(activity != null)
    {
     globalListener = activity;
     aclistener = activity;

     // The extension is taken from a saved temporary file name: "report.docx" splits on the dot
     // into ["report","docx"], giving "docx". A name without a dot is used whole, and a missing
     // name leaves ext null.
     String tmpFileKey = getString(globals.getTmpFileSaveNameInApp());
     String ext = null;

     if(!tmpFileKey.isEmpty())
      {
       String tmpFile = globalListener.readString(tmpFileKey);

       if((tmpFile != null) && tmpFile.contains("."))
        {
         String[] tmpExt = tmpFile.split("\\.");

         if(tmpExt.length > 0)
         {
          ext = tmpExt[tmpExt.length - 1];
         }
        }
       else
       {
        ext = tmpFile;
       }
      }

     // The fragment passes itself as the progress listener, so the download helper reports back
     // through setDownloadId, saveDownloadedFileUrl, updateDownloadProgress and downloadFinished.
     downloadFileFunc = new ClassDownloadFile(activity, this, ext);
     arguments = getArguments();

     if(arguments != null)
      {
       bundleSentUrl = arguments.getString(downloadfilefromurlkey);
      }

     uifuncs = new ClassUiFuncs(activity);

     globals.fallbackFileName = getString(R.string.fallback_filename);

     // Starts with the cancel button inert and a "getting status" message until real progress
     // arrives.
     disableDownloadCancel();

     globalListener.onFragCreate(this);
    }

   return v;
  }

 @Override
 public String getURLParameter(String url, String parameter)
  {
   return globalListener.getURLParameter(url, parameter);
  }

 @Override
 public void setDownloadId(long id)
  {
   // Clearing the bundled URL and its saved copy keeps a later onStart from starting the same URL
   // again. Saving the id lets a recreated fragment take the resume path instead.
   bundleSentUrl = null;
   downloadId = id;

   globalListener.deleteSave(downloadfilefromurlkey);
   globalListener.saveLong(getString(R.string.savedownloadid), downloadId);

   downloadFileFunc.getDownloadProgress(downloadId);
  }

 @Override
 public void saveDownloadedFileUrl(String url)
  {
   downloadedfileurl = url;
   globalListener.saveString(getString(R.string.savenamelastdownloadedfile), downloadedfileurl);
  }

 /**
  * Prefers the in-memory path, then the persisted one. Returns null when neither holds a non-empty
  * string.
  */
 private String getDownloadFileUrl()
  {
   String gotUrl;

   if((downloadedfileurl == null) || (downloadedfileurl.isEmpty()))
    {
     gotUrl = globalListener.readString(getString(R.string.savenamelastdownloadedfile));

     if((gotUrl != null) && (!gotUrl.isEmpty()))
      {
       return gotUrl;
      }
    }
   else
    {
     return downloadedfileurl;
    }

   return null;
  }

 private void disableDownloadCancel()
  {
   removeDownloadCancelClickListeners();
   int msg = downloadFileFunc.getDownloadMsg(globals.GETTING_DOWNLOAD_STATUS);
   uifuncs.showProgressDataBar(getString(msg), downloadprogressbar, downloadprogresstext, downloadprogresstitle);
   // The button is made transparent rather than hidden, and onClick ignores it until its alpha is
   // back to 1.
   uifuncs.buttonAnim("trans", canceldownloadbutton);
  }

 private void removeDownloadCancelClickListeners()
  {
   canceldownloadbutton.setOnClickListener(null);
  }

 /**
  * The return codes are the globals BEGIN_DOWNLOAD_ codes that onStart tests. -1 matches none of
  * them and falls through to handleDownloadWindow(0).
  */
 private int getDownloadAction()
  {
   int RET_DOWNLOADNOTONGOING = -1;
   int action;
   Activity activity = getActivity();

   // Reset on every call so a URL from an earlier start is never reused unless the bundle supplies
   // a valid one now.
   downloadfilefromurl = null;

   if((arguments != null) && (activity != null))
    {
     // A valid bundled URL wins over any saved id or finished file and is persisted under its key
     // before the start is requested.
     if((bundleSentUrl != null) && !bundleSentUrl.isEmpty() && globalListener.validateUrl(bundleSentUrl))
      {
       downloadfilefromurl = bundleSentUrl;
       globalListener.saveString(downloadfilefromurlkey, downloadfilefromurl);
       return globals.BEGIN_DOWNLOAD_START;
      }
    }

   if(downloadId > 0)
    {
     action = globals.BEGIN_DOWNLOAD_RESUME;
    }
   else if((downloadedfileurl == null) || (downloadedfileurl.isEmpty()))
    {
     action = RET_DOWNLOADNOTONGOING;
    }
   else
    {
     action = globals.BEGIN_DOWNLOAD_COMPLETE;
    }

   return action;
  }

 @Override
 public void onResume()
  {
   super.onResume();
  }

 @Override
 public void onStart()
  {
   super.onStart();

   // Without a context no receivers can be registered, so the screen goes straight to the error
   // path with status 0.
   Context context = getContext();

   if(context == null)
    {
     handleDownloadWindow(0);
     return;
    }

   int STAT_INFO = 1;
   int downloadAction;
   int downloadresult = 0;

   ContextCompat.registerReceiver(context, downloadprogress, new IntentFilter(ServiceDownload.DOWNLOAD_SERIVCE_PROGRESS), ContextCompat.RECEIVER_NOT_EXPORTED);
   ContextCompat.registerReceiver(context, downloadfinished, new IntentFilter(ServiceDownload.DOWNLOAD_SERIVCE_FINISHED), ContextCompat.RECEIVER_NOT_EXPORTED);

   // Receivers are already registered here, so onStop can unregister them even when this early
   // return is taken.
   if((globalListener == null) || (uifuncs == null))
    {
     return;
    }

   disableDownloadCancel();

   // Both values are reloaded from saved storage so a fragment recreated mid-download picks up
   // where the previous one left off.
   downloadedfileurl = getDownloadFileUrl();
   downloadId = globalListener.readLong(getString(R.string.savedownloadid));

   downloadAction = getDownloadAction();

   if(downloadAction == globals.BEGIN_DOWNLOAD_COMPLETE)
    {
     handleDownloadWindow(globals.SUCCESS_DOWNLOAD);
     return;
    }

   if((downloadAction == globals.BEGIN_DOWNLOAD_RESUME) || (downloadAction == globals.BEGIN_DOWNLOAD_START))
    {
     showDownloadProgress(getString(downloadFileFunc.getDownloadMsg(STAT_INFO)));

     // On the resume path, a known downloaded-file path ends onStart here with the progress shown
     // and no tracking resumed.
     if(downloadAction != globals.BEGIN_DOWNLOAD_START)
      {
       if(downloadedfileurl != null)
        {
         return;
        }
       downloadedfileurl = null;
      }
     else
      {
       // A new download discards the record of the previous file so that getDownloadFileUrl cannot
       // return a stale path.
       trashLastDownload();
       downloadedfileurl = null;
      }

     downloadJustStarted = true;
     didFinishProcess = false;
     aclistener.setAsyncRunningStatus(true);

     if(downloadAction != globals.BEGIN_DOWNLOAD_START)
      {
       downloadFileFunc.resumeProgress(downloadId);
       return;
      }

     // Only SUCCESS_START leaves the screen waiting for broadcasts; any other result goes to
     // handleDownloadWindow as an error status.
     downloadresult = downloadFileFunc.startDownload(downloadfilefromurl);

     if(downloadresult == globals.SUCCESS_START)
      {
       return;
      }
    }

   handleDownloadWindow(downloadresult);
  }

 @Override
 public void onPause()
  {
   super.onPause();
  }

 @Override
 public void onStop()
  {
   // Mirrors the registrations made in onStart, before the superclass call.
   Context context = getContext();

   if(context != null)
    {
     context.unregisterReceiver(downloadprogress);
     context.unregisterReceiver(downloadfinished);
    }

   super.onStop();
  }

 private void showDownloadProgress(String msg)
  {
   uifuncs.showDownloadProgressDataBar(msg, downloadprogressbar, downloadprogresstext, downloadprogresstitle, canceldownloadbutton);
  }

 private BroadcastReceiver downloadprogress = new BroadcastReceiver()
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   Bundle extras = intent.getExtras();

   if(extras != null)
    {
     int percent = extras.getInt(ServiceDownload.PROGRESS_PERCENT, -1);
     int lastCount = extras.getInt(ServiceDownload.PROGRESS_LAST_COUNT, 0);
     int statusCode = extras.getInt(ServiceDownload.PROGRESS_TITLE, 1);
     String msg_title;

     // Defaults of -1, 0 and 1 mark missing extras, so an update is drawn only when all three were
     // sent and the status is above 1.
     if((percent > -1) && (lastCount > 0) && (statusCode > 1))
      {
       int msgid = downloadFileFunc.getDownloadMsg(statusCode);

       msg_title = getString(msgid);

       // An even count appends "..." and an odd one does not, so the title blinks as counts
       // arrive: 4 shows dots, 5 does not.
       if((lastCount & 1) == 0)
        {
         msg_title += "...";
        }

       fragment_download.this.updateDownloadProgress(percent, msg_title, "");
      }
    }
  }
 };

 private BroadcastReceiver downloadfinished = new BroadcastReceiver()
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   Bundle extras = intent.getExtras();

   if(extras != null)
    {
     int statusCode = extras.getInt(ServiceDownload.STATUS, 1);

     // Status 1, the default for a missing extra, is ignored. Every other status, paused and
     // running included, ends the process below.
     if(statusCode != 1)
      {
       String filePath = extras.getString(ServiceDownload.FILEPATH);

       // Statuses other than paused and running show their message and reason in the progress bar
       if((statusCode != DownloadManager.STATUS_PAUSED) && (statusCode != DownloadManager.STATUS_RUNNING))
        {
         int progress = downloadprogressbar.getProgress();
         String msg_title = getString(downloadFileFunc.getDownloadMsg(statusCode));
         String msg_reason = getString(downloadFileFunc.getDownloadMsgReason(statusCode));

         fragment_download.this.updateDownloadProgress(progress, msg_title, msg_reason);
        }

       if((filePath != null) && !filePath.isEmpty())
        {
         fragment_download.this.saveDownloadedFileUrl(filePath);
        }

       // The file path is saved before this call so the success branch of handleDownloadWindow can
       // read it back.
       fragment_download.this.downloadFinished(statusCode);
      }
    }
  }
 };

 @Override
 public void downloadFinished(int errorStatus)
  {
    if(!didFinishProcess)
     {
      didFinishProcess = true;
      handleDownloadWindow(errorStatus);
     }
  }

 private void finalUpdateDownloadProgress(final String msg_title)
  {
   Activity activity = getActivity();

   if(activity != null)
    {
     // Posted to the UI thread so the final 100% update can be made from a background callback.
     activity.runOnUiThread(new Runnable()
     {
      @Override
      public void run()
      {
       uifuncs.updateDLProgressDataBar(100, downloadprogressbar, downloadprogresstext, downloadprogresstitle, msg_title, "");
      }
     });
    }
  }

 @Override
 public void updateDownloadProgress(int perc, String title, String msg)
  {
    if(getActivity() == null)
     {
      return;
     }

   uifuncs.updateDLProgressDataBar(perc, downloadprogressbar, downloadprogresstext, downloadprogresstitle, title, msg);

   // The first update after a start proves the download is live, so the cancel button becomes
   // visible and clickable.
   if(downloadJustStarted)
    {
     downloadJustStarted = false;
     uifuncs.buttonAnim("show", canceldownloadbutton);
     canceldownloadbutton.setOnClickListener(this);
    }
  }

 private void handleDownloadWindow(int errorStatus)
  {
   String contentString = "";

   canceldownloadbutton.setOnClickListener(null); // disable the listener for good
   uifuncs.buttonAnim("hide", canceldownloadbutton);
   aclistener.setAsyncRunningStatus(false);
   // The saved id is dropped on success and failure alike so the next onStart does not try to
   // resume a finished download.
   globalListener.deleteSave(getString(R.string.savedownloadid));

   if(errorStatus == globals.SUCCESS_DOWNLOAD)
    {
     finalUpdateDownloadProgress(getString(R.string.downloadedfiletext));

     contentString = getDownloadFileUrl();

     globals.lastSelectedOption = globals.STATUS_DOWNLOAD_COMPLETE_SUCCESS;
     globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
     globals.lastBundleExtraString = contentString;
    }
   else // download error
    {
     String windowTitle, windowText;
     Object tmpWindowText = downloadprogresstext.getText();

     // Get text for the error window (last text displayed to user, if any)

     if((tmpWindowText == null) || (tmpWindowText.toString().isEmpty()) || (tmpWindowText.toString().contains("%")))
      {
       windowText = getString(R.string.errorunabletodownload);
      }
     else
      {
       windowText = tmpWindowText.toString();
      }

     // Get a title for the error window

     windowTitle = getString(downloadFileFunc.getDownloadMsg(errorStatus));

     uifuncs.showErrorWin(windowTitle, windowText);

     globals.lastSelectedOption = globals.STATUS_DOWNLOAD_FAILED;
     globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
     globals.lastBundleExtraString = null;
    }

   // Hands the outcome to the activity: on success with the file path, on failure with null.
   globalListener.setSwitchOption(globals.lastSelectedOption, globals.lastBundleExtraString);
  }

 private void trashLastDownload()
  {
   if(globalListener != null)
    {
     globalListener.deleteSave(getString(R.string.savenamelastdownloadedfile));
    }
  }

 @Override
 public void onDestroyView()
  {
   // Clears the id even if the download never finished, so a fresh fragment will not resume it.
   globalListener.deleteSave(getString(R.string.savedownloadid)); // try to remove it in all cases
   downloadId = 0;
   globalListener.onFragDetached(this);
   super.onDestroyView();
  }

 @Override
 public void onClick(View v)
  {
    // Cancels only when the button is fully shown (alpha 1, visible), an id exists and the click
    // came from that button.
    if((canceldownloadbutton.getAlpha() == 1) && (canceldownloadbutton.getVisibility() == View.VISIBLE) && (downloadId > 0) && (v.getId() == R.id.canceldownloadbutton))
     {
      if(downloadFileFunc != null)
       {
        downloadFileFunc.cancelDownload(downloadId);
       }
     }
  }
}
