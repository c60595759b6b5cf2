/*
 * Resets the JVM's HTTP proxy setup and then rebuilds it from the stored proxy options. It
 * installs GtiProxySelector and clears the http proxy system properties and the default
 * Authenticator. When a host is configured, it sets host, port and optional local-address
 * exclusions as system properties and installs an authenticator if a user is configured. For http
 * URIs the selector reads http.proxyHost and http.proxyPort on every request, so calling configure
 * again switches or removes the proxy.
 */
package br.com.ixvarix.printerproxy.agent.net;

import br.com.ixvarix.printerproxy.agent.config.ProxyOptionsService;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import com.obadaro.jinah.common.util.Nulls;
import com.obadaro.jinah.common.util.Strings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aplica configurações de proxy.
 */
public class ProxyConfigurator
{
    private static final Logger log = LoggerFactory.getLogger(ProxyConfigurator.class);
    
    public void configure()
    {
        log.info("Verificando configurações de proxy");
        
        ProxySelector.setDefault(new GtiProxySelector());
        
        Properties props = new Properties();
        // Clearing first means options saved without a host leave the JVM with no proxy and no
        // authenticator, instead of the previous settings.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
        Authenticator.setDefault(null);
        
        
        final ProxyOptions cfg = new ProxyOptionsService().get();
        if(cfg != null && Strings.isNotBlank(cfg.getHost()))
        {
            boolean autenticacao = false;

            final String host = cfg.getHost();
            // A missing port becomes 3128, the same default the selector applies.
            final Integer port = Nulls.nvl(cfg.getPort(), 3128);
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port.toString());
            props.setProperty("http.proxyHost", host);
            props.setProperty("http.proxyPort", port.toString());
            
            // Configurar exceções de endereços locais quando
            // cfg.getNoLocal() == true
            
            if(Boolean.TRUE.equals(cfg.getNoLocal()))
            {
                // These patterns mirror the selector's prefix list; the selector never reads
                // nonProxyHosts, so while it is installed, local hosts bypass the proxy through
                // its own prefix check whatever noLocal says.
                String noProxy = "localhost|127.*|10.*|172.*|192.*|169.*";
                System.setProperty("http.nonProxyHosts", noProxy);
                props.setProperty("http.nonProxyHosts", noProxy);
            }
            else
            {
                System.clearProperty("http.nonProxyHosts");
            }

            //Configurar autenticação
            if(Strings.isNotBlank(cfg.getUsr()))
            {
                autenticacao = true;
                props.setProperty("http.proxyUser", cfg.getUsr());
                if(! Strings.isEmpty(cfg.getPwd()))
                {
                    props.setProperty("http.proxyPassword", cfg.getPwd());
                }
                // The authenticator answers only proxy requests, with the configured user, and the
                // collected props are not passed to it.
                Authenticator.setDefault(new Authenticator() {

                    @Override
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        if(getRequestorType() != RequestorType.PROXY)
                        {
                            return null;
                        }
                        // Usuário configurado sem senha usa senha vazia
                        String pwd = cfg.getPwd();
                        // cfg is read on every request, so the credentials are those of the
                        // options loaded by this call of configure.
                        return new PasswordAuthentication(cfg.getUsr(),
                                        pwd == null ? new char[0] : pwd.toCharArray());
                    }
                    
                });
                log.info("Configurado Proxy HTTP: {}:{} - Autenticação configurada? {}", host, port, autenticacao);
            }
        }
    }
}
