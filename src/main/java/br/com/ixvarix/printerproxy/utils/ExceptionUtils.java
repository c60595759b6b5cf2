package br.com.ixvarix.printerproxy.utils;

import br.com.ixvarix.tinyhttp.restclient.ClientResponse;

import com.obadaro.jinah.common.util.Strings;

import org.slf4j.Logger;

public class ExceptionUtils {

	/**
	 * Character limit used by both message-trimming paths.
	 */
	private static int LIMIT = 200;

	private ExceptionUtils() {
	}

	/**
	 * <p>
	 * Retorna a mensagem da exceção limitada a {@code LIMIT} caracteres.
	 * <p>
	 * Somente a primeira linha é considerada; se houver HTML na mensagem, somente
	 * o texto anterior a ele.
	 */
	public static String returnMeaningfulButNotTooLongMessage(Throwable e) {
		String msg = e.getMessage();
		if (Strings.isNotBlank(msg)) {
			// The first line is taken first, then any HTML in it is cut.
			if (msg.contains("\n")) {
				msg = msg.substring(0, msg.indexOf('\n'));
			}
			if (msg.contains("<html>")) {
				return untilLimit(msg.substring(0, msg.indexOf("<html>")), LIMIT);
			}
			return untilLimit(msg, LIMIT);
		} else {
			return "<there is exception, but no exception message>";
		}
	}

	private static String untilLimit(String msg, int limit) {
		if (msg.length() <= limit) {
			return msg;
		} else {
			// Cuts at LIMIT rather than at the limit argument; both are always the same value
			// here.
			return msg.substring(0, LIMIT);
		}
	}

	public static void logarRetornoErroConexaoServidor(Logger logger, String url, String purpose, ClientResponse resp) {
		logger.error("Erro de retorno ao conectar ao servidor para {}: URL[{}] - HTTP_CODE[{}] - MENSAGEM[{}]", purpose,
				url, resp.getStatusCode(), resp.getMessage());
	}

	public static void logarErroDesconhecidoConexaoServidor(Logger logger, String url, String purpose, Throwable e) {
		logger.error("Exceção ao conectar com o servidor para {}: URL[{}] - MENSAGEM[{}]", purpose, url,
				returnMeaningfulButNotTooLongMessage(e));
	}

}
