/*
 * Uploads streams to the one bucket named by aliyun.oss.bucket and issues time-limited presigned
 * URLs for objects in that bucket.
 */
package com.garridor.infra.infrastructure.service.oss;

import com.aliyun.oss.OSS;

import java.io.InputStream;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 阿里云 OSS 上传与访问地址
 */
@Slf4j
@Service
public class OssService {

    /**
     * The expiry of a URL asked for without one (expirationMs not above 0).
     */
    private static final long DEFAULT_EXPIRATION_MS = 7 * 24 * 3600 * 1000L;

    private final OSS ossClient;

    private final String bucketName;

    public OssService(OSS ossClient, @Value("${aliyun.oss.bucket}") String bucketName) {
        this.ossClient = ossClient;
        this.bucketName = bucketName;
    }

    /**
     * A failed upload gives false instead of an exception, so callers must check the result. The
     * exception is only logged with the path.
     */
    public boolean uploadByByte(InputStream inputStream, String path) {
        try {
            ossClient.putObject(bucketName, path, inputStream);
            return true;
        } catch (Exception e) {
            log.warn("OSS上传失败, path: [{}]", path, e);
            return false;
        }
    }

    public String getPreAuthUrl(String path, long expirationMs) {
        // An expiration of 0 or less falls back to seven days, which is 604800000 ms. The URL
        // expires that long after the current time.
        long expiration = expirationMs > 0 ? expirationMs : DEFAULT_EXPIRATION_MS;
        return ossClient.generatePresignedUrl(bucketName, path, new Date(System.currentTimeMillis() + expiration)).toString();
    }
}
