/*
 * Collects a one-off snapshot of the machine's state and writes it only to the log. It checks
 * reachability and HTTP connectivity of two fixed service hosts, the size and free space of each
 * writable file store, and the default time zone with its offset and daylight saving flag. verify
 * runs the checks in a fixed order, network first. Each check catches its own expected failures,
 * so a host or store that fails does not stop the later checks. Nothing is returned or stored.
 */
package br.com.ixvarix.printerproxy.agent.diagnostics;

import br.com.ixvarix.printerproxy.agent.AgentError;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifica informações da máquina
 *
 */
public class StatusVerifier extends Observable {
    private static final Logger logger = LoggerFactory.getLogger(StatusVerifier.class);
    
    /**
     * Tempo em milisegundos para limitar o tempo de verificação da comunicação 
     * com o servidor
     */
    private static final int PING_TIMEOUT = 1000 * 5;

    public StatusVerifier() {
        super();
    }

    /**
     * Faz a verificação dos status da máquina de uma vez.
     */
    public void verify() {
        verifyNetwork();
        verifyMemory();
        verifyDiskSpace();
        verifyClock();
    }
    
    /**
     * Registra o fuso horário e se está em horário de verão.
     */
    private void verifyClock() {
        TimeZone tz = TimeZone.getDefault();
        // Converts the raw offset from milliseconds to fractional hours. Daylight saving is not
        // part of the raw offset and is reported separately by inDaylightTime. For UTC-3,
        // -10800000 ms gives -3.0.
        double offset = (tz.getRawOffset() / 60000.0) / 60;
        int h = (int) offset;
        // h truncates toward zero and the minutes come from the absolute remainder, so the sign
        // stays on the hour: 5.5 gives h 5 and m 30, and -3.5 gives h -3 and m 30.
        int m = (int) (Math.abs(offset - h) * 60);

        // Minutes are not zero-padded, so a whole-hour zone prints as "-3:0".
        String offsetStr = h + ":" + m;

        logger.info("DT: FusoHorario: '{}' ({}), HorarioDeVerao? {}", 
                tz.getID(), offsetStr, tz.inDaylightTime(new Date()));
    }
    
    /**
     *  Verifica espaço em disco
     */
    private void verifyDiskSpace() {
        FileSystems.getDefault().getFileStores().forEach((fs) -> {
            // Read-only stores are skipped, and stores that report a total of zero bytes are
            // passed over without a log line.
            if (!fs.isReadOnly()) {
                try {
                    if (fs.getTotalSpace() > 0) {
                        // The long divisions run before the conversion to double, so both figures
                        // are whole megabytes: 1572864000 bytes gives 1500 MB, and any remainder
                        // below 1 MB is dropped.
                        double total = fs.getTotalSpace() / 1024 / 1024;
                        double disponivel = fs.getUsableSpace() / 1024 / 1024;
                        
                        logger.info("FS: Unidade: {}, type: {} - Tamanho: {} MB - Espaço disponível: {} MB", 
                            fs, fs.type(), total, disponivel);
                    } 
                } catch (Exception e) {
                    // Catching per store keeps one failing store from stopping the forEach over
                    // the others; only the store name is logged, not the exception.
                    logger.warn("FS: Erro ao verificar espaço na unidade {}", fs.name());
                }
            }
        });
    }
    
    /**
     * Verifica memória (ainda não implementado).
     */
    private void verifyMemory() {       
    }
    
    /**
     * Verifica estado da rede, comunicação com o servidor, e tempo 
     * de resposta.
     */
    private void verifyNetwork() {
        logger.info("Verificando rede");
        String[] urls  = new String[] { 
            "http://servico.example:80", 
            "http://t.servico.example:80" };
        
        // Each URL is checked on its own; an unresolvable host or a bad URL is logged and the loop
        // moves on to the next URL.
        for (String urlStr: urls) {
            try {
                logger.info("NET: Verificando {}", urlStr);
                
                boolean pingou = false;
                boolean conectou = false;

                URL url = URI.create(urlStr).toURL();

                // Name resolution comes before both tests, so an UnknownHostException here skips
                // the ping, the connection and the summary line for this URL.
                InetAddress addr = InetAddress.getByName(url.getHost());

                long time = 0;

                // Testa o ping
                try {
                    long start = System.currentTimeMillis();
                    // isReachable waits up to 5000 ms. The measured time is shown only when pingou
                    // is true; otherwise the summary says "timeout".
                    pingou = addr.isReachable(PING_TIMEOUT);

                    time = System.currentTimeMillis() - start;
                } catch (IOException e) {
                    logger.error(AgentError.NET_VERIFY_PING_ERROR.messageTemplate(), urlStr, e);
                }

                // Testa a conexao 
                try {
                    URLConnection cn = url.openConnection();
                    // Connect and read reuse the same 5000 ms limit, so together with the ping one
                    // silent host can hold verify for about 15 seconds.
                    cn.setConnectTimeout(PING_TIMEOUT);
                    cn.setReadTimeout(PING_TIMEOUT);
                    cn.setDoOutput(false);
                    cn.setDoInput(true);
                    cn.connect();
                    // For an HTTP URL, getInputStream throws an IOException on a 4xx or 5xx reply,
                    // so conectou becomes true only when a non-error reply opened the stream. The
                    // body is never read and the stream is closed at once.
                    try (InputStream in = cn.getInputStream()) {
                        conectou = true;
                    }
                } catch (IOException e) {
                    logger.error(AgentError.NET_VERIFY_CONNECT.messageTemplate(), url, e);
                }

                // A LinkedHashMap keeps insertion order, so the logged line always reads url,
                // host, ping, conexao.
                Map<String, String> map = new LinkedHashMap<>();
                map.put("url", urlStr);
                map.put("host", addr.toString());
                map.put("ping", pingou ? time + " ms" : "timeout");
                map.put("conexao", conectou ? "OK" : "FALHOU");

                logger.info("NET: {}", map.toString());
            } catch (UnknownHostException e) {
                logger.error(AgentError.NET_VERIFY_UNKNOWN_HOST.messageTemplate(), urlStr);
            } catch (MalformedURLException e) {
                logger.error(AgentError.NET_VERIFY_BAD_URL.messageTemplate(), urlStr);
            }
        }
    }
}
