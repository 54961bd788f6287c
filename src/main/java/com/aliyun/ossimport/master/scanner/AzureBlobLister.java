/*
 * Lists one Azure Blob Storage container page by page, resuming from and advancing the
 * CheckpointHelper it is given. The constructor builds a connection string from the job's source
 * domain and keys, and resolves the container named by the source bucket. Each list call then
 * requests at most one page of up to 1000 items under the checkpoint prefix, starting at the
 * stored marker. It filters the items and appends the survivors to the caller's list, then writes
 * the next marker and the finished flag back into the checkpoint, which saveCheckpoint persists.
 * Callers repeat list until it returns true.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.attributes.CloudFileAttributes;
import com.aliyun.ossimport.master.attributes.DirAttributes;
import com.aliyun.ossimport.master.attributes.FileAttributes;
import com.aliyun.ossimport.master.filter.Filter;
import com.aliyun.ossimport.master.filter.FilterCreator;
import com.aliyun.ossimport.master.statistics.ApiStatistics;
import com.aliyun.ossimport.master.statistics.StatReporter;
import com.aliyun.ossimport.util.StringUtils;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultContinuationType;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.commons.lang3.exception.ExceptionUtils;

class AzureBlobLister implements FileLister {

    private JobConfig config;
    private CheckpointHelper cptHelper;
    private Filter filter;
    private ApiStatistics stat;

    private String storageConnectionString;
    private CloudStorageAccount storageAccount;
    private CloudBlobClient blobClient;
    private CloudBlobContainer container;

    public AzureBlobLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.cptHelper = cptHelper;

        this.filter = FilterCreator.create(this.config);
        this.stat = StatReporter.getInstance().get("AzureBlobLister");

        this.storageConnectionString = StringUtils.buildAzureConnectionString(config.getSrcDomain(),
                config.getSrcAccessKey(), config.getSrcSecretKey());

        // If parsing or connecting fails, the error is logged and construction fails with it, so
        // no lister without a container is left to retry its listing forever.
        try {
            storageAccount = CloudStorageAccount.parse(storageConnectionString);
            blobClient = storageAccount.createCloudBlobClient();
            container = blobClient.getContainerReference(config.getSrcBucket());
        } catch (Exception e) {
            LogPrint.error("Connect Azure Blob Failed.");
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean list(ArrayList<FileAttributes> files) {

        // Once the checkpoint is marked finished, no request is made and true is returned at once,
        // so extra calls cost nothing.
        if (!cptHelper.isFinished()) {

            try {

                long start = System.currentTimeMillis();

                Integer maxResults = 1000;
                // The saved marker is wrapped in a BLOB-type continuation token so the request
                // picks up where the previous page ended.
                ResultContinuation continuationToken = new ResultContinuation();
                continuationToken.setContinuationType(ResultContinuationType.BLOB);
                continuationToken.setNextMarker(cptHelper.getMarker());

                // The second argument true asks for a flat listing under the prefix, and the
                // checkpoint's delimiter is not passed. The two trailing nulls leave request
                // options and operation context at their defaults.
                ResultSegment<ListBlobItem> blobItems = container.listBlobsSegmented(cptHelper.getPrefix(),
                        true, EnumSet.noneOf(BlobListingDetails.class), maxResults, continuationToken, null, null);

                // Only requests that return are timed; a request that throws skips this and goes
                // straight to the catch block.
                stat.addLatency(System.currentTimeMillis() - start);

                for (ListBlobItem blobItem : blobItems.getResults()) {

                    // Directory items become DirAttributes entries keyed by their prefix; unlike
                    // blobs, they are not added to the checkpoint's size and count totals.
                    if (blobItem instanceof CloudBlobDirectory) {

                        CloudBlobDirectory directory = (CloudBlobDirectory) blobItem;
                        String prefix = directory.getPrefix();
                        FileAttributes attr = new FileAttributes(prefix, new DirAttributes(prefix));

                        // A null filter keeps everything; a filter returning true drops the item.
                        if (filter != null && filter.filter(attr.name(), attr)) {
                            continue;
                        }

                        files.add(attr);

                    } else if (blobItem instanceof CloudBlob) {

                        CloudBlob blob = (CloudBlob) blobItem;
                        FileAttributes attr = new FileAttributes(blob.getName(), new CloudFileAttributes(blob));

                        if (filter != null && filter.filter(attr.name(), attr)) {
                            continue;
                        }

                        files.add(attr);
                        // Each kept blob adds its size and one to the count, e.g. blobs of 10 and
                        // 20 bytes raise totalSize by 30 and totalCount by 2.
                        cptHelper.addSize(attr.size());

                    }

                }


                if (blobItems.getContinuationToken() != null) {
                    continuationToken.setNextMarker(blobItems.getContinuationToken().getNextMarker());
                }

                // With no continuation token the marker is reset to an empty string, which is what
                // gets saved once the listing ends.
                if (blobItems.getContinuationToken() != null) {
                    cptHelper.setMarker(blobItems.getContinuationToken().getNextMarker());
                } else {
                    cptHelper.setMarker("");
                }

                // The finished flag comes from the page itself: getHasMoreResults false means this
                // was the last page.
                cptHelper.setFinished(!blobItems.getHasMoreResults());

            } catch (Exception e) {
                e.printStackTrace();
                LogPrint.error("Azure blob listPrefix error, " + ExceptionUtils.getStackTrace(e));
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

        }

        // The result is the checkpoint's flag, so false covers both a non-final page and a failed
        // request.
        return cptHelper.isFinished();
    }

    @Override
    public void saveCheckpoint() {
        // Persists the marker and totals that the last successful list call left in the
        // checkpoint.
        cptHelper.saveCheckpoint();
    }


    @Override
    public String toString() {
        return cptHelper.toString();
    }

    @Override
    public void close() {

    }
}
