/*
 * Asks the update server which versions exist for this app and returns the first one whose ver
 * differs from the installed version, or null. verificar sends the app key and version both as
 * headers and as query parameters. The inner handler keeps the body only on status OK, and Gson
 * then parses it as a JSON list of GtiUpdateVersaoInfo.
 */
package br.com.ixvarix.update;

import br.com.ixvarix.update.http.TinyHttpClient;
import br.com.ixvarix.update.http.TinyHttpResponseHandler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtiUpdateVerificador {

    private static final Logger log = LoggerFactory.getLogger("gti-update");

    /**
     * Captures the generic list type through a TypeToken subclass, so Gson knows the element class
     * despite type erasure.
     */
    private static final Type VERSAO_INFO_LIST_TYPE = new TypeToken<List<GtiUpdateVersaoInfo>>() {
    }.getType();

    private final String updateHost;
    private final String chaveApp;
    private final String versaoApp;
    private final String mcid;
    private final String installId;
    private final String os;
    private final String runtime;

    public GtiUpdateVerificador(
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

    public GtiUpdateVersaoInfo verificar() {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put(GtiUpdateRequestHeaders.H_CHAVE_APP, chaveApp);
            headers.put(GtiUpdateRequestHeaders.H_VERSAO, versaoApp);
            headers.put(GtiUpdateRequestHeaders.H_MCID, mcid);
            headers.put(GtiUpdateRequestHeaders.H_INSTALL_ID, installId);
            headers.put(GtiUpdateRequestHeaders.H_INSTALL_OS, os);
            headers.put(GtiUpdateRequestHeaders.H_INSTALL_RUNTIME, runtime);
            headers.put("Accept-Encoding", "gzip");

            TinyHttpClient httpClient = new TinyHttpClient(updateHost, headers);

            log.info("Verificando atualização em {}", updateHost);

            VerificadorResponseHandler verificador = new VerificadorResponseHandler();
            // Both query values are URL-encoded as UTF-8 before they are joined into the path.
            httpClient.get("/gti-update-server/api/v1/update" + "?" + GtiUpdateRequestHeaders.P_CHAVE_APP + "=" + URLEncoder.encode(chaveApp, StandardCharsets.UTF_8)
                    + "&" + GtiUpdateRequestHeaders.P_VERSAO + "=" + URLEncoder.encode(versaoApp, StandardCharsets.UTF_8), null, verificador);

            // data is null unless the reply was OK, so a server error ends in a null result, not
            // an exception.
            if (verificador.getData() != null) {
                // Date strings in the JSON must match this pattern, with seconds and an ISO zone
                // offset such as -03:00 or Z.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();
                List<GtiUpdateVersaoInfo> versoes = gson.fromJson(verificador.getData(), VERSAO_INFO_LIST_TYPE);

                if (versoes.isEmpty()) {
                    return null;
                }

                // The server's list order decides which version wins. With installed 1.2.0 and the
                // list [1.2.0, 1.3.0, 1.4.0], the first entry is skipped and 1.3.0 is returned. If
                // every entry equals the installed version, the loop ends and null is returned.
                for (GtiUpdateVersaoInfo v : versoes) {
                    // Ignora a versão já instalada
                    if (!v.getVer().equals(versaoApp))
                        return v;
                }
            }
        } catch (MalformedURLException mue) {
            throw new GtiUpdateException("URL do host de update é inválida", mue);
        }
        return null;
    }

    class VerificadorResponseHandler extends TinyHttpResponseHandler {

        private String data;

        @Override
        public void handle(int status, final HttpURLConnection http) throws IOException {
            log.info("Verificar retornou: {} {}", status, http.getResponseMessage());
            if (SC_OK == status) {
                data = TinyHttpClient.asString(inputStream(http));
            } else if (TinyHttpClient.isErrorCode(status)) {
                String erro = TinyHttpClient.asString(errorStream(http));
                if (erro == null)
                    erro = status + " " + http.getResponseMessage();
                log.error("Verificar falhou: {}", erro);
            }
        }

        @Override
        public String getData() {
            return data;
        }
    }
}
