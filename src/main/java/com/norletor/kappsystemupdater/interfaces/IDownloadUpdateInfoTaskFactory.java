/*
 * Factory contract that returns an IDownloadUpdateInfoTask for a given Channel, with separate
 * methods named Full and Inc.
 */
package com.norletor.kappsystemupdater.interfaces;

import com.norletor.kappsystemupdater.downloaders.task.IDownloadUpdateInfoTask;
import com.norletor.lib.Updater.Channel;

public interface IDownloadUpdateInfoTaskFactory
{
    IDownloadUpdateInfoTask getDownloadTaskFull(Channel channel);
    IDownloadUpdateInfoTask getDownloadTaskInc(Channel channel);
}
