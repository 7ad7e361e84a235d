// Stand-in for the droidninja file picker (not served here): lists the files under external
// storage whose extension the app allows and returns the tapped one's path in "SELECTED_DOCS".
package droidninja.filepicker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import droidninja.filepicker.models.sort.SortingTypes;
import droidninja.filepicker.utils.Orientation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Walks external storage recursively for files whose lowercased extension, dot included, is in the
 * extensions extra, and lists their paths relative to that root. The first tap returns that single
 * path in SELECTED_DOCS and finishes, unlike the library's picker, which lets several files be
 * marked, up to setMaxCount.
 */
public class FilePickerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final String EXTRA_THEME = "theme", EXTRA_TITLE = "title", EXTRA_EXTENSIONS = "extensions",
            EXTRA_ORIENTATION = "orientation", EXTRA_SORT = "sort";

    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        if (intent.getSerializableExtra(EXTRA_ORIENTATION) == Orientation.PORTRAIT_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        File root = Environment.getExternalStorageDirectory();
        collect(root, intent.getStringArrayListExtra(EXTRA_EXTENSIONS));
        if (intent.getSerializableExtra(EXTRA_SORT) == SortingTypes.name) {
            Collections.sort(paths, (a, b) -> new File(a).getName().compareToIgnoreCase(new File(b).getName()));
        }
        List<String> shown = new ArrayList<>();
        for (String path : paths) {
            shown.add(path.substring(root.getPath().length() + 1));
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shown));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    private void collect(File dir, List<String> extensions) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                collect(child, extensions);
            } else if (name.contains(".") && extensions.contains(name.substring(name.lastIndexOf('.')))) {
                paths.add(child.getPath());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(paths.get(position));
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", chosen));
        finish();
    }
}
