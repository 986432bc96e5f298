/*
 * Download policy whose queue and idle state come straight from ZipDownloadManager; all other
 * behaviour is inherited.
 */
package com.obnomex.p4p.policies.download

import com.obnomex.p4p.policies.storage.CacheItem
import com.obnomex.p4p.policies.storage.download.zip.ZipDownloadManager

open class ZipDownloadPolicy
: DownloadPolicy()
{

    override fun getDownloadQueue(): MutableList<CacheItem> =
    ZipDownloadManager.getInstance().getItems()

    override fun isIdle(): Boolean = ZipDownloadManager.isIdle()

}
