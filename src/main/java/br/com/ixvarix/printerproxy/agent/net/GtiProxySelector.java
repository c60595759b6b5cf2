/*
 * Chooses, for each URI the JVM connects to, either one HTTP proxy or a direct connection. The
 * proxy comes from the scheme's proxyHost and proxyPort system properties. Hosts whose text begins
 * with a loopback or private-range prefix always go direct, and every error is logged and rethrown
 * to the caller.
 */
package br.com.ixvarix.printerproxy.agent.net;

import com.obadaro.jinah.common.util.Strings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Define configuração do proxy para o agente.
 */
public class GtiProxySelector extends ProxySelector
{
    private static final Logger log = LoggerFactory.getLogger(GtiProxySelector.class);
    /**
     * Plain text prefixes, not address ranges: 172. matches every 172.x address, 192. every 192.x
     * address, and any host name beginning with localhost also matches.
     */
    private static final String[] localEnds = {"localhost", "127.", "10.", "172.", "192.", "169."};
    
    @Override
	public List<Proxy> select(URI uri)
	{
	    try
	    {
	        log.debug("?proxy para {}", uri);
	        List<Proxy> proxies = new ArrayList<>(1);
	        
    		// Pega o protocolo da URL
    		String protocol = uri.getScheme();
    		
    		// define o proxy HTTP somente quando a propriedade do protocolo está setada
    		// e o endereço não é local
    		String proxyHost = System.getProperty(protocol + ".proxyHost", "");
    		// Port defaults to 3128 when only the host is set; a non-numeric port makes parseInt
    		// throw, which is logged and rethrown.
    		String proxyPort = System.getProperty(protocol + ".proxyPort", "3128");
    		log.debug("Proxy configurado para {} = {}", protocol, proxyHost);
    		
    		if (Strings.isNotBlank(proxyHost) && !isLocalAddress(uri))
    		{
    		    log.debug("Retorna proxy da app.");
                proxies.add(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));
            }
    		else
    		{
    		    log.debug("Não usa proxy.");
    	         // Senão não usa nenhum proxy
    		    proxies.add(Proxy.NO_PROXY);
    		}
    		log.debug("Retorna os proxies encontrados.");
    		return proxies;
	    }
	    catch(Error | Exception e)
	    {
	        log.error("Erro selecionando proxy", e);
	        throw e;
	    }
    }

	private boolean isLocalAddress(URI uri)
	{
	    log.debug("Verifica se é endereço local");
		String host = uri.getHost();
		// Only the host text is compared, so a name that resolves to a local address still goes
		// through the proxy.
		for (String localEnd: localEnds)
		{
			if (host.startsWith(localEnd))
			{
				log.debug("É endereço local.");
				return true;
			}
		}
		log.debug("Não é endereço local.");
		return false;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
	{
		// Only logs; later calls to select still return the same proxy.
		log.error("FAILED: Proxy {} falhou para URI {} - {}", sa, uri, ioe.toString());
	}

}
