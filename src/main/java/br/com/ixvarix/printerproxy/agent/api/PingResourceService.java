/*
 * Answers two RMI ping requests by pinging the GTI Smart server through GtiSmartClient and packing
 * the outcome in a PingResult. The first sends an id and a timestamp and compares clocks; the
 * second measures a request time under a timeout. Each maps GtiSmartException and any other
 * Throwable to its own AgentError code inside a GppException.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.smart.GtiSmartClient;
import br.com.ixvarix.smart.GtiSmartException;
import br.com.ixvarix.smart.GtiSmartPong;

import com.obadaro.jinah.common.util.Preconditions;

import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingResourceService extends UnicastRemoteObject implements PingResourceApi {

	private static final long serialVersionUID = 2L;
	private static final Logger logger = LoggerFactory.getLogger(PingResourceService.class);

	public PingResourceService() throws RemoteException {
		super();
	}

	@Override
	public PingResult ping(String id, String ts) throws RemoteException {
		Preconditions.checkArgumentNotNull(id, "id null");
		Preconditions.checkArgumentNotNull(ts, "ts null");

		try {
			// Local time is taken before the request, so the difference below also includes the
			// request's travel time.
			Instant localTime = Instant.now();
			GtiSmartPong pong = new GtiSmartClient().ping(id, ts);
			logger.debug("Ping Smart {}", pong.getPong());
			// Server time minus local time in milliseconds: a pong at 1000500 against a local
			// 1000000 gives 500.
			Long diff = pong.getTimeAsLong() - localTime.toEpochMilli();
			return new PingResult(GtiSmartClient.host(), id.equals(pong.getPong()),
					Instant.ofEpochMilli(pong.getTimeAsLong()),
					localTime, diff);

		} catch (GtiSmartException e) {
			logger.error(AgentError.SMART_PING.message(), e);
			throw new GppException(AgentError.SMART_PING);
		} catch (Throwable e) {
			logger.error("Erro pingar GTI Smart", e);
			throw new GppException(AgentError.SMART_PING_UNEXPECTED);
		}
	}

	@Override
	public PingResult ping(int timeout) throws RemoteException {

		try {
			long reqTime = new GtiSmartClient().ping(timeout);
			// A request time of -1 marks the server as unreachable; only the host part of the
			// Smart URI, without scheme or port, is reported.
			return new PingResult(URI.create(GtiSmartClient.host()).getHost(), (reqTime != -1), Long.valueOf(reqTime));
		} catch (GtiSmartException e) {
			logger.error(AgentError.SMART_PING.message(), e);
			throw new GppException(AgentError.SMART_PING_TCP);
		} catch (Throwable e) {
			logger.error("Erro pingar GTI Smart", e);
			throw new GppException(AgentError.SMART_PING_UNEXPECTED_TCP);
		}
	}
}
