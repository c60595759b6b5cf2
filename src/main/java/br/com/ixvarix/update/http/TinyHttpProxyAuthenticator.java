/*
 * Offers proxy credentials from system properties, and only when the requesting proxy host and
 * port match the configured ones. Any other request gets null, so no credentials are sent.
 */
package br.com.ixvarix.update.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class TinyHttpProxyAuthenticator extends Authenticator
{
   @Override
   protected PasswordAuthentication getPasswordAuthentication()
   { 
      if(Authenticator.RequestorType.PROXY.equals(getRequestorType()))
      {
         String prot = this.getRequestingProtocol();
         // For protocol "http" the keys read are http.proxyHost, http.proxyPort and so on.
         String proxyHost = System.getProperty(prot + ".proxyHost", "");
         // An unset port is the 3128 that GtiProxySelector and ProxyConfigurator default to.
         String proxyPort = System.getProperty(prot + ".proxyPort", "3128");
         String proxyUser = System.getProperty(prot + ".proxyUser", "");
         String proxyPwd = System.getProperty(prot + ".proxyPassword", "");
         // Compares ignoring case, so credentials go out only when proxyHost names this host.
         if(this.getRequestingHost().equalsIgnoreCase(proxyHost))
         {
            // parseInt throws NumberFormatException when the port property is not numeric.
            if(this.getRequestingPort() == Integer.parseInt(proxyPort))
            {
               return new PasswordAuthentication(proxyUser, proxyPwd.toCharArray());
            }
         }
      }
      return null; }
}
