/*
 * Reads source objects from an Azure blob container named by the config's bucket, reached through
 * a connection string built from the domain, access id and secret key. Every query turns the
 * relative path into a blob name, fetches the blob reference from the server, and then reads one
 * property or hands the blob to MetaBuilder or DataBuilder. URI and storage errors are logged and
 * turned into a null return rather than thrown.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.URISyntaxException;

public class AzureBlobDownloader implements Downloader {
    private Protocol.CloudConfig config = null;
    /**
     * Stays null if building the client or container reference throws in the constructor; the
     * error is only logged there.
     */
    CloudBlobContainer container = null;
    
    public AzureBlobDownloader(Protocol.CloudConfig config) {
        // Logs a copy of the config with the secret key cleared, while the stored config keeps the
        // key for the connection string.
        LogPrint.info("new azure blob downloader, config:" + config.toBuilder().clearSecretKey().build().toString());
        this.config = config;
        
        String storageConnectionString = StringUtils.buildAzureConnectionString(config.getDomain(), config.getAccessId(), config.getSecretKey());
        try {
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            container = blobClient.getContainerReference(config.getBucket());
        } catch (Exception e) {
            LogPrint.error("Connect Azure Blob Failed.");
            e.printStackTrace();
        }
    }
    
    /**
     * Only delegates upward; unlike the other downloaders there is no client to shut down here.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    private String toObjectKey(String relativePath) {
        // No separator is inserted: prefix "data/" and path "a/b.txt" give "data/a/b.txt", while
        // prefix "data" gives "dataa/b.txt".
        return config.getPrefix() + relativePath;
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            // getBlobReferenceFromServer makes a request that loads the blob's properties, so the
            // values read below come from the service; a missing blob surfaces as StorageException
            // and yields null.
            CloudBlob blob = container.getBlobReferenceFromServer(key);

            // Converts the last-modified Date to milliseconds since the epoch.
            return blob.getProperties().getLastModified().getTime();
        } catch (URISyntaxException | StorageException e) {
            e.printStackTrace();
            LogPrint.error("Azure blob get last modify time failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = container.getBlobReferenceFromServer(key);
            // Blob length in bytes, as reported in the properties loaded above.
            return blob.getProperties().getLength();
        } catch (URISyntaxException | StorageException e) {
            e.printStackTrace();
            LogPrint.error("Azure blob get last size failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = container.getBlobReferenceFromServer(key);
            return MetaBuilder.build(blob);
        } catch (URISyntaxException | StorageException e) {
            e.printStackTrace();
            LogPrint.error("Azure blob get meta failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = container.getBlobReferenceFromServer(key);
            // Builds Data for the whole blob; unlike the metadata calls, failures here are logged
            // without a stack trace.
            return DataBuilder.build(blob);
        } catch (URISyntaxException | StorageException e) {
            LogPrint.error("Azure blob get data failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + e);
            return null;
        }
    }
    
    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = container.getBlobReferenceFromServer(key);
            // end is inclusive, so the length is end - start + 1
            return DataBuilder.build(blob, start, end - start + 1);
        } catch (URISyntaxException | StorageException e) {
            LogPrint.error("Azure blob get data failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + e);
            return null;
        }
    }
}
