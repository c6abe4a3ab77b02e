package net.mivorio.dev260045.app459998;

/**
 * A pending status check of the bound cache service. The stations only drop their reference when the
 * service goes; nothing in the app starts one.
 */
final class ServiceStatusTask
{
}
