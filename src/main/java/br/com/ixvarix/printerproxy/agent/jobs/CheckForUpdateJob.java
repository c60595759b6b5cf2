/*
 * Declares an empty job class with no fields or methods.
 */
package br.com.ixvarix.printerproxy.agent.jobs;

public class CheckForUpdateJob {
}
