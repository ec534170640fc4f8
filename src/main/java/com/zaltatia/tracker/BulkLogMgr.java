/*
 * Batches step events into a queue and sends them as one JSON array, 200 ms after the first unsent
 * event, through GSNTracker.processBulkLog. init must run first: it creates the Handler and the
 * flush runnable on the UI thread. delayLog schedules at most one pending flush while isDelay is
 * set. Each event is linked to the previous event with the same category and action through
 * stepLasts, which keeps the newest step of every group.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Collects step logs and flushes them in bulk after a short delay.
 *
 */

public class BulkLogMgr {
    private static BulkLogMgr _inst;
    public static BulkLogMgr getInstance() {
        if(_inst==null)  _inst = new BulkLogMgr();
        return _inst;
    }

    private List<StepObject> logQueues = Collections.synchronizedList(new ArrayList<StepObject>());
    /**
     * Maps "category_action" to the newest step of that group; the next step in the group takes it
     * as its predecessor.
     */
    private HashMap<String,StepObject> stepLasts = new HashMap<String,StepObject>() ;
    private Handler _handlerLog;
    private Runnable _runnableLog;
    private Activity _act;

    /**
     * True while a flush is scheduled; the runnable clears it before scanning, so events added
     * during a scan schedule a new flush.
     */
    private boolean isDelay = false;
    // process delay
    public void init( Activity act) {
        try{
            _act=act;
            isDelay=false;

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _runnableLog = new Runnable() {
                        @Override
                        public void run() {
                            isDelay = false;
                            BulkLogMgr.this.scanLog();
                        }
                    };
                    // Created on the UI thread, so it binds to the main looper and the flush runs
                    // there.
                    _handlerLog = new Handler();
                }
            });
        }catch(Exception e){
            Log.i("GSNTracker 3.9","BulkLog init error " + e.getMessage());
        }
    }

    public void delayLog() {
        try{
            if(isDelay==false){
                isDelay=true;
                _act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both stay null until the runnable posted by init has executed; before
                        // that nothing is posted.
                        if (_handlerLog != null && _runnableLog != null) {
                            _handlerLog.postDelayed(_runnableLog,200);
                        }
                    }
                });
            }
        }catch(Exception e){
            Log.i("GSNTracker 3.9","delayLog error " + e.getMessage());
        }
	}

    /* Bulk Log Request */
    public void addLog( String category,
                        String action,
                        String label,
                        String detail,
                        String player_id,
                        String session_id,
                        String detail1,
                        String detail2,
                        String detail3) {
        // The flush is scheduled first but fires 200 ms later, so the step queued below is
        // included in it.
        delayLog();

        // get previous step event if same group
        String stepKey= generateStepGroupKey(category,action);
        StepObject lastStep=null;
        if(stepLasts.containsKey(stepKey)){
            lastStep=stepLasts.get(stepKey);
        }

        // init new step
        StepObject newStep = new StepObject(category,action,label,detail,session_id,player_id,lastStep,detail1,detail2,detail3);
        logQueues.add(newStep);
        // set next log refer to this!
        stepLasts.put(stepKey,newStep);

        Log.i("GSNTracker 3.9","BulkLog " + stepKey + " : " + newStep.generateLog().toString());

    }

    public void scanLog(){

        try{
            if(logQueues.size()==0) return;

            JSONArray json = new JSONArray();

            // Holding the list's lock keeps addLog from slipping a step in between the loop and
            // clear, where it would be dropped unsent.
            synchronized (logQueues) {
            for(int i=0;i<logQueues.size() ; i++){
                StepObject stepLog=logQueues.get(i);

                JSONObject j = stepLog.generateLog();
                // Steps whose generateLog returns null are left out of the batch.
                if(j!=null) json.put(j);
            }

            logQueues.clear();
            }

            // Sent after the lock is released.
            GSNTracker.processBulkLog(json.toString());
        }catch(Exception e){
            // On failure the queue is cleared, so those steps are not sent.
            logQueues.clear();
            Log.i("GSNTracker 3.9","scan bulk log error " + e.getMessage());
        }

    }

    private String generateStepGroupKey(String category,String action){
        return category +"_"+action;
    }
}
