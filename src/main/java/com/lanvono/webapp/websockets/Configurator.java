package com.lanvono.webapp.websockets;

public class Configurator extends javax.websocket.server.ServerEndpointConfig.Configurator {
}
