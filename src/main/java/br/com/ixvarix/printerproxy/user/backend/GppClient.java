/*
 * Holds the GPP server access settings as constants and adds two small helpers for URLs and HTTP
 * status codes. Each constant is read once from a Java system property when the class loads,
 * falling back to a built-in default. The properties must be set before the class is first used,
 * since later changes are not picked up.
 */
package br.com.ixvarix.printerproxy.user.backend;

/** Dados de acesso ao servidor principal do GPP. Salvo em Java Properties */
public class GppClient {

    private GppClient() {}

    public static final String TOKEN = System.getProperty("br.com.ixvarix.service.token", "token");

    /** Chave para uso na query string do login do agente */
    public static final String TEMPO_EXPIRACAO = System.getProperty("br.com.ixvarix.service.tempo.expiracao", "tempoExpiracaoMin");

    public static final String CABTEC_USER = System.getProperty("br.com.ixvarix.service.user", "%SERVICE_USER");

    public static final String CABTEC_PASSWORD = System.getProperty("br.com.ixvarix.service.password", "<password>");

    public static final String LOGIN_CHECK_URL = System.getProperty("br.com.ixvarix.login.check.URL",
        "http://172.19.203.112:57772/lab2lab/AutenticarConvenio/");

    public static final String SERVICE_STATUS_GET_URL = System.getProperty("br.com.ixvarix.service.status.get.URL",
        "http://172.19.203.112:57772/lab2lab/ConsultarConvenio/");

    public static final String ANY_SERVICE_GET_HEADER_TOKEN = System.getProperty("br.com.ixvarix.service.status.get.header.token",
        "http://www.customer.example/serviceshomol/AutenticaServico.Token");

    public static final String SERVICE_STATUS_CHANGE_URL = System.getProperty("br.com.ixvarix.service.status.change.URL",
        "http://172.19.203.112:57772/lab2lab/AlterarConvenio/");

    public static String removeHttpOrHttps(String url) {
        return url.replaceAll("https://", "").replaceAll("http://", "");
    }

    /** Verifica se o status é 4xx ou 5xx */
    public static boolean isErrorCode(int statusCode) {
        // Integer division yields the status family: 404 gives 4 (true), 302 gives 3 (false) and
        // 600 gives 6 (false).
        int family = statusCode/100;
        return family == 4 || family == 5;
    }

}
