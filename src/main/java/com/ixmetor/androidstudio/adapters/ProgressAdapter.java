/*
 * Shows one row per queued task, with a title, a description, a progress bar and a cancel button.
 * Progress is read as an integer from the task's inputView text. A ProgressTextWatcher kept in
 * each row's holder is attached to that view while the task is visible and not cancelled, so later
 * text changes reach the bar. Cancelled or ready tasks have the watcher removed and the bar and
 * button hidden. Cancelling the visible task stops encoding through FFmpegJobQueue. Cancelling any
 * other task removes it from the list and the queue and deletes its saved output.
 */
package com.ixmetor.androidstudio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.callbacks.ProgressTextWatcher;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.util.FileNames;

import java.io.File;

public class ProgressAdapter extends ArrayAdapter<TaskOptions> implements View.OnClickListener {

    private class ProgressHolder {
        TextView titleText;
        TextView processText;
        ImageButton cancelButton;
        ProgressTextWatcher textWatcher;
        ProgressBar progressBar;
    }
    private final LayoutInflater inflater;
    
    public ProgressAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ProgressHolder holder;
        final TaskOptions details = getItem(position);
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.progress_display_item, parent, false);
            holder = new ProgressHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
            holder.processText = (TextView) convertView.findViewById(R.id.process_text);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.prgBar);
            holder.cancelButton = (ImageButton) convertView.findViewById(R.id.cancelBut);
            holder.textWatcher = new ProgressTextWatcher();
            convertView.setTag(holder);
        } else {
            holder = (ProgressHolder) convertView.getTag();
        }
        
        holder.titleText.setText(details.title);
        holder.processText.setText(details.description);
        // The row position is stored on the button so onClick can look up the task.
        holder.cancelButton.setTag(Integer.valueOf(position));
        holder.cancelButton.setOnClickListener(this);
        holder.progressBar.setIndeterminate(true);
        
        // The input view's text must parse as a decimal integer; otherwise parseInt throws
        // NumberFormatException.
        int totalProgress = Integer.parseInt(details.inputView.getText().toString());
        
        
        
        // The watcher is given a bar only in the active branch below, so rows in other states do
        // not hand it this one.
        holder.textWatcher.setProgressBar(null);
        
        // Both are made visible again first, because a recycled row may have hidden them.
        holder.cancelButton.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.VISIBLE);
        
        if (!details.isCancelled && details.isVisible) {
            
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(totalProgress);
            holder.textWatcher.setProgressBar(holder.progressBar);
            // Removed first, so redrawing the row does not add the same watcher again.
            details.inputView.removeTextChangedListener(holder.textWatcher);
            details.inputView.addTextChangedListener(holder.textWatcher);
            
        }
        
        // A cancelled task that never became ready hides its bar and cancel button and stops
        // receiving progress text.
        if (details.isCancelled && !details.isReady) {
            
            
            details.inputView.removeTextChangedListener(holder.textWatcher);
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            
        } else if (details.isReady) {
            
            // A finished task also drops its watcher. The bar is reset to 0 before hiding, so a
            // recycled row does not show stale progress.
            details.inputView.removeTextChangedListener(holder.textWatcher);
            
            
            
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    @Override
    public void onClick(View v) {
        
        // The tag is the Integer position set in getView.
        final int position = (Integer) v.getTag();
        final TaskOptions details = getItem(position);
        
        // For the visible task, exitCode is set and encoding is stopped; the row stays in the list.
        if (details.isVisible) {
            details.exitCode = 9;
            FFmpegJobQueue.stopEncoding(false);
        } else {
            // For a task that is not visible, the task is removed from the adapter and, when the
            // queue's list exists, from the queue. If it was saved, the file or directory at its
            // notes path is deleted recursively.
            remove(details);
            notifyDataSetChanged();
            if (FFmpegJobQueue.getTasks() != null) {
                FFmpegJobQueue.getTasks().remove(details);
                if (details.isSaved) {
                    File f = new File(details.notes);
                    if (f.exists()) {
                        FileNames.deleteRecursive(f);
                    }
                }
            }
        }
        
    }
    
}
