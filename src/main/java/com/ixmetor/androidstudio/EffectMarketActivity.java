/*
 * Shows a grid of effects fetched from a server, downloads each effect's preview image into local
 * storage with per-item progress, filters the grid by name and opens a purchase screen for the
 * tapped effect. onCreate starts EffectListTask, which hands each parsed FormData to the UI
 * thread, where it is appended both to the shared effects list and to the adapter. Only after that
 * task succeeds does ImageDownloadTask walk effects in order, publishing (position, value) pairs
 * that either change an item's download state or write a percentage into that item's unattached
 * EditText. EffectAdapter draws its own items list, which EffectFilter rebuilds from effects by a
 * case-insensitive name match. onDestroy cancels both tasks, and the tasks poll isCancelled to
 * stop early.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.callbacks.ProgressTextWatcher;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.customviews.SelectableRoundedImageView;
import com.ixmetor.androidstudio.data.FormData;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.ServerEndpoint;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.enums.TimeoutType;
import com.ixmetor.androidstudio.util.AdHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectMarketActivity extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Draws its own list, which starts as a copy fed by the fetch and is later replaced by each
     * filter result, so its positions can differ from those in effects.
     */
    EffectAdapter adapter;
    /**
     * Every effect received, in arrival order, appended only on the UI thread; ImageDownloadTask
     * progress values and EffectFilter both index into this list, not into the adapter's.
     */
    ArrayList<FormData> effects = new ArrayList<FormData>();
    private DisplayImageOptions displayOptions;
    private EffectListTask effectListTask = null;
    /**
     * Reset to null once downloads finish, so onDestroy only cancels a task that may still be
     * running.
     */
    ImageDownloadTask imageTask = null;
    PleaseWaitDialog progressDialog = null;
    private SearchView searchView = null;

    /**
     * False when the connectivity service is unavailable, when there is no active network, or when
     * the active one is not connected.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = (connectivityManager != null ? connectivityManager
            .getActiveNetworkInfo() : null);
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the only way out is OK, which
     * closes the activity; used after a failed list fetch or an unusable endpoint URL.
     */
    final void showNetworkError()
    {
        AlertDialog.Builder networkError = new AlertDialog.Builder(this);
        networkError.setCancelable(false);
        networkError.setTitle(R.string.errortitle);
        networkError.setMessage(R.string.net_error);

        networkError.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

        networkError.show();
    }

    /**
     * Same non-cancelable pattern as showNetworkError with a different title and text; OK closes
     * the activity through closeActivity.
     */
    private void showActivateNetworkDialog()
    {
        AlertDialog.Builder networkError = new AlertDialog.Builder(this);
        networkError.setCancelable(false);
        networkError.setTitle(R.string.actnettitle);
        networkError.setMessage(R.string.actnet);

        networkError.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    closeActivity();
                }
            });

        networkError.show();
    }

    private void closeActivity()
    {
        finish();
    }

    /**
     * Existing children are removed before adding, so repeated calls such as after a configuration
     * change leave one banner; when AdHelper returns null the placer is left untouched.
     */
    private void loadAds()
    {
        FrameLayout bannerAdPlacer = (FrameLayout) findViewById(R.id.adsPlacer);

        AdView bannerAd = AdHelper.createBannerAd(this);

        if(bannerAd != null)
        {
            bannerAdPlacer.removeAllViews();
            bannerAdPlacer.addView(bannerAd);
            bannerAd.loadAd(AdHelper.createAdRequest());
        }
    }

    @Override
    public void onBackPressed()
    {
        // First back press with the search open collapses it and restores the full list: filtering
        // with an empty string keeps every effect, since any name contains "". Only a back press
        // with search collapsed finishes.
        if(!searchView.isIconified())
        {
            adapter.getFilter().filter("");
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        else
            finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The banner is rebuilt on each configuration change reaching this activity.
        loadAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_market);
        setTitle(R.string.moEffectMarket);

        // Shows placeholders while loading and on missing or failed images, caches on disk rather
        // than in memory, and decodes as RGB_565, which uses 2 bytes per pixel instead of 4.
        displayOptions = new DisplayImageOptions.Builder().
            showImageOnLoading(R.drawable.loading_image).
            showImageForEmptyUri(R.drawable.null_image).
            showImageOnFail(R.drawable.null_image).
            resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true).
            bitmapConfig(Bitmap.Config.RGB_565).
            displayer(new SimpleBitmapDisplayer()).build();

        GridView gridView = (GridView) findViewById(R.id.effectCards);
        adapter = new EffectAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // Without a connection nothing is fetched, no ads are loaded, and the dialog ends the
        // activity.
        if(isNetworkAvailable())
        {
            try
            {
                URL url = new URL(ServerEndpoint.EFFECTLIST.getUrl());
                effectListTask = new EffectListTask()
                {
                    @Override
                    protected void onPreExecute()
                    {
                        // Runs on the UI thread before the background fetch; the dialog stays up
                        // until a successful fetch dismisses it.
                        progressDialog = PleaseWaitDialog.show(EffectMarketActivity.this, "",
                            "", true, false, null, false);
                    }

                    @Override
                    protected void onProgressUpdate(FormData... values)
                    {
                        onEffectFound(values);
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        onFetchComplete(result);
                    }

                    // Runs on the UI thread once per parsed effect. Each effect gets a fresh
                    // EditText used only as a carrier for download percentages, and the same
                    // object is added to effects and to the adapter so state changes show in both.
                    protected void onEffectFound(FormData... effect)
                    {
                        effect[0].inputView = new EditText(getApplicationContext());
                        effects.add(effect[0]);

                        adapter.addEffect(effects.get(effects.size() - 1));
                        adapter.notifyDataSetChanged();
                    }

                    // Image downloads start only after the whole list arrived, so the download
                    // loop sees the complete effects list. On failure the wait dialog stays and
                    // the error dialog ends the activity.
                    protected void onFetchComplete(Boolean result)
                    {
                        if(result)
                        {
                            if(progressDialog != null)
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            imageTask = new ImageDownloadTask()
                            {
                                @Override
                                protected void onProgressUpdate(Integer... values)
                                {
                                    updateImageProgress(values);
                                }

                                @Override
                                protected void onPostExecute(Boolean result)
                                {
                                    onImagesDownloaded(result);
                                }

                                // Redraws to show final states and clears imageTask so onDestroy
                                // skips a finished task.
                                protected void onImagesDownloaded(Boolean result)
                                {
                                    adapter.notifyDataSetChanged();
                                    imageTask = null;
                                }

                                // progress[0] is a position in effects, not in the possibly
                                // filtered adapter list. Codes 101 and 102 change the state and
                                // redraw all cells; a percentage only sets text, e.g. (4, 37)
                                // writes "37" into effect 4's EditText, which reaches a progress
                                // bar through the watcher attached in getView without a full
                                // redraw.
                                protected void updateImageProgress(Integer... progress)
                                {
                                    if(progress[1] == 101)
                                    {
                                        effects.get(progress[0]).index = 2;
                                        adapter.notifyDataSetChanged();
                                    }
                                    else if(progress[1] == 102)
                                    {
                                        effects.get(progress[0]).index = 3;
                                        adapter.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        effects.get(progress[0]).inputView.setText(progress[1] + "");
                                    }
                                }
                            };

                            // The thread pool lets this run without queuing behind other
                            // AsyncTasks on the default serial executor.
                            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                        {
                            showNetworkError();
                        }
                    }
                };

                // The endpoint URL is the single parameter that fetchEffects reads as params[0].
                effectListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                loadAds();
            }
            catch(MalformedURLException ignored)
            {
                showNetworkError();
            }
        }
        else
        {
            showActivateNetworkDialog();
        }
    }

    /**
     * Assigns searchView, which onBackPressed relies on. Each text change refilters the grid;
     * submit is consumed with no further action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        SearchManager searchManager =
            (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String s)
                {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s)
                {
                    adapter.getFilter().filter(s);
                    return true;
                }
            });

        return true;
    }

    /**
     * Cancels with interruption; both tasks also check isCancelled and return early, and a
     * cancelled AsyncTask does not run onPostExecute, so no dialogs or redraws follow after
     * destruction.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(effectListTask != null)
            effectListTask.cancel(true);
        if(imageTask != null)
            imageTask.cancel(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position comes from the adapter's filtered list, which is never longer than effects, so
        // the effect is looked up in the adapter; its code and image file name are passed to the
        // purchase screen.
        if(position < effects.size())
        {
            Intent buyEffectActivity = new Intent(this, BuyEffectActivity.class);
            buyEffectActivity.putExtra(AppConfig.EFFECTCODE(),
                adapter.getEffect(position).title);
            buyEffectActivity.putExtra(AppConfig.EXTRAWHITELABEL(),
                adapter.getEffect(position).outputPath);
            startActivity(buyEffectActivity);
        }
    }

    /**
     * Posts each parsed effect through publishProgress and returns true only when the whole
     * response was read and parsed without cancellation.
     */
    class EffectListTask extends AsyncTask<URL, FormData, Boolean>
    {
        private HttpURLConnection connection = null;

        @Override
        protected Boolean doInBackground(URL... params)
        {
            return fetchEffects(params);
        }

        /**
         * Sends a POST with no body and accepts only status 200. Only the first response line is
         * read, so the JSON array must arrive on one line. A missing key or non-numeric price
         * throws JSONException and the whole fetch returns false, even though earlier effects were
         * already published.
         */
        protected Boolean fetchEffects(URL... params)
        {
            URL resourceUrl = params[0];

            try
            {
                connection = (HttpURLConnection) resourceUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setConnectTimeout(TimeoutType.CONNECTION.getTimeout());
                connection.setReadTimeout(TimeoutType.SOCKET.getTimeout());

                connection.connect();

                if(connection.getResponseCode() == 200)
                {
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String response = reader.readLine();
                    in.close();
                    JSONArray array = new JSONArray(response);

                    // Starts at 1, so element 0 of the array never becomes an effect.
                    for(int i = 1; i < array.length(); i++)
                    {
                        JSONObject effectData = array.getJSONObject(i);
                        FormData effect = new FormData();
                        effect.title = effectData.getString("effect_code");
                        effect.artist = effectData.getString("effect_name");
                        effect.outputPath = effectData.getString("image_name");
                        effect.album = effectData.getString("type");
                        // The price is stored as a float in volume; getView reads it back when
                        // formatting the price.
                        effect.volume = (float) effectData.getDouble("price");
                        effect.encoder = effectData.getString("loop_req");

                        // Checked after parsing each element, so a cancel stops before that
                        // element is published.
                        if(isCancelled())
                        {
                            reader.close();
                            connection.disconnect();
                            return false;
                        }

                        publishProgress(effect);
                    }

                    reader.close();
                    connection.disconnect();
                }
                else
                {
                    connection.disconnect();
                    return false;
                }
            }
            catch(IOException exception)
            {
                Logger.logVerbose("EffectMarketActivity", exception.toString());
                return false;
            }
            catch(JSONException exception)
            {
                Logger.logVerbose("EffectMarketActivity", exception.toString());
                connection.disconnect();
                return false;
            }

            return true;
        }
    }

    /**
     * Reports each image's outcome as progress and returns false only when cancelled while
     * streaming; a failed image becomes code 102 and the loop moves on.
     */
    class ImageDownloadTask extends AsyncTask<Void, Integer, Boolean>
    {
        private HttpURLConnection connection = null;

        protected Boolean doInBackground(Void... params)
        {
            return downloadImages(params);
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
         * keeps a base of "/x/img" from accepting "/x/img2/a.png". Example: a name of "../a.png"
         * resolves outside the base, so the caller throws and the item is marked failed.
         */
        private boolean isInsideDirectory(File base, File file) throws IOException
        {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();

            if(!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;

            return filePath.startsWith(basePath);
        }

        // Progress values: 0-100 percent, 101 image ready, 102 download failed
        protected Boolean downloadImages(Void... params)
        {
            // Runs on the background thread in list order; setting index to 1 makes getView show a
            // determinate bar for the item now being processed.
            for(int i = 0; i < effects.size(); i++)
            {
                effects.get(i).index = 1;

                String fileName = effects.get(i).outputPath;
                String directory = StoragePath.SPECIAL_IMAGES.getPath();
                File file = new File(directory + File.separator + fileName);
                // The download goes to this temporary name and is renamed only when complete, so
                // an existing final file can be trusted as a finished image.
                File tempFile = new File(file.getAbsolutePath() + ".tmp1");
                long totalBytesToBeRead = -1, totalBytesRead = 0;

                try
                {
                    if(!isInsideDirectory(new File(directory + File.separator), file))
                        throw new IOException("Image path outside directory: " + fileName);

                    // An image already on disk is reported ready without any request.
                    if(file.exists())
                    {
                        if(isCancelled())
                            break;

                        publishProgress(i, 101);
                    }
                    else
                    {
                        String url = ServerEndpoint.IMGDN.getUrl();
                        connection = (HttpURLConnection) new URL(url).openConnection();

                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setDefaultUseCaches(false);

                        // Removes a leftover partial file from an earlier interrupted run before
                        // writing again.
                        if(tempFile.exists())
                            tempFile.delete();

                        connection.setConnectTimeout(TimeoutType.CONNECTION.getTimeout());
                        connection.setReadTimeout(TimeoutType.SOCKET.getTimeout());

                        // URL encoding yields ASCII, so getBytes().length equals the character
                        // count that the fixed-length streaming mode announces.
                        String urlParameters = "imgname=" + URLEncoder.encode(fileName, "UTF-8");

                        connection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
                        connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");

                        PrintWriter out = new PrintWriter(connection.getOutputStream());
                        out.print(urlParameters);
                        out.close();

                        int responseCode = connection.getResponseCode();

                        if(responseCode == HttpURLConnection.HTTP_OK ||
                           responseCode == HttpURLConnection.HTTP_PARTIAL)
                        {
                            // getContentLength returns -1 when unknown; the fallback header value
                            // defaults to 0, and with 0 no percentage is published while reading.
                            totalBytesToBeRead = connection.getContentLength();

                            if(totalBytesToBeRead < 0)
                                totalBytesToBeRead = connection.getHeaderFieldInt("Retry-After", 0);

                            totalBytesRead = 0;

                            InputStream inputStream = connection.getInputStream();
                            FileOutputStream outputStream = new FileOutputStream(tempFile);
                            int bytesRead;
                            byte[] data = new byte[1024];

                            // Copies in 1024-byte chunks, flushing after each and checking for
                            // cancellation between chunks.
                            while((bytesRead = inputStream.read(data)) != -1)
                            {
                                outputStream.write(data, 0, bytesRead);
                                totalBytesRead += bytesRead;

                                if(isCancelled())
                                {
                                    // On cancel the partial temporary file is deleted so no
                                    // half-written image remains.
                                    outputStream.close();
                                    inputStream.close();

                                    if(tempFile.exists())
                                        tempFile.delete();

                                    connection.disconnect();
                                    return false;
                                }
                                else
                                {
                                    // Percent of the expected length, when it is known. For
                                    // example, 512 of 2048 bytes gives 25.
                                    if(totalBytesToBeRead > 0)
                                    {
                                        // Multiplying before dividing keeps integer precision, and
                                        // long arithmetic avoids overflow on large byte counts.
                                        int progress = (int) (totalBytesRead * 100 / totalBytesToBeRead);
                                        publishProgress(i, progress);
                                    }
                                    outputStream.flush();
                                }
                            }

                            outputStream.close();
                            inputStream.close();
                        }

                        // Disconnects whatever the response code; on a non-OK code
                        // totalBytesToBeRead stays -1 and totalBytesRead 0, so the check below
                        // marks the item failed.
                        connection.disconnect();

                        // The temp file is renamed only when bytes arrived and, if the server sent
                        // a positive length, at least that many. Otherwise the effect is marked failed.
                        if((totalBytesToBeRead <= totalBytesRead) && totalBytesRead > 0)
                        {
                            // Any file at the final name is removed first so the rename places the
                            // fresh download there.
                            if(file.exists())
                                file.delete();

                            // A cancel at this point marks the item failed and leaves the
                            // temporary file, which the next run deletes before downloading.
                            if(isCancelled() || !tempFile.renameTo(file))
                                publishProgress(i, 102);
                            else
                                publishProgress(i, 101);
                        }
                        else
                            publishProgress(i, 102);
                    }
                }
                catch(Exception exception)
                {
                    // Cancellation can surface as an I/O exception from interruption; in that case
                    // the loop ends without publishing, otherwise the item is marked failed and
                    // the next one is tried.
                    if(isCancelled())
                        break;

                    publishProgress(i, 102);
                }
            }

            // True even when some images failed, since those failures were already reported per
            // item.
            return true;
        }
    }

    /**
     * Backs the grid with items. addEffect appends to whatever list is current, so after a filter
     * has run, new effects go into that filtered list.
     */
    class EffectAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private List<FormData> items = new ArrayList<FormData>();
        private Filter filter = new EffectFilter();

        EffectAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public Filter getFilter()
        {
            return filter;
        }

        public FormData getEffect(int position)
        {
            return items.get(position);
        }

        void addEffect(FormData effect)
        {
            items.add(effect);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return getEffect(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Positions double as ids, so ids shift whenever the filter changes the list.
            return i;
        }

        /**
         * Reuses cells through ViewHolder tags and draws one of four states from effect.index,
         * plus name and price.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FormData effect = getEffect(position);
            ViewHolder holder;

            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.effect_market_items, parent, false);
                holder = new ViewHolder();
                holder.image = (SelectableRoundedImageView) convertView.findViewById(R.id.img);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.imgDnPg);
                holder.name = (TextView) convertView.findViewById(R.id.effect_name);
                holder.price = (TextView) convertView.findViewById(R.id.effect_price);
                holder.watcher = new ProgressTextWatcher();
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled cells carry the last effect's state, so the bar is reset to indeterminate,
            // detached from the watcher and the watcher from the last effect's text before this
            // effect's state is applied.
            holder.progressBar.setIndeterminate(true);
            // The watcher must also be detached from the EditText it last watched, or that
            // effect's progress would keep driving this reused cell's bar.
            holder.watcher.setProgressBar(null);
            if(holder.watched != null)
                holder.watched.removeTextChangedListener(holder.watcher);

            // Always true for positions the grid asks for, since effect above is already read from
            // items.
            if(position < items.size())
            {
                // 1: downloading, 2: downloaded, 3: failed
                if(effect.index == 1)
                {
                    // Downloading: blank image and a determinate bar hooked to this effect's
                    // EditText through the watcher; watched records that EditText for detaching
                    // when the cell is reused.
                    holder.image.setImageBitmap(null);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(false);
                    holder.watcher.setProgressBar(holder.progressBar);
                    effect.inputView.addTextChangedListener(holder.watcher);
                    holder.watched = effect.inputView;
                }
                else if(effect.index == 2)
                {
                    // Ready: the image is loaded from local storage through a file URI with the
                    // placeholder options set in onCreate.
                    effect.inputView.removeTextChangedListener(holder.watcher);
                    String path = StoragePath.SPECIAL_IMAGES.getPath() + File.separator +
                        effect.outputPath;
                    imageLoader.displayImage("file://" + path, holder.image, displayOptions);
                    holder.progressBar.setVisibility(View.GONE);
                }
                else if(effect.index == 3)
                {
                    // Failed: no image and no bar.
                    effect.inputView.removeTextChangedListener(holder.watcher);
                    holder.image.setImageBitmap(null);
                    holder.progressBar.setVisibility(View.GONE);
                }
                else
                {
                    // Any other index, such as an effect the download loop has not reached, shows
                    // an indeterminate bar.
                    holder.image.setImageBitmap(null);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(true);
                }

                holder.name.setText(effect.artist);

                // Example: type "paid" with price 1.99 shows "$1.99"; "paid" with price 0 shows
                // the free-with-full text; any other type shows free. An effect with a null type
                // would throw here.
                if(effect.album.equals("paid") && effect.volume > 0)
                    holder.price.setText(String.format("$%s", effect.volume));
                else if(effect.album.equals("paid"))
                    holder.price.setText(R.string.freeWithFull);
                else
                    holder.price.setText(R.string.free);
            }
            else
            {
                holder.image.setImageBitmap(null);
                holder.name.setText("");
                holder.price.setText("");
            }

            return convertView;
        }

        /**
         * Matches effect names against the query case-insensitively, always starting from the full
         * effects list, not the current items.
         */
        private class EffectFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Both sides use Locale.ENGLISH lower case, so a query "ec" matches "Echo"
                // whatever the device locale.
                String filterString = constraint.toString().toLowerCase(Locale.ENGLISH);
                FilterResults results = new FilterResults();
                ArrayList<FormData> filteredItems = new ArrayList<FormData>();

                for(int i = 0; i < effects.size(); i++)
                {
                    FormData item = effects.get(i);

                    if(item.artist.toLowerCase(Locale.ENGLISH).contains(filterString))
                        filteredItems.add(item);
                }

                results.count = filteredItems.size();
                results.values = filteredItems;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Runs on the UI thread: items is swapped for the new list and the grid
                // invalidated so all cells redraw from it.
                items.clear();
                notifyDataSetChanged();
                items = (List<FormData>) results.values;
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Caches one cell's views plus its watcher; watched is the EditText the watcher is currently
     * attached to, or null.
     */
    class ViewHolder
    {
        ProgressBar progressBar;
        TextView name;
        TextView price;
        SelectableRoundedImageView image;
        ProgressTextWatcher watcher;
        EditText watched;
    }
}
