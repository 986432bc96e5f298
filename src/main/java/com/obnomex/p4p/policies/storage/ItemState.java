/*
 * Pairs a cache item with a download status, as ZipDir posts in the evIssueDirUpdate event with
 * REMOVED. The helpers group statuses, and isError covers all three error kinds. equals matches by
 * item id against an Issue, a CacheItem or an Integer.
 */
package com.obnomex.p4p.policies.storage;

import app.brivetor.Issue;

public class ItemState {
    public enum DownloadStatus {

        DOWNLOAD_STARTED, 
        DOWNLOAD_PAUSED, 
        READY,
        DOWNLOAD_PROGRESS,
        DOWNLOAD_ERROR,
        DOWNLOAD_ERROR_INVALID_ZIP,
        DOWNLOAD_ERROR_UNZIP,
        SIZE_ON_DISK_CALCULATED,
        REMOVED

    };

    protected CacheItem item;
    protected ItemState.DownloadStatus status;

    public ItemState(CacheItem i, ItemState.DownloadStatus status){
        this.item = i;
        this.status = status;
    }

    public CacheItem getItem(){
        return item;
    }
    
    public boolean isProgress(){
        return status == DownloadStatus.DOWNLOAD_PROGRESS;
    }

    public boolean isError(){
        return status == DownloadStatus.DOWNLOAD_ERROR || status == DownloadStatus.DOWNLOAD_ERROR_INVALID_ZIP || status == DownloadStatus.DOWNLOAD_ERROR_UNZIP;
    }

    public boolean isReady(){
        return status == DownloadStatus.READY;
    }

    @Override
    public boolean equals(Object o){
        if(o instanceof  Issue){
            Issue i2 = (Issue)o;
            return i2.getId() == item.getId();
        }
        else if(o instanceof  CacheItem){
            CacheItem i2 = (CacheItem)o;
            // A CacheItem must also agree on isPreview, so a full pack and its .preview.zip dir
            // with the same id stay unequal.
            return i2.getId() == item.getId() && i2.isPreview() == item.isPreview();
        }
        else if(o instanceof Integer){
            return ((Integer)o).intValue() == item.getId();
        }
        else return false;
    }
}
