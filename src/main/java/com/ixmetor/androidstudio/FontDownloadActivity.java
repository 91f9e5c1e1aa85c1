/*
 * Shows a list of local TrueType fonts from the fonts storage directory under one section heading,
 * then a second heading followed by entries that a background FontListTask publishes as progress.
 * onCreate shows a wait dialog and starts that task; its onPreExecute lists the local files on the
 * UI thread, each published item is appended, and onPostExecute dismisses the dialog. Tapping a
 * highlighted, deletable entry deletes its file and removes it from the list. Tapping any other
 * non-heading entry starts a FontDownloadTask when a network is connected, and a successful
 * download is inserted back into the list. Both tasks share progressDialog, and the search view
 * filters the same adapter.
 */
package com.ixmetor.androidstudio;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.audioprocessing.FontDownloadTask;
import com.ixmetor.androidstudio.audioprocessing.FontListTask;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.listing.ItemListAdapter;
import com.ixmetor.androidstudio.listing.ListItem;
import com.ixmetor.androidstudio.util.AdHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Lists the local fonts and the fonts that can be downloaded.
 * Local fonts marked as deletable can be removed from here.
 */
public class FontDownloadActivity extends ListActivity {
    /**
     * Holds both sections, the headings included; the search filter hides entries, so taps must be
     * mapped through getVisibleItem.
     */
    private ItemListAdapter adapter;
    private FontDownloadTask downloadTask;
    private SearchView searchView = null;
    private FontListTask fontLoadTask;
    /**
     * Shared by the list load and every download. It is set back to null after each dismiss, so a
     * later callback does not dismiss it twice.
     */
    private PleaseWaitDialog progressDialog = null;

    //region listeners

