// Stand-in for the droidninja file picker (not served here): the picker screen's orientation.
package droidninja.filepicker.utils;

public enum Orientation {
    PORTRAIT_ONLY
}
