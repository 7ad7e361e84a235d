/*
 * Lets the user pick one document, has ServiceSave copy it in the background, and then moves the
 * app to the next screen or to an error. onCreateView reads the supported-extension array and
 * builds picker extensions and a readable list of them. It then launches either the library picker
 * or the system chooser, depending on the arguments. onActivityResult packs the chosen path or Uri
 * into an intent for ServiceSave. Between onStart and onStop two receivers turn the service's
 * broadcasts into progress updates or a final status. A good status ends in FinishedTask, which
 * stores the temporary file names and switches to page options; recognised failures end in
 * showDataError, which returns to the select menu.
 */
package org.lorridor.worddoctopdf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;
import droidninja.filepicker.utils.Orientation;

import java.util.ArrayList;

public class fragment_get_file extends Fragment implements ListenerAsyncTask
{
    //Android filepicker ID
    private static final int ANDROID_PICK_FILE = 2;
    //Utils
    private ClassFileUtilsFuncs fileUtils;
    /**
     * The hosting MainActivity. It is told that work is running when a picker opens, and that it
     * stopped in FinishedTask or showDataError.
     */
    private ListenerAsyncCallback aclistener;
    private ClassUiFuncs uifunc;
    private ListenerGlobal globalListener;
    private ProgressBar dataprogressbar;
    private AppCompatTextView dataprogressbartext;
    private String fileselectortext;
    private String doctext;
    /**
     * Passed to the library picker as its already-selected list; this class itself adds nothing to
     * it.
     */
    private ArrayList<String> docPaths = new ArrayList<String>();
    private String tmpFilename;

    /**
     * Picker filter built from extMimeArray, one "." plus extension per entry, in the same order.
     */
    private String[] allowedfiletypes;
    /**
     * Raw resource entries, split on "|" for the picker and also sent whole to ServiceSave with
     * each request.
     */
    private String[] extMimeArray;

