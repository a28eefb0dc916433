/*
 * Shows a controller bar for BackgroundPlayerService with the media name, a description and a
 * button that stops the service. While the fragment is resumed, it listens for the service's
 * status broadcasts and shows the bar unless the status is "stopped". On resume it also reads the
 * service's static mediaName and fullTitle, because broadcasts sent while it was paused are not
 * received.
 */
package com.lanvetec.mobile.epg.android.free.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.player.BackgroundPlayerService;

import app.util.helpers.Helpers;

public class BackgroundControllerFragment extends Fragment {

    public TextView mediaNameView;
    public TextView descriptionView;
    public RelativeLayout controllerLayout;

    /**
     * A missing Status extra hides the bar just as "stopped" does; the texts are set from the
     * extras in both cases, so a stop broadcast clears the description.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            String status = receivedIntent.getStringExtra("Status");
            if(status != null && !status.equals("stopped")) {
                controllerLayout.setVisibility(View.VISIBLE);
            } else {
                controllerLayout.setVisibility(View.GONE);
            }
            mediaNameView.setText(receivedIntent.getStringExtra("MediaName"));
            descriptionView.setText(receivedIntent.getStringExtra("FullTitle"));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_backgroundcontroller, container, false);
        controllerLayout = rootView.findViewById(R.id.BackgroundControllerRelativeLayout);

        // Bind buttons
        ImageButton playButton = rootView.findViewById(R.id.playButton);
        playButton.setOnClickListener(view -> {
            Context context = getContext();
            if(context != null) context.stopService(new Intent(getContext(), BackgroundPlayerService.class));
            // The bar hides at once; the "stopped" broadcast from onDestroy hides it again if the
            // receiver is still registered.
            controllerLayout.setVisibility(View.GONE);
        });

        // Bind other components
        mediaNameView = rootView.findViewById(R.id.MediaName);
        descriptionView = rootView.findViewById(R.id.Description);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if(context == null) return;

        // Register receiver filters
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction(context.getPackageName() + ".receiver.backgroundPlayerStatus");
        context.registerReceiver(statusReceiver, statusFilter);

        // Catches up on state missed while paused, using the statics the service sets on each
        // start.
        if(Helpers.isServiceRunning(context, BackgroundPlayerService.class)) {
            controllerLayout.setVisibility(View.VISIBLE);
            mediaNameView.setText(BackgroundPlayerService.mediaName);
            descriptionView.setText(BackgroundPlayerService.fullTitle);
        } else {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if(context == null) return;

        try {
            // This throws if onResume skipped registration because getContext() was null. The exception is only
            // logged.
            context.unregisterReceiver(statusReceiver);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
