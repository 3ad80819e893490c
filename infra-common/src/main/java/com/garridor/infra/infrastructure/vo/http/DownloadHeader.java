/*
 * Describes a remote file (url, length, declared content type) and works out its media type. The
 * path's extension is passed to Tika's name-based detection first. The declared contentType is
 * used only when that gives octet-stream. A url that cannot be parsed raises ErrorException
 * wrapping the cause.
 */
package com.garridor.infra.infrastructure.vo.http;

import com.google.common.net.MediaType;
import com.garridor.infra.infrastructure.common.exception.ErrorException;

import java.io.Serializable;
import java.net.URL;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;

@Getter
@ToString
@Builder
public class DownloadHeader implements Serializable {

    /**
     * This is static, so one detector serves every instance and is not part of the serialized
     * state.
     */
    private static final Tika Tika = new Tika();

    private String url;

    private long contentLength;

    private String contentType;

    /**
     * 根据地址后缀名解析媒体类型，无法识别时使用 contentType
     */
    public MediaType getMediaType() {
        MediaType result = MediaType.OCTET_STREAM;

        String subtype = getSubtype();
        if (StringUtils.isNotEmpty(subtype)) {
            // An extension Tika does not recognise yields octet-stream, which falls through to the
            // declared type.
            result = MediaType.parse(Tika.detect(subtype));
        }

        if (!result.is(MediaType.OCTET_STREAM)) {
            return result;
        }

        if (StringUtils.isNotEmpty(this.contentType)) {
            // Guava's parse throws IllegalArgumentException if the stored contentType is
            // malformed.
            return MediaType.parse(this.contentType);
        }else {
            return MediaType.OCTET_STREAM;
        }
    }

    /**
     * 解析地址路径中文件的后缀名
     */
    public String getSubtype() {
        String path = toURL(this.url).getPath();
        if (path.contains(".")) {
            // The leading dot is kept, and lastIndexOf picks the final extension, so "/a/b.tar.gz"
            // gives ".gz".
            return path.substring(path.lastIndexOf("."));
        }
        return "";
    }

    private URL toURL(String url) {
        try {
            return new URL(url);
        } catch (Throwable e) {
            throw ErrorException.error("地址解析错误。url: [" + url + "]", e);
        }
    }

}