    public fragment_get_file(){}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_data_upload_save_progress, container, false);
        MainActivity activity = ((MainActivity) getActivity());

        // Without an activity the view is returned bare: no listeners are set and no picker
        // starts.
        if (activity != null)
        {
            //UI Controls
            uifunc = new ClassUiFuncs(activity);
            globalListener = activity;
            aclistener = activity;
            //Array containing supported mime extensions
            extMimeArray = activity.getResources().getStringArray(R.array.suported_extensions);
            //Supported filetypes
            allowedfiletypes = getAllowedExtensionsList(extMimeArray);
            //Tmp filename
            tmpFilename = getString(R.string.tmpFilename);
            //Tmp folder name
            globals.tmpFolderName = getString(R.string.tmpFolderName);

            //Explain supported filetypes
            globals.fileTypesExplained = "";

            final StringBuilder supportedformatstextbuilder = new StringBuilder();

            // Joins the extensions for error messages, putting "or " before the last one. For
            // example, .doc, .docx and .odt give ".doc, .docx, or .odt", one entry gives "or
            // .doc", and an empty array gives "".
            for (int arraypos = 0; arraypos < allowedfiletypes.length; arraypos++)
            {
                if (arraypos == allowedfiletypes.length -1)
                {
                    supportedformatstextbuilder.append("or ");
                }
                supportedformatstextbuilder.append(allowedfiletypes[arraypos]);
                if (arraypos < allowedfiletypes.length -1)
                {
                    supportedformatstextbuilder.append(", ");
                }
            }

            globals.fileTypesExplained = supportedformatstextbuilder.toString();

            //Text for filepicker
            fileselectortext = getString(R.string.fileselectortext);
            doctext = getString(R.string.filetypetext);

            //XML Controls
            dataprogressbar = view.findViewById(R.id.dataprogressBar);
            dataprogressbartext = view.findViewById(R.id.dataprogresstext);


            // The arguments choose the browser. A missing key reads as 0, and a value matching
            // neither status starts no picker, so only the progress view shows.
            Bundle bundle = getArguments();

            if (bundle != null)
            {
                int bundlekey = bundle.getInt(getString(R.string.browserchosenkey));

                if (bundlekey == globals.STATUS_CUSTOM_BROWSER)
                {
                    //Custom filebrowser
                    customFileBrowserStart();
                }
                else if (bundlekey == globals.STATUS_ANDROID_BROWSER)
                {
                    //Android filebrowser
                    androidFileBrowserStart();
                }
            }

            //Register fragment to listener
            globalListener.onFragCreate(this);

        }
        return view;
    }

    //Create string array of supported file extensions for filepicker
    private String[] getAllowedExtensionsList(String[] extarray)
    {
        // Keeps the text before the first "|" of each entry and prefixes "."; for example "docx|x"
        // becomes ".docx". An entry with no "|" is used whole.
        String[] arraysep = new String[extarray.length];

        int rest = 0;

        for (String s : extarray)
        {
            arraysep[rest] = s.split("\\|")[0];
            rest++;
        }

        String[] outputArray  = new String[arraysep.length];

        int n = 0;

        for(String arrayele : arraysep)
        {
            //Add . before element
            outputArray[n] = "." + arrayele;
            n++;
        }

        return outputArray;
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
        Context context = getContext();
        if (context != null)
        {
            // Registered not exported, so other apps cannot send these actions. Because they are
            // registered only from onStart to onStop, a status broadcast sent while the fragment
            // is stopped does not reach it.
            ContextCompat.registerReceiver(context, saveprogress, new IntentFilter(ServiceSave.SAVE_SERIVCE_PROGRESS), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, finishedget, new IntentFilter(ServiceSave.SAVE_SERIVCE_FINISHED), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onStop()
    {
        Context context = getContext();
        if (context != null)
        {
            // Mirrors the two registrations in onStart so that neither receiver outlives the
            // started fragment.
            context.unregisterReceiver(saveprogress);
            context.unregisterReceiver(finishedget);
        }
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        //Deregister fragment to listener
        globalListener.onFragDetached(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 2 means the system chooser; globals.CUSTOM_PICK_FILE and 234 both take the
        // library-picker branch. Any other code is ignored without an error.
        if (requestCode == ANDROID_PICK_FILE || requestCode == globals.CUSTOM_PICK_FILE || requestCode == 234)
        {
            //File picker result
            if (requestCode == globals.CUSTOM_PICK_FILE || requestCode == 234)
            {
                //Custom file manager
                if (getActivity() != null)
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        if (data != null)
                        {
                            // The picker returns its selection as string paths under
                            // "SELECTED_DOCS". When several come back, only the last one is sent
                            // on.
                            ArrayList<String> filesList = data.getStringArrayListExtra("SELECTED_DOCS");

                            //Get latest selected document
                            if (filesList != null && filesList.size() > 0)
                            {
                                final String uriAsString = filesList.get(filesList.size() - 1);
                                final Context context = getContext();

                                if (context != null && uriAsString != null && !uriAsString.isEmpty())
                                {
                                    // ServiceSave gets everything it needs in the extras: picker
                                    // type, path, temp folder and file name, display name, the
                                    // extension array and a fallback name. Its outcome comes back
                                    // through the finishedget broadcast.
                                    Intent savedata = new Intent(context, ServiceSave.class);
                                    savedata.putExtra(ServiceSave.BROWSERTYPEKEY, ServiceSave.CUSTOM_PICK_FILE);
                                    savedata.putExtra(ServiceSave.SELECTEDFILEKEY, uriAsString);
                                    savedata.putExtra(ServiceSave.TMPFOLDERNAMEKEY, globals.tmpFolderName);
                                    savedata.putExtra(ServiceSave.TMPFILENAMEKEY, tmpFilename);
                                    savedata.putExtra(ServiceSave.DISPLAYNAMEKEY, getString(R.string.app_name));
                                    savedata.putExtra(ServiceSave.EXTMIMEARRAYKEY, extMimeArray);
                                    savedata.putExtra(ServiceSave.FALLBACKNAMEKEY, globals.fallbackFileName);
                                    context.startService(savedata);

                                    // Returning skips the error below. That error is reached on a
                                    // cancelled pick, null data, no context, or an empty or
                                    // missing selection.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                //Android file browser
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data != null)
                    {
                        // The system chooser yields a content Uri rather than a path, so it goes
                        // as a string under ANDROIDURIKEY.
                        Uri uri = data.getData();
                        Context context = getContext();

                        if (context != null && uri != null)
                        {
                            Intent savedata = new Intent(getContext(), ServiceSave.class);
                            savedata.putExtra(ServiceSave.BROWSERTYPEKEY, ServiceSave.ANDROID_PICK_FILE);
                            savedata.putExtra(ServiceSave.ANDROIDURIKEY, uri.toString());
                            savedata.putExtra(ServiceSave.TMPFOLDERNAMEKEY, globals.tmpFolderName);
                            savedata.putExtra(ServiceSave.TMPFILENAMEKEY, tmpFilename);
                            savedata.putExtra(ServiceSave.DISPLAYNAMEKEY, getString(R.string.app_name));
                            savedata.putExtra(ServiceSave.EXTMIMEARRAYKEY, extMimeArray);
                            savedata.putExtra(ServiceSave.FALLBACKNAMEKEY, globals.fallbackFileName);
                            //Pass background service intent data
                            context.startService(savedata);
                            // Same early return as the library path; anything that falls through
                            // shows the empty-file error.
                            return;
                        }
                    }
                }
            }

            //Show error
            showDataError(getString(R.string.errorsystemfileempty));
        }
    }

    //Result
    private BroadcastReceiver finishedget = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();


            // Missing extras, or no listener to switch screens with, give the generic error.
            if (bundle != null && globalListener != null)
            {
                // A missing status key reads as ERROR_UNABLE_TO_GET_FILE, so it ends in the
                // generic error. A status matching none of the branches below changes nothing on
                // screen.
                final int dataRec = bundle.getInt(ServiceSave.SAVESTATUSKEY, ServiceSave.ERROR_UNABLE_TO_GET_FILE);
                final String errorFileType = bundle.getString(ServiceSave.ERRORMSGKEY);

                // When the service names the rejected type, {1} in the message becomes that type
                // and {2} the list; otherwise the simpler message fills {1} with the list only.
                if (dataRec == ServiceSave.ERROR_FILE_EXTENSION_NOT_ALLOWED && errorFileType != null && !errorFileType.isEmpty())
                {
                    //Getting the file failed
                    String print2 = getString(R.string.errorfiletypeinvalidtwo).replace("{1}", errorFileType);
                    String print1 = print2.replace("{2}", globals.fileTypesExplained);
                    showDataError(print1);
                }
                else if (dataRec == ServiceSave.ERROR_FILE_EXTENSION_NOT_ALLOWED)
                {
                    //Getting the file failed
                    String error = getString(R.string.errorfiletypeinvalid).replace("{1}", globals.fileTypesExplained);
                    showDataError(error);
                }
                else if (dataRec == ServiceSave.ERROR_EMPTY_FILE)
                {
                    //Getting the file failed
                    showDataError(getString(R.string.erroremptyfile));
                }
                else if (dataRec == ServiceSave.STATUS_OK)
                {
                    // All three names are needed. The display name is saved before FinishedTask so
                    // the next screen can read it.
                    String tmpFileName = bundle.getString(ServiceSave.TMPFILENAMEKEY);
                    String tmpFileNameSave = bundle.getString(ServiceSave.TMPFILENAMESAVEKEY);
                    String displayName = bundle.getString(ServiceSave.DISPLAYNAMEKEY);

                    if (tmpFileName != null && tmpFileNameSave != null && displayName != null)
                    {
                        globalListener.saveString(getString(R.string.savedisplayname), displayName);
                        FinishedTask(tmpFileName, tmpFileNameSave);
                    }
                    else
                    {
                        showDataError(getString(R.string.errorsystemfileempty));
                    }
                }
                else if (dataRec == ServiceSave.ERROR_UNABLE_TO_GET_FILE || dataRec == ServiceSave.ERROR_UNABLE_TO_SAVE_FILE || dataRec == ServiceSave.ERROR_UNABLE_TO_SAVE) //Import failed
                {
                    //Getting the file failed
                    showDataError(getString(R.string.errorsystemfileempty));
                }

            }
            else
            {
                showDataError(getString(R.string.errorsystemfileempty));
            }
        }
    };

    //Android file-manager
    private void androidFileBrowserStart()
    {
        if (getActivity() != null)
        {
            // Marked running before the chooser opens; showDataError or FinishedTask clears it.
            // Any MIME type is offered here, and a disallowed extension comes back from the
            // service as ERROR_FILE_EXTENSION_NOT_ALLOWED.
            aclistener.setAsyncRunningStatus(true);
            Intent intent3 = new Intent(Intent.ACTION_GET_CONTENT);
            intent3.addCategory(Intent.CATEGORY_OPENABLE);
            intent3.setType("*/*");
            startActivityForResult(Intent.createChooser(intent3, getString(R.string.selectfiletext)), ANDROID_PICK_FILE);
        }
    }

    //Custom file-chooser
    private void customFileBrowserStart()
    {
        if (getActivity() != null)
        {
            aclistener.setAsyncRunningStatus(true);
            // The library picker shows only files with the allowed extensions, in portrait, sorted
            // by name, with images, video, camera, GIFs and select-all turned off. Its result
            // returns to this fragment's onActivityResult under globals.CUSTOM_PICK_FILE.
            FilePickerBuilder.Companion.getInstance().setMaxCount(globals.maxPickAllowed).setSelectedFiles(docPaths).setActivityTheme(R.style.FilePickerTheme).setActivityTitle(fileselectortext)
                    .addFileSupport(doctext, allowedfiletypes).enableVideoPicker(false).enableCameraSupport(false).showGifs(false)
                    .showFolderView(true).enableSelectAll(false).enableImagePicker(false).enableDocSupport(false)
                    .withOrientation(Orientation.PORTRAIT_ONLY).sortDocumentsBy(SortingTypes.name)
                    .pickFile(this, globals.CUSTOM_PICK_FILE);
        }
    }

    @Override
    public void FinishedTask(String tmpFileName, String tmpFileNameInApp)
    {
        //Reset file utils object
        if (fileUtils != null)
        {
            fileUtils = null;
        }

        final MainActivity act = (MainActivity) getActivity();
        aclistener.setAsyncRunningStatus(false);

        // Defaults to going back to the select menu; it only becomes page options when both names
        // are present.
        int nextOption = globals.STATUS_CLOSE_SHOW_SELECT_MENU;

        if (tmpFileName != null && tmpFileNameInApp != null)
        {
            nextOption = globals.STATUS_GOT_FILE_DO_PAGE_OPTIONS;
        }

        if (act != null && nextOption == globals.STATUS_GOT_FILE_DO_PAGE_OPTIONS)
        {
            if (globalListener == null)
            {
                globalListener = act;
            }

            //Set progress to complete
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateProgress(100);
                }
            });

            // The preference keys come from resource ids returned by globals. Both names are
            // stored before the switch so the page-options screen can load the file.
            String tmpFileNamePrefsSave = getString(globals.getTmpFileSaveName());
            String tmpFileNameInAppPrefsSave = getString(globals.getTmpFileSaveNameInApp());
            globalListener.saveString(tmpFileNamePrefsSave, tmpFileName);
            globalListener.saveString(tmpFileNameInAppPrefsSave, tmpFileNameInApp);

            //Switch view option
            globals.lastSelectedOption = nextOption;
            // Records the new option with empty extras, so nothing left from an earlier switch is
            // carried over.
            globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
            globals.lastBundleExtraString = null;
            globalListener.setSwitchOption(nextOption, null);
        }
        else
        {
            showDataError(getString(R.string.errorsystemfileempty));
        }

    }

    @Override
    public void FinishedUploadTask(String url)
    {
    }

    @Override
    public void TaskCancelled(String name)
    {
    }

    @Override
    public void updateProgress(int progress)
    {
        uifunc.updateProgressDataBar(progress, dataprogressbar, dataprogressbartext);
    }

    @Override
    public void showDataError(String error)
    {
        // Clears the running flag first, then shows the error under the "getting file" title,
        // records the select menu with cleared extras, and switches back to it.
        aclistener.setAsyncRunningStatus(false);
        uifunc.showErrorWin(getString(R.string.gettingfiletext), error);
        //Switch view option
        globals.lastSelectedOption = globals.STATUS_CLOSE_SHOW_SELECT_MENU;
        globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
        globals.lastBundleExtraString = null;
        globalListener.setSwitchOption(globals.STATUS_CLOSE_SHOW_SELECT_MENU, null);
    }

    private BroadcastReceiver saveprogress = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // A missing percent reads as 0.
                int pro = bundle.getInt(ServiceSave.PROGRESS_PERCENT, 0);
                updateProgress(pro);
            }
        }
    };

}