    private DialogInterface.OnCancelListener cancelFontLoad = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the initial wait dialog stops the list task and closes the whole
            // activity. A cancelled AsyncTask gets onCancelled rather than onPostExecute, so
            // onFontListDone is not reached.
            fontLoadTask.cancel(true);
            finish();
        }
    };

    private DialogInterface.OnCancelListener cancelDownload = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling a download closes the activity as well, not just the download.
            downloadTask.cancel(true);
            finish();
        }
    };
    //endregion listeners

    private void loadAds() {

        // Any earlier banner is removed before the new one is added. When AdHelper returns null,
        // the placer is left as it was.
        FrameLayout adsPlacer = findViewById(R.id.adsPlacer);
        AdView adView = AdHelper.createBannerAd(this);
        if (adView != null) {
            adsPlacer.removeAllViews();
            adsPlacer.addView(adView);
            adView.loadAd(AdHelper.createAdRequest());
        }
    }

    /**
     * Downloads a font
     * @param font item to be downloaded
     */
    private void downloadFont(ListItem font) {
        try {
            // The item's path is used as a URL here. If it does not parse, the exception is only
            // logged, and no dialog or task is started.
            URL fontPath = new URL(font.getPath());
            // onPreExecute shows the wait dialog. onPostExecute hands the resulting path to
            // onDownloadDone, which dismisses the dialog and then calls addFont.
            downloadTask = new FontDownloadTask(font.getTitle()) {
                protected void onDownloadDone(String downloadedPath) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (!isCancelled())
                        addFont(downloadedPath);
                }

                @Override
                protected void onPostExecute(String downloadedPath) {
                    onDownloadDone(downloadedPath);
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = PleaseWaitDialog.show(FontDownloadActivity.this,
                            "", "", true, true, cancelDownload, false);
                }
            };
            // The thread pool executor lets the download run at the same time as the list task,
            // instead of queueing behind it on the serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fontPath);
        } catch (MalformedURLException e) {
            Logger.logVerbose("FontDownloadActivity", e.toString());
        }
    }

    /**
     * An empty path is reported as a network error. A zero-length file is deleted silently. Any
     * other file becomes a highlighted, deletable entry, so a later tap on it deletes it rather
     * than downloading it again.
     */
    private void addFont(String downloadedPath) {
        if (!downloadedPath.equals("")) {
            File downloadedFontFile = new File(downloadedPath);
            if (downloadedFontFile.length() > 0) {
                Typeface downloadedFont = Typeface.createFromFile(downloadedFontFile.getAbsolutePath());
                ListItem downloadedItem = new ListItem(downloadedFontFile.getName(), downloadedFontFile.getAbsolutePath());
                downloadedItem.setTypeface(downloadedFont);
                downloadedItem.setHighlighted(true);
                downloadedItem.deletable = true;
                adapter.insertItem(downloadedItem);
                adapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.fontAdded, Toast.LENGTH_SHORT).show();
            } else {
                downloadedFontFile.delete();
            }
        } else {
            Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void onLoadFinished() {

    }

    @Override
    public void onBackPressed() {
        // While the search box is open, back clears both the filter and the query and collapses
        // the box; the next back closes the activity.
        if (!searchView.isIconified()) {
            adapter.getFilter().filter("");
            searchView.setQuery("", false);
            searchView.setIconified(true);
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner is rebuilt for the new configuration.
        loadAds();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle(R.string.pref_addFont_tit);
        setContentView(R.layout.settings_layout);
        adapter = new ItemListAdapter(this);
        setListAdapter(adapter);

        // The dialog is shown before the task starts and is cancelable; cancelFontLoad handles the
        // cancel.
        progressDialog = PleaseWaitDialog.show(this, "",
                "", true, true, cancelFontLoad, false);
        fontLoadTask = new FontListTask() {
            protected void onFontListDone(Boolean fontListIsEmpty) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // onLoadFinished is skipped when the activity is already closing, for example
                // after the dialog was cancelled.
                if (!isFinishing())
                    onLoadFinished();
            }

            protected void onFontFound(ListItem... font) {
                // Only the first item of each progress batch is added.
                adapter.addItem(font[0]);
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Boolean fontListIsEmpty) {
                onFontListDone(fontListIsEmpty);
            }

            @Override
            protected void onPreExecute() {
                // This runs on the UI thread before the background work starts, so the local
                // section is complete before any remote entry arrives.
                ListItem localFontsTitle = new ListItem(getResources()
                        .getString(R.string.myFonts), "");
                localFontsTitle.section = true;
                adapter.addItem(localFontsTitle, true);
                File fontsDir = new File(StoragePath.FONTS.getPath());
                File[] fontArray = fontsDir.listFiles(new FontFileFilter());
                for (File font : fontArray) {
                    // Zero-length font files are deleted and are not listed.
                    if (font.length() > 0) {
                        Typeface localTypeface = Typeface.createFromFile(font);
                        // The shown title drops the extension, so "Roboto.ttf" is listed as
                        // "Roboto".
                        ListItem localItem = new ListItem(stripExtension(font.getName()), font.getAbsolutePath());
                        localItem.setTypeface(localTypeface);
                        localItem.setHighlighted(true);
                        // Every local font can be deleted except the one titled "Achafexp";
                        // tapping that entry goes to the download branch instead.
                        localItem.deletable = !localItem.getTitle().equals("Achafexp");
                        adapter.addItem(localItem);
                    } else {
                        font.delete();
                    }
                }
                ListItem allFontsTitle = new ListItem(getResources()
                        .getString(R.string.allFonts), "");
                allFontsTitle.section = true;
                adapter.addItem(allFontsTitle, false);
            }

            @Override
            protected void onProgressUpdate(ListItem... font) {
                onFontFound(font);
            }
        };
        fontLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // The list is filtered as each character is typed. Submitting the query is
                // consumed and does nothing more.
                adapter.getFilter().filter(newText);
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ListItem selected = adapter.getVisibleItem(position);
        if (!selected.section) {
            // Only local or downloaded entries are highlighted. Those that are deletable are
            // removed both from disk and from the adapter. Every other non-heading tap needs a
            // connected network before a download is tried.
            if (selected.isHighlighted() && selected.deletable) {
                deleteFontFile(selected.getPath());
                adapter.removeItem(selected);
            } else if (isNetworkAvailable()) {
                downloadFont(selected);
            } else {
                Toast.makeText(this, R.string.actnet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void deleteFontFile(String path) {
        File f = new File(path);
        // A path that no longer exists is ignored.
        if (f.exists())
            f.delete();
    }

    private String stripExtension(String path) {
        // Keeps the last segment after '/', then joins every dot-separated part except the last
        // one, without the dots. For example, "a/b.c.ttf" gives "bc", and a name with no dot gives
        // "".
        String[] pathArray = path.split("\\/");
        String name = pathArray[pathArray.length - 1];
        String[] nameArray = name.split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nameArray.length - 1; i++) {
            builder.append(nameArray[i]);
        }
        return builder.toString();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports true only when the connectivity service exists and its active network is
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private class FontFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Matches case-insensitively, so "Font.TTF" is accepted and "Font.otf" is not.
            return name.toLowerCase(Locale.ENGLISH).endsWith(".ttf");
        }
    }
}
