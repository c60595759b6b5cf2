/*
 * Registers this installation with the GTI Smart server over HTTP and returns the server's
 * GppRegistry answer. identity checks that the installation and tenant IDs are present and posts
 * the InstallationInfo as JSON to the registry path for that tenant. It maps HTTP errors,
 * connection failures and other exceptions to separate AgentError codes, raised as GppException.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.utils.ExceptionUtils;
import br.com.ixvarix.smart.GppRegistry;
import br.com.ixvarix.smart.GtiSmartClient;
import br.com.ixvarix.tinyhttp.httpclient.ClientUtils;
import br.com.ixvarix.tinyhttp.httpclient.HttpClientConfig;
import br.com.ixvarix.tinyhttp.restclient.ClientResponse;
import br.com.ixvarix.tinyhttp.restclient.ClientRuntimeException;
import br.com.ixvarix.tinyhttp.restclient.JsonHelper;
import br.com.ixvarix.tinyhttp.restclient.Resource;
import br.com.ixvarix.tinyhttp.restclient.ResourceImpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obadaro.jinah.common.util.Preconditions;

import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryResourceService extends UnicastRemoteObject implements RegistryResourceApi {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(RegistryResourceService.class);

	/**
	 * Both timeouts are in milliseconds, thirty seconds each.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private static final String H_MCID = "X-GTI-MCID";
	private static final String H_TENANT_ID = "GTI-Tenant-ID";
	private static final String H_APP_KEY = "X-GTI-APP";
	private static final String H_APP_VERSION = "X-GTI-APP-VERSION";

	public RegistryResourceService() throws RemoteException {
	}

	/**
	 * Handed to the JsonHelper of each request resource built in identity.
	 */
	private Gson gson = new GsonBuilder().create();

	@Override
	public GppRegistry identity(InstallationInfo info) {
		Preconditions.checkArgumentNotNull(info, "InstallationInfo is required");
		Preconditions.checkArgument(Strings.isNotBlank(info.getInstallId()), "Installation ID is required");
		Preconditions.checkState(Strings.isNotBlank(info.getTenantId()), "Tenant ID is required");

		final String url = GtiSmartClient.host() + "/gti-smart/api/v1/gpp-registry/" + info.getTenantId();

		try {
			Resource rs = new ResourceImpl(new URI(url),
					new HttpClientConfig(CONNECT_TIMEOUT, READ_TIMEOUT),
					new JsonHelper(gson));
			rs.contentType("application/json");
			// The tenant ID is sent both as the MCID header and as the tenant header.
			rs.header(H_MCID, new String[] { info.getTenantId() });
			rs.header(H_TENANT_ID, new String[] { info.getTenantId() });
			rs.header(H_APP_KEY, new String[] { "YOUR_APP_KEY" });
			rs.header(H_APP_VERSION, new String[] { "@app_version@" });

			ClientResponse resp = rs.post(info);

			if (ClientUtils.isErrorCode(resp.getStatusCode())) {
				ExceptionUtils.logarRetornoErroConexaoServidor(logger, url, "verificar registro do agente", resp);
				// Status 500 and above means the server side failed; any other error code counts
				// as a bad request, so a 404, for example, gives SERVER_REGISTRY_BAD_REQUEST.
				if (resp.getStatusCode() >= 500) {
					throw new GppException(AgentError.SERVER_REGISTRY_UNAVAILABLE);
				} else {
					throw new GppException(AgentError.SERVER_REGISTRY_BAD_REQUEST);
				}
			}

			return resp.getEntity(GppRegistry.class);
		} catch (ClientRuntimeException e) {
			ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "verificar registro do agente", e);
			// Only the message of the client exception is kept in the new cause, not its stack
			// trace.
			throw new GppException(AgentError.SERVER_REGISTRY_CONNECTION, new Exception(e.getMessage()));
		} catch (GppException e) {
			throw e;
		} catch (Exception e) {
			ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, url, "verificar registro do agente", e);
			throw new GppException(AgentError.SERVER_REGISTRY_GENERIC, e);
		}

	}
}
