/*
 * Lets the user reorder, copy, remove and edit a list of image paths, then passes that order, a
 * mode and a rate to the audio step. On creation, and again after more images are picked, a
 * background task sorts the incoming paths by file name and appends them to the shared adapter.
 * Drag, remove and copy callbacks from the sortable list rewrite the adapter and then refresh the
 * rate and total-duration text. Tapping a row opens an external editor. Its result is resolved to
 * a path by a callback, which replaces the row recorded in selectedPosition.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.ImagePathAdapter;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.customviews.SortableListView;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.MediaPathResolver;
import com.ixmetor.androidstudio.util.ImageUriResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CreateVideoImageSorterActivity extends Activity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,ImagePathAdapter.CopyListener {
    private SortableListView listView;
    /**
     * Index of the row last tapped for editing. It stays -1 until a row is tapped, and
     * onActivityResult replaces a row only when this index is inside the adapter's range.
     */
    private int selectedPosition = -1;
    private ImagePathAdapter adapter;
    private TextView infoText;
    private TextView noteText;
    private RadioGroup typeSelector;
    private TextView totalDuration;
    private Button rateButton;
    // 0 = stop motion, 1 = slide show
    private int editMode = 0;
    /**
     * Ranges from 1 to 60 through the picker. The duration formulas treat it as images per second
     * in stop motion and as seconds per image in slide show.
     */
    private int rate = 1;

    /**
     * Scroll speed while dragging. When w is above 0.8 it returns the row count times 1000, so 20
     * rows give 20000. Otherwise it grows linearly, so w = 0.5 gives 5.
     */
    private SortableListView.DragScrollProfile dragScrollProfile = new SortableListView
            .DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            if (w > 0.8f) {
                return adapter.getCount() / 0.001f;
            } else {
                return (10.0f * w);
            }
        }
    };
    private SortableListView.RemoveListener removeListener =
            new SortableListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removes by index rather than by value, then refreshes so the duration
                    // reflects the new count.
                    removeRowAt(which);
                    adapter.notifyDataSetChanged();
                    updateRateDisplay();
                }
            };
    /**
     * Picks the info, note and button strings for the current mode. The singular label is used
     * only when rate is 1.
     */
    private void updateRateDisplay(){
        if(editMode == 0){
            infoText.setText(R.string.rateInfoTxt);
            noteText.setText(R.string.rateNote);
            String buttonText = rate == 1 ? (rate + " " + getResources().getString(R.string.stpMtnVdoRate)) : (rate + " " + getResources().getString(R.string.stpMtnVdoRates));
            rateButton.setText(buttonText);
            // Stop-motion duration is count divided by rate: 30 images at rate 10 show 3.00.
            String timeText = String.format(Locale.getDefault(),"%.2f %s",(adapter.getCount() * 1.0f) / rate, getResources().getString(R.string.sec));
            totalDuration.setText(timeText);
        }
        else{
            infoText.setText(R.string.durationInfoTxt);
            noteText.setText(R.string.durationNote);
            String buttonText = rate == 1 ? (rate + " " + getResources().getString(R.string.sldShwVdoRate)) : (rate + " " + getResources().getString(R.string.sldShwVdoRates));
            rateButton.setText(buttonText);
            // Slide-show duration is count times rate: 30 images at rate 2 show 60.00.
            String timeText = String.format(Locale.getDefault(),"%.2f %s",adapter.getCount() * rate * 1.0f, getResources().getString(R.string.sec));
            totalDuration.setText(timeText);
        }
    }
    /**
     * Removes the row at position. The adapter's remove(item) would drop the first row with an
     * equal path, which is another row when the path was copied.
     */
    private void removeRowAt(int position) {
        // Rebuilds the list without the row at position. An out-of-range position, such as -1,
        // keeps every row.
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (i != position) rows.add(adapter.getItem(i));
        adapter.clear();
        adapter.addAll(rows);
    }
    /**
     * Duplication happens inside the adapter. The display is refreshed because the count, and so
     * the duration, grows by one.
     */
    public void copyItemAt(  int position  ){
        adapter.duplicateItemAt(position);
        adapter.notifyDataSetChanged();
        updateRateDisplay();
    }
    private void showRatePicker(){
        final NumberPicker picker = new NumberPicker(this);
        // Picker indices run from 0 to 59 and display 1 to 60. The current rate maps to index rate
        // - 1, so rate 5 preselects index 4.
        String[] rateValues = new String[60];
        for(int i = 0; i < rateValues.length; i++)rateValues[i] = (i + 1) + "";
        picker.setDisplayedValues(rateValues);
        picker.setMinValue(0);
        picker.setMaxValue(rateValues.length -1);
        picker.setValue(rate - 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.selectValue);
        builder.setView(picker);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only OK changes the rate. Cancel leaves rate and display as they were.
                rate = (picker.getValue() + 1);
                updateRateDisplay();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,null);
        builder.show();
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.vidTPStopMotion: editMode = 0;
                break;
            case R.id.vidTPSlideShow: editMode = 1;
                break;
        }
        // An unmatched id leaves editMode unchanged, but the texts are still refreshed.
        updateRateDisplay();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_video_image_sorter);
        setTitle(R.string.createVideoImageSorter);
        ArrayList<String> imagepaths = getIntent().getStringArrayListExtra(AppConfig.IMAGEAARAYLIST());
        typeSelector = (RadioGroup)findViewById(R.id.vidTypeSelector);
        infoText = (TextView)findViewById(R.id.infoTxt);
        noteText = (TextView)findViewById(R.id.noteTxt);
        totalDuration = (TextView)findViewById(R.id.totalDuration);
        rateButton = (Button)findViewById(R.id.rateClicker);
        listView = (SortableListView) findViewById(R.id.sortableList);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        listView.setDragScrollProfile(dragScrollProfile);
        adapter = new ImagePathAdapter(this,R.layout.image_sorter_item);
        // Copy buttons inside rows report back through onCopyClick.
        adapter.setListener(this);

        listView.setAdapter(adapter);
        // Sorting runs off the main thread. Rows appear only when the task posts its result.
        LoadImagesTask task = new LoadImagesTask(this,imagepaths);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        listView.setOnItemClickListener(this);

        typeSelector.setOnCheckedChangeListener(this);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_vdo_img_sorter_menu, menu);
        return true;
    }
    @Override
    public void onCopyClick(View view){
        // Maps the tapped copy button back to its row. A view not attached to a row gives
        // INVALID_POSITION and is ignored.
        int position = listView.getPositionForView(view);
        if (position != AdapterView.INVALID_POSITION) {
            copyItemAt(position);
        }
    }
    private SortableListView.DropListener dropListener =
            new SortableListView.DropListener() {
        @Override
        public void drop(int from,int to){
            // The item is read before removal so that from still points at it. The insert index
            // then applies to the shortened list: rows A,B,C with drop(0,2) become B,C and then
            // B,C,A.
            String item = adapter.getItem(from);
            removeRowAt(from);
            adapter.notifyDataSetChanged();
            adapter.insert(item,to);
            adapter.notifyDataSetChanged();
        }
    };
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored so that the editor's result, which arrives later, can replace this exact row.
        selectedPosition = position;
        File mContentFile = new File(adapter.getItem(position));
        ImageUriResolver mediaUriResolver = new  ImageUriResolver();
        // The editor is handed a content URI built from the file path, not the raw path.
        Uri mURI = mediaUriResolver.getUri(ImageUriResolver.SourceType.CONTENT,getContentResolver(),mContentFile.getAbsolutePath());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);
        intent.setDataAndType(mURI, AppConfig.FILETYPEIMAGE());
        // The chooser opens only when some activity handles ACTION_EDIT for images. Otherwise a
        // toast is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.imgEditorSelectTitle)), AppConfig.ARIARYIMAGEEDIT());
        }else{
            Toast.makeText(this,R.string.npImageEditor,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = BasicDetails.getMenuItemId(this,item);

        switch (id){
            case R.id.action_add_media: Intent intent  = new Intent(CreateVideoImageSorterActivity.this,ImageSelectorActivity.class);
                intent.putExtra(AppConfig.MULTIIPLEMAGESELECT(), AppConfig.MULTIIMAGESELECT());
                startActivityForResult(intent, AppConfig.RCREQUEST());
                break;
            // Copies the rows in their current display order, so drags, copies and removals all
            // carry over. The activity then finishes.
            case R.id.action_done: ArrayList<String> imagePath = new ArrayList<String>();
                for(int i = 0; i < adapter.getCount(); i++){
                    imagePath.add(adapter.getItem(i));
                }
                Intent audioActivity = new Intent(CreateVideoImageSorterActivity.this,CreateVideoAddAudioActivity.class);
                audioActivity.putExtra(AppConfig.IMAGEAARAYLIST(),imagePath); // image selected
                audioActivity.putExtra(AppConfig.VIDEOEDITTYPE(),editMode);
                audioActivity.putExtra(AppConfig.CREATEVIDEORATE(),rate);
                startActivity(audioActivity);
                finish();
        }

        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( resultCode == Activity.RESULT_OK){
            // Edit results are applied only on RESULT_OK and only while selectedPosition still
            // indexes a row, since rows may have been removed meanwhile.
            if(requestCode == AppConfig.ARIARYIMAGEEDIT() && (selectedPosition < adapter.getCount()) && selectedPosition >= 0){
                // The callback is registered before scanning so that the resolved path reaches
                // renameCallback.
                MediaPathResolver.setCallback(renameCallback,"",4);
                if(data != null){
                    Uri imageURI = data.getData();
                    if(imageURI != null){
                        MediaPathResolver.scanUri(imageURI,this);
                    }
                    else {
                        // If the editor returns no URI, the most recent image is scanned as the
                        // edited file.
                        MediaPathResolver.scanLatestImage(this);
                    }
                }
                else {
                    MediaPathResolver.scanLatestImage(this);
                }
            }
            else
            if(requestCode == AppConfig.RCREQUEST()){
                // Newly picked paths are sorted among themselves and appended after the existing
                // rows, leaving the current order in place.
                ArrayList<String> imagepaths = data.getStringArrayListExtra(AppConfig.IMAGEAARAYLIST());
                LoadImagesTask task = new LoadImagesTask(this,imagepaths);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class LoadImagesTask extends AsyncTask<Void, Void, Boolean> {
        private PleaseWaitDialog progressDialog = null;
        private CreateVideoImageSorterActivity activity;
        private ArrayList<String> imagePaths;
        private LoadImagesTask(CreateVideoImageSorterActivity mactivity,ArrayList<String> paths){
            activity = mactivity;
            imagePaths = paths;
        }
        /**
         * Compares only the lowercased last path segment, using the English locale, so directories
         * do not matter: "/z/b.jpg" sorts before "/a/C.jpg".
         */
        private Comparator<? super String> nameComparator = new Comparator<String>() {
            private int compareFileNames(String a, String b) {
                File f1 = new File(a);
                File f2 = new File(b);
                return f1.getName().toLowerCase(Locale.ENGLISH)
                        .compareTo(f2.getName().toLowerCase(Locale.ENGLISH));
            }
            @Override
            public int compare(String object1, String object2) {
                return compareFileNames(object1, object2);
            }
        };
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background sort starts. It is dismissed only on
            // the success path.
            progressDialog = PleaseWaitDialog.show(
                    activity,
                    "","", true, false, null);
        }
        @Override
        protected Boolean doInBackground(Void...params) {
            Collections.sort(imagePaths,nameComparator);
            // Returns false when the task was cancelled, and then onPostExecute leaves both the
            // list and the dialog untouched.
            return !isCancelled();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // Appends rather than replaces, so a second load keeps the rows already shown.
                adapter.addAll(imagePaths);
                adapter.notifyDataSetChanged();
                updateRateDisplay();
            }
        }
    }
    private MediaPathResolver.PathCallback renameCallback = new MediaPathResolver.PathCallback() {
        @Override
        public void onWrongFileType() {
            Toast.makeText(getApplicationContext(), R.string.wrongFile, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFileFailed() {
            Toast.makeText(getApplicationContext(),R.string.renameFile,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFileReady(String path) {
            // Replaces the row in place: the old path is removed and the edited path is inserted
            // at the same index. The adapter cache is cleared before the insert.
            removeRowAt(selectedPosition);
            adapter.clearCache();
            adapter.insert(path,selectedPosition);
            adapter.notifyDataSetChanged();
            updateRateDisplay();
        }
    };
    /**
     * Click handler for the rate button. Any other view id is ignored.
     */
    public void btnClick(View view){
        switch (BasicDetails.getViewId(view)){
            case R.id.rateClicker:
                showRatePicker();
                break;
        }
    }

}
