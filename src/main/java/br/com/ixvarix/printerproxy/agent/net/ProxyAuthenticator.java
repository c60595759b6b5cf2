/*
 * Answers proxy credential requests from the JVM using the protocol's proxyHost, proxyPort,
 * proxyUser and proxyPassword entries of the Properties given at construction. Credentials are
 * returned only when the requesting host and port match the configured proxy. In every other case
 * the result is null, which leaves the request without credentials.
 */
package br.com.ixvarix.printerproxy.agent.net;

import com.obadaro.jinah.common.util.Strings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Autenticação do proxy para o agente.
 */
public class ProxyAuthenticator extends Authenticator
{
    private static final Logger log = LoggerFactory.getLogger(ProxyAuthenticator.class);
    /**
     * Read on each request rather than copied, so later changes made to this Properties object
     * take effect.
     */
    private Properties props;
    
    public ProxyAuthenticator(Properties props)
    {
        this.props = props;
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // Requests from servers, as opposed to proxies, are declined here.
        if (!RequestorType.PROXY.equals(getRequestorType()))
            return null;
        
        String protocol = getRequestingProtocol();
        
        log.debug("Proxy solicitante: {}://{}:{}", protocol, getRequestingHost(), getRequestingPort());
        try
        {
            // Keys are built from the requesting protocol, for example http.proxyUser for an http
            // request.
            String proxyHost = this.props.getProperty(protocol + ".proxyHost", "");
            String proxyPort = this.props.getProperty(protocol + ".proxyPort", "");
            String proxyUser = this.props.getProperty(protocol + ".proxyUser", "");
            String proxyPwd = this.props.getProperty(protocol + ".proxyPassword", "");
    
            if(Strings.isBlank(proxyHost))
            {
                log.debug("Não há proxy configurado para {}.", protocol);
                return null;
            }
            
            log.debug("Proxy da app: {}:{}; usr: {}; pwd? {}", 
                            proxyHost, proxyPort, proxyUser, 
                            (proxyPwd != null));
    
            // Host names are compared ignoring letter case and ports numerically; a blank or
            // non-numeric proxyPort makes parseInt throw, which is logged and rethrown.
            if(getRequestingHost().equalsIgnoreCase(proxyHost) &&  
                            getRequestingPort() == Integer.parseInt(proxyPort))
            {
                log.debug("Retorna autenticação para o proxy.");
                // A missing password entry yields an empty password, since the default is the
                // empty string.
                return new PasswordAuthentication(proxyUser, proxyPwd.toCharArray());
            }
            log.warn("O proxy solicitante [{}:{}] é diferente do proxy configurado [{}:{}].",
                            getRequestingHost(), getRequestingPort(), proxyHost, proxyPort);
            return null;
            
        }
        catch(Exception e)
        {
            log.error("Erro recuperando PasswordAuthentication", e);
            throw e;
        }
    }
}
