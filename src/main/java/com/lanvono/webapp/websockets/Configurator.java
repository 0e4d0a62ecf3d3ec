package com.lanvono.webapp.websockets;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Websocket endpoint configurator: hands the HTTP session of the handshake to the endpoint,
 * in its user properties under the HttpSession class name
 */
public class Configurator extends ServerEndpointConfig.Configurator {
	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
		HttpSession session = (HttpSession)request.getHttpSession();
		if (session != null)
			config.getUserProperties().put(HttpSession.class.getName(), session);
		else
			config.getUserProperties().remove(HttpSession.class.getName());
	}
}
