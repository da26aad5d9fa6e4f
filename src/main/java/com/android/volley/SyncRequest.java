package com.android.volley;

import android.net.TrafficStats;
import android.os.Build;

import com.android.volley.toolbox.DownloadRequest;

/**
 * Runs one request synchronously on the calling thread: the stored cache entry is attached, then
 * the network is hit. Callers must handle a null result.
 */
public class SyncRequest {

    private static int mSequence = 0;
    private final Cache mCache;
    private final Network mNetwork;

    public SyncRequest(Cache cache,Network network){
        mCache = cache;
        mNetwork = network;
        // The cache is initialized here, so it is ready before the first get in execute.
        mCache.initialize();
    }

    private Response<?> delivery(Request<?> request,Response<?> response){
        request.markDelivered();
        request.finish("done");
        return response;
    }

    private Response<?> networkDispatcher(Request<?> request){

        try{
            request.addMarker("network-queue-take");

            // Tag the request (if API >= 14)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
            }

            // Perform the network request.
            NetworkResponse networkResponse = mNetwork.performRequest(request);
            request.addMarker("network-http-complete");

            // If the server returned 304, parse and deliver the cached data instead.
            if (networkResponse.notModified) {
                // Only valid when execute attached a cache entry. The stored body and headers are
                // re-parsed as if freshly fetched.
                return delivery(request,request.parseNetworkResponse(new NetworkResponse(request.getCacheEntry().data,
                        request.getCacheEntry().responseHeaders)));
            }

            // Fresh data from the network: drop the cached entry.
            request.setCacheEntry(null);

            // Parse the response.
            Response<?> response = request.parseNetworkResponse(networkResponse);
            request.addMarker("network-parse-complete");

            // Write to cache if applicable.
            if (request.shouldCache() && response.cacheEntry != null) {
                mCache.put(request.getCacheKey(), response.cacheEntry);
                request.addMarker("network-cache-written");
            }

            // Deliver the response.
            return delivery(request,response);
        }catch (Exception e) {
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
        }
        // Any exception ends up here after logging. The request is then neither marked delivered
        // nor finished.
        return null;
    }

    public Response<?> execute(String url){
        Request<?> request = new DownloadRequest(url);
        request.setSequence(++mSequence);
        // Initial timeout 15 s, one retry, backoff multiplier 1, so the timeout never grows between
        // attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(15000,1,1f));
        Cache.Entry entry = mCache.get(request.getCacheKey());
        if(entry != null)
            request.setCacheEntry(entry);
        return networkDispatcher(request);
    }
}
