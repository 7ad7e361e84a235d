/*
 * Builds the page options panel: an orientation radio group and a page-size spinner whose choices
 * are restored from and written back to storage through the activity, which acts as the
 * ListenerGlobal. onCreateView restores the saved values, selects the matching controls, writes
 * the current values back and registers the fragment with the activity. onStart attaches the
 * change listeners that save each new choice and hooks up the upload button. onStop unhooks that
 * button, and onDestroyView tells the activity the fragment is gone.
 */
package org.lorridor.worddoctopdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class fragment_bottom_select_page_options extends Fragment
{
    private RadioGroup radioOrientation;
    /**
     * Holds the lowercased, trimmed label text of the chosen radio button, not its view id.
     */
    private String thisOrientation;
    /**
     * Storage key read from resources in onCreateView and kept as a field because the orientation
     * listener set in onStart saves under it again.
     */
    private String savepageorientation;
    private Spinner pageSizeSelector;
    /**
     * Holds only the first word of a spinner entry, lowercased, as produced by getPageSizeValue.
     */
    private String pageSize;
    private ListenerGlobal globalListener;
    private Button uploadbutton;
    private ClassUiFuncs uifuncs;

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View returnThisView = inflater.inflate(R.layout.fragment_select_page_options, container, false);
        MainActivity mainActivity = (MainActivity) getActivity();

        // Without an activity the bare layout is returned, with no field set and nothing
        // registered.
        if (mainActivity == null )
        {
            return returnThisView;
        }

        uifuncs = new ClassUiFuncs(mainActivity);

        uploadbutton = returnThisView.findViewById(R.id.uploadbutton);
        // Upload clicks are handled by the activity; onStart sets this again because onStop clears
        // it.
        uploadbutton.setOnClickListener(mainActivity);

        savepageorientation = getString(R.string.savepageorientation);
        String savePageSize = getString(R.string.savepagesizesettings);

        radioOrientation = returnThisView.findViewById(R.id.radioorientation);
        // The button checked in the layout supplies the fallback orientation used when nothing has
        // been saved yet.
        RadioButton radioDefaultChosen = returnThisView.findViewById(radioOrientation.getCheckedRadioButtonId());
        final String defaultorientation = radioDefaultChosen.getText().toString().toLowerCase().trim();

        pageSizeSelector = returnThisView.findViewById(R.id.spinner);
        // The first drop-down entry is reduced the same way as spinner items, so the default and
        // later selections are stored in one format.
        pageSize = getPageSizeValue(getString(R.string.drop_down_first));

        globalListener = mainActivity;

        final String[] pageSizeArray = mainActivity.getResources().getStringArray(R.array.page_size_arrays);
        final String savedOrientation = globalListener.readString(savepageorientation);
        final String savedPageSize = globalListener.readString(savePageSize);

        // A null or empty saved value counts as "nothing saved" and the layout default is kept.
        if (savedOrientation != null && !savedOrientation.isEmpty())
        {
            thisOrientation = savedOrientation;
            final int radioChildren = radioOrientation.getChildCount();
            for (int c = 0; c < radioChildren; c++)
            {
                final View childView = radioOrientation.getChildAt(c);
                if (childView instanceof RadioButton)
                {
                        // Looks the button up again by id inside the inflated view before reading
                        // its label.
                        RadioButton rb = returnThisView.findViewById(childView.getId());
                        String rbtextlower = rb.getText().toString().toLowerCase();
                    // Matching is a substring test on the lowercased label, so the first button
                    // whose label contains the saved text wins and the loop stops there.
                    if (rbtextlower.contains(thisOrientation))
                    {
                        rb.setChecked(true);
                        break;
                    }
                }
            }
        }
        else
        {
            thisOrientation = defaultorientation;
        }

        if (savedPageSize != null && !savedPageSize.isEmpty())
        {
            // The saved size is kept even if no spinner entry matches it; in that case the spinner
            // stays on its initial item.
            pageSize = savedPageSize;
            //loop through size array select the right item in spinner
            for (int i=0; i < pageSizeArray.length; i++)
            {
                // Each entry is reduced exactly as it was when saved, so that the two strings can
                // be compared equal.
                String thisSize = getPageSizeValue(pageSizeArray[i]);
                if (pageSize.equals(thisSize))
                {
                    pageSizeSelector.setSelection(i);
                    break;
                }
            }
        }

        //save defaults
        globalListener.saveString(savepageorientation, thisOrientation);
        // Writing both values back means storage holds an orientation and a size after the first
        // run, even when the user changed nothing.
        globalListener.saveString(savePageSize, pageSize);

        globalListener.onFragCreate(this);

        return returnThisView;
    }

    /**
     * Returns the first whitespace-separated token, lowercased: "A4 (210 x 297)" gives "a4".
     * Leading whitespace yields an empty first token, so " A4" gives "", and an empty string also
     * gives "".
     */
    private String getPageSizeValue(String thisSize)
    {
        String[] parts = thisSize.split("\\s+");
        return parts[0].toLowerCase().trim();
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

        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null)
        {
            // Restores the click target that onStop removed, so the button works again after each
            // stop and start.
            uploadbutton.setOnClickListener(mainActivity);

            if (uifuncs == null)
            {
                uifuncs = new ClassUiFuncs(mainActivity);
            }

            uifuncs.buttonAnim("show", uploadbutton);
        }

        // Listeners are attached here, after onCreateView has already done its programmatic
        // setChecked and setSelection calls.
        radioOrientation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                MainActivity activity = (MainActivity) getActivity();

                if (globalListener == null)
                {
                    globalListener = activity;
                }

                if (activity == null)
                {
                    return;
                }

                // Finds the newly checked button through the activity's view tree by the id the
                // group reports.
                RadioButton radioButton = activity.findViewById(checkedId);
                thisOrientation = radioButton.getText().toString().toLowerCase().trim();

                //save selection
                globalListener.saveString(savepageorientation, thisOrientation);
            }
        });

        pageSizeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reads the spinner's selected item itself rather than using the position
                // argument, then reduces it to the stored form.
                String itemSelected = pageSizeSelector.getSelectedItem().toString();
                pageSize = getPageSizeValue(itemSelected);

                MainActivity activity = (MainActivity) getActivity();

                if (globalListener == null)
                {
                    globalListener = activity;
                }

                if (globalListener != null)
                {
                    globalListener.saveString(getString(R.string.savepagesizesettings), pageSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Paired with onStart so the activity gets no clicks while the fragment is stopped.
        uploadbutton.setOnClickListener(null);
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        globalListener.onFragDetached(this);
        super.onDestroyView();
    }
}
