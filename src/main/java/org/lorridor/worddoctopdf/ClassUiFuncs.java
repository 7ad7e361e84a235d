/*
 * Gathers the UI helpers that MainActivity and its worker code call: option menus, error, exit and
 * offline dialogs, centered toasts, progress bars, a loading overlay, button fades, and moving a
 * banner ad between two frames. The only state is the activity reference, which supplies strings,
 * dialogs and runOnUiThread. Most methods post their view changes through runOnUiThread, so
 * callers may run on background threads. A few read shared values from globals (working,
 * fadeAmnt), and dialog buttons call back into the activity through returnWvMenuOption,
 * internetSet or finish.
 */
package org.lorridor.worddoctopdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

class ClassUiFuncs {

    private MainActivity activity; //use activity passed to setup

    ClassUiFuncs(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Builds a list dialog whose rows are the strings for the resource ids in list. Tapping row i
     * passes list.get(i) back to activity.returnWvMenuOption, so the id identifies the choice, not
     * the row text. Unlike the other helpers, the dialog is built and shown on the calling thread.
     */
    void createWvMenu(String title, ArrayList<Integer> list){
        // An empty list shows an error dialog instead of an empty menu.
        if(list.size() == 0){
            showErrorWin(activity.getString(R.string.othermenuname),activity.getString(R.string.errorunabletoshowmenu));
            return;
        }
        String[] optionList = new String[list.size()];
        // Any exception while resolving strings or showing the dialog is dropped and no menu
        // appears. An id with no string resource is one such case.
        try{
            for(int i=0;i<optionList.length;i++){ optionList[i] = activity.getString(list.get(i)); }

            AlertDialog.Builder optionsMenu = new AlertDialog.Builder(activity);
            optionsMenu.setTitle(title);
            optionsMenu.setItems(optionList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.returnWvMenuOption(list.get(which));
                }
            });
            optionsMenu.show();
        }catch (Exception ignored){}
    }

    /**
     * Puts the ad view into one of two frames and empties the other. With position "top" the
     * frames swap roles, so the frame passed as inactiveFrame receives the ad and activeFrame is
     * cleared. Any other value, including null, keeps the roles as passed. Child counts are read
     * on the calling thread, while removal and insertion are posted to the UI thread.
     */
    void shiftAdView(AdView adv, FrameLayout inactiveFrame, FrameLayout activeFrame, String position){
        if(position == null){ position = ""; }
        switch (position){
            case "top":
                FrameLayout tempFrame =  activeFrame;
                activeFrame = inactiveFrame;
                inactiveFrame = tempFrame;
                break;
            default: break;
        }

        if(inactiveFrame.getChildCount() > 0){
            final FrameLayout thisInActiveFrame = inactiveFrame;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    thisInActiveFrame.removeAllViews();
                }
            });
        }

        // A target frame that already holds a child is left as it is, so repeated calls do not add
        // the ad twice.
        if(activeFrame.getChildCount() > 0){ return; }

        final FrameLayout thisActiveFrame = activeFrame;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                thisActiveFrame.addView(adv);
            }
        });
    }

    /**
     * Shows msg centered on screen. duration is passed straight to Toast.makeText, so it is a
     * length such as Toast.LENGTH_SHORT.
     */
    void showToastMsg(String msg, int duration){
        if(activity == null){ return; }

        Toast toast = Toast.makeText(activity, msg, duration);
        toast.setGravity(Gravity.CENTER, 0 ,0);
        toast.show();
    }

    /**
     * Posts the text change to the UI thread so worker threads can update the view;
     * setButtonTextAsync and showImageView follow the same pattern.
     */
    void setTextAsync(final AppCompatTextView textHolder, final String txt){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                textHolder.setText(txt);
            }
        });
    }

    void setButtonTextAsync(final Button textHolder, final String txt){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                textHolder.setText(txt);
            }
        });
    }

    void showImageView(final ImageView imageView){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                imageView.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * The OK handler is empty, so tapping it only dismisses the alert.
     */
    void showErrorWin(final String title, final String msg){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Yes finishes the activity. No clears globals.working, but only if it was true when this
     * method was called, because the flag is read before the dialog is posted.
     */
    void showExitWin(final String title, final String msg){
        final boolean lastWorkingStatus = globals.working;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.dialogyestext, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .setNegativeButton(R.string.dialognotext, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(lastWorkingStatus){ globals.setWorking(false); }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }


    /**
     * Only the OK button calls activity.internetSet(); dismissing the dialog any other way skips
     * that call.
     */
    void showInternetDownWin(final String title, final String msg){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.internetSet();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Sets the bar and shows the amount followed by the R.string.progressval suffix, so 42 becomes
     * "42" plus that suffix.
     */
    void updateProgressDataBar(final int progressAmnt, final ProgressBar progressBarHorizontal, final AppCompatTextView progressText){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressBarHorizontal.setProgress(progressAmnt);

                String progressString = progressAmnt+activity.getString(R.string.progressval);
                progressText.setText(progressString);
            }
        });
    }

    /**
     * A negative progress leaves the bar where it was and makes the default caption empty. A
     * non-empty overrideText replaces the caption in every case. For example, progress 30 with no
     * override shows "30" plus the progressval suffix, while progress -1 with override "Done"
     * shows "Done". The bar is set on the calling thread; only the two texts are posted.
     */
    void updateDLProgressDataBar(final int progress,final ProgressBar bar,final AppCompatTextView progressText, final AppCompatTextView progressTitle, final String title, String overrideText){
        if(progress > -1) { bar.setProgress(progress); }

        String defaultProgressTxt = progress > -1 ? progress+activity.getString(R.string.progressval) : "";
        final String thisProgressTxt = (overrideText != null && !overrideText.isEmpty()) ? overrideText : defaultProgressTxt;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressTitle.setText(title);
                progressText.setText(thisProgressTxt);
            }
        });
    }

    void showDownloadProgressDataBar(final String text, final ProgressBar progressBarHorizontal, final AppCompatTextView progressText, final AppCompatTextView progressTitle, final Button canceldownloadbutton){
        // The click listener is removed first, so the cancel button becomes visible, faded to
        // globals.fadeAmnt, without a handler until one is attached again.
        canceldownloadbutton.setOnClickListener(null);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                canceldownloadbutton.setAlpha(globals.fadeAmnt);
                progressTitle.setText(text);
                progressBarHorizontal.setProgress(0);
                progressText.setText(activity.getString(R.string.downloadzerotext));
                canceldownloadbutton.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Same reset to zero as showDownloadProgressDataBar, without touching a cancel button.
     */
    void showProgressDataBar(final String text, final ProgressBar progressBarHorizontal, final AppCompatTextView progressText, final AppCompatTextView progressTitle){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressTitle.setText(text);
                progressBarHorizontal.setProgress(0);
                progressText.setText(activity.getString(R.string.downloadzerotext));
            }
        });
    }

    /**
     * Unlike the other progress helpers, this sets the bar directly on the calling thread.
     */
    void updateWebviewProgressDataBar(int progress,ProgressBar bar){
        bar.setProgress(progress);
    }

    /**
     * Visibility is checked before posting, so only a GONE overlay is shown. A VISIBLE or
     * INVISIBLE overlay causes nothing to be posted.
     */
    void showIsLoading(final LinearLayout loadingWin, final ProgressBar spinner){
        if(loadingWin.getVisibility() == View.GONE) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    spinner.setVisibility(View.VISIBLE);
                    loadingWin.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Only a VISIBLE overlay is hidden, and both views become GONE, which is the state
     * showIsLoading needs to show them again.
     */
    void hideIsLoading(final LinearLayout loadingWin, final ProgressBar spinner){
        if(loadingWin.getVisibility() == View.VISIBLE){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    spinner.setVisibility(View.GONE);
                    loadingWin.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * "hide" removes the button from layout, and "trans" fades it to globals.fadeAmnt without
     * changing visibility. Any other value restores full opacity and makes the button visible.
     */
    void buttonAnim(final String animType, final Button btnUnit){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                switch(animType){
                    case "hide": btnUnit.setVisibility(View.GONE);break;
                    case "trans": btnUnit.setAlpha(globals.fadeAmnt);break;
                    default: btnUnit.setAlpha(1);btnUnit.setVisibility(View.VISIBLE);break;
                }
            }
        });
    }



}
