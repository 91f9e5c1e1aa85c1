/*
 * Lists FFmpegJobQueue tasks in a ListView and shows the noJobs view when the list is empty. The
 * fragment registers itself as the queue's listener only while resumed. Each update rebuilds the
 * whole adapter from the queue's current lists.
 */
package com.ixmetor.androidstudio.gallery;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.ProgressAdapter;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;

/**
 * Ongoing tasks: the queued and running tasks, then the finished ones. FFmpegJobQueue calls
 * onProgressUpdate whenever the queue changes while this screen is shown.
 */
public class JobListener extends Fragment {
    private ProgressAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.job_list, container, false);
        getActivity().setTitle(R.string.moOngoingTasks);
        adapter = new ProgressAdapter(getActivity(), R.layout.progress_display_item);
        ListView list = view.findViewById(R.id.jobList);
        list.setEmptyView(view.findViewById(R.id.noJobs));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the first refresh means no change in between is missed, and the
        // refresh itself covers changes made while paused.
        FFmpegJobQueue.setListener(this);
        onProgressUpdate();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so the queue stops calling a fragment that is no longer
        // shown.
        FFmpegJobQueue.clearListener();
        super.onPause();
    }

    public void onProgressUpdate() {
        // Clearing and refilling keeps the order: pending and running tasks first, then finished
        // ones.
        adapter.clear();
        adapter.addAll(FFmpegJobQueue.getTasks());
        adapter.addAll(FFmpegJobQueue.getDoneTasks());
        adapter.notifyDataSetChanged();
    }
}
