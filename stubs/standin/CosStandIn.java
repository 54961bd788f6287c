// Stands in for Tencent COS's v4 JSON API as cos_api 4.7 calls it: folder list and file stat on
// REGION.file.myqcloud.com/files/v2/APPID/BUCKET/PATH, downloads on BUCKET-APPID.cosREGION.myqcloud.com.
package standin;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves root/BUCKET/PATH on 127.0.0.3:80 and checks each request's signature (the "sign" query
 * parameter or the Authorization header): base64 of HMAC-SHA1(SK, text) followed by the text.
 */
public class CosStandIn {
    private final File root;

    public CosStandIn(File root) {
        this.root = root;
    }

    public void start() throws Exception {
        StandIns.http("127.0.0.3", 80, this::handle);
    }

    private void handle(StandIns.Exchange ex) throws Exception {
        String host = ex.header("Host");
        String rawPath = ex.path;
        Map<String, String> q = StandIns.query(ex.query);
        String sign = host.contains(".file.") ? ex.header("Authorization") : q.get("sign");
        if (!signed(sign)) {
            StandIns.send(ex, 403, "application/json", "{\"code\":-133,\"message\":\"ERROR_CMD_COS_ERROR_SIGN\"}");
            return;
        }
        if (!host.contains(".file.")) {
            // BUCKET-APPID.cosREGION.myqcloud.com/PATH
            String bucket = host.substring(0, host.substring(0, host.indexOf('.')).lastIndexOf('-'));
            StandIns.sendFile(ex, new File(new File(root, bucket), StandIns.decodePath(rawPath)));
            return;
        }
        String[] parts = rawPath.split("/", 6);
        File bucket = new File(root, parts[4]);
        String path = parts.length > 5 ? StandIns.decodePath(parts[5]) : "";
        File f = new File(bucket, path);
        if ("list".equals(q.get("op")) && f.isDirectory()) {
            list(ex, f, Integer.parseInt(q.get("num")), q.getOrDefault("context", ""));
        } else if ("stat".equals(q.get("op")) && f.isFile()) {
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            JSONObject data = entry(f).put("custom_headers",
                    new JSONObject().put("Content-Type", mime == null ? "application/octet-stream" : mime));
            StandIns.send(ex, 200, "application/json", new JSONObject().put("code", 0).put("message", "SUCCESS").put("data", data).toString());
        } else {
            StandIns.send(ex, 404, "application/json", "{\"code\":-197,\"message\":\"ERROR_CMD_COS_FILE_NOT_EXIST\"}");
        }
    }

    /** One page of num entries after the context (the last name sent); folders end with "/". */
    private void list(StandIns.Exchange ex, File dir, int num, String context) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        JSONArray infos = new JSONArray();
        boolean more = false;
        String last = "";
        for (File f : files) {
            String name = f.getName() + (f.isDirectory() ? "/" : "");
            if (name.compareTo(context) <= 0) {
                continue;
            }
            if (infos.length() == num) {
                more = true;
                break;
            }
            infos.put(f.isDirectory() ? new JSONObject().put("name", name).put("ctime", f.lastModified() / 1000)
                    .put("mtime", f.lastModified() / 1000) : entry(f).put("name", name));
            last = name;
        }
        JSONObject data = new JSONObject().put("infos", infos).put("has_more", more).put("context", more ? last : "");
        StandIns.send(ex, 200, "application/json", new JSONObject().put("code", 0).put("message", "SUCCESS").put("data", data).toString());
    }

    private static JSONObject entry(File f) {
        return new JSONObject().put("filesize", f.length()).put("filelen", f.length())
                .put("ctime", f.lastModified() / 1000).put("mtime", f.lastModified() / 1000);
    }

    private static boolean signed(String sign) throws Exception {
        if (sign == null) {
            return false;
        }
        byte[] raw = Base64.getDecoder().decode(sign);
        byte[] text = Arrays.copyOfRange(raw, 20, raw.length);
        return new String(text, StandardCharsets.UTF_8).contains("k=" + StandIns.AK + "&")
                && Arrays.equals(Arrays.copyOf(raw, 20), StandIns.hmacSha1(StandIns.SK, text));
    }
}
