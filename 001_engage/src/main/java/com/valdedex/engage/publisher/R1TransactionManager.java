/*
 * Tracks offer sessions ("sids") that the user opened from ad content and asks the engage server
 * whether each one completed, was rejected, expired or is still pending. Entering and returning
 * from ad content keep a nesting count and a stored check flag. When the last return happens,
 * completions pushed in through completeWithSid are applied to the stored sids on one
 * single-thread executor, and any sids still stored are polled over HTTP on a second one. Both
 * paths share processSid, which sorts each status into deletion or pending lists and adds rewards
 * into lastReward. lastReward is reported to R1AdServer and then reset, and completed track ids go
 * to the R1CheckAdCompletion callback through processCompletedIds.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;
import com.valdedex.engage.publisher.storage.R1SidItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1TransactionManager {
    /**
     * Eagerly created singleton; getInstance always returns this object, so every field below is
     * shared by all callers.
     */
    private static R1TransactionManager instance = new R1TransactionManager();
    /**
     * Runs the return-from-content reconciliation tasks one at a time, in the order they were
     * submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Number of enterToAdContent calls not yet matched by returnFromAdContent; reconciliation
     * starts only when it falls back to zero.
     */
    private int enteredCount;
    /**
     * Sum of rewards that processSid adds across completed sids; set back to zero once passed to
     * notifyAboutReward.
     */
    private int lastReward;
    /**
     * Filled from the first non-null context seen, so background tasks hold the application
     * context rather than an activity.
     */
    private Context applicationContext;
    private ExecutorService checkCompletionExecutor = Executors.newSingleThreadExecutor();
    private boolean clearCompletedIds;
    /**
     * Last polling task submitted by testSids, checked so that a new poll is not started while
     * this one is still running.
     */
    private Future<?> futureTask;
    /**
     * volatile because executor threads set it and other threads read it.
     */
    private volatile boolean isOfferCompleted;
    /**
     * Completion results pushed in by completeWithSid; copy-on-write so the reconciliation task
     * can copy it while other threads add to it.
     */
    private Collection<JSONObject> completedSids = new CopyOnWriteArrayList<>();
    private R1CheckAdCompletion checkCompletion;

    private static final String KEY_COMPLETION_CHECK_FLAG = "COMPLETION_CHECK_REQ";

    public static R1TransactionManager getInstance() {
        return instance;
    }

    /**
     * Raises the depth and sets the check flag to true; checkCompletion reads this flag to decide
     * whether to poll.
     */
    void enterToAdContent(Context context) {
        enteredCount++;
        R1EngageCache.getInstance().setCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG, true);
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    void returnFromAdContent(Context context) {
        // A return with no matching enter is ignored, so the count never goes below zero.
        if (enteredCount == 0) {
            return;
        }
        enteredCount--;
        R1EngageCache.getInstance().setCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG, false);
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext();
        }
        // Example: enter, enter, return leaves the count at 1 and does nothing; the second return
        // brings it to 0 and starts the task below.
        if (enteredCount == 0 && applicationContext != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    ArrayList<String> pending = new ArrayList<>();
                    ArrayList<String> itemsForDelete = new ArrayList<>();
                    // Keys are sid strings; values are their row ids, which deleteSidsByIds uses.
                    HashMap<String, Long> sids = R1EngageDbHelper.getR1EngageDbHelper(applicationContext).selectSidsMap();
                    HashMap<String, Long> notFoundValues = new HashMap<>();
                    // Starts with every stored sid; processSid removes each sid the results
                    // mention, so what remains are stored sids missing from the results, and their
                    // rows are deleted below.
                    notFoundValues.putAll(sids);
                    List<JSONObject> taken = new ArrayList<>(completedSids);
                    // Nothing is deleted here unless at least one completion was pushed and at
                    // least one sid is stored.
                    if (!taken.isEmpty() && sids != null && sids.size() > 0) {
                        for (JSONObject sid : taken) {
                            try {
                                // A malformed entry is logged and skipped while the rest are still
                                // processed; the pending list is not used again on this path.
                                processSid(sids, notFoundValues, pending, itemsForDelete, sid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (notFoundValues.size() > 0) {
                            R1EngageDbHelper.getR1EngageDbHelper(applicationContext).deleteSidsByIds(notFoundValues.values());
                        }
                        if (itemsForDelete.size() > 0) {
                            R1EngageDbHelper.getR1EngageDbHelper(applicationContext).deleteSidsBySids(itemsForDelete);
                        }
                    }
                    // Only the sids taken above are dropped; one completed meanwhile waits for the
                    // next return.
                    completedSids.removeAll(taken);
                    // Reads the stored sids again after the deletions; any that remain are sent to
                    // the server for polling.
                    sids = R1EngageDbHelper.getR1EngageDbHelper(applicationContext).selectSidsMap();
                    if (sids != null && sids.size() > 0) {
                        testSids(sids, applicationContext);
                    } else {
                        if (isOfferCompleted) {
                            R1AdServer.getInstance(applicationContext).notifyAboutReward(lastReward);

                            isOfferCompleted = false;
                            lastReward = 0;
                        }
                        R1AdServer.getInstance(applicationContext).notifyAboutReward(lastReward);
                        lastReward = 0;
                    }
                }
            });
        }
    }

    /**
     * Stores the sid so that later polls include it.
     */
    void addSid(Context context, String sid) {
        R1SidItem r1SidItem = new R1SidItem();
        r1SidItem.setSid(sid);
        r1SidItem.insertOrUpdate(R1EngageDbHelper.getR1EngageDbHelper(context));
    }


    /**
     * Polls every stored sid; a null context is ignored.
     */
    public void testExistSids(final Context context) {
        if (context == null) {
            return;
        }
        testSids(R1EngageDbHelper.getR1EngageDbHelper(context).selectSidsMap(), context.getApplicationContext());
    }


    /**
     * synchronized so that checking and assigning futureTask happen as one step; a call made while
     * a poll is running returns without queuing another.
     */
    synchronized void testSids(final HashMap<String, Long> sidItems, final Context context) {
        if (sidItems == null || sidItems.size() == 0) {
            return;
        }
        if (futureTask != null && !futureTask.isDone() && !futureTask.isCancelled()) {
            Log.i("TAG", "FUTURE TASK NOT FINISHED");
            return;
        }
        futureTask = checkCompletionExecutor.submit(new Runnable() {

            @Override
            public void run() {
                // Builds one GET URL that repeats the sid parameter for each stored sid; for
                // example, keys a and b give CHECK_COMPLETIONS_URL?sid=a&sid=b, with each value
                // encoded by Uri.encode.
                StringBuilder checkUrlBuilder = new StringBuilder(R1Defines.R1_ENGAGE_SERVER);
                checkUrlBuilder.append(R1Defines.CHECK_COMPLETIONS_URL);
                boolean isFirst = true;
                for (String sidItem : sidItems.keySet()) {
                    if (isFirst) {
                        checkUrlBuilder.append("?");
                    } else {
                        checkUrlBuilder.append("&");
                    }
                    checkUrlBuilder.append("sid=").append(Uri.encode(sidItem));
                    isFirst = false;
                }
                // up to three attempts to query the completion status
                int count = 0;
                // A non-200 response or any exception counts as one attempt; after the third
                // attempt the task ends without changing stored sids or rewards.
                while (count < 3) {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(checkUrlBuilder.toString());
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(20000);
                        connection.setDoInput(true);
                        connection.setRequestMethod("GET");
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            InputStreamReader in = new InputStreamReader(connection.getInputStream());
                            BufferedReader bufferedReader = new BufferedReader(in);

                            String inputLine;
                            StringBuilder result = new StringBuilder();
                            // readLine drops line breaks, so a multi-line body is joined into one
                            // string before JSON parsing.
                            while ((inputLine = bufferedReader.readLine()) != null) {
                                result.append(inputLine);
                            }

                            // Deletes finished and unknown sids and returns the ones still
                            // pending; a JSONException thrown here is caught below and counted as
                            // a failed attempt, so the request is sent again.
                            List<String> pending = handleResult(result, sidItems, context);
                            if (pending != null && pending.size() > 0) {
                                // Stored sids other than those still pending.
                                HashMap<String, Long> sids = R1EngageDbHelper.getR1EngageDbHelper(context).selectSidsMapExclude(pending);
                                if (sids != null && sids.size() > 0) {
                                    testSids(sids, context);
                                }
                            }
                            if (lastReward > 0 || isOfferCompleted) {
                                R1AdServer.getInstance(context).notifyAboutReward(lastReward);

                                isOfferCompleted = false;
                                lastReward = 0;
                            }
                            if (lastReward > 0) {
                                R1AdServer.getInstance(context).notifyAboutReward(lastReward);

                                lastReward = 0;
                            }
                            // Hands completed track ids to the callback only after rewards have
                            // been reported.
                            processCompletedIds(context);
                            return;
                        }
                        ++count;

                    } catch (Exception e) {
                        Log.e("E1Engage", "Exception: " + e.getMessage());
                        ++count;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        });

    }

    /**
     * Reads completed track ids from the cache, passes their keys to the callback if one is set,
     * then clears them. Clearing happens even when there is no callback, so ids completed before
     * setCheckCompletion are lost. If reading throws, nothing is cleared.
     */
    void processCompletedIds(Context context) {
        Map<String, ?> trackIdMap = null;
        try {
            trackIdMap = R1EngageCache.getInstance().getCompletedKeyMap(context);

        } catch (Exception e) {
            return;
        }
        ArrayList<String> completedTrackIds = new ArrayList<>(trackIdMap.keySet());
        if (checkCompletion != null) {
            checkCompletion.getCompletedTrackIds(completedTrackIds);
        }
        R1EngageCache.getInstance().clearCompletedPrefs(context);
    }

    /**
     * Expects a body of the form {"result":"ok","info":{"sidList":[{"sid","status","reward"}]}};
     * an empty body or any other shape returns an empty list and leaves the database unchanged.
     */
    private List<String> handleResult(StringBuilder result, HashMap<String, Long> sidItems, Context context) throws JSONException {
        if (!TextUtils.isEmpty(result)) {

            // processSid writes through applicationContext, so it is filled here when a poll runs
            // before any enter call.
            if (applicationContext == null) {
                applicationContext = context.getApplicationContext();
            }

            JSONObject object = new JSONObject(result.toString());
            if (object.has("result")) {
                Object obj = object.get("result");
                if (obj instanceof String && ((String) obj).equalsIgnoreCase("ok")) {
                    if (object.has("info")) {
                        obj = object.get("info");
                        if (obj instanceof JSONObject) {
                            JSONObject info = (JSONObject) obj;
                            if (info.has("sidList")) {
                                obj = info.get("sidList");

                                if (obj instanceof JSONArray) {
                                    JSONArray sidList = (JSONArray) obj;
                                    int sidCount = sidList.length();
                                    HashMap<String, Long> notFoundValues = new HashMap<>();
                                    notFoundValues.putAll(sidItems);
                                    ArrayList<String> pending = new ArrayList<>();
                                    ArrayList<String> itemsForDelete = new ArrayList<>();
                                    // An empty sidList leaves every polled sid in notFoundValues,
                                    // so all of them are deleted.
                                    if (sidCount > 0) {
                                        for (int i = 0; i < sidCount; ++i) {
                                            obj = sidList.get(i);
                                            if (obj instanceof JSONObject) {
                                                JSONObject sidObj = (JSONObject) obj;
                                                processSid(sidItems, notFoundValues, pending, itemsForDelete, sidObj);
                                            }
                                        }
                                    }
                                    if (notFoundValues.size() > 0) {
                                        R1EngageDbHelper.getR1EngageDbHelper(context).deleteSidsByIds(notFoundValues.values());
                                    }
                                    if (itemsForDelete.size() > 0) {
                                        R1EngageDbHelper.getR1EngageDbHelper(context).deleteSidsBySids(itemsForDelete);
                                    }
                                    return pending;
                                }
                            }
                        }
                    }

                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Sorts one server entry: completed, rejected and expired sids are queued for deletion and
     * removed from the cache list, pending sids are collected, and an entry without a sid is
     * ignored.
     */
    private void processSid(HashMap<String, Long> sidItems, HashMap<String, Long> notFoundValues, ArrayList<String> pending, ArrayList<String> itemsForDelete, JSONObject sidObj) throws JSONException {
        if (sidObj.has("sid")) {
            String sid = sidObj.getString("sid");
            // Marks the sid as seen, so its row is not deleted as unknown even when its status is
            // not recognised.
            if (sidItems.containsKey(sid)) {
                notFoundValues.remove(sid);
            }
            if (sidObj.has("status")) {
                String status = sidObj.getString("status");
                if (status != null) {
                    if ("completed".equalsIgnoreCase(status)) {
                        itemsForDelete.add(sid);
                        // Looks up the track id while the sid is still in the cache list, before
                        // removeSidFromList below.
                        String trackId = R1EngageCache.getInstance().getTrackIdFromMap(applicationContext, sid);
                        if (trackId != null) {
                            R1EngageCache.getInstance().storeCompletedTrackId(applicationContext, trackId);
                        }
                        R1EngageCache.getInstance().removeSidFromList(applicationContext, sid);
                        if (sidObj.has("reward")) {
                            Object obj = sidObj.get("reward");

                            // A reward given as a numeric string or an Integer is counted; any
                            // other type, or a string that fails to parse, adds 0. Example:
                            // rewards "25" and 10 on two completed sids give lastReward 35.
                            int reward = 0;
                            if (obj instanceof String) {
                                try {
                                    reward = Integer.parseInt((String) obj);
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                            } else if (obj instanceof Integer) {
                                reward = (Integer) obj;
                            }

                            // Set only when a reward key is present, so a completion without one
                            // does not set this flag.
                            isOfferCompleted = true;

                            lastReward += reward;

                        }

                    } else if ("rejected".equalsIgnoreCase(status)) {
                        R1EngageCache.getInstance().removeSidFromList(applicationContext, sid);
                        itemsForDelete.add(sid);
                    } else if ("pending".equalsIgnoreCase(status)) {
                        pending.add(sid);
                    } else if ("expired".equalsIgnoreCase(status)) {
                        R1EngageCache.getInstance().removeSidFromList(applicationContext, sid);
                        itemsForDelete.add(sid);
                    }
                }
            }
        }
    }

    /**
     * Queues a result pushed from the server for the next final return and polls stored sids at
     * once; before any context has been seen, only the queuing happens.
     */
    void completeWithSid(JSONObject sid) {

        if (sid != null) {
            completedSids.add(sid);
        }
        if (applicationContext != null) {
            HashMap<String, Long> sids = R1EngageDbHelper.getR1EngageDbHelper(applicationContext).selectSidsMap();
            if (sids != null && sids.size() > 0) {
                testSids(sids, applicationContext);
            }
        }
    }

    /**
     * If the flag is set, meaning content was entered without a matching return, polls and then
     * clears the flag; otherwise only delivers completed track ids already stored.
     */
    public void checkCompletion(Context context) {
        if (context == null) {
            Log.e("", "Make sure context is not null");
            return;
        }

        if (R1EngageCache.getInstance().getCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG)) {
            testExistSids(context.getApplicationContext());
            R1EngageCache.getInstance().setCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG, false);
        } else {
            processCompletedIds(context.getApplicationContext());
        }

    }


    /**
     * Callback that processCompletedIds passes completed track ids to; null means the ids are
     * cleared without being delivered.
     */
    public void setCheckCompletion(R1CheckAdCompletion checkCompletion) {
        this.checkCompletion = checkCompletion;
    }

}
