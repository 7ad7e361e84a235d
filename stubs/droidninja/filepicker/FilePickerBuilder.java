// Stand-in for the droidninja file picker (not served here): collects the choices the app makes
// and starts FilePickerActivity, which lists the files of the given types for one to be picked.
// The picker shows only the types given to addFileSupport and returns the first file tapped, so
// the count, pre-selection and media switches below change nothing in it.
package droidninja.filepicker;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import droidninja.filepicker.models.sort.SortingTypes;
import droidninja.filepicker.utils.Orientation;

import java.util.ArrayList;

public class FilePickerBuilder {
    public static final Companion Companion = new Companion();

    private final Intent options = new Intent();
    private final ArrayList<String> extensions = new ArrayList<>();

    public static final class Companion {
        public FilePickerBuilder getInstance() {
            return new FilePickerBuilder();
        }
    }

    public FilePickerBuilder setMaxCount(int count) {
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<String> selected) {
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        options.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        return this;
    }

    public FilePickerBuilder setActivityTitle(String title) {
        options.putExtra(FilePickerActivity.EXTRA_TITLE, title);
        return this;
    }

    public FilePickerBuilder addFileSupport(String title, String[] fileTypes) {
        for (String type : fileTypes) {
            extensions.add(type.toLowerCase());
        }
        return this;
    }

    public FilePickerBuilder enableVideoPicker(boolean enable) {
        return this;
    }

    public FilePickerBuilder enableCameraSupport(boolean enable) {
        return this;
    }

    public FilePickerBuilder showGifs(boolean show) {
        return this;
    }

    public FilePickerBuilder showFolderView(boolean show) {
        return this;
    }

    public FilePickerBuilder enableSelectAll(boolean enable) {
        return this;
    }

    public FilePickerBuilder enableImagePicker(boolean enable) {
        return this;
    }

    public FilePickerBuilder enableDocSupport(boolean enable) {
        return this;
    }

    public FilePickerBuilder withOrientation(Orientation orientation) {
        options.putExtra(FilePickerActivity.EXTRA_ORIENTATION, orientation);
        return this;
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes sortType) {
        options.putExtra(FilePickerActivity.EXTRA_SORT, sortType);
        return this;
    }

    public void pickFile(Fragment fragment, int requestCode) {
        Intent intent = new Intent(options).setClass(fragment.requireContext(), FilePickerActivity.class);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_EXTENSIONS, extensions);
        fragment.startActivityForResult(intent, requestCode);
    }
}
