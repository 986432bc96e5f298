/*
 * Downloads an issue one page at a time into the issue's storage directory, fetching each page as
 * a ZIP archive and unpacking it there. onCustomCheck prepares the directory and the page map, and
 * it must run before downloadPages, which walks the pages and retries downloadPage for each page
 * that is not yet usable. Each page attempt tries the CDN source path first, falls back to the
 * host path, then extracts the archive and any nested archives before asking the page to enable.
 * errorMessage is shared between these steps: each attempt resets it, download and extraction
 * failures set it, and it is reported when a page finally fails. Progress is the share of enabled
 * pages.
 */
package com.obnomex.p4p.autodownload.downloader

import android.net.Uri
import app.brivetor.Issue
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.download.DownloadPolicy
import com.obnomex.p4p.policies.storage.ItemState
import com.obnomex.p4p.policies.storage.StorageLocator
import com.obnomex.p4p.policies.storage.download.zip.ZipDir
import com.obnomex.p4p.policies.userid.AppIdManager
import com.obnomex.pdf.PdfPPDService
import com.obnomex.pdf.engine.PageMap
import com.obnomex.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Vector
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

internal class PageByPageIssueDownloader(
    issueId: Int,
    updateProgress: suspend (issue: Issue, progress: Int) -> Unit,
) : IssueDownloader(issueId, updateProgress) {

    companion object {
        private const val TAG = "PageByPageIssueDownloader"
    }

    override val logTag: String
        get() = TAG

    /**
     * Policies are read lazily from the App singleton on first use.
     */
    private val storagePolicy: StorageLocator by lazy { App.getInstance().fileStoragePolicy }
    private val downloadPolicy: DownloadPolicy by lazy { App.getInstance().downloadPolicy }
    private val userIdPolicy: AppIdManager by lazy { App.getInstance().userIdPolicy }

    /**
     * Assigned only in onCustomCheck; reading pdfDir before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _pdfDir: File
    private val pdfDir get() = _pdfDir

    private lateinit var _pagesMap: PageMap
    private val pagesMap get() = _pagesMap

    /**
     * Holds the failure reason of the latest page attempt, or null when that attempt failed
     * without one.
     */
    private var errorMessage: String? = null

    override suspend fun onCustomCheck() {
        // Any other state returns without touching the status.
        if (issueState != 3) return

        // A null item or directory marks the whole download FAILED and stops before the page map
        // is built.
        _pdfDir = storagePolicy.createItem(issue)?.dir ?: run {
            log("downloadPages | failed! no pdfDir")
            updateStatus(DownloadStatus.FAILED)
            return
        }

        // runCatching turns an exception from the PageMap constructor into null, which is handled
        // the same as a missing directory.
        _pagesMap = runCatching { PageMap(pdfDir) }.getOrNull() ?: run {
            log("downloadPages | failed! no pagesMap")
            updateStatus(DownloadStatus.FAILED)
            return
        }
        downloadPages()
    }

    override fun onIssueDirUpdate(dirEvent: ItemState, zipDir: ZipDir) {
        if (dirEvent.isProgress()) {
            updateStatus(DownloadStatus.IN_PROGRESS)
        } else if (dirEvent.isError()) {
            updateStatus(DownloadStatus.FAILED)
        }
        // Uses integer division, so the scaled value is split evenly across the issue's page count
        // and rounded down.
        val progress = zipDir.scaleProgress(100) / zipDir.findIssue().pages
        updateProgress(progress)
    }

    private suspend fun downloadPages() {
        withContext(Dispatchers.IO) {
            log("downloadPages | issue: $issue")
            updateStatus(DownloadStatus.IN_PROGRESS)
            for (i in 0 until pagesMap.pageCount) {
                // Indices with no page info are skipped and add nothing to progress, but they
                // still count in pageCount for the progress percentage.
                val page = pagesMap.getPage(i) ?: continue
                val displayNumber = page.displayNumber
                log("downloadPages | page: $displayNumber")
                // A page that already enables from files on disk is not downloaded again.
                if (!page.tryEnable()) {
                    var tried = 0
                    var result = false
                    // The loop condition is checked after tried is incremented, so there are up to
                    // six attempts: after the sixth failure tried is 6, and 6 <= 5 ends the loop.
                    // The 200 ms pause comes only before retries.
                    do {
                        if (tried > 0) {
                            delay(200L)
                        }
                        // Reset so the reported message belongs to the last attempt only.
                        errorMessage = null
                        result = downloadPage(page)
                        tried += 1
                        log("downloadPages | page: $displayNumber | tried $tried time(s) | downloaded: $result")
                    } while (!result && tried <= 5)

                    if (!result) {
                        log("downloadPages | failed to download ${displayNumber} page")
                        // Failures that set no message, such as a page that will not enable or an
                        // exception in downloadPage, mark the issue FAILED without being tracked.
                        errorMessage?.let {
                            App.getInstance().connectivityMonitor.trackPageByPageDownloadFail(pdfDir, displayNumber, it)
                        }
                        updateStatus(DownloadStatus.FAILED)
                        // One failed page ends the whole issue, so the final status check below is
                        // not reached.
                        return@withContext
                    }
                }
                // track progress
                val enabledPages = pagesMap.enabledFlags.count { it }
                // For example, 3 enabled pages out of 8 gives 300 / 8 = 37.
                val progress = enabledPages * 100 / pagesMap.pageCount
                updateProgress(progress)
                updateProgress(issue, progress)
            }
            // if all enabled, success
            updateStatus(if (pagesMap.enabledFlags.all { it })
                DownloadStatus.SUCCESS else DownloadStatus.FAILED)
        }
    }

    private suspend fun downloadPage(page: PageMap.PageInfo): Boolean = withContext(Dispatchers.IO) {
        try {
            val displayNumber = page.displayNumber
            // download ZIP file
            val zipFile = PdfPPDService.getPageZipFile(pdfDir, displayNumber)
            log("downloadPage | page: $displayNumber, zipFile: $zipFile")

            // try akamai
            val sourcePath = issue.getSourcePath()
            // The source path is a format string that takes the page's display number.
            var akamaiUrl = if (sourcePath != null) String.format(sourcePath, displayNumber) else null
            log("downloadPage | akamaiUrl: $akamaiUrl")
            var success: Boolean
            var akamaiFailed = false
            if (akamaiUrl != null) {
                akamaiUrl = parseDownloadUrl(akamaiUrl, false)
                success = downloadPage(akamaiUrl, zipFile)
                // akamaiFailed is true only when a CDN URL existed and its download failed; with
                // no source path it stays false.
                akamaiFailed = !success
            } else {
                success = false
            }
            log("downloadPage | akamaiFailed: $akamaiFailed")

            // try host when the CDN gave no page: after a CDN download the file is whole, and a
            // second request would ask for the range past its end
            if (!success) {
                val url = String.format(issue.zipFolderPath, displayNumber)
                log("downloadPage | url: $url")
                // Passing akamaiFailed makes parseDownloadUrl add the AKAMAIFAILED flag when
                // secure downloads are on.
                success = downloadPage(parseDownloadUrl(url, akamaiFailed), zipFile)
            }
            log("downloadPage | success: $success")
            if (!success) {
                errorMessage = "DOWNLOAD FAILED"
                return@withContext false
            }

            // extract page files
            val extracted = extractPage(zipFile)
            log("downloadPage | extracted: $extracted")
            // extractPage sets its own errorMessage on failure.
            if (!extracted) return@withContext false

            // try enables page
            if (!page.tryEnable()) return@withContext false
            return@withContext true
        } catch (th: Throwable) {
            log("downloadPage | failed! $th")
            th.printStackTrace()
            return@withContext false
        }
    }

    private suspend fun downloadPage(url: String, dstFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // The buffer is 512 * 256 = 131072 bytes.
            val data = ByteArray(512 * 256)
            // File.length() gives 0 for a missing file, so a download resumes only from a
            // non-empty file left on disk.
            var total = dstFile.length()
            if (!dstFile.exists()) dstFile.createNewFile()

            val h = Request.Builder()
                .url(url)
                .header("User-Agent", App.getInstance().subscriptionPolicy.headerValue)

            if (total > 0) {
                log("downloadPage | start with range from $total for: ${dstFile.parentFile?.name}")
                // Asks for the bytes from the current length to the end; for a 1000-byte file this
                // is "bytes=1000-".
                h.header("Range", "bytes=${total}-")
            } else {
                log("downloadPage | start for: ${dstFile.parentFile?.name}")
            }

            val request = h.build()
            val client = App.getInstance().cacheStore.buildDefaultClient()
            val response = client.newCall(request).execute()

            // Codes of 400 and above throw, and the catch below deletes the file and returns
            // false.
            if (response.code >= 400) {
                response.close()
                throw Exception("Bad HTTP response-${response.code} ${response.message}")
            }

            // append to a partially downloaded file only when the server honoured the range
            FileOutputStream(dstFile, response.code == 206).use { outputStream ->
                response.body!!.byteStream().use { inputStream ->
                    var count = inputStream.read(data)
                    while (count > 0) {
                        outputStream.write(data, 0, count)
                        total += count
                        // delay is cancellable, so cancelling the job stops the copy here; the
                        // CancellationException falls into the Throwable catch.
                        delay(5)
                        count = FileUtils.read(inputStream, data)
                    }
                }
            }
            return@withContext true
        } catch (th: Throwable) {
            log("downloadPage | failed! $th")
            th.printStackTrace()
            // Removing the partial file makes the next attempt start from zero without a Range
            // header.
            if (dstFile.exists()) dstFile.delete()
            return@withContext false
        }
    }

    private suspend fun extractPage(file: File): Boolean = withContext(Dispatchers.IO) {
        val data = ByteArray(512 * 256)
        // Names of nested .zip entries, which are extracted by the first pass and opened again
        // afterwards.
        val inZipFileNames = Vector<String>(5)
        // Tells an unreadable archive apart from a failure during extraction, for the error
        // message.
        var zipOpened = false
        try {
            ZipFile(file).use { zipFile ->
                zipOpened = true
                // collect inner zip files
                zipFile.entries().asSequence().forEach { entry ->
                    if (!entry.isDirectory && entry.name.endsWith(".zip")) {
                        inZipFileNames.add(entry.name)
                    }
                }
                // extract files
                val entries = Collections.list(zipFile.entries())
                for (entry in entries) {
                    if (!entry.isDirectory) {
                        extractEntry(zipFile, entry, data, renameZip = false)
                    }
                }
            }
            // With no nested archives, the outer file is deleted and the page counts as extracted.
            if (inZipFileNames.isEmpty()) {
                log("extractPage | success ${file.name}")
                file.delete()
                return@withContext true
            }
            // open all inner zip files before extracting any of them
            val inZipFiles = Vector<ZipFile>(5)
            // Opening every nested archive before extracting any means a corrupt one fails before
            // any of its files are written.
            try {
                inZipFileNames.forEach { name ->
                    inZipFiles.add(ZipFile(File(pdfDir, name)))
                }
                // extract inzip files
                inZipFiles.forEach { inZipFile ->
                    inZipFile.use { zipFile ->
                        val entries = Collections.list(zipFile.entries())
                        for (entry in entries) {
                            if (!entry.isDirectory) {
                                // With renameZip set, a .zip found inside a nested archive is
                                // renamed rather than kept as an archive, for example "a.b.zip"
                                // becomes "a_b_zip".
                                extractEntry(zipFile, entry, data, renameZip = true)
                            }
                        }
                    }
                }
            } finally {
                // Archives already closed by use are closed again here; runCatching ignores any
                // error from that second close.
                inZipFiles.forEach { runCatching { it.close() } }
            }
            // Nested archives are deleted only after every one of them was extracted.
            inZipFileNames.forEach { name ->
                File(pdfDir, name).delete()
            }
            file.delete()
            return@withContext true
        } catch (th: Throwable) {
            errorMessage = if (zipOpened) "UNZIP FILE" else "OPEN ZIP FILE"
            // The downloaded archive is deleted, so the next retry downloads it again.
            file.delete()
            log("extractPage | failed! $th")
            th.printStackTrace()
            return@withContext false
        }
    }

    private fun extractEntry(zipFile: ZipFile, entry: ZipEntry, data: ByteArray, renameZip: Boolean) {
        val destFile = File(pdfDir, entry.name)
        // prevent ZipSlip attack
        if (!destFile.canonicalPath.startsWith(pdfDir.canonicalPath + File.separator)) {
            throw SecurityException("zt")
        }
        // destFile lies inside pdfDir after the check above, so it has a parent.
        val destDir = destFile.parentFile!!
        if (!destDir.exists()) destDir.mkdirs()
        // write entry
        destFile.outputStream().use { outputStream ->
            zipFile.getInputStream(entry).use { inputStream ->
                var count: Int
                // Copies until read returns -1 at the end of the entry.
                while (inputStream.read(data).also { count = it } > 0) {
                    outputStream.write(data, 0, count)
                }
            }
        }
        if (renameZip && destFile.name.endsWith(".zip")) {
            FileUtils.move(destFile, File(pdfDir, destFile.name.replace('.', '_')), true)
        }
    }

    private fun parseDownloadUrl(sourceUrl: String, forceAkamai: Boolean): String {
        // When secure downloads are off, the URL is used exactly as given.
        if (!downloadPolicy.isSecureDownload()) return sourceUrl
        return try {
            val userAppId = userIdPolicy.getUserId()
            // The URL is switched to https and carries the user's UDID, APPID and SSOID, with an
            // empty SSOID when none is set.
            val url = Uri.parse(sourceUrl)
                .buildUpon()
                .scheme("https")
                .appendQueryParameter("UDID", userAppId.udid)
                .appendQueryParameter("APPID", userAppId.appId)
                .appendQueryParameter("SSOID", userAppId.ssoId ?: "")
            if (forceAkamai) url.appendQueryParameter("AKAMAIFAILED", "1")
            url.build().toString()
        } catch (th: Throwable) {
            th.printStackTrace()
            sourceUrl
        }
    }
}
