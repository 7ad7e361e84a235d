/*
 * Keeps a stack of shown fragments as strings of the form "containerId|tag|extraInt|title" and
 * removes those fragments through the FragmentManager. addFragsArr pushes an entry. reloadLastFrag
 * and go_back_one read the top entry and remove its fragment but leave the entry in place, so
 * callers pop it separately with removeFragsArr. reloadLastFrag also copies the top entry's tag,
 * int and title into the globals fields lastSelectedOption, lastBundleExtraOption and
 * lastBundleExtraString. doesTagExist and isTopFull scan every entry by tag or by container id.
 */
package org.lorridor.worddoctopdf;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

class ClassFragHistoryHandler {
    /**
     * The container id and tag fields are parsed with Integer.parseInt, so a malformed entry
     * throws NumberFormatException. A '|' inside a title adds extra fields, and
     * getLastBundleString then returns only the text before that bar.
     */
    private ArrayList<String> fragArrary;
    private FragmentManager fm;

    ClassFragHistoryHandler(FragmentManager fragManager){
        fm = fragManager;
        fragArrary = new ArrayList<>();
    }

    /**
     * Returns true when the top entry has a non-negative container id. A title stored as "null"
     * (addFragsArr writes a null title as that word) or as empty is turned back into null before
     * it goes into globals.
     */
    boolean reloadLastFrag(){
        if (CountFragsArr() > 0){
            int showingFrag = getLastId();
            if (showingFrag > -1){
                int showingTag = getLastTag();
                int showingExtra = getLastBundleInt();
                String showingString = getLastBundleString();

                if (showingString != null && (showingString.equals("null") || showingString.isEmpty())){
                    showingString = null;
                }

                globals.lastSelectedOption = showingTag;
                globals.lastBundleExtraOption = showingExtra;
                globals.lastBundleExtraString = showingString;

                remove_frag(showingFrag, showingTag);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the fragment for each entry in list order but keeps every entry; entries with a
     * negative id are skipped.
     */
    void remove_all_frags(){
        if (CountFragsArr() > 0){
            for(int i = 0; i< CountFragsArr(); i++){
                String getString = fragArrary.get(i);
                if (!getString.isEmpty() && getString.contains("|")){
                    String[] split = getString.split("\\|");
                    if (split[0] != null){
                        int showingFrag = Integer.parseInt(split[0]);
                        int showingTag = Integer.parseInt(split[1]);
                        if (showingFrag > -1){
                            remove_frag(showingFrag, showingTag);
                        }
                    }
                }
            }
        }
    }

    /**
     * findFragmentById returns whatever fragment currently sits in that container, not necessarily
     * the recorded tag. Custom animations apply only to the top container, except for the
     * internet-unavailable tag. STATUS_DOWNLOAD_COMPLETE enters with slidetopdown instead of
     * slideup. The removal is committed asynchronously.
     */
    private void remove_frag(int showingFrag, int showingTag) {
        Fragment fragment = fm.findFragmentById(showingFrag);
        if (fragment != null){
            FragmentTransaction ft = fm.beginTransaction();
            if (showingFrag == R.id.fragmenttopcontent && showingTag != globals.STATUS_INTERNET_IS_UNAVAILABLE_FRAG){
                int animationattachslide = R.anim.slideup;
                if (showingTag == globals.STATUS_DOWNLOAD_COMPLETE){
                    animationattachslide = R.anim.slidetopdown;
                }
                ft.setCustomAnimations(animationattachslide, R.anim.slidedown, animationattachslide, R.anim.slidedown);
            }
            ft.remove(fragment).commit();
        }
    }

    void go_back_one(){
        if (CountFragsArr() > 0){
            int showingFrag = getLastId();
            if (showingFrag > -1){
                int showingTag = getLastTag();
                remove_frag(showingFrag, showingTag);
            }
        }
    }

    /**
     * For example, addFragsArr(id, 3, 0, null) stores "id|3|0|null", because string concatenation
     * writes null as that word.
     */
    void addFragsArr(int frag_id, int frag_tag, int bundleExtraOption, String bundleExtraTitle){
        fragArrary.add(frag_id + "|" + frag_tag + "|" + bundleExtraOption + "|" + bundleExtraTitle);
    }

    void removeFragsArr(){
        if (fragArrary.size() > 0){
            fragArrary.remove(fragArrary.size() - 1);
        }
    }

    /**
     * Returns STATUS_EMPTY_FRAG_CONTAINER when the stack is empty.
     */
    int getLastTag(){
        int tag = globals.STATUS_EMPTY_FRAG_CONTAINER;
        if (fragArrary.size() > 0){
            String getString = fragArrary.get(fragArrary.size() - 1);
            if (!getString.isEmpty() && getString.contains("|")){
                String[] split = getString.split("\\|");
                tag = Integer.parseInt(split[1]);
            }
        }
        return tag;
    }

    private int getLastBundleInt(){
        int exbundleInt = 0;
        if (fragArrary.size() > 0){
            String getString = fragArrary.get(fragArrary.size() - 1);
            if (!getString.isEmpty() && getString.contains("|")){
                String[] split = getString.split("\\|");
                exbundleInt = Integer.parseInt(split[2]);
            }
        }
        return exbundleInt;
    }

    private String getLastBundleString(){
        String exbundleString = null;
        if (fragArrary.size() > 0){
            String getString = fragArrary.get(fragArrary.size() - 1);
            if (!getString.isEmpty() && getString.contains("|")){
                // The limit keeps an empty title as a trailing empty field.
                String[] split = getString.split("\\|", -1);
                exbundleString = split[3];
            }
        }
        return exbundleString;
    }

    /**
     * Returns -1 when the stack is empty, which callers treat as nothing to remove.
     */
    private int getLastId(){
        int id = -1;
        if (fragArrary.size() > 0){
            String getString = fragArrary.get(fragArrary.size() - 1);
            if (!getString.isEmpty() && getString.contains("|")){
                String[] split = getString.split("\\|");
                id = Integer.parseInt(split[0]);
            }
        }
        return id;
    }

    /**
     * Returns true as soon as any entry's tag field equals tagtocheck.
     */
    boolean doesTagExist(int tagtocheck){
        boolean fragexist = false;
        if (CountFragsArr() > 0){
            for(int i = 0; i<CountFragsArr(); i++){
                String getString = fragArrary.get(i);
                if (!getString.isEmpty()){
                    if (getString.contains("|")){
                        String[] split = getString.split("\\|");
                        if (Integer.parseInt(split[1]) == tagtocheck){
                            fragexist = true;
                            break;
                        }
                    }
                }
            }
        }
        return fragexist;
    }

    int CountFragsArr(){
        return fragArrary.size();
    }

    /**
     * Returns true when any entry, not just the top one, was recorded for the top container.
     */
    boolean isTopFull(){
        boolean isTopFull = false;
        if (CountFragsArr() > 0){
            for(int i = 0; i<CountFragsArr(); i++){
                String getString = fragArrary.get(i);
                if (!getString.isEmpty()){
                    if (getString.contains("|")){
                        String[] split = getString.split("\\|");
                        if (Integer.parseInt(split[0]) == R.id.fragmenttopcontent){
                            isTopFull = true;
                            break;
                        }
                    }
                }
            }
        }
        return isTopFull;
    }
}
