/*
 * Maps S3 media URLs to signed CloudFront URLs by fetching the mappings from the API in the
 * background and caching them in memory. getCloudFrontUrls builds the request batches and fetches
 * them off the main thread, then merges the results into the cache and notifies the handler given
 * to the constructor. findCloudFrontUrl reads that cache afterwards, so it should only be relied
 * on after the handler has been notified. DataExpires holds the first expiry time read from the
 * latest fetch.
 */
package com.pelrifen.echoupload.networking;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.CloudFrontUrl;
import com.pelrifen.alplib.models.S3Url;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.utils.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CloudFrontManager {
    /**
     * Keyed by the CloudFrontUrl key, which the request sets to the S3 URL itself; entries are
     * only added, never removed, so a later fetch overwrites matching keys and keeps the others.
     */
    private final HashMap<String, String> availableCloudFrontUrls = new HashMap<>();
    private Handler _newDataHandler;
    /**
     * Set to null when a fetch starts and filled in from the first parsable expiresAt value in
     * onPostExecute; it stays null if the fetch fails or no date parses.
     */
    public Date DataExpires;

    public CloudFrontManager(Handler newDataHandler) {
        _newDataHandler = newDataHandler;
    }

    /**
     * True once any fetch has added at least one mapping; nothing here clears the cache, so it
     * never turns false again.
     */
    public boolean isInitialized() {
        return !availableCloudFrontUrls.isEmpty();
    }

    /**
     * Falls back to returning the S3 URL unchanged, and records an analytics event, so callers
     * always get a usable URL even when no mapping exists.
     */
    public String findCloudFrontUrl(String s3Url) {
        if (availableCloudFrontUrls.containsKey(s3Url)) {
            return availableCloudFrontUrls.get(s3Url);
        }

        Analytics.sendAnalyticData("cloudfront_url_not_found", ApplicationContext.AlpInstitutionId, s3Url);
        return s3Url;
    }

    public void getCloudFrontUrls(final String[] s3Urls) {
        new AsyncTask<String[], Void, ArrayList<CloudFrontUrl>>() {

            @Override
            protected ArrayList<CloudFrontUrl> doInBackground(String[]... params) {

                // Cleared here so that onPostExecute, whose check only fills it while it is null,
                // takes the expiry from this fetch rather than an earlier one.
                DataExpires = null;
                List<List<S3Url>> batches = new ArrayList<List<S3Url>>();

                List<S3Url> urlBatch = new ArrayList<S3Url>();
                int i = 0;

                for (String s3 : s3Urls)
                    urlBatch.add(new S3Url(s3, s3));

                // Request the urls in batches of at most 25
                if (s3Urls.length > 25) {


                    // Splits the list into slices of at most 25, e.g. 60 URLs give i=0→25, 25→50,
                    // then 50→60 for the last 10, making three requests.
                    while (i < s3Urls.length) {
                        int endIndex = s3Urls.length - i;
                        if (endIndex > 25)
                            endIndex = 25;

                        endIndex = i + endIndex;


                        // subList returns views of urlBatch, not copies, so urlBatch must not
                        // change while the batches are in use.
                        batches.add(urlBatch.subList(i, endIndex));

                        i = endIndex;
                    }
                } else {
                    batches.add(urlBatch);
                }

                ArrayList<CloudFrontUrl> cloudFrontUrls = new ArrayList<>();
                for (List<S3Url> batch : batches) {
                    try {
                        cloudFrontUrls.addAll(ApplicationContext.ApiComm().getCloudFrontUrls(batch).data);
                    } catch (Exception e) {
                        // A failure in any batch discards the results of batches that already
                        // succeeded and sends null to the handler.
                        return null;
                    }
                }
                return cloudFrontUrls;
            }

            @Override
            protected void onPostExecute(ArrayList<CloudFrontUrl> newUrls) {
                super.onPostExecute(newUrls);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                // Expiry strings are read as GMT times in the form 2000-01-31T12:00:00, with no
                // zone suffix.
                format.setTimeZone(TimeZone.getTimeZone("gmt"));

                if (newUrls != null) {
                    for (CloudFrontUrl url : newUrls) {
                        availableCloudFrontUrls.put(url.key, url.uri);
                        try {
                            // Only the first URL that parses sets the expiry; if an earlier one
                            // fails, the next one gets a chance.
                            if (DataExpires == null) DataExpires = format.parse(url.expiresAt);
                        } catch (Exception e) {
                            ApplicationContext.ApiLogger.logString("Error parsing date: " + e.getMessage());
                        }
                    }
                }

                // The handler always receives a message, even on failure, carrying the new list or
                // null, so it can tell a failed fetch from a successful one.
                Message m = _newDataHandler.obtainMessage();
                m.obj = newUrls;
                _newDataHandler.sendMessage(m);
            }


        }.execute(s3Urls);
    }
}
