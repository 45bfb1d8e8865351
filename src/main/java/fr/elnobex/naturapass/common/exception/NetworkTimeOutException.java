package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * Thrown when a request did not get through (no answer, or an error answer worth retrying later).
 */
public class NetworkTimeOutException extends IOException {
}
