package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.gallery.GalleryPagerFragment;
import com.ixmetor.androidstudio.gallery.HomeFragment;
import com.ixmetor.androidstudio.gallery.JobListener;
import com.ixmetor.androidstudio.gallery.SettingsFragment;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.callbacks.Readiness;
import com.ixmetor.androidstudio.callbacks.ItemSelectListener;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;

public class MainOptionsActivity
        extends Activity
        implements ItemSelectListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private DrawerAdapter da;
    /**
     * Every content fragment is added under this one tag. A lookup by tag therefore always returns
     * whichever fragment is currently shown.
     */
    private String fragmentTag = "MainOptionsActivity";
    private RotateDrawable rotateDrawableDrawer;
    private FragmentManager fm;
    private String onRunning = "";
    private String onFinished = "";
    private String txt = "";
    /**
     * -1 matches no valid position, so the first request for position 0 to 3 always commits a
     * fragment.
     */
    private int currentFragPosition = -1;//init state:no fragment

    //constants for navigation drawer
    public static final byte[] navDrawerTagBytesOpen = {82, 101, 108, 101, 97, 115, 101,
            32, 98, 121, 32, 75, 105, 114, 108, 105, 102, 39};
    public static final byte[] navDrawerTagBytesClosed = {77, 101, 100, 105, 97, 32, 83, 116, 117,
            100, 105, 111, 32, 80, 114, 111};

    /**
     * The click listner for ListView in the navigation drawer
     */
    private AdapterView.OnItemClickListener mDrawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only clicks from the left drawer list switch content.
            switch (BasicDetails.getViewId(parent)) {
                case R.id.left_drawer:
                    selectItem(position);
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Shows the fragment requested by the current intent
     */
    private void showFragmentFromIntent() {

        // A missing extra yields 0, which opens home. Value 2 also forwards the folder extra to
        // the gallery. Any other value goes straight to showFragment.
        int req = getIntent().getIntExtra('c' + "hange" + '-' + "mainact" + '-' + 'f' + "rag", 0);
        if (req == 2) {
            //show GalleryPagerFragment
            showFragment(req, getIntent().getStringExtra(AppConfig.GALLERYREQUESTFOLDER()));
        } else {
            //all other ItemSelectListener
            selectItem(req);
        }

    }

    /**
     * Swaps fragments in the main content view & highlights the selected item in the navigation drawer
     */
    private void selectItem(int position) {
        showFragment(position, null);
    }

    /**
     * Refreshes the values of the status messages in the navigation drawer
     */
    private void refreshTxt() {
        // The text is rebuilt from the start each time. A count is appended only when it is above
        // zero, so a queue that has tasks but two empty lists shows only the heading.
        txt = getResources().getString(R.string.moOngoingTasks);
        if (FFmpegJobQueue.hasTasks()) {
            if (FFmpegJobQueue.getTasks().size() > 0) {
                txt += "\n" + FFmpegJobQueue.getTasks().size() + " " + onRunning;
            }
            if (FFmpegJobQueue.getDoneTasks().size() > 0) {
                txt += "\n" + FFmpegJobQueue.getDoneTasks().size() + " " + onFinished;
            }
        } else {
            txt += "\n" + getResources().getString(R.string.noRunningTasks);
        }
        // Row 1 shows txt, so the list must redraw for the new text to appear.
        da.notifyDataSetChanged();
        da.notifyDataSetInvalidated();
    }

    /**
     * @param position 0 : home <br/>
     *                 1 : jobserver <br/>
     *                 2 : gallery <br/>
     *                 3 : settings <br/>
     *                 4 : Google+ page <br/>
     *                 5 : Facebook page <br/>
     * @param arg      argument supplied to gallery
     */
    private void showFragment(int position, String arg) {
        // Asking for the fragment already shown does nothing, so a repeated intent or tap does not
        // recreate it. Positions 4 and 5 never store themselves here, so they can be launched
        // again and again.
        if (currentFragPosition != position) {
            Fragment fragment;
            Bundle args;
            switch (position) {
                case 0:
                    currentFragPosition = position;
                    fragment = new HomeFragment();
                    fm.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.content_frame, fragment, fragmentTag)
                            .commit();
                    // Highlight the selected item
                    mDrawerList.setItemChecked(position, true);
                    break;
                case 1:
                    currentFragPosition = position;
                    fragment = new JobListener();
                    fm.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.content_frame, fragment, fragmentTag)
                            .commit();
                    // Highlight the selected item
                    mDrawerList.setItemChecked(position, true);
                    break;
                case 2:
                    currentFragPosition = position;
                    fragment = new GalleryPagerFragment();
                    if (arg != null) {
                        args = new Bundle();
                        args.putString(AppConfig.GALLERYREQUESTFOLDER(), arg);
                        fragment.setArguments(args);
                    }
                    fm.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.content_frame, fragment, fragmentTag)
                            .commit();
                    // Highlight the selected item
                    mDrawerList.setItemChecked(position, true);
                    break;
                case 3:
                    currentFragPosition = position;
                    fragment = new SettingsFragment();
                    fm.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.content_frame, fragment, fragmentTag)
                            .commit();
                    // Highlight the selected item
                    mDrawerList.setItemChecked(position, true);
                    break;
                case 4: {
                    Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://plus.example/sampleapp"));
                    startActivity(googlePlusIntent);
                    // Launching an external page leaves the content unchanged, so the highlight
                    // goes back to the fragment still on screen. With none shown (-1), it falls
                    // back to row 0.
                    mDrawerList.setItemChecked((currentFragPosition > 0) ? currentFragPosition : 0, true);
                    break;
                }
                case 5: {
                    //open facebook page
                    try {
                        Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("fb://page/100000000000000"));
                        startActivity(facebookAppIntent);
                    } catch (Exception e) {
                        Intent facebookWebIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://facebook.example/sampleapp"));
                        startActivity(facebookWebIntent);
                    }
                    mDrawerList.setItemChecked((currentFragPosition > 0) ? currentFragPosition : 0, true);
                    break;
                }
                default://invalid options
                    break;
            }
        }
        // This runs on every call, including repeats of the current position and invalid
        // positions.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /*inline helper to convert a byte array to string*/
    public String bytesToString(byte[] input) {
        return new String(input);
    }

    /**
     * This interface updates the main content view
     * see {@link com.ixmetor.androidstudio.callbacks.ItemSelectListener}
     */
    @Override
    public void onItemSelected(int itemPosition, String filter) {
        showFragment(itemPosition, filter);
    }

    /**
     * This method responds to activity results from {@link #startActivityForResult(Intent, int)}
     * and passes them to the required fragment of the acitivty if required.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only when home is both the tracked position and the actual
        // fragment type. Other fragments never receive them.
        Fragment currentFragment = fm.findFragmentByTag(fragmentTag);
        if (currentFragment != null) {
            if (currentFragPosition == 0) {
                //works for home fragment
                if (currentFragment instanceof HomeFragment) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * This method handles routing for the back button.
     * Depending on the configuration of the drawer and the active fragment closes the drawer or fragment or finishes activity.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            Fragment currentFragment = fm.findFragmentByTag(fragmentTag);
            if (currentFragment != null) {
                // The fragment at position 2 must implement Readiness. While it steps back,
                // back is consumed and nothing else happens.
                if (currentFragPosition == 2) {
                    if (((Readiness) currentFragment).goBack()) {
                        return;
                    }
                }
            }
            // Back from any other fragment returns to home. Only from home, or with nothing shown,
            // does it leave the activity.
            if (currentFragPosition > 0) {
                selectItem(0);
            } else {
                super.onBackPressed();
                finish();
            }
        }
    }

    /**
     * This method is called when the configuration of this activity changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The onCreate method initializes the activity and creates the appropriate views and components.
     * It shoud be called by Android OS only.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main_option_navbar);
        if (BasicDetails.ensureAppActive(this)) {
            setTitle(R.string.app_name_paid);
        } else {
            setTitle(R.string.app_name_free);
        }
        onRunning = getResources().getString(R.string.onRunningTask);
        onFinished = getResources().getString(R.string.onFinishedTask);
        // for the hamburger icon we use a drawable that is rotated as the drawer slides
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            rotateDrawableDrawer = (RotateDrawable) getResources().getDrawable(R.drawable.rotate_hamburger, null);
        } else {
            rotateDrawableDrawer = (RotateDrawable) getResources().getDrawable(R.drawable.rotate_hamburger);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(rotateDrawableDrawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // get the fragment manager
        fm = getFragmentManager();
        // Set the drawer adapter for the drawer list view
        da = new DrawerAdapter(this);
        mDrawerList.setAdapter(da);
        // Set the listener for when a list item is selected
        mDrawerList.setOnItemClickListener(mDrawerItemClickListener);
        // drawer listener implemented manually instead of ActionBarDrawerToggle
        DrawerLayout.DrawerListener drawerToggle = new DrawerLayout.DrawerListener() {
            boolean sliding = false;

            @Override
            public void onDrawerStateChanged(int newState) {
                // not to be implemented
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The slide offset runs from 0 to 1 and is scaled to the 0..10000 drawable level
                // range. For example, an offset of 0.25 gives level 2500.
                rotateDrawableDrawer.setLevel((int) (10000 * slideOffset));
                // The flag limits the status refresh to once per slide gesture instead of once per
                // offset update. The two end-state callbacks below reset it.
                if (!sliding) {
                    refreshTxt();
                }
                sliding = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setTitle(bytesToString(navDrawerTagBytesClosed));
                // Pinning the level to 0 or 10000 at the end states corrects any rounding left
                // from the last offset.
                rotateDrawableDrawer.setLevel(0);
                sliding = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setTitle(bytesToString(navDrawerTagBytesOpen));
                rotateDrawableDrawer.setLevel(10000);
                sliding = false;
            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(drawerToggle);
        // After recreation the FragmentManager restores the shown fragment itself, so the intent
        // is read only on a fresh start; the position of that fragment is restored with it.
        if (savedInstanceState == null) {
            showFragmentFromIntent();
        } else {
            currentFragPosition = savedInstanceState.getInt("currentFragPosition", -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentFragPosition", currentFragPosition);
    }

    /**
     * This method is called when a new intent for the activity arrives & should be processed.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Without this, getIntent would still return the intent the activity was started with.
        setIntent(newIntent);
        showFragmentFromIntent();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home icon is tied to the drawer and always consumed, so it never reaches the
            // superclass as up navigation.
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Refresh status messages whenever the activity resumes
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshTxt();
    }

    private class DrawerAdapter extends BaseAdapter {

        private LayoutInflater li;
        /**
         * Both arrays are indexed by drawer position and must follow the showFragment numbering, 0
         * to 5. getCount takes its length from itemTxt, so itemImg must be at least as long.
         */
        private Integer[] itemImg = {
                R.drawable.ic_home_white_24dp,
                R.drawable.ic_schedule_white_24dp,
                R.drawable.ic_image_area_white_24dp,
                R.drawable.ic_settings_white_24dp,
                R.drawable.ic_google_plus_box_white_24dp,
                R.drawable.ic_facebook_box_white_24dp
        };
        private Integer[] itemTxt = {
                R.string.home,
                R.string.moOngoingTasks,
                R.string.galleryApp,
                R.string.pref_app_setting,
                R.string.googlePlus,
                R.string.faceBook
        };

        private DrawerAdapter(Context context) {
            li = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return itemTxt.length;
        }

        @Override
        public Object getItem(int p) {
            // Clicks are handled by position alone, so items and ids are never needed.
            return null;
        }

        @Override
        public long getItemId(int p) {
            return 0;
        }

        /**
         * Tint drawer icons.
         */
        private void tintIcon(final ImageView imageV) {
            // From API 21 the ImageView tint list is used, with the themed overload from 23 on.
            // Older versions tint through the support-library calls below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageV.setImageTintList((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        ? getResources().getColorStateList(R.color.fg_drawer, getTheme())
                        : getResources().getColorStateList(R.color.fg_drawer));
            } else {
                final ColorStateList colorStateList = getResources().getColorStateList(R.color.fg_drawer);
                Drawable icon = android.support.v4.graphics.drawable.DrawableCompat.wrap(imageV.getDrawable());
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(icon, colorStateList);
                imageV.setImageDrawable(icon);
            }
        }

        @Override
        public View getView(int p, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = li.inflate(R.layout.drawer_list_item, parent, false);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.itemImg);
                holder.txt = (TextView) convertView.findViewById(R.id.itemTxt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.img.setImageResource(itemImg[p]);
            // setImageResource replaces the drawable, so the tint has to be applied again on every
            // bind.
            tintIcon(holder.img);
            holder.txt.setText(itemTxt[p]);
            // Row 1 shows the live task summary built by refreshTxt in place of its static label.
            if (p == 1) {
                holder.txt.setText(txt);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView img;
            TextView txt;
        }
    }
}
