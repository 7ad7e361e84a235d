/*
 * Select menu with four buttons: custom browser, system browser, Dropbox and close. Each one is
 * handled by MainActivity's click listener. On creation it deletes the saved upload URL, the last
 * Dropbox URL and the previous fragment id, so a new selection starts with none of them. Click
 * listeners are attached in onStart and removed in onStop, so taps reach the activity only while
 * the fragment is started.
 */
package org.lorridor.worddoctopdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class fragment_select_file extends Fragment
{
    private ListenerGlobal globalListener;
    private Button customBrowserBtn;
    private Button androidBrowserBtn;
    private Button dropboxBtn;
    private Button closeBtn;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_file, container, false);
        MainActivity activity = ((MainActivity) getActivity());

        if (activity != null)
        {
            globalListener = activity;

            //UI Controls
            customBrowserBtn = view.findViewById(R.id.custombrowserbtn);
            androidBrowserBtn = view.findViewById(R.id.androidbrowserbtn);
            dropboxBtn = view.findViewById(R.id.dropboxbrowserbtn);
            closeBtn = view.findViewById(R.id.closebtn);

			//Delete saved upload and dropbox file paths
            globalListener.deleteSave(getString(R.string.savefileafteruploadurl));
            // Clearing both saved URLs keeps an earlier upload or Dropbox result from carrying
            // into the new selection.
            globalListener.deleteSave(getString(R.string.dropboxsavelasturl));

			//Delete previous fragment id
            globalListener.deleteSave(getString(R.string.savepreviousfrag));

            //Register fragment to listener
            globalListener.onFragCreate(this);
        }

        return view;
    }

    /**
     * True makes the activity the click listener of all four buttons, and false removes it. The
     * buttons must already be found, which happens only when onCreateView had an activity.
     */
    private void enableBtns(boolean bool, MainActivity activity)
    {
        if (bool)
        {
            customBrowserBtn.setOnClickListener(activity);
            androidBrowserBtn.setOnClickListener(activity);
            dropboxBtn.setOnClickListener(activity);
            closeBtn.setOnClickListener(activity);
        }
        else
        {
            customBrowserBtn.setOnClickListener(null);
            androidBrowserBtn.setOnClickListener(null);
            dropboxBtn.setOnClickListener(null);
            closeBtn.setOnClickListener(null);
        }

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
        MainActivity activity = ((MainActivity) getActivity());

        // globalListener is set in the same branch that finds the buttons, so a non-null listener
        // means enableBtns will not meet null buttons.
        if (globalListener != null && activity != null)
        {
            enableBtns(true, activity);
            //Enable buttons, click listeners
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        MainActivity activity = ((MainActivity) getActivity());

        if (globalListener != null && activity != null)
        {
            // Removing the listeners while stopped keeps taps from reaching the activity when this
            // screen is not started.
            enableBtns(false, activity);
            //Disable buttons, click listeners
        }
        super.onStop();
    }


    @Override
    public void onDestroyView()
    {
        //Deregister fragment from listener
        globalListener.onFragDetached(this);
        super.onDestroyView();
    }

}
