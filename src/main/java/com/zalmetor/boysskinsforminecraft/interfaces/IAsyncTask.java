/*
 * Callback contract for a load that delivers a list of RSS entries, with a separate
 * internet-connection callback.
 */
package com.zalmetor.boysskinsforminecraft.interfaces;

import com.zalmetor.boysskinsforminecraft.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onLoadFinished(List<RSSEntry> result);
    void onConnectionInternet();
}
