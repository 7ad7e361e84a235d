/*
 * Shows the upload progress screen and drives one upload of a prepared temporary file through
 * ServiceUpload. onCreateView reads the page size, orientation and temp file names that the
 * activity has stored, then builds a query URL and starts the service. The service reports back
 * through two local broadcasts that are registered between onStart and onStop. Progress broadcasts
 * feed updateProgress, and the finish broadcast goes to FinishedUploadTask or TaskCancelled.
 * Success switches the activity to the upload-success option with the order URL, and the handled
 * errors switch it back to page options, through the shared statics in globals.
 */
package org.lorridor.worddoctopdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class fragment_upload extends Fragment implements View.OnClickListener, ListenerAsyncTask {

    private ClassUiFuncs uifunc;
    private ListenerGlobal globalListener;
    private ListenerAsyncCallback aclistener;
    private ProgressBar dataprogressbar;
    private AppCompatTextView dataprogressbartext;
    private AppCompatTextView dataProgressTitle;
    private ImageView uploadsuccessimage;
    private Button canceluploadbutton;
    private AppCompatTextView waitMessage;
    private LinearLayout waitcontainer;
    /**
     * Latches true once progress first passes 70, so the wait window is shown once and every later
     * progress update animates its dotted message.
     */
    private boolean didShowWait;
    /**
     * Number of dots put on each side of the patience text; it runs 0, 1, 2, 3, then repeats 1, 2,
     * 3.
     */
    private int periodCnt=0;
    /**
     * True while a tap must do nothing: at creation and after a cancel. uploadCanCancel clears it
     * once the service has been started.
     */
    private boolean didCancel;
    private String upLoadServerUri;
    /**
     * Test-and-set guard read by startedUpload, so uploadFile can start the service at most once
     * per built view.
     */
    private boolean startedUploadStatus;
    private String pleasebepatienttxt;
    private String theDMCName;
    private String tmpFilenameIs;
    private String tmpFileNameSaveInAppIs;
    private String uploadKey;
    private String pageSize;
    private String thisOrientation;

    /**
     * Forwards each progress broadcast to updateProgress. A missing percent reads as 0, and
     * intents without extras are ignored.
     */
    private BroadcastReceiver uploadprogress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle intExtras = intent.getExtras();
            if(intExtras!=null) {
                int cuProgressSent = intent.getIntExtra(ServiceUpload.PROGRESS_PERCENT, 0);
                updateProgress(cuProgressSent);
            }
        }
    };

    /**
     * Routes the service's final broadcast. A missing status defaults to FILEFAIL, so a non-null
     * response without a status takes the error switch. A null response goes to
     * FinishedUploadTask(null), which shows the general error.
     */
    private BroadcastReceiver uploadfinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle intExtras = intent.getExtras();
            if(intExtras!=null) {
                int cuStatusError = intent.getIntExtra(ServiceUpload.STATUS, ServiceUpload.FILEFAIL);
                String cuStringResponse = intent.getStringExtra(ServiceUpload.RESPONSE);
                if(cuStringResponse==null){
                    FinishedUploadTask(null);
                    return;
                }

                if(cuStatusError==ServiceUpload.FILEOK){
                    FinishedUploadTask(cuStringResponse);
                    return;
                }else{
                    // the service reports its error code in the response text
                    switch(cuStringResponse){
                        case ServiceUpload.CANCELLED_UPLOAD_STATUS:
                            TaskCancelled(ServiceUpload.CANCELLED_UPLOAD_STATUS);
                            break;
                        case ServiceUpload.FAILED_UPLOAD_STATUS:
                            TaskCancelled(null);
                            break;
                        case ServiceUpload.ERROREMPTYFILE:
                            TaskCancelled(ServiceUpload.ERROREMPTYFILE);
                            break;
                        case ServiceUpload.ERRORUNABLETOSTART:
                            TaskCancelled(ServiceUpload.ERRORUNABLETOSTART);
                            break;
                        // An unrecognised code changes nothing here, so the progress screen and
                        // the async running flag stay as they are.
                        default:
                            break;
                    }

                }

            }
        }
    };

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_data_upload_save_progress, container, false);

        // Reset each time a view is built, so this view's upload can start once and its wait
        // animation starts from zero dots.
        startedUploadStatus=false;
        didShowWait=false;
        periodCnt=0;

        // All later work needs MainActivity as both listeners; without it the view is returned
        // blank and no upload starts.
        MainActivity theMain = (MainActivity) getActivity();
        if  (theMain!=null) {
            globalListener = theMain;
            aclistener = theMain;

            pageSize = globalListener.readString(getString(R.string.savepagesizesettings));
            thisOrientation = globalListener.readString(getString(R.string.savepageorientation));

            uifunc = new ClassUiFuncs(theMain);

            canceluploadbutton = view.findViewById(R.id.canceluploadbutton);
            // The cancel button starts hidden and without a listener; uploadCanCancel enables it
            // only after startService.
            canceluploadbutton.setOnClickListener(null);
            uifunc.buttonAnim("hide",canceluploadbutton);
            uifunc.setButtonTextAsync(canceluploadbutton,getString(R.string.cancel_upload_text));

            dataProgressTitle = view.findViewById(R.id.dataprogresstitle);
            dataprogressbar = view.findViewById(R.id.dataprogressBar);
            dataprogressbartext = view.findViewById(R.id.dataprogresstext);
            String preparingtext = getString(R.string.preparingfiletext);
            uifunc.showProgressDataBar(preparingtext,dataprogressbar,dataprogressbartext,dataProgressTitle);

            didCancel=true;
            pleasebepatienttxt =  getString(R.string.patienttext);
            upLoadServerUri = getString(R.string.upload_url);
            uploadKey = getString(R.string.upnametext);
            // Prefix that FinishedUploadTask puts in front of the server's reply to form the order
            // URL.
            theDMCName = getString(R.string.http_text) + getString(R.string.basic_site_url);

            String tmpFilenameKey = getString(globals.getTmpFileSaveName());
            String tmpFileInAppKey = getString(globals.getTmpFileSaveNameInApp());
            tmpFilenameIs = globalListener.readString(tmpFilenameKey);
            tmpFileNameSaveInAppIs = globalListener.readString(tmpFileInAppKey);

            waitMessage = view.findViewById(R.id.bepatient);
            waitcontainer = view.findViewById(R.id.waitwindow);
            uploadsuccessimage = view.findViewById(R.id.uploadsuccess);

            // The fragment registers with the activity before the checks, which releases the busy
            // flag so that a refused upload can switch back.
            globalListener.onFragCreate(this);

            // Missing page settings send the user back to page options without starting the
            // service.
            if(pageSize==null || pageSize.isEmpty() || thisOrientation==null || thisOrientation.isEmpty()){
                showDataError(getString(R.string.errorsettingpageoptions));
            }else {
                uploadFile();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Context c = getContext();
        if(c==null){
            showDataError(getString(R.string.errorgeneral));
            return;
        }
        // Not exported, so only this app's broadcasts reach these receivers; onStop unregisters
        // the same two.
        ContextCompat.registerReceiver(c,uploadprogress,new IntentFilter(ServiceUpload.UPLOAD_SERIVCE_PROGRESS),ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(c,uploadfinished,new IntentFilter(ServiceUpload.UPLOAD_SERIVCE_FINISHED),ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        Context c = getContext();
        if(c!=null) {
            c.unregisterReceiver(uploadprogress);
            c.unregisterReceiver(uploadfinished);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        globalListener.onFragDetached(this);
        super.onDestroyView();
    }

    private void uploadFile() {

        // With no listener, no error is shown, because showDataError needs the listener to switch
        // screens.
        if((tmpFilenameIs==null)||(globalListener==null)){
            if(globalListener!=null) {
                showDataError(getString(R.string.errorgeneral));
            }
            return;
        }

        if(!startedUpload()){
            return;
        }

        didShowWait=false;
        periodCnt=0;

        Context c = getContext();
        // Any missing value aborts with the general error. startedUploadStatus stays true, so this
        // view will not try again.
        if((c==null)||(uploadKey==null)||(uploadKey.isEmpty())||(tmpFileNameSaveInAppIs==null)||(tmpFileNameSaveInAppIs.isEmpty())||(upLoadServerUri==null)||(upLoadServerUri.isEmpty())||(thisOrientation==null)||(thisOrientation.isEmpty())||(pageSize==null)||(pageSize.isEmpty())||(tmpFilenameIs==null)||(tmpFilenameIs.isEmpty())){
            showDataError(getString(R.string.errorgeneral));
            return;
        }

        // The base URL must already carry a query string. With orientation "portrait", page size
        // "A4" and file "my doc.docx", the text appended to it is
        // "&import=1&orientation=portrait&page_size=A4&filename=my%20doc.docx". Only the file name
        // is encoded.
        String upLoadUrlMod = upLoadServerUri+"&import=1&orientation="+thisOrientation+"&page_size="+pageSize+"&filename="+Uri.encode(tmpFilenameIs);

        Intent sendwork = new Intent(c,ServiceUpload.class);
        sendwork.putExtra(ServiceUpload.UPLOAD_URL_KEY, upLoadUrlMod);
        sendwork.putExtra(ServiceUpload.UPLOAD_KEY_KEY, uploadKey);
        sendwork.putExtra(ServiceUpload.TMP_DIR_KEY, globalListener.getTmpDirPath());
        sendwork.putExtra(ServiceUpload.TMP_FOLDER_KEY, globals.getTmpFolderName());
        sendwork.putExtra(ServiceUpload.TMP_FILE_NAME_KEY, tmpFileNameSaveInAppIs);

        // Marked running before the service starts; showDataError or processUploadSucces clears
        // it.
        aclistener.setAsyncRunningStatus(true);
        c.startService(sendwork);

        uploadCanCancel();

    }

    /**
     * Called only after startService, so a tap always has a running service to stop.
     */
    private void uploadCanCancel(){
        didCancel=false;
        uifunc.buttonAnim("show",canceluploadbutton);
        canceluploadbutton.setOnClickListener(this);
    }

    private boolean startedUpload(){
        if(startedUploadStatus){
            return false;
        }
        startedUploadStatus=true;
        return true;
    }

    /**
     * Clears the service's static UPLOAD_ACTIVE flag, and only while the fragment is still
     * attached to MainActivity.
     */
    private void thisCancelUpload(){
        MainActivity theMain = (MainActivity) getActivity();
        if(theMain!=null){
            ServiceUpload.UPLOAD_ACTIVE=false;
        }
    }

    /**
     * Does nothing unless the wait window is visible. With periodCnt at 2, the text becomes ".." +
     * patience text + "..".
     */
    private void changeWaitMessage(){
        MainActivity c = (MainActivity) getActivity();
        if((waitcontainer==null)||(waitcontainer.getVisibility()!= View.VISIBLE)||(c==null)){
            return;
        }

        String newwaitmessage = "";
        for (int i = 0; i < periodCnt;  i++) {
            newwaitmessage = newwaitmessage + ".";
        }
        newwaitmessage = newwaitmessage+pleasebepatienttxt+newwaitmessage;

        // The reset comes before the increment, so after three dots the next message has one dot,
        // not zero.
        if(periodCnt==3){
            periodCnt=0;
        }
        periodCnt++;
        if(waitMessage!=null) {
            waitMessage.setText(newwaitmessage);
        }
    }

    /**
     * INVISIBLE keeps the window's layout space, so the rest of the screen does not shift when it
     * toggles.
     */
    private void showHideWait(boolean show){
        MainActivity theMain = (MainActivity) getActivity();
        if((theMain==null)||(waitcontainer==null)){
            return;
        }
        if(show){
            waitcontainer.setVisibility(View.VISIBLE);
        }else{
            waitcontainer.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Disables and hides the cancel button first so no second cancel can follow. A null or empty
     * code gives the generic upload error, two codes have their own messages, and any other code,
     * including CANCELLED_UPLOAD_STATUS, reads as cancelled.
     */
    @Override
    public void TaskCancelled(String errorCode) {
        canceluploadbutton.setOnClickListener(null);
        uifunc.buttonAnim("hide",canceluploadbutton);
        if(globalListener==null){
            globalListener = (ListenerGlobal) getActivity();
        }

        if((errorCode==null)||(errorCode.isEmpty())){
            showDataError(getString(R.string.errorupload));
            return;
        }

        switch(errorCode){
            case ServiceUpload.ERRORUNABLETOSTART:
                showDataError(getString(R.string.errorunabletostart));
                break;
            case ServiceUpload.ERROREMPTYFILE:
                showDataError(getString(R.string.erroremptyfile));
                break;
            default:
                showDataError(getString(R.string.erroruploadcancelled));
                break;
        }
        return;
    }

    /**
     * The bar is set to 100 and the title to complete before the reply is checked, so a failed
     * reply still shows a full bar under the error.
     */
    @Override
    public void FinishedUploadTask(String uploadReturnData) {

        updateProgress(100);
        uifunc.setTextAsync(dataProgressTitle,getString(R.string.uploadedcompletetext));
        showHideWait(false);

        if(globalListener==null){
            globalListener = (ListenerGlobal) getActivity();
        }

        if((uploadReturnData==null)||(uploadReturnData.trim().isEmpty())){
            showDataError(getString(R.string.errorgeneral));
            return;
        }

        // A reply counts as an order path only if it holds both "?" and "&" and no space. For
        // example, "?id=5&k=x" passes and becomes theDMCName followed by that text. Otherwise, a
        // reply that equals the error title after trimming gives the general error, a reply that
        // merely contains it is shown as-is, and anything else is reported as a connection error.
        if((theDMCName==null)||(theDMCName.isEmpty())||!uploadReturnData.contains("&")||!uploadReturnData.contains("?")||uploadReturnData.contains(" ")||(globalListener==null)){
            if(uploadReturnData.contains(getString(R.string.errorgeneraltitle))){
                    if(uploadReturnData.trim().equals(getString(R.string.errorgeneraltitle))){
                        showDataError(getString(R.string.errorgeneral));
                        return;
                    }else{
                        showDataError(uploadReturnData);
                        return;
                    }
            }else{
                showDataError(getString(R.string.erroruploadconnection));
                return;
            }
        }

        processUploadSucces(theDMCName+uploadReturnData);

    }

    /**
     * Upload results arrive through FinishedUploadTask, so this callback has nothing to do here.
     */
    @Override
    public void FinishedTask(String finTask,String extraData) {}

    /**
     * Stores the order URL under the after-upload key and in globals before setSwitchOption, so
     * the next screen can read it from either place.
     */
    private void processUploadSucces(String urlForOrder){
        uifunc.showImageView(uploadsuccessimage);
        aclistener.setAsyncRunningStatus(false);
        globals.lastSelectedOption = globals.STATUS_UPLOAD_FILE_SUCCESS;
        globals.lastBundleExtraOption = globals.lastSelectedOption;
        globals.lastBundleExtraString = urlForOrder;
        globalListener.saveUrls(getString(R.string.savefileafteruploadurl),urlForOrder);
        globalListener.setSwitchOption(globals.lastSelectedOption,globals.lastBundleExtraString);
    }

    /**
     * An empty or null message skips the dialog but still clears the running flag and returns to
     * page options with empty extras.
     */
    @Override
    public void showDataError(String extraData) {
        if((extraData!=null)&&(!extraData.isEmpty())) {
            uifunc.showErrorWin(getString(R.string.erroruploadingtitle), extraData);
        }
        aclistener.setAsyncRunningStatus(false);
        globals.lastSelectedOption = globals.STATUS_GOT_FILE_DO_PAGE_OPTIONS;
        globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
        globalListener.setSwitchOption(globals.lastSelectedOption,null);
    }

    /**
     * The threshold of 70 means the wait window appears for the last stretch of the upload; each
     * update after that advances the dots by one step.
     */
    @Override
    public void updateProgress(int newProgress)
    {
        if((!didShowWait)&&(newProgress>70)) {
            didShowWait = true;
            showHideWait(true);
        }
        if(didShowWait) {
            changeWaitMessage();
        }
        uifunc.updateProgressDataBar(newProgress,dataprogressbar,dataprogressbartext);
    }

    @Override
    public void onClick(View v) {
        // A tap stops the service's loops. The service broadcasts nothing once its flag is
        // cleared, so the view ends here as a cancelled upload.
        if ((!didCancel) && (v.getId() == R.id.canceluploadbutton)) {
            // Set before the service is told to stop, so repeated taps while the cancel is handled
            // do nothing.
            didCancel = true;
            thisCancelUpload();
            TaskCancelled(ServiceUpload.CANCELLED_UPLOAD_STATUS);
        }
    }
}
