/*
 * Maps an IDownloadUpdateInfoTask to the IUpdateDownloader that handles it.
 */
package com.norletor.kappsystemupdater.interfaces;

import com.norletor.kappsystemupdater.downloaders.IUpdateDownloader;
import com.norletor.kappsystemupdater.downloaders.task.IDownloadUpdateInfoTask;

public interface IUpdateDownloaderFactory
{
    IUpdateDownloader getDownloader(IDownloadUpdateInfoTask task);
}
