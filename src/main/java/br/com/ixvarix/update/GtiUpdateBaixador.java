/*
 * Downloads one update package over HTTP and returns it as a temporary file, but only when its MD5
 * checksum matches the one announced for the version. baixar builds the headers and picks the
 * host. The inner handler streams the response body to disk while hashing it, and baixar then
 * returns whatever the handler kept. A null result covers both a reply other than OK and a
 * checksum mismatch.
 */
package br.com.ixvarix.update;

import br.com.ixvarix.update.http.TinyHttpClient;
import br.com.ixvarix.update.http.TinyHttpResponseHandler;

import com.obadaro.jinah.common.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtiUpdateBaixador {

    private static final Logger log = LoggerFactory.getLogger("gti-update");

    private final String updateHost;
    private final String chaveApp;
    private final String versaoApp;
    private final String mcid;
    private final String installId;
    private final String os;
    private final String runtime;

    public GtiUpdateBaixador(
            String updateHost,
            String chaveApp, String versaoApp,
            String mcid, String installId,
            String os, String runtime) {
        this.updateHost = updateHost;
        this.chaveApp = chaveApp;
        this.versaoApp = versaoApp;
        this.mcid = mcid;
        this.installId = installId;
        this.os = os;
        this.runtime = runtime;
    }

    public File baixar(GtiUpdateVersaoInfo versao) {
        try {
            Map<String,String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            headers.put(GtiUpdateRequestHeaders.H_CHAVE_APP, chaveApp);
            headers.put(GtiUpdateRequestHeaders.H_VERSAO, versaoApp);

            // With a mirror, the request goes to the mirror host, dwn is the whole path, and the
            // install identity headers are left out. Otherwise the update host and its fixed
            // download path are used, with all headers.
            boolean usarMirror = Strings.isNotBlank(versao.getMirror());
            if (! usarMirror) {
                headers.put(GtiUpdateRequestHeaders.H_MCID, mcid);
                headers.put(GtiUpdateRequestHeaders.H_INSTALL_ID, installId);
                headers.put(GtiUpdateRequestHeaders.H_INSTALL_OS, os);
                headers.put(GtiUpdateRequestHeaders.H_INSTALL_RUNTIME, runtime);
            }

            String host = usarMirror ? versao.getMirror() : updateHost;
            TinyHttpClient httpClient = new TinyHttpClient(host, headers);

            log.info("Baixando versão '{}' de {}", versao.getVer(), host);
            BaixadorResponseHandler baixador = new BaixadorResponseHandler(versao);
            if (usarMirror) {
                httpClient.get(versao.getDwn(), null, baixador);
            } else {
                httpClient.get("/gti-update-server/api/v1/download/" + versao.getDwn(), null, baixador);
            }
            // Null unless the handler saw status OK and the checksum matched.
            return baixador.getData();
        } catch (MalformedURLException mue) {
            throw new GtiUpdateException("URL do host de update é inválida", mue);
        }
    }

    class BaixadorResponseHandler extends TinyHttpResponseHandler {

        private static final int HEXA = 16;
        private static final int HASH_LEN = 32;
        private static final int BUFFER_SIZE = 8192;

        private final GtiUpdateVersaoInfo versao;
        private File data;

        public BaixadorResponseHandler(GtiUpdateVersaoInfo versao) {
            this.versao = versao;
        }

        @Override
        public void handle(int status, final HttpURLConnection http) throws IOException {
            log.info("Download retornou: {} {}", status, http.getResponseMessage());
            if (SC_OK == status) {
                Path path = Files.createTempFile("gti", "");
                // The announced size is only logged. Whether the file is complete is judged by the
                // checksum alone.
                log.info("Baixando {} bytes em: {}", versao.getTam(), path);

                MessageDigest md5 = null;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException nae) {
                    // A missing MD5 algorithm becomes an unchecked GtiUpdateException rather than
                    // a null result.
                    throw new GtiUpdateException("Algorítimo MD5 não disponível!?", nae);
                }

                InputStream in = inputStream(http);
                byte[] buff = new byte[BUFFER_SIZE];
                try (OutputStream fout = Files.newOutputStream(path)) {
                    int len = 0;
                    // Each chunk updates the digest and the file together, so the hash covers
                    // exactly the bytes written.
                    while ((len = in.read(buff)) != -1) {
                        md5.update(buff, 0, len);
                        fout.write(buff, 0, len);
                    }
                }
                // BigInteger drops leading zeros, so the hex form is left-padded to 32 characters.
                // For example, a digest whose first byte is 0x0a gives 31 hex digits, and one '0'
                // is added in front.
                String digest = Strings.leftPad('0', HASH_LEN, new BigInteger(1, md5.digest()).toString(HEXA));
                md5.reset();

                // The comparison is exact and case-sensitive, and BigInteger writes lowercase
                // digits, so the announced md5 must be lowercase hex.
                if (digest.equals(versao.getMd5())) {
                    data = path.toFile();
                } else {
                    log.error("Download corrompido. Checksum não confere: {}", digest);
                    // A mismatched file is deleted and data stays null, so baixar returns null.
                    path.toFile().delete();
                }
            } else if (TinyHttpClient.isErrorCode(status)) {
                String erro = TinyHttpClient.asString(errorStream(http));
                if (erro == null)
                    erro = status + " " + http.getResponseMessage();
                log.error("Download falhou: {}", erro);
            }
        }

        @Override
        public File getData() {
            return data;
        }
    }
}
