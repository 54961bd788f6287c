// Stands in for Qiniu Kodo as qiniu-java-sdk 7.2 calls it: the region query (uc.qbox.me), list
// (rsf.qbox.me) and stat (rs.qbox.me) over HTTPS, and private downloads from a bucket's domain.
package standin;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves root/BUCKET/KEY. The API on 127.0.0.2:443 checks the "QBox AK:sign" header; downloads
 * on 127.0.0.2:80 take the bucket from the first label of the Host ("BUCKET.bkt.clouddn.com")
 * and check the private URL's token.
 */
public class QiniuStandIn {
    private final File root;

    public QiniuStandIn(File root) {
        this.root = root;
    }

    public void start(SSLContext ssl) throws Exception {
        StandIns.https("127.0.0.2", 443, ssl, this::api);
        StandIns.http("127.0.0.2", 80, this::download);
    }

    private void api(StandIns.Exchange ex) throws Exception {
        // The SDK takes an answer without a request id for a failure.
        ex.headers.put("X-Reqid", Long.toHexString(System.nanoTime()));
        String path = ex.path;
        Map<String, String> q = StandIns.query(ex.query);
        if (path.equals("/v2/query")) {
            if (!new File(root, q.get("bucket")).isDirectory()) {
                StandIns.send(ex, 631, "application/json", "{\"error\":\"no such bucket\"}");
                return;
            }
            // The bucket's region is z0: its up host maps to rs.qbox.me and rsf.qbox.me in the SDK.
            StandIns.send(ex, 200, "application/json", "{\"ttl\":86400,\"io\":{\"src\":{\"main\":[\"iovip.qbox.me\"]}},"
                    + "\"up\":{\"src\":{\"main\":[\"up.qiniup.com\"]},\"acc\":{\"main\":[\"upload.qiniup.com\"]}}}");
            return;
        }
        String signed = path + (ex.query == null ? "" : "?" + ex.query) + "\n";
        String auth = ex.header("Authorization");
        if (auth == null || !auth.equals("QBox " + StandIns.AK + ":" + sign(signed))) {
            StandIns.send(ex, 401, "application/json", "{\"error\":\"bad token\"}");
            return;
        }
        if (path.equals("/list")) {
            list(ex, q);
        } else if (path.startsWith("/stat/")) {
            String entry = new String(Base64.getUrlDecoder().decode(path.substring(6)), StandardCharsets.UTF_8);
            int colon = entry.indexOf(':');
            File f = new File(new File(root, entry.substring(0, colon)), entry.substring(colon + 1));
            if (!f.isFile()) {
                StandIns.send(ex, 612, "application/json", "{\"error\":\"no such file or directory\"}");
                return;
            }
            StandIns.send(ex, 200, "application/json", info(f, null).toString());
        } else {
            StandIns.send(ex, 400, "application/json", "{\"error\":\"unsupported\"}");
        }
    }

    /** One page of keys after the marker; with a delimiter, deeper keys fold into commonPrefixes. */
    private void list(StandIns.Exchange ex, Map<String, String> q) throws Exception {
        File bucket = new File(root, q.get("bucket"));
        if (!bucket.isDirectory()) {
            StandIns.send(ex, 631, "application/json", "{\"error\":\"no such bucket\"}");
            return;
        }
        String prefix = q.getOrDefault("prefix", "");
        String delimiter = q.getOrDefault("delimiter", "");
        String after = q.containsKey("marker") ? new String(Base64.getUrlDecoder().decode(q.get("marker")), StandardCharsets.UTF_8) : "";
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        JSONArray items = new JSONArray();
        TreeSet<String> prefixes = new TreeSet<String>();
        String last = null;
        boolean more = false;
        for (String key : StandIns.keys(bucket)) {
            if (!key.startsWith(prefix) || key.compareTo(after) <= 0) {
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String entry = cut < 0 ? key : key.substring(0, cut + delimiter.length());
            if (entry.compareTo(after) <= 0 || entry.equals(last)) {
                continue;
            }
            if (items.length() + prefixes.size() == limit) {
                more = true;
                break;
            }
            if (cut < 0) {
                items.put(info(new File(bucket, key), key));
            } else {
                prefixes.add(entry);
            }
            // A folded prefix is passed as a whole: the next page starts after every key under it.
            last = entry;
        }
        JSONObject ret = new JSONObject().put("items", items);
        if (!prefixes.isEmpty()) {
            ret.put("commonPrefixes", new JSONArray(prefixes));
        }
        if (more) {
            String end = last.endsWith(delimiter) && !delimiter.isEmpty() ? last + Character.MAX_VALUE : last;
            ret.put("marker", Base64.getUrlEncoder().encodeToString(end.getBytes(StandardCharsets.UTF_8)));
        }
        StandIns.send(ex, 200, "application/json", ret.toString());
    }

    private static JSONObject info(File f, String key) {
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        JSONObject o = new JSONObject().put("fsize", f.length()).put("putTime", f.lastModified() * 10000)
                .put("mimeType", mime == null ? "application/octet-stream" : mime).put("type", 0).put("status", 0);
        return key == null ? o : o.put("key", key);
    }

    private void download(StandIns.Exchange ex) throws Exception {
        String host = ex.header("Host");
        String rawPath = ex.path;
        Map<String, String> q = StandIns.query(ex.query);
        String base = "http://" + host + rawPath + "?e=" + q.get("e");
        if (!(StandIns.AK + ":" + sign(base)).equals(q.get("token"))
                || Long.parseLong(q.get("e")) < System.currentTimeMillis() / 1000) {
            StandIns.send(ex, 401, "application/json", "{\"error\":\"bad token\"}");
            return;
        }
        String bucket = host.substring(0, host.indexOf('.'));
        StandIns.sendFile(ex, new File(new File(root, bucket), StandIns.decodePath(rawPath.substring(1))));
    }

    private static String sign(String data) throws Exception {
        return Base64.getUrlEncoder().encodeToString(StandIns.hmacSha1(StandIns.SK, data.getBytes(StandardCharsets.UTF_8)));
    }
}
