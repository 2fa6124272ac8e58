package com.zalmetor.boysskinsforminecraft.models.rss;

/**
 * One entry of an RSS load, handed to IAsyncTask.onLoadFinished.
 */
public class RSSEntry {
}
