/*
 * Declares RevalidateLicenseJob as an empty class with no members.
 */
package br.com.ixvarix.printerproxy.agent.jobs;

public class RevalidateLicenseJob
{
}
