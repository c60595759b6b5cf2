/*
 * Runs as a timer task that reports each local installation to the remote inventory service. For
 * every user folder whose installation record has a tenant id, it builds one software entry, plus
 * one hardware entry when a printer record exists. It fills in any missing app key, version and
 * install id, then hands the entries to GtiSmartClient. After a successful hand-off it gathers the
 * print-service port settings into a request body and posts it, but only when that body differs
 * from the last one accepted for the tenant. The last accepted body is kept in this object's
 * field, so the skip works across repeated runs of the same task instance.
 */
package br.com.ixvarix.printerproxy.agent.jobs;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.utils.ExceptionUtils;
import br.com.ixvarix.smart.CoisaMetadata;
import br.com.ixvarix.smart.GtiSmart;
import br.com.ixvarix.smart.GtiSmartClient;
import br.com.ixvarix.tinyhttp.restclient.ClientResponse;
import br.com.ixvarix.tinyhttp.restclient.Resource;
import br.com.ixvarix.tinyhttp.restclient.ResourceImpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obadaro.jinah.common.util.Strings;

import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monta as informações e envia para o ambiente GTI SMART.
 * 
 */
public class GtiSmartJob extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(GtiSmartJob.class);

    /**
     * Maps tenant id to the port body last posted successfully. The body is stored without its
     * "ts" key, so two bodies that differ only in timestamp compare equal.
     */
    private Map<String, Map<Object, Object>> lastPortSyncByTenantId = new HashMap<>();
    
    private Gson gson = new GsonBuilder().create();

    @Override
    public void run() {
        logger.info("Iniciando " + getClass().getSimpleName() + ".");

        logger.debug("Tentará achar instalação para cada um dos usuários do sistema operacional: {}", Arrays.toString(JobUtils.listUsersDirs().toArray()));
        
        try {
            // Each user folder gets its own try, so a failure while building or sending for one
            // user is logged with only its message and the remaining users are still processed.
            JobUtils.listUsersDirs().forEach(userDir -> {
                InstallationInfo installationInfo = JobUtils.getInstallationInfoFromUserDir(userDir);

                // Folders with no installation file, an unreadable one or a blank tenant id are
                // skipped without a log line.
                if (installationInfo != null && Strings.isNotBlank(installationInfo.getTenantId())) {
                    try {
                        logger.info("Processando instalação installationId='{}' e tenantId='{}'",
                            installationInfo.getInstallId(), installationInfo.getTenantId());

                        List<CoisaMetadata> metas = montarDados(installationInfo, userDir);

                        if (metas != null && !metas.isEmpty()) {
                            // Runs before the send so that every entry carries the app key,
                            // version and install id.
                            garantirIdentificacaoInstalacao(metas, installationInfo.getInstallId());

                            GtiSmartClient cliente = new GtiSmartClient();
                            logger.info("Iniciando coleta para GtiSmartClient");

                            for (int i = 0; i < metas.size(); i++) {
                                CoisaMetadata coisa = metas.get(i);
                                logger.debug("Metas[{}]: name: '{}', serial: '{}'", i, coisa.getName(), coisa.getSerial());
                            }

                            logger.debug("ChaveApp definida: {}", Strings.isNotBlank(getChaveApp()));
                            logger.debug("VersaoApp: {}", getVersaoApp());

                            cliente.coletar(metas, installationInfo.getTenantId(), getChaveApp(), getVersaoApp(), installationInfo.getInstallId());

                            // Port sync runs only after coletar returns without throwing; an
                            // exception there skips it for this user.
                            syncPorts(installationInfo);
                        } else {
                            logger.info("Nenhuma informação foi fornecida para envio.");
                        }
                    } catch (Exception e1) {
                        logger.error("Não foi possível enviar dados. Erro: {}", e1.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            logger.error(AgentError.PRINT_LOG_LIST.messageTemplate(), e);
        }
    }

    /**
     * Fills only blank fields and keeps values already set: an entry with appVersion "2.1" keeps
     * it, while a blank appKey receives getChaveApp().
     */
    private void garantirIdentificacaoInstalacao(List<CoisaMetadata> metas, String installId) {
        for (CoisaMetadata meta : metas) {
            if (Strings.isBlank(meta.getAppKey())) {
                meta.setAppKey(getChaveApp());
            }
            if (Strings.isBlank(meta.getAppVersion())) {
                meta.setAppVersion(getVersaoApp());
            }
            if (Strings.isBlank(meta.getInstallId())) {
                meta.setInstallId(installId);
            }
        }
    }

    /**
     * Returns null when the record, its install id or its tenant id is missing, and run treats
     * that like an empty list. Otherwise the software entry always comes first, and a hardware
     * entry follows only when PrinterDetail.dat could be read.
     */
    protected List<CoisaMetadata> montarDados(InstallationInfo installationInfo, Path userDir) {
        if (installationInfo == null) {
            logger.error("Não encontrei registro de dados da instalação.");
            return null;
        }

        String installId = installationInfo.getInstallId();
        if (Strings.isBlank(installId)) {
            logger.error("Configuração incompleta: identificação da instalação.");
            return null;
        }

        String mcid = installationInfo.getTenantId();
        if (Strings.isBlank(mcid)) {
            logger.info("Configuração incompleta: identificação do cliente. Ainda precisa ser instalado.");
            return null;
        }

        List<CoisaMetadata> coisas = new ArrayList<>(2);
        coisas.add(criarSoftwareMeta(installationInfo));

        PrinterDetail pd = JobUtils.getPrinterDetailFromUserDir(userDir);
        if (pd != null) {
            coisas.add(criarHardwareMeta(installationInfo, pd));
        } else {
            logger.debug("Não existe registro de impressora. Variable 'pd' is null");
        }
        return coisas;
    }

    /**
     * Returns a fixed literal. Because the method is protected, a subclass can supply its own key,
     * and every entry sent by run picks it up through garantirIdentificacaoInstalacao.
     */
    protected String getChaveApp() {
        return "APP_KEY_PLACEHOLDER";
    }

    /**
     * Returns a literal, like getChaveApp. syncPorts writes the same literal into the port body
     * directly, so overriding this method changes the entries but not the port body.
     */
    protected String getVersaoApp() {
        return "@app_version@";
    }

    /**
     * The software entry is always named GTI_PRINTER_PROXY and gets the unit's external id only
     * when the installation has a unit.
     */
    private CoisaMetadata criarSoftwareMeta(InstallationInfo cfg) {
        CoisaMetadata sw = GtiSmart.instance().build("sw", "middleware", "printer-proxy", null);

        if (cfg.getUnit() != null) {
            sw.setUnity(cfg.getUnit().getExternalId());
        }

        sw.setName("GTI_PRINTER_PROXY");

        return sw;
    }

    /**
     * Names the entry after the printer, or "N/A" when the name is blank. It copies the serial and
     * info and attaches the whole PrinterDetail under "printerDetail" in the other attributes.
     */
    private CoisaMetadata criarHardwareMeta(InstallationInfo cfg, PrinterDetail prn) {
        CoisaMetadata hw = GtiSmart.instance().build("hw", "printer", null, null);

        if (cfg.getUnit() != null) {
            hw.setUnity(cfg.getUnit().getExternalId());
        }

        StringBuilder sb = new StringBuilder();
        if (Strings.isNotBlank(prn.getName())) {
            sb.append(prn.getName());
        } else {
            sb.append("N/A");
        }

        if (prn != null) {
            Map<Object, Object> others = new HashMap<>();
            others.put("printerDetail", prn);
            hw.setOtherAttributes(others);
        }

        hw.setName(sb.toString());
        hw.setSerial(prn.getSerial());
        hw.setDescription(prn.getInfo());

        return hw;
    }    
    
    //-------------------------------------------------------------------------
    // Informações do serviço de impressão
    //-------------------------------------------------------------------------
    
    private void syncPorts(InstallationInfo info) {
        try {
            // Insertion order fixes the key order of the JSON sent; the equality check against the
            // cached body ignores order.
            Map<Object, Object> body = new LinkedHashMap<>();

            body.put("tenantId", info.getTenantId());
            body.put("installationId", info.getInstallId());
            if (info != null && info.getUnit() != null && Strings.isNotBlank(info.getUnit().getExternalId())) {
                body.put("unit", info.getUnit().getExternalId());
            }
            if (Strings.isNotBlank(info.getAgentId())) {
                body.put("agentId", info.getAgentId());
            }
            
            // Uses the literal directly, not getVersaoApp.
            body.put("version", "@app_version@");

            // Lê as portas configuradas no diretório de dados de cada usuário
            Map<Object, Object> ports = new HashMap<>();

            // Reads Preferences.dat from every user folder, not only the one for the installation
            // passed in. Each map is keyed by the data folder's file name, which
            // getDataPathFromUserDir always makes "data", so each file read replaces the previous
            // entry.
            JobUtils.listUsersDirs().forEach(userDir -> {
                Path p = JobUtils.getDataPathFromUserDir(userDir);

                try {
                    body.remove("ports");

                    Path prefPath = p.resolve(JobUtils.PREFERENCES_FILENAME);

                    if (prefPath.toFile().exists()) {
                        Map<Object, Object> port;
                        try (Reader reader = Files.newBufferedReader(prefPath, Charset.forName("utf-8"))) {
                            port = gson.fromJson(reader, Map.class);
                        }

                        if (port.containsKey("port")) {
                            // Gson reads JSON numbers in a raw Map as Double, so 8080 arrives as
                            // 8080.0, and intValue turns it back into 8080 for the payload. A
                            // non-numeric port throws here, and that file is only logged.
                            port.put("port", ((Number) port.get("port")).intValue());
                        }

                        ports.put(p.getFileName().toString(), port);
                    }
                } catch (Exception e1) {
                    logger.error("Erro ao ler Preferences em {}", p, e1);
                }
            });

            // When no preferences could be read in any folder, a single default entry ":all" with
            // port 8080 is sent.
            if (ports.isEmpty()) {
                Map<Object, Object> port = new HashMap<>();
                port.put("port", 8080);
                ports.put(":all", port);
            }

            body.put("ports", ports);

            // Só envia o sinal se as portas forem diferentes da última sincronização
            // Se tem basicamente o mesmo "conteúdo" não precisa enviar novamente
            if (lastPortSyncByTenantId == null 
                || lastPortSyncByTenantId.get(info.getTenantId()) == null 
                || !lastPortSyncByTenantId.get(info.getTenantId()).equals(body)) {
                // The timestamp is added only after the comparison with the cached body, so it
                // never decides whether a send happens: unchanged ports on the next run mean no
                // post.
                body.put("ts", Instant.now().toString());

                syncPrintApiPort(info.getTenantId(), body);
            }

        } catch (Exception e) {
            logger.error("Erro ao ler portas do serviço de impressão para envio ao servidor.", e);
        }
    }

    /**
     * Sincroniza as portas do serviço de impressão com o servidor.
     *
     * @param tenantId
     * @param ports - Corpo da requisição com as portas da instalação
     */
    private void syncPrintApiPort(String tenantId, Map<Object, Object> ports) {
        logger.debug("Sincronizando informações de portas");

        // For tenant "t1", this posts to the client host followed by
        // /gti-smart/mqtt-bridge/t1/gpp/installations.
        String url = GtiSmartClient.host() + getSyncInstallations(tenantId);

        try {
            String json = gson.toJson(ports);

            Resource rs = new ResourceImpl(new URI(url));
            rs.contentType("application/json");
            rs.header(JobUtils.H_TENANT_ID, tenantId);
            ClientResponse resp = rs.post(json);

            if (JobUtils.isErrorCode(resp.getStatusCode())) {
                ExceptionUtils.logarRetornoErroConexaoServidor(logger, url, "enviar dados de portas", resp);
                // Throwing sends control to the catch below, which logs and leaves the cache
                // untouched, so the same body is posted again on the next run.
                throw new GppException("Retornado código de erro no envio de portas");
            }

            // Caches a shallow copy of the accepted body and strips "ts" from the copy only,
            // leaving the map that was sent unchanged.
            lastPortSyncByTenantId.put(tenantId, new LinkedHashMap<>(ports));
            lastPortSyncByTenantId.get(tenantId).remove("ts");
        } catch (Exception e) {
            ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "enviar dados de portas", e);
        }
    }

    private static String getSyncInstallations(String tenantId) {
        return "/gti-smart/mqtt-bridge/" + tenantId + "/gpp/installations";
    }
}
