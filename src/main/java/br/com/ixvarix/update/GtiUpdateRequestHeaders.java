/*
 * Names shared by the check and download requests. The H_ constants are HTTP header names for the
 * app key, the version and the install identity, and the P_ constants are the query parameter
 * names the check request uses.
 */
package br.com.ixvarix.update;

public final class GtiUpdateRequestHeaders {

    private GtiUpdateRequestHeaders() {
    }

    public static final String H_MCID = "X-GTI-MCID";
    public static final String H_INSTALL_ID = "X-GTI-INSTALL-ID";

    public static final String H_INSTALL_OS = "X-GTI-INSTALL-OS";
    public static final String H_INSTALL_RUNTIME = "X-GTI-INSTALL-RUNTIME";

    public static final String H_CHAVE_APP = "X-GTI-CHAVE-APP";
    public static final String H_VERSAO = "X-GTI-VERSAO-APP";

    public static final String P_CHAVE_APP = "c";
    public static final String P_VERSAO = "v";
}
