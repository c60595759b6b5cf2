/*
 * Routes WebSocket frames that arrive on the event bus. A text frame starting with ':' is parsed
 * from a compact "topic[,cmd];msgID[;body]" form, one starting with '{' is read as JSON that must
 * contain "topic", and anything else is dropped with a warning. A "ping" gets ":pong;@<msgID>;"
 * sent straight back to the frame's channel. Any other message is tagged with its channel and
 * source type and sent to the address named by its topic. Binary frames only get a fixed text
 * reply.
 */
package br.com.ixvarix.printerproxy.user.backend;

import com.obadaro.jinah.common.util.Strings;

import io.netty.buffer.ByteBuf;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsReceiverVertx extends AbstractVerticle {
	private static final Logger logger = LoggerFactory.getLogger(WsReceiverVertx.class);

	public void start(Promise<Void> startFuture) throws Exception {
		vertx.eventBus().consumer("ws:on-text-message", m -> textConsumer(m));
		vertx.eventBus().consumer("ws:on-binary-message", m -> binaryConsumer(m));
		startFuture.complete();
	}
	
	private void textConsumer(Message<?> m) {
		JsonObject msgBody = (JsonObject) m.body();
		String channel = msgBody.getString("channel");
		String txt = msgBody.getString("text");
		JsonObject msg = null;
		// An empty text maps to ' ', so charAt(0) is never called on it and the frame falls to the
		// warning branch.
		switch (txt.isEmpty() ? ' ' : txt.charAt(0)) {
			case ':':  msg = processarText(txt); break;
			case '{':  msg = processarJson(txt); break;
			default: logger.warn("Invalid text msg: {}", txt); return;
		}
		if (msg != null) {
			String topic = msg.getString("topic");
			if ("ping".equals(topic)) {
				// The reply echoes the msgID; a ping without one produces ":pong;@null;" because
				// string concatenation turns null into "null".
				vertx.eventBus().send(channel, ":pong;@" + msg.getString("msgID") + ";");
			} else {
				msg.put("handlerID", channel);
				msg.put("sourceType", "ws");
				// The receiving consumers in this package only read on an exact "GET", so this
				// "ws" header sends the message down their save path.
				vertx.eventBus().send(topic, msg, new DeliveryOptions().addHeader("method", "ws") );
			}
		} else {
			logger.warn("Invalid message format: {}", txt);
		}
	}
	
	private void binaryConsumer(Message<?> m) {
		JsonObject msg = (JsonObject) m.body();
		String handlerID = msg.getString("handlerID");
		ByteBuf buff = (ByteBuf) msg.getValue("binary");
		vertx.eventBus().send(handlerID, "recebi binary");
	}

	/**
	 * Returns null for malformed JSON or JSON without "topic", which textConsumer then logs as an
	 * invalid format.
	 */
	private JsonObject processarJson(String txt) {
		JsonObject json;
		try {
			json = new JsonObject(txt);
		} catch (DecodeException e) {
			return null;
		}
		if (!json.containsKey("topic")) {
			return null;
		}
		return json;
	}
	
	/**
	 * Only the first two semicolons are used, so the body keeps any further ones. Example:
	 * ":hello,make;42;abc" gives p=11 and p2=14, so the topic is "hello", the cmd "make", the
	 * msgID "42" and the body "abc".
	 */
	private JsonObject processarText(String txt) {
		int p = txt.indexOf(';');
		if (p == -1) {
			return null;
		}
		
		int p2 = txt.indexOf(';', p + 1);
		// The topic is the text between the leading ':' and the first ';'; a blank topic rejects
		// the whole message.
		String topic = Strings.ifBlank(txt.substring(1, p), null);
		if (topic == null) {
			return null;
		}
		String cmd = null;
		String msgId = null;
		String body = null;
		
		/* topic,cmd  -> topic: hello e o comando: make */
		int virgula = topic.indexOf(',');
		// The split happens at the first comma, so the cmd keeps any later commas.
		if (virgula > -1) {
			cmd = topic.substring(virgula + 1);
			topic = topic.substring(0, virgula);
		}
		
		if (p2 > -1) {
			msgId = Strings.ifBlank(txt.substring(p + 1, p2), null);
			body = Strings.ifBlank(txt.substring(p2 + 1), null);
		} else {
			// Without a second ';', everything after the first one is the msgID and the body stays
			// null.
			msgId = Strings.ifBlank(txt.substring(p + 1), null);
		}
		
		return new JsonObject()
				.put("topic", topic)
				.put("cmd", cmd)
				.put("msgID", msgId)
				.put("body", body)
				;
	}

}
