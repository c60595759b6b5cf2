/*
 * Callback that writes a POST body on an already connected HttpURLConnection.
 */
package br.com.ixvarix.update.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class TinyHttpPostHandler 
{ public abstract void handle(HttpURLConnection connection) throws IOException; }
