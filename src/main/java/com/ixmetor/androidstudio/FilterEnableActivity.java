/*
 * Shows a searchable grid of photo filter presets that the user can switch on or off. Each choice
 * is kept as a boolean in the "filter_options" preferences under the preset's prefKey. onCreate
 * builds one FilterPreset per name in the photoShopPresets array, hands them to PresetAdapter, and
 * starts ThumbnailTask. That task renders each missing preset thumbnail with FFmpeg and refreshes
 * the grid after every preset, and a preset can only be toggled once its thumbnail is in place.
 * The search box narrows the adapter's filtered list by title, and back first clears the search
 * before finishing with RESULT_OK.
 */
package com.ixmetor.androidstudio;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixmetor.androidstudio.data.FilterPreset;
import com.ixmetor.androidstudio.defaults.FilterDefaults;
import com.ixmetor.androidstudio.enums.FileLocation;
import com.ixmetor.androidstudio.nativesupport.FFmpegController;
import com.ixmetor.androidstudio.utils.AdsLoader;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterEnableActivity extends Activity implements AdapterView.OnItemClickListener {

    private PresetAdapter presetAdapter;
    private ThumbnailTask thumbnailTask = null;
    private SearchView searchView = null;
    /**
     * Internal preset names, used both for the FilterPreset entries and for the thumbnail and .acv
     * file names built in ThumbnailTask.
     */
    private String presetNames[];
    private SharedPreferences prefs;
    private MoPubView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_market);
        setTitle(R.string.moFilterEnabler);
        presetNames = getResources().getStringArray(R.array.photoShopPresets);
        prefs = getSharedPreferences("filter_options", Context.MODE_PRIVATE);
        GridView filterGrid = findViewById(R.id.effectCards);
        presetAdapter = new PresetAdapter(this);
        filterGrid.setAdapter(presetAdapter);
        filterGrid.setOnItemClickListener(this);
        ArrayList<FilterPreset> presets = new ArrayList<>();
        // FilterDefaults.presetTitles is read by the same index, so it must have at least as many
        // entries as presetNames.
        for (int i = 0; i < presetNames.length; i++) {
            FilterPreset p = new FilterPreset(presetNames[i], FilterDefaults.presetTitles[i]);
            presets.add(p);
        }
        for (FilterPreset p : presets) {
            presetAdapter.addPreset(p);
        }
        thumbnailTask = new ThumbnailTask(this);
        // Runs on the thread pool executor rather than AsyncTask's default serial executor, so it
        // does not wait behind other AsyncTasks in the app.
        thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadAds();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the filtered list, so the lookup stays correct while a search narrows
        // the grid.
        if (position < presetAdapter.getCount()) {
            FilterPreset p = presetAdapter.getPreset(position);
            // Taps are ignored until p.hasPreset() and p.hasThumbnail() both hold. Otherwise the
            // stored flag, false when missing, is flipped and the grid redrawn to show the new
            // state.
            if (p.hasPreset() && p.hasThumbnail()) {
                boolean value = prefs.getBoolean(p.prefKey, false);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(p.prefKey, !value);
                editor.apply();
                presetAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // searchView is only set once the options menu has been created. An open search is closed
        // first; filtering by "" keeps every preset, since every title contains the empty string.
        if (!searchView.isIconified()) {
            presetAdapter.getFilter().filter("");
            searchView.setQuery("", false);
            searchView.setIconified(true);
        } else {
            // The thumbnail task is stopped before leaving so it does not keep running FFmpeg
            // after the result is returned.
            if (thumbnailTask != null)
                thumbnailTask.cancel(true);
            thumbnailTask = null;
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        loadAds();
    }

    private void loadAds() {
        FrameLayout adPlace = findViewById(R.id.adsPlacer);
        // Destroys the previous ad view before creating one for the current configuration.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adView = AdsLoader.createAdView(FilterEnableActivity.this);
        if (adView != null) {
            adPlace.removeAllViews();
            adPlace.addView(adView);
            adView.loadAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker thread, and the loop in doInBackground also checks
        // isCancelled before each preset.
        if (thumbnailTask != null)
            thumbnailTask.cancel(true);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                presetAdapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        return true;
    }

    /**
     * Caches a grid cell's child views and, below Lollipop, its selection animations, so recycled
     * cells skip the lookups and loads.
     */
    class FilterViewHolder {
        View selectionBackground;
        FrameLayout selectionFrame;
        ImageView thumbnail;
        ProgressBar thumbnailProgress;
        TextView nameText;
        Animation showAnimation, hideAnimation;
    }

    /**
     * items keeps every preset in insertion order; filteredItems is what the grid shows and what
     * all positions refer to.
     */
    private class PresetAdapter extends BaseAdapter {

        private List<FilterPreset> items = new ArrayList<>();
        private List<FilterPreset> filteredItems = new ArrayList<>();
        private final LayoutInflater inflater;
        private Context context;
        private Filter nameFilter = new PresetFilter();

        PresetAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each preset goes into both lists so that an empty search shows them all.
         */
        void addPreset(FilterPreset item) {
            items.add(item);
            filteredItems.add(item);
            notifyDataSetChanged();
        }

        public Filter getFilter() {
            return nameFilter;
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        public FilterPreset getPreset(int position) {
            return filteredItems.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getPreset(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FilterViewHolder holder;
            FilterPreset preset = getPreset(position);
            // Only a new cell is inflated and given a holder; a recycled cell reuses the holder
            // stored in its tag.
            if (view == null) {
                view = inflater.inflate(R.layout.filter_items, parent, false);
                holder = new FilterViewHolder();
                holder.selectionBackground = view.findViewById(R.id.backSel);
                holder.selectionFrame = view.findViewById(R.id.setSelection);
                holder.thumbnail = view.findViewById(R.id.img);
                holder.thumbnailProgress = view.findViewById(R.id.imgDnPg);
                holder.nameText = view.findViewById(R.id.filter_name);
                // From Lollipop, a state list animator reacts to setSelected by itself; older
                // versions get two view animations that are played by hand below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    StateListAnimator animator = AnimatorInflater.loadStateListAnimator(context, R.animator.btn_filter_enable_selector);
                    holder.selectionFrame.setStateListAnimator(animator);
                } else {
                    holder.showAnimation = AnimationUtils.loadAnimation(context, R.anim.filter_enable_scale_up);
                    holder.hideAnimation = AnimationUtils.loadAnimation(context, R.anim.filter_enable_scale_dn);
                }
                view.setTag(holder);
            } else {
                holder = (FilterViewHolder) view.getTag();
            }
            holder.nameText.setText(preset.titleRes);
            holder.nameText.setSelected(true);
            // Without a ready thumbnail the cell shows a progress bar and clears the image, so a
            // recycled cell never keeps another preset's picture.
            if (preset.hasPreset() && preset.hasThumbnail()) {
                ImageLoader.withContext(context).load("file://" + preset.thumbnailPath).into(holder.thumbnail);
                holder.selectionBackground.setVisibility(View.VISIBLE);
                holder.thumbnailProgress.setVisibility(View.GONE);
            } else {
                holder.selectionBackground.setVisibility(View.GONE);
                ImageLoader.withContext(context).clear(holder.thumbnail);
                holder.thumbnailProgress.setVisibility(View.VISIBLE);
            }
            // Read on every bind, so a toggle from onItemClick shows up after
            // notifyDataSetChanged.
            boolean selected = prefs.getBoolean(preset.prefKey, false);
            if (selected) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.selectionFrame.setSelected(true);
                } else {
                    // Below Lollipop an animation plays only when the frame's selected state
                    // actually changes, so rebinding a recycled cell in the same state does not
                    // replay it.
                    if (!holder.selectionFrame.isSelected()) {
                        holder.selectionFrame.startAnimation(holder.hideAnimation);
                        holder.selectionFrame.setSelected(true);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.selectionFrame.setSelected(false);
                } else {
                    if (holder.selectionFrame.isSelected()) {
                        holder.selectionFrame.startAnimation(holder.showAnimation);
                        holder.selectionFrame.setSelected(false);
                    }
                }
            }
            return view;
        }

        private class PresetFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. Query and titles are lowercased with the
                // English locale, giving a case-insensitive substring match that does not depend
                // on the device language; for example "SEP" matches any title containing "sep".
                constraint = constraint.toString().toLowerCase(Locale.ENGLISH);

                FilterResults result = new FilterResults();
                ArrayList<FilterPreset> filtered = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    FilterPreset item = items.get(i);
                    // Titles are resolved from their string resources at match time, so the search
                    // runs against the same text the grid displays.
                    if (getResources().getString(item.titleRes).toLowerCase(Locale.ENGLISH).contains(constraint)) {
                        filtered.add(item);
                    }
                }
                result.count = filtered.size();
                result.values = filtered;

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The grid is emptied, then pointed at the list built in performFiltering; from
                // then on positions refer to that list.
                filteredItems.clear();
                notifyDataSetChanged();
                filteredItems = (List<FilterPreset>) results.values;
                notifyDataSetInvalidated();

            }

        }

    }

    private class ThumbnailTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Thumbnail size in pixels from integer resources, used in the FFmpeg scale filter and
         * passed to runImageCommand.
         */
        final int thumbWidth, thumbHeight;

        ThumbnailTask(Context context) {
            thumbWidth = context.getResources().getInteger(R.integer.img_width);
            thumbHeight = context.getResources().getInteger(R.integer.img_height);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Every thumbnail is rendered from this one base image.
            String inputPath = FileLocation.RESOURCES.getPath() + File.separator + "img_res.png";
            for (int i = 0; i < presetNames.length && !isCancelled(); i++) {
                File thumbnail = new File(FileLocation.RESOURCES.getPath() + File.separator + "ic_" + presetNames[i] + "_144dp.png");
                // Existing thumbnails are skipped, so later visits only render the missing ones.
                if (!thumbnail.exists()) {
                    // The command applies the preset's .acv curves file to the base image and
                    // scales the result to thumbWidth:thumbHeight. For a name "x" it reads
                    // PRESETS/x.acv and writes RESOURCES/ic_x_144dp.png.
                    String presetPath = FileLocation.PRESETS.getPath() + File.separator + presetNames[i] + ".acv";
                    List<String> command = new ArrayList<>();
                    command.add("ffmpeg");
                    command.add(inputPath);
                    command.add(thumbnail.getAbsolutePath());
                    command.add("curves=psfile=" + presetPath + ",scale=" + thumbWidth + ":" + thumbHeight);
                    FFmpegController.runImageCommand(command, thumbWidth, thumbHeight);
                }
                // Progress is published for every preset, rendered or skipped; onProgressUpdate
                // then redraws the grid on the UI thread so hasThumbnail is checked again.
                publishProgress(i);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onThumbnailsGenerated(success);
        }

        protected void updateProgress(Integer... values) {
            presetAdapter.notifyDataSetChanged();
        }

        protected void onThumbnailsGenerated(Boolean success) {
        }
    }

}
