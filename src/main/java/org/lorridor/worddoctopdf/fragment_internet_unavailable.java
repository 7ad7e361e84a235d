/*
 * Shows the page used when the web view fails to load. It reads a saved error description through
 * the activity, shows it under a fixed heading, and sends the retry button's clicks to
 * MainActivity. The saved description is then deleted, so it is shown only once. The fragment
 * registers with the activity on creation and deregisters when its view is destroyed.
 */
package org.lorridor.worddoctopdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

public class fragment_internet_unavailable extends Fragment
{
    private ListenerGlobal globalListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_internet_unavailable, container, false);

        MainActivity activity = ((MainActivity) getActivity());

        Button webviewtryagainbtn = view.findViewById(R.id.webviewtryagainbtn);
        AppCompatTextView webviewerrortv = view.findViewById(R.id.webviewerrordesc);
        final String errorStacktraceSaveId = getString(R.string.errordescriptionsave);

        if (activity != null)
        {
            globalListener = activity;

            ClassUiFuncs uiclass = new ClassUiFuncs(activity);

            /*Get webview error stacktrace*/
            String errorMsg = globalListener.readString(errorStacktraceSaveId);

            // With no saved description, only the text from the layout is shown.
            if (errorMsg != null && !errorMsg.isEmpty())
            {
                // The two line separators leave a blank line between the heading and the saved
                // message.
                uiclass.setTextAsync(webviewerrortv, getString(R.string.errorloadwv) + System.getProperty("line.separator")
                        + System.getProperty("line.separator") + errorMsg);
            }

            // Retry is handled by MainActivity's click handler. Right after this the saved
            // description is deleted, so a later visit without a new error shows none.
            webviewtryagainbtn.setOnClickListener(activity);

            //Delete error stacktrace
            globalListener.deleteSave(errorStacktraceSaveId);
            //Register fragment to listener
            globalListener.onFragCreate(this);
        }

        return view;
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
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        //Deregister fragment from listener
        globalListener.onFragDetached(this);
        super.onDestroyView();
    }
}
