// Stand-in for the droidninja file picker (not served here): how the picker orders its files.
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    name
}
