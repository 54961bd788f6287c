/*
 * Replaces the OSS client built by the parent uploader with one that sends requests through an
 * express tunnel proxy. The constructor shuts down the inherited client, then builds a
 * configuration holding the proxy host and port from the tunnel settings, a custom signer, and
 * default headers naming the tunnel type, user, destination and real endpoint. The signer signs
 * the canonical request string with the tunnel auth token and adds the result as a proxy auth
 * header. Whether the OSS domain is a literal IP or localhost decides both second-level-domain
 * mode and whether the signed resource path includes the bucket.
 */
package com.aliyun.ossimport.worker.uploader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.Credentials;
import com.aliyun.oss.common.auth.RequestSigner;
import com.aliyun.oss.common.auth.ServiceSignature;
import com.aliyun.oss.common.comm.RequestMessage;
import com.aliyun.oss.internal.OSSUtils;
import com.aliyun.oss.internal.SignUtils;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExpressTunnelUploader extends OssUploader {

    /**
     * Carries only the tunnel token: the key id and secret return null, and useSecurityToken
     * reports true.
     */
    class ExpressTunnelCredentials implements Credentials{
        private final String securityToken;
        public ExpressTunnelCredentials(String securityToken) {
            this.securityToken = securityToken;
        }

        public String getAccessKeyId() {
            return null;
        }

        public String getSecretAccessKey() {
            return null;
        }

        @Override
        public String getSecurityToken() {
            return securityToken;
        }

        public boolean useSecurityToken() {
            return true;
        }
    }

    class ExpressTunnelRequestSigner implements RequestSigner {

        private final Credentials creds;

        public ExpressTunnelRequestSigner(Credentials creds) {
            this.creds = creds;
        }

        /**
         * The tunnel token is the signing key, and the proxy auth header is added only after the
         * signature is computed, so it is not part of the signed string.
         */
        public void sign(RequestMessage request) throws ClientException {
            String authToken = creds.getSecurityToken();
            String canonicalString = SignUtils.buildCanonicalString(request.getMethod().toString(), buildResourcePath(request), request, null);
            String signature = ServiceSignature.create().computeSignature(authToken, canonicalString);
            request.addHeader(StringUtils.HEADER_ET_PROXY_AUTH, signature);
        }

        /**
         * With bucket "b" and key "dir/f.txt", an IP or localhost endpoint gives "/b/dir/f.txt"
         * and a named endpoint gives "/dir/f.txt"; a null key leaves "/b/" or "/".
         */
        private String buildResourcePath(RequestMessage request) {
            String bucketName = request.getBucket();
            String key = request.getKey();

            String resourcePath = "/";

            if (isIpOrLocalhost(request.getEndpoint())) {
                resourcePath = "/" + (bucketName != null ? (bucketName + "/") : "")
                        + ((key != null) ? key : "");
            } else {
                resourcePath = "/" + ((key != null) ? key : "");
            }

            return resourcePath;
        }

    }

    /**
     * A host is treated as a literal IP when its resolved address reads the same as the host, with
     * no reverse lookup of a name; an unknown host counts as not an IP.
     */
    private static boolean isIpOrLocalhost(URI uri) {
        // "localhost" is accepted by text alone, with no lookup.
        if (uri.getHost().equals("localhost")) {
            return true;
        } else {
            InetAddress ia;
            try {
                ia = InetAddress.getByName(uri.getHost());
            } catch (UnknownHostException e) {
                return false;
            }
            return uri.getHost().equals(ia.getHostAddress());
        }
    }

    public ExpressTunnelUploader(Protocol.TaskConfig taskConfig) {
        super(taskConfig);

        // The parent constructor may already have built a client, which is closed here before
        // being replaced below.
        if (client != null) {
            client.shutdown();
        }

        ClientConfiguration conf = new ClientConfiguration();
        conf.setSupportCname(false);
        conf.setConnectionTimeout(GlobalConfig.getSocketTimeout());
        conf.setSocketTimeout(GlobalConfig.getSocketTimeout());
        conf.setUserAgent("ossimport2.0/2.3.7");

        Protocol.ExpressTunnel expressTunnel = this.taskConfig.getExpressTunnel();

        URI uri;
        URI rawEndpoint = null;
        try {
            uri = new URI(expressTunnel.getExpressTunnelProxyHost());
            conf.setProxyHost(uri.getHost());
            // URI.getPort returns -1 when no port is given, which leaves the proxy port at the
            // configuration's default.
            if (uri.getPort() > 0) {
                conf.setProxyPort(uri.getPort());
            }
            // The domain is parsed inside the same try, so a malformed domain also ends in the
            // exception below, whose message names the proxy host.
            rawEndpoint = new URI(ossConfig.getDomain());
        } catch (URISyntaxException e) {
            LogPrint.error("parse express tunnel host failed, exception:" + StringUtils.getStackTrace(e));
            throw new IllegalArgumentException(expressTunnel.getExpressTunnelProxyHost());
        }

        Credentials credentials = new ExpressTunnelCredentials(expressTunnel.getExpressTunnelAuthToken());
        ExpressTunnelRequestSigner proxySigner = new ExpressTunnelRequestSigner(credentials);
        List<RequestSigner> signerHandlers = new LinkedList<>();
        signerHandlers.add(proxySigner);
        conf.setSignerHandlers(signerHandlers);

        // Matches the signer's path rule: IP or localhost endpoints keep the bucket in the path
        // rather than in the host.
        conf.setSLDEnabled(isIpOrLocalhost(rawEndpoint));

        Map<String, String> proxyHeaders = new LinkedHashMap<>();
        proxyHeaders.put(StringUtils.HEADER_ET_PROXY_TYPE, expressTunnel.getExpressTunnelProxyType());
        proxyHeaders.put(StringUtils.HEADER_ET_PROXY_USER, expressTunnel.getExpressTunnelProxyUser());
        proxyHeaders.put(StringUtils.HEADER_ET_PROXY_DEST, expressTunnel.getExpressTunnelProxyDest());
        proxyHeaders.put(StringUtils.HEADER_ET_PROXY_DEST_REGION, expressTunnel.getExpressTunnelProxyDest());
        // determineFinalEndpoint reads conf, so it has to run after the SLD setting above.
        proxyHeaders.put(StringUtils.HEADER_ET_PROXY_REAL_HOST, OSSUtils.determineFinalEndpoint(rawEndpoint, ossConfig.getBucket(), conf).toString());
        conf.setDefaultHeaders(proxyHeaders);

        // The account keys go to the client while the configuration supplies the proxy, the tunnel
        // signer and the default headers.
        client = new OSSClient(ossConfig.getDomain(), ossConfig.getAccessId(), ossConfig.getSecretKey(), conf);

        LogPrint.info("new express tunnel uploader, config:" + taskConfig);
    }
}
