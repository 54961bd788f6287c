// Stands in for UpYun storage: the REST API on v0.api.upyun.com (folder listing and file GET,
// signed "UpYun operator:md5(...)") and a bucket's CDN domain BUCKET.b0.upaiyun.com.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Serves root/BUCKET/KEY on 127.0.0.4:80. The operator is AK, its password SK. A folder is listed
 * in pages of x-list-limit lines "name\ttype\tsize\tseconds" (type N file, F folder); the header
 * x-upyun-list-iter carries the next page's iter, or the end marker after the last page.
 */
public class UpYunStandIn {
    static final String LIST_END = "g2gCZAAEbmV4dGQAA2VvZg";
    private final File root;

    public UpYunStandIn(File root) {
        this.root = root;
    }

    public void start() throws Exception {
        StandIns.http("127.0.0.4", 80, this::handle);
    }

    private void handle(StandIns.Exchange ex) throws Exception {
        String host = ex.header("Host");
        String rawPath = ex.path;
        if (!host.startsWith("v0.api.upyun.com")) {
            // CDN: BUCKET.b0.upaiyun.com/KEY, no signature
            File bucket = new File(root, host.substring(0, host.indexOf('.')));
            StandIns.sendFile(ex, new File(bucket, StandIns.decodePath(rawPath.substring(1))));
            return;
        }
        // This stub always signs the content length as 0, so only requests without a body match.
        // UpYun signs the request's actual Content-Length.
        String toSign = ex.method + "&" + rawPath + "&" + ex.header("Date") + "&0&" + DigestUtils.md5Hex(StandIns.SK);
        if (!("UpYun " + StandIns.AK + ":" + DigestUtils.md5Hex(toSign)).equals(ex.header("Authorization"))) {
            StandIns.send(ex, 401, "application/json", "{\"msg\":\"sign error\",\"code\":40100005}");
            return;
        }
        File f = new File(root, StandIns.decodePath(rawPath.substring(1)));
        if (!rawPath.endsWith("/")) {
            StandIns.sendFile(ex, f);
            return;
        }
        if (!f.isDirectory()) {
            StandIns.send(ex, 404, "application/json", "{\"msg\":\"file or directory not found\",\"code\":40400001}");
            return;
        }
        String iter = ex.header("x-list-iter");
        String after = iter == null ? "" : new String(Base64.getUrlDecoder().decode(iter), StandardCharsets.UTF_8);
        int limit = Integer.parseInt(ex.header("x-list-limit"));
        File[] files = f.listFiles();
        Arrays.sort(files);
        StringBuilder body = new StringBuilder();
        String next = LIST_END;
        int count = 0;
        for (File c : files) {
            if (c.getName().compareTo(after) <= 0) {
                continue;
            }
            if (count++ == limit) {
                next = Base64.getUrlEncoder().encodeToString(after.getBytes(StandardCharsets.UTF_8));
                break;
            }
            body.append(c.getName()).append('\t').append(c.isDirectory() ? "F" : "N").append('\t')
                    .append(c.isDirectory() ? 0 : c.length()).append('\t').append(c.lastModified() / 1000).append('\n');
            after = c.getName();
        }
        ex.headers.put("x-upyun-list-iter", next);
        StandIns.send(ex, 200, "text/plain", body.toString());
    }
}
